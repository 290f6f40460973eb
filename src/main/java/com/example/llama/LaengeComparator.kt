/*
 * Orders files by their length in bytes, smallest first.
 */
package com.example.llama

import java.io.File

/** Kleinste Datei zuerst. */
class LaengeComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.length(), b.length())
}
