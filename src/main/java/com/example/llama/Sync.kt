package com.example.llama

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abgleich mit den gekoppelten Desktop-Apps über HTTP im lokalen Netz. Zusammenführend:
 * es wird nie etwas gelöscht, übernommen werden neue Nachrichten sowie neue oder
 * neuere Inseln.
 */
object Sync {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /** Alle Kopplungen. Einmaliges Übernehmen der alten (nur-ein-Desktop) Ablage. */
    fun liste(ctx: Context): MutableList<Kopplung> {
        val p = prefs(ctx)
        val liste = mutableListOf<Kopplung>()
        try {
            val arr = JSONArray(p.getString("kopplungen", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                liste.add(
                    Kopplung(
                        o.getString("id"),
                        o.getString("adresse"),
                        o.getString("token"),
                        o.optString("name", "Desktop"),
                        o.optLong("seit", 0L),
                    )
                )
            }
        } catch (_: Exception) {}
        // Altes Format (eine einzelne Kopplung) aufnehmen
        val alt = p.getString("token", null)
        if (alt != null && liste.none { it.token == alt }) {
            liste.add(
                Kopplung(
                    alt.take(8), p.getString("adresse", "") ?: "", alt, "Desktop",
                    p.getLong("seit", 0L),
                )
            )
            speichern(ctx, liste)
            p.edit().remove("token").remove("adresse").remove("seit").apply()
        }
        return liste
    }

    private fun speichern(ctx: Context, l: List<Kopplung>) {
        val arr = JSONArray()
        l.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("adresse", it.adresse).put("token", it.token)
                    .put("name", it.name).put("seit", it.seit)
            )
        }
        prefs(ctx).edit().putString("kopplungen", arr.toString()).apply()
    }

    fun gekoppelt(ctx: Context) = liste(ctx).isNotEmpty()

    /** Koppelt mit dem Code aus der Desktop-App: "adresse:port:token". Treffer = gleiches Token. */
    fun koppeln(ctx: Context, code: String): Boolean {
        val teile = code.trim().split(":")
        if (teile.size != 3 || teile[0].isBlank() || teile[1].toIntOrNull() == null
            || teile[2].length < 12) return false
        val l = liste(ctx)
        val adresse = "${teile[0]}:${teile[1]}"
        // Gleiches PC (gleiches Token) → vorhandene Kopplung nur auf die neue Adresse ziehen
        val i = l.indexOfFirst { it.token == teile[2] }
        if (i >= 0) l[i] = l[i].copy(adresse = adresse)
        else l.add(Kopplung(teile[2].take(8), adresse, teile[2], "Desktop", 0L))
        speichern(ctx, l)
        return true
    }

    fun loesen(ctx: Context, id: String) = speichern(ctx, liste(ctx).filter { it.id != id })

    // ---- Abgleich (zusammenführend) -----------------------------------------

    private fun schluessel(inselId: String, figurId: String) =
        if (inselId == Inseln.START) figurId else "$inselId/$figurId"

    /** Eine Insel-ID bildet einen einzelnen Pfadabschnitt des Verlaufs-Schlüssels. */
    private fun gueltigeInselId(id: String) =
        id.isNotEmpty() && id != "." && id != ".." && '/' !in id && '\\' !in id && '\u0000' !in id

    /** Gleicht mit ALLEN gekoppelten Geräten ab (je zusammenführend, nur neue Chats seit
     *  dem letzten Abgleich). Liefert eine Zusammenfassung. Dauert u.U. — außerhalb des
     *  UI-Threads aufrufen. */
    fun abgleichen(ctx: Context): String {
        val l = liste(ctx)
        if (l.isEmpty()) return "Nicht gekoppelt"
        return l.indices.map { abgleichen(ctx, l, it) }.joinToString("\n")
    }

    private fun abgleichen(ctx: Context, alle: MutableList<Kopplung>, nr: Int): String {
        val kop = alle[nr]
        // Was WIR beisteuern: unsere Inseln + die Chats seit dem letzten Abgleich MIT DIESEM Gerät
        val lokale = Inseln.laden(ctx).toMutableList()
        // Nur Inseln von dort (übernommene) oder von hier (eigene, herkunft leer) mit den
        // anderen teilen — sonst würden Replikate eines Geräts an ein anderes durchgereicht.
        val zuSenden = lokale.filter { it.id == Inseln.START || it.herkunft == kop.id || it.herkunft.isEmpty() }
        val inselnJson = JSONArray()
        zuSenden.forEach {
            inselnJson.put(
                JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon)
                    .put("farbe", it.farbe.toLong() and 0xFFFFFFFFL).put("geaendert", it.geaendert)
            )
        }
        val nachJson = JSONArray()
        zuSenden.forEach { insel ->
            Figuren.alle.forEach { f ->
                Verlauf.laden(ctx.filesDir, schluessel(insel.id, f.id))
                    .filter { it.zeit > kop.seit && it.text.isNotBlank() }
                    .forEach {
                        nachJson.put(
                            JSONObject().put("insel", insel.id).put("figur", f.id)
                                .put("rolle", it.rolle).put("text", it.text).put("zeit", it.zeit)
                        )
                    }
            }
        }

        val antwort = try {
            val conn = URL("http://${kop.adresse}/sync").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 45000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer ${kop.token}")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use {
                it.write(
                    JSONObject().put("seit", kop.seit).put("inseln", inselnJson)
                        .put("nachrichten", nachJson).toString().toByteArray(Charsets.UTF_8)
                )
            }
            if (conn.responseCode == 401) {
                return "${kop.name}: Am Desktop ist gerade ein anderes Profil aktiv " +
                    "(oder der Code ist abgelaufen)"
            }
            if (conn.responseCode != 200) {
                return "${kop.name}: Desktop antwortet mit ${conn.responseCode}"
            }
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Exception) {
            return "${kop.name}: Desktop nicht erreichbar (selbes WLAN? Sync am Desktop an?)"
        }

        // Desktop-Namen für Melde-Zwecke mitnehmen
        val profilName = antwort.optString("profil", kop.name)

        // Empfangen → hier zusammenführen
        val desktopInseln = antwort.optJSONArray("inseln") ?: JSONArray()
        var neueInseln = 0
        for (i in 0 until desktopInseln.length()) {
            val o = desktopInseln.getJSONObject(i)
            val id = o.getString("id"); if (id == Inseln.START || !gueltigeInselId(id)) continue
            val farbe = o.optLong("farbe", 0xFF4EA3FFL).toInt()
            val vorhandenIdx = lokale.indexOfFirst { it.id == id }
            val neu = Insel(
                id, o.getString("name"), o.optString("icon", "🏝️"), farbe,
                o.optLong("geaendert", 0L), kop.id,  // Replikat dieses PCs — nie weiter weiterreichen
            )
            if (vorhandenIdx < 0) { lokale.add(neu); neueInseln++ }
            else {
                // Replikate anderer PCs bleiben unangetastet
                if (lokale[vorhandenIdx].herkunft != kop.id && lokale[vorhandenIdx].herkunft.isNotEmpty()) continue
                // Nur wenn jünger übernehmen; die Herkunft bleibt, so gehen eigene Inseln
                // (herkunft leer) weiter auch an die anderen Kopplungen
                lokale[vorhandenIdx] =
                    if (neu.geaendert > lokale[vorhandenIdx].geaendert) neu.copy(herkunft = lokale[vorhandenIdx].herkunft)
                    else lokale[vorhandenIdx]
            }
        }
        Inseln.speichernAlle(ctx, lokale)

        val desktopNachrichten = antwort.optJSONArray("nachrichten") ?: JSONArray()
        val verlaeufe = HashMap<String, MutableList<Nachricht>>()
        var neueNachrichten = 0
        for (i in 0 until desktopNachrichten.length()) {
            val o = desktopNachrichten.getJSONObject(i)
            val inselId = o.getString("insel"); val figur = o.getString("figur")
            if (Figuren.alle.none { it.id == figur }) continue
            if (!gueltigeInselId(inselId)) continue
            val sch = schluessel(inselId, figur)
            val liste = verlaeufe.getOrPut(sch) { Verlauf.laden(ctx.filesDir, sch) }
            val rolle = o.getString("rolle"); val text = o.getString("text"); val zeit = o.getLong("zeit")
            if (liste.any { it.zeit == zeit && it.rolle == rolle && it.text == text }) continue
            liste.add(Nachricht(rolle, text, zeit)); neueNachrichten++
        }
        verlaeufe.forEach { (sch, liste) ->
            liste.sortBy { it.zeit }
            Verlauf.speichern(ctx.filesDir, sch, liste)
        }

        // NUR nach vollständigem Erfolg: Grenzen vorrücken + Namen merken
        alle[nr] = kop.copy(name = profilName, seit = antwort.optLong("jetzt", System.currentTimeMillis()))
        speichern(ctx, alle)

        return if (neueInseln + neueNachrichten == 0) "$profilName: nichts Neues"
        else "$profilName: $neueInseln neue Inseln, $neueNachrichten neue Nachrichten"
    }
}
