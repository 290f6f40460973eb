package com.example.llama

import java.io.File

/** Das gewählte Modell steht ganz oben, der Rest in der Rangfolge. */
class GewaehltComparator(
    private val gewaehlt: String?,
    private val rang: List<String>,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        fun srang(f: File): Int {
            // The chosen name ranks -1, ahead of all entries. The first matching entry wins, and
            // no match ranks last.
            if (f.name == gewaehlt) return -1
            val i = rang.indexOfFirst { f.name.contains(it) }
            return if (i < 0) rang.size else i
        }
        return compareValues(srang(a), srang(b))
    }
}
