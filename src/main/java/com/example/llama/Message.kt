/*
 * One chat entry: an id, its text, and whether the user wrote it.
 */
package com.example.llama

data class Message(
    val id: String,
    val content: String,
    val isUser: Boolean
)
