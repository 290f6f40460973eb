package com.example.llama

import java.io.File

/** Ordnet die Dateien nach ihrem Namen. */
class SttVergleichNamenComparator : Comparator<File> {
    /**
     * Compares only the file name, ignoring the directory part of the path.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
