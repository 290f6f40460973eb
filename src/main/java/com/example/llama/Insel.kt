/*
 * Data record; geaendert defaults to 0, herkunft and partner to empty.
 */
package com.example.llama

data class Insel(val id: String, val name: String, val icon: String,
                 val farbe: Int, val geaendert: Long = 0,
                 val herkunft: String = "", val partner: String = "")
