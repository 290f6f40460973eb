package com.example.llama

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Figurenbilder: Pfade unter figuren/ich/ werden aus dem App-Verzeichnis
 *  avatar/ geladen, alle anderen aus den mitgelieferten Assets. */
object FigurBild {
    /**
     * Only the "figuren/ich/" prefix is swapped for "avatar/" under filesDir. For example,
     * "figuren/ich/kopf.png" opens filesDir/avatar/kopf.png.
     */
    fun oeffne(ctx: Context, pfad: String): InputStream =
        if (pfad.startsWith("figuren/ich/"))
            FileInputStream(File(ctx.filesDir, "avatar/" + pfad.removePrefix("figuren/ich/")))
        else ctx.assets.open(pfad)
}
