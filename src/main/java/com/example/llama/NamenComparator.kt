package com.example.llama

import java.io.File

/** Lexikografisch nach dem Dateinamen. */
class NamenComparator : Comparator<File> {
    /**
     * Case-sensitive String order, so uppercase names sort before lowercase ones.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
