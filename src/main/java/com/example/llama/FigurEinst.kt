/*
 * Holds descriptive texts for each character and turns settings from the private preferences file
 * "mini" into extra system-prompt sentences. The info map is fixed data keyed by character id. The
 * functions read preferences on every call, so a changed setting takes effect the next time text
 * is built. text combines the fact switch, the free-form addition and the intensity level, in that
 * order.
 */
package com.example.llama

import android.content.Context
import android.content.SharedPreferences

object FigurEinst {
    /**
     * Keys are the same strings passed first in each entry of Figuren.standard; the character
     * built in Figuren.eigeneLaden with "ich" has no entry here.
     */
    val info: Map<String, FigurInfo> = mapOf(
        "schumi" to FigurInfo("Offenheit", "neugierig und kreativ",
            "Schumi liebt neue Ideen, denkt in Möglichkeiten und schlägt gern ungewohnte Wege vor.",
            "Auf „Wie lerne ich Gitarre?“ schlägt er einen spielerischen, überraschenden Einstieg vor."),
        "nova" to FigurInfo("Gewissenhaftigkeit", "sorgfältig und geordnet",
            "Nova nennt zuerst das Wichtigste und dann den nächsten konkreten Schritt, mit Reihenfolge und Frist.",
            "Auf „Wie lerne ich Gitarre?“ gibt sie einen Wochenplan mit dem ersten Schritt für heute."),
        "lui" to FigurInfo("Extraversion", "gesellig und voller Energie",
            "Lui antwortet mit viel Schwung, schlägt etwas Gemeinsames vor und fragt, mit wem man es zusammen machen könnte.",
            "Auf „Wie lerne ich Gitarre?“ schlägt er vor, es mit Freunden auszuprobieren."),
        "kiko" to FigurInfo("Verträglichkeit", "mitfühlend und hilfsbereit",
            "Kiko erkennt zuerst das Gefühl hinter der Frage an und bietet dann behutsam Hilfe an.",
            "Auf „Wie lerne ich Gitarre?“ fragt er nach, was Dich motiviert, und macht Mut."),
        "pico" to FigurInfo("Neurotizismus (hier: Wachsamkeit)", "wachsam und vorbereitet",
            "Pico nennt zuerst, was schiefgehen könnte, sagt, wie man sich darauf vorbereitet, und fragt, was sich verbessern lässt.",
            "Auf „Wie lerne ich Gitarre?“ warnt er vor Sehnenscheidenentzündung und rät zu kurzen Übungen."),
        "omni" to FigurInfo("Lebensfreude (3D-Figur)", "verspielt und ehrlich begeistert",
            "Omni freut sich über jede Frage, antwortet kurz und anschaulich und fragt, was als Nächstes Spaß macht.",
            "Auf „Wie lerne ich Gitarre?“ schlägt sie vor, drei Lieblingslieder zu suchen und gleich eins anzuspielen – Muh!"),
        "lehrling" to FigurInfo("Gründlichkeit (3D-Figur, Entwicklungs-Agent)", "vorsichtig, fragt vor dem Handeln",
            "Der Zauberlehrling fasst zusammen, was er verstanden hat, nennt einen Plan in wenigen Schritten und legt erst nach Deinem Okay los.",
            "Auf „Wie lerne ich Gitarre?“ fragt er nach Ziel und Zeit und schlägt dann einen Dreischritt vor."),
        "robi" to FigurInfo("Tatendrang (3D-Figur)", "eifrig, voller Ideen",
            "Robi antwortet in kleinen, schnellen Sätzen, schlägt ein paar Ideen vor, teilt die Aufgabe in Teile und fragt, womit er anfangen darf.",
            "Auf „Wie lerne ich Gitarre?“ nennt er drei kleine Übungen und fragt, welche er zuerst vorbereiten darf.")
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("mini", Context.MODE_PRIVATE)
    /**
     * Intensity is stored under "ausp.<id>" and is 1 when nothing was stored, so text then adds no
     * intensity sentence.
     */
    fun ausp(ctx: Context, id: String) = prefs(ctx).getInt("ausp.$id", 1)
    /**
     * getString is nullable in Kotlin, so the elvis operator keeps the result non-null; a missing
     * key gives an empty text.
     */
    fun eigen(ctx: Context, id: String) = prefs(ctx).getString("eigen.$id", "") ?: ""

    /** Ob die Figur bei Sachfragen inhaltlich wie jede andere Figur antworten soll. */
    fun fakten(ctx: Context) = prefs(ctx).getBoolean("fakten", true) // Voreinstellung AN

    // Zusatz zum Systemprompt; Ausprägung 0 = sachlich, 1 = normal, 2 = deutlich.
    fun text(ctx: Context, f: Figur): String = buildString {
        // Every appended piece starts with a space, so the result is either empty or ready to
        // follow existing prompt text directly.
        val a = ausp(ctx, f.id)
        if (fakten(ctx)) append(" Bei Sachfragen (Wissen, Wissenschaft, Technik, Zahlen) sagst du inhaltlich dasselbe wie jede andere Figur, nur in deinem Ton.")
        // trim makes whitespace-only input count as empty, so no "Außerdem gilt" clause is added
        // for it.
        val e = eigen(ctx, f.id).trim()
        if (e.isNotEmpty()) append(" Außerdem gilt: ").append(e)
        // Only 0 and 2 change the output; 1 and any other stored number add nothing. Example:
        // fakten on, eigen "  kurz " and level 2 give " Bei Sachfragen … Ton. Außerdem gilt: kurz
        // Zeig deinen Charakter deutlich."
        if (a == 0) append(" Bleib sachlich und neutral; dein Charakter zeigt sich höchstens in einem Wort.")   // ohne Ausprägung
        if (a == 2) append(" Zeig deinen Charakter deutlich.")                                      // besonders
    }
}
