package com.example.llama

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import java.io.File
import java.security.MessageDigest
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Verwaltet die Sprachen-Pakete: wo sie liegen, ob sie vollständig sind,
 * wie groß der Download ist, und ob genug Platz und Speicher da sind.
 */
object Modelle {

    /** Lizenzseite der Gemma-3-Modelle. */
    private const val GEMMA_LIZENZ = "https://ai.google.dev/gemma/terms"

    /** Basisadresse der sherpa-onnx-Downloads. */
    private const val GITHUB =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download"

    /** VAD-Modell: erkennt Pausen in der Aufnahme. */
    private val VAD = Paket(
        id = "vad",
        titel = "Pausen-Erkennung",
        url = "$GITHUB/asr-models/silero_vad.onnx",
        bytes = 643_854,
        sha256 = "9e2449e1087496d8d4caba907f23e0bd3f78d91fa552479bb9c23ac09cbb1fd6",
        art = Paket.Art.VAD,
        ziel = "silero_vad.onnx",
    )

    // vits-piper-de_DE-thorsten-medium-int8.tar.bz2
    private val STIMME_THORSTEN = Paket(
        id = "stimme-schumi",
        titel = "Stimme Schumi (Thorsten)",
        url = "$GITHUB/tts-models/vits-piper-de_DE-thorsten-medium-int8.tar.bz2",
        bytes = 20_949_833,
        sha256 = "07e240b7b9c1fc9211d5a69512f8cbe11b3286c2ed79c15c076ac6ed427fdf13",
        art = Paket.Art.STIMME,
        ziel = "thorsten",
    )

    // vits-piper-de_DE-thorsten_emotional-medium-int8.tar.bz2
    private val STIMME_THORSTEN_EMOTIONAL = Paket(
        id = "stimme-pico",
        titel = "Stimme Pico",
        url = "$GITHUB/tts-models/vits-piper-de_DE-thorsten_emotional-medium-int8.tar.bz2",
        bytes = 23_479_221,
        sha256 = "e522bea5bb42d8f572b85a39ccb2d7ec114d6c2838c198827aadaeea3d31822a",
        art = Paket.Art.STIMME,
        ziel = "thorsten_emotional",
    )

    // vits-piper-de_DE-ramona-low-int8.tar.bz2
    private val STIMME_RAMONA = Paket(
        id = "stimme-kiko",
        titel = "Stimme Kiko (Ramona)",
        url = "$GITHUB/tts-models/vits-piper-de_DE-ramona-low-int8.tar.bz2",
        bytes = 21_199_380,
        sha256 = "e532ddcbb09c16a65f56441bbbbf301083d2ea5b18ce937775303942f2b7a8f4",
        art = Paket.Art.STIMME,
        ziel = "ramona",
    )

    // vits-piper-de_DE-kerstin-low-int8.tar.bz2
    private val STIMME_KERSTIN = Paket(
        id = "stimme-nova",
        titel = "Stimme Nova (Kerstin)",
        url = "$GITHUB/tts-models/vits-piper-de_DE-kerstin-low-int8.tar.bz2",
        bytes = 21_174_728,
        sha256 = "bcd8039667940cf2efc939b844f4b33d0823096572fcc1a8caaa2faa77f3379c",
        art = Paket.Art.STIMME,
        ziel = "kerstin",
    )

    /** Alle installierbaren Standardstimmen. */
    private val STIMMEN = listOf(STIMME_THORSTEN, STIMME_THORSTEN_EMOTIONAL, STIMME_RAMONA, STIMME_KERSTIN)

    /** Spracherkennung der Standard-Stufe. */
    private val STT_PARAKEET = Paket(
        id = "stt-parakeet",
        titel = "Spracherkennung Parakeet v3",
        url = "$GITHUB/asr-models/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8.tar.bz2",
        bytes = 487_170_055,
        sha256 = "5793d0fd397c5778d2cf2126994d58e9d56b1be7c04d13c7a15bb1b4eafb16bf",
        art = Paket.Art.STT,
        ziel = "parakeet-v3",
    )

    /** Spracherkennung der leichten Stufe. */
    private val STT_WHISPER = Paket(
        id = "stt-whisper",
        titel = "Spracherkennung Whisper base",
        url = "$GITHUB/asr-models/sherpa-onnx-whisper-base.tar.bz2",
        bytes = 207_557_382,
        sha256 = "911b2083efd7c0dca2ac3b358b75222660dc09fb716d64fbfc417ba6c99ff3de",
        art = Paket.Art.STT,
        ziel = "whisper",
    )

    /** Sprachmodell der Standard-Stufe. */
    val GEMMA_4B = Paket(
        id = "llm-4b",
        titel = "Sprachmodell Gemma 3 (4B)",
        url = "https://huggingface.co/unsloth/gemma-3-4b-it-GGUF/resolve/main/gemma-3-4b-it-Q4_0.gguf",
        bytes = 2_370_065_536,
        sha256 = "a3aa2db653fc95923d76e5d9039861d56f10dfb3c906afe6bcf8f72340ef2cbf",
        art = Paket.Art.GGUF,
        ziel = "gemma-3-4b-it-Q4_0.gguf",
    )

    /** Bescheidene Grundausstattung für Handys mit weniger Speicher. */
    val GEMMA_1B = Paket(
        id = "llm-1b",
        titel = "Sprachmodell Gemma 3 (1B)",
        url = "https://huggingface.co/unsloth/gemma-3-1b-it-GGUF/resolve/main/gemma-3-1b-it-Q4_0.gguf",
        bytes = 721_918_496,
        sha256 = "27ee88e03be02e9ba73def9a819d570d8ad73716e50769e87f374ae394b0276e",
        art = Paket.Art.GGUF,
        ziel = "gemma-3-1b-it-Q4_0.gguf",
    )

    /** Versuchspaket: Schumis echte Stimme. */
    val SCHUMI_STIMME = Paket(
        id = "stimme-schumi-echt",
        titel = "Schumis echte Stimme",
        url = "https://downloads.example/stimme/stimme-handy-2.tar.bz2",
        bytes = 16_879_563,
        sha256 = "70c375c944bd57d19ad62bd4b215468ffa757e68f58b903cc49ebbe059398e4b",
        art = Paket.Art.STIMME,
        ziel = "schumi-stimme",
        optional = true,
    )

    /** Sehmodul (mmproj) zu Gemma 3 4B. */
    val SEHEN = Paket(
        id = "sehen-4b",
        titel = "Sehmodul (Bilder verstehen)",
        url = "https://huggingface.co/unsloth/gemma-3-4b-it-GGUF/resolve/main/mmproj-F16.gguf",
        bytes = 851_251_328,
        sha256 = "731199e016ec5f227b8293fef839899472e0ee4c51adf5f9e5cb66f6558fa142",
        art = Paket.Art.GGUF,
        // Eigener Dateiname mit mmproj-Präfix; `eigeneModelle()` überspringt ihn.
        ziel = "mmproj-gemma-3-4b-F16.gguf",
    )

    /**
     * This model and the three below are reachable only through SPRACHMODELLE and never appear in
     * plan.
     */
    private val QWEN3 = Paket(
        id = "llm-qwen3-1.7b",
        titel = "Sprachmodell Qwen3 (1.7B)",
        url = "https://huggingface.co/unsloth/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf",
        bytes = 1_107_409_472,
        sha256 = "b139949c5bd74937ad8ed8c8cf3d9ffb1e99c866c823204dc42c0d91fa181897",
        art = Paket.Art.GGUF,
        ziel = "Qwen3-1.7B-Q4_K_M.gguf",
    )

    private val LLAMA32 = Paket(
        id = "llm-llama3.2-1b",
        titel = "Sprachmodell Llama 3.2 (1B)",
        url = "https://huggingface.co/unsloth/Llama-3.2-1B-Instruct-GGUF/resolve/main/Llama-3.2-1B-Instruct-Q4_K_M.gguf",
        bytes = 807_694_368,
        sha256 = "3f5a22426976ab26cfe84dba63c1d08391717abb1af893e10f1b2968d862dcc1",
        art = Paket.Art.GGUF,
        ziel = "Llama-3.2-1B-Instruct-Q4_K_M.gguf",
    )

    private val MINISTRAL3 = Paket(
        id = "llm-ministral3-3b",
        titel = "Sprachmodell Ministral 3 (3B)",
        url = "https://huggingface.co/mistralai/Ministral-3-3B-Instruct-2512-GGUF/resolve/main/Ministral-3-3B-Instruct-2512-Q4_K_M.gguf",
        bytes = 2_147_023_008,
        sha256 = "9ed150d4367e68df0ac8e1540f6ddc65b42d0ee26378329d1ecbca60f93fc5f8",
        art = Paket.Art.GGUF,
        ziel = "Ministral-3-3B-Instruct-2512-Q4_K_M.gguf",
    )

    private val GEMMA4_E2B = Paket(
        id = "llm-gemma4-e2b",
        titel = "Sprachmodell Gemma 4 (E2B)",
        url = "https://huggingface.co/ggml-org/gemma-4-E2B-it-GGUF/resolve/main/gemma-4-E2B-it-Q4_0.gguf",
        bytes = 2_841_481_184,
        sha256 = "8e30dff3ac4c8434c49a7036fa15564bdbb6044e42bf04550bf1a096ad7e6a52",
        art = Paket.Art.GGUF,
        ziel = "gemma-4-E2B-it-Q4_0.gguf",
    )

    /** Alle auswählbaren Sprachmodelle des Katalogs. */
    val SPRACHMODELLE = listOf(
        Sprachmodell(
            paket = GEMMA_1B,
            name = "Gemma 3 1B",
            klein = true,
            abGb = 3.0,
            einschaetzung = "Voreinstellung für kleine Handys. Schnell, irrt aber bei Fakten (Erlkönig: Schiller).",
            lizenz = GEMMA_LIZENZ,
        ),
        Sprachmodell(
            paket = GEMMA_4B,
            name = "Gemma 3 4B",
            klein = false,
            abGb = 7.5,
            einschaetzung = "Voreinstellung ab ca. 8 GB. Deutlich sicherer bei Fakten und Rat.",
            lizenz = GEMMA_LIZENZ,
        ),
        Sprachmodell(QWEN3,
            name = "Qwen3 1.7B",
            klein = true,
            abGb = 4.0,
            einschaetzung = "Im Test schwächer als Gemma 3 1B bei deutschen Alltagsfragen und Fakten (riet beim Wolf zum Gewehr, Erlkönig: Humboldt). Denken ist abgeschaltet.",
            denkenAus = true,
            lizenz = "https://huggingface.co/Qwen/Qwen3-1.7B/blob/main/LICENSE",
        ),
        Sprachmodell(LLAMA32,
            name = "Llama 3.2 1B",
            klein = true,
            abGb = 3.0,
            einschaetzung = "Von uns noch nicht gemessen. Englisch stärker als Deutsch; rechne mit Fehlern bei Fakten.",
            lizenz = "https://huggingface.co/meta-llama/Llama-3.2-1B-Instruct/blob/main/LICENSE.txt",
        ),
        Sprachmodell(MINISTRAL3,
            name = "Ministral 3 3B",
            klein = false,
            abGb = 6.0,
            einschaetzung = "Am Mac (Ollama) schnell, aber nur 3 von 12 Faktenfragen sauber. Am Handy noch nicht gemessen.",
            lizenz = "https://huggingface.co/mistralai/Ministral-3-3B-Instruct-2512",
        ),
        Sprachmodell(GEMMA4_E2B,
            name = "Gemma 4 E2B",
            klein = false,
            abGb = 8.0,
            einschaetzung = "Am Mac das beste Modell für 8 GB (12 von 12 Fakten). Groß und langsamer; am Handy noch nicht gemessen.",
            lizenz = "https://ai.google.dev/gemma/apache_2",
        ),
    )

    /** Sperre, damit Stimmen nicht gleichzeitig eingerichtet werden. */
    private val stimmenSperre = Any()

    /** Findet ein Paket anhand seiner ID in der Liste der Sprachmodelle. */
    fun paket(id: String): Paket? =
        SPRACHMODELLE.firstOrNull { it.paket?.id == id }?.paket

    /** Sucht zu einer Datei den Katalogeintrag - oder erfindet einen.
     *  Ein unbekanntes Sprachmodell darf nicht unbeantwortbar sein. */
    fun eintrag(datei: File): Sprachmodell =
        SPRACHMODELLE.firstOrNull { it.paket?.ziel == datei.name }
            ?: SPRACHMODELLE.firstOrNull { it.paket?.bytes == datei.length() }
            ?: Sprachmodell.eigenes(datei.name, datei.length())

    /** Der gemeinsame Modellordner. */
    fun modellOrdner(ctx: Context): File = modelle(ctx)

    /** Eigene Modelle: jede .gguf im Ordner, die in keinem Paket steht. */
    fun eigeneModelle(ctx: Context): List<Sprachmodell> {
        // Catalogue names are excluded here, but eintrag still matches by size. An own file with a
        // catalogue package's exact byte count is therefore shown with that package's entry.
        val bekannt = SPRACHMODELLE.mapNotNull { it.paket?.ziel }.toSet()
        // listFiles returns null for a missing or unreadable folder; orEmpty turns that into an
        // empty list.
        return modelle(ctx)
            .listFiles { f ->
                f.name.endsWith(".gguf", true) &&
                    !f.name.startsWith("mmproj") && f.name !in bekannt
            }
            ?.sortedWith(NamenComparator())
            ?.map { eintrag(it) }
            .orEmpty()
    }

    /** Ob dieses Sprachmodell unter seinem erwarteten Dateinamen liegt. */
    fun installiert(ctx: Context, s: Sprachmodell): Boolean =
        File(modelle(ctx), s.dateiname).exists()

    /** Ob genug Arbeitsspeicher vorhanden ist. */
    fun passt(ctx: Context, s: Sprachmodell): Boolean =
        arbeitsspeicherGb(ctx) >= s.abGb

    /** Lokale Datei des Sehmoduls. */
    fun sehenDatei(ctx: Context): File = File(modelle(ctx), SEHEN.ziel)

    /** Prüft, ob das Paket Sehen installiert ist. */
    fun sehenInstalliert(ctx: Context): Boolean = istInstalliert(ctx, SEHEN)

    // ───── Die beiden Stufen ─────

    /** Welche Pakete eine Stufe braucht, in welcher Reihenfolge. */
    fun plan(stufe: Stufe): List<Paket> = buildList {
        // Packages are returned in this order. With the sizes above, a STANDARD plan totals
        // 2,961,562,170 bytes and a LEICHT plan 1,033,802,457 bytes. SEHEN is never part of a
        // plan.
        add(VAD)
        addAll(STIMMEN)
        add(SCHUMI_STIMME)
        // Only STANDARD gets Parakeet and the 4B model; every other Stufe gets the Whisper and 1B
        // pair.
        if (stufe == Stufe.STANDARD) {
            add(STT_PARAKEET); add(GEMMA_4B)
        } else {
            add(STT_WHISPER); add(GEMMA_1B)
        }
    }

    /** Wie viel Platz die Stufe insgesamt braucht, in Byte. */
    fun gesamtBytes(stufe: Stufe): Long =
        plan(stufe).sumOf { it.bytes }

    /** Welche Stufe ein Gerät empfohlen bekommt: ab 7,5 GB Arbeitsspeicher
     *  die Standard-Stufe, sonst die leichte. */
    fun empfohlen(ctx: Context): Stufe =
        if (arbeitsspeicherGb(ctx) >= 7.5) Stufe.STANDARD else Stufe.LEICHT

    /** Wie viel Arbeitsspeicher das Gerät hat, in GB. */
    fun arbeitsspeicherGb(ctx: Context): Double {
        val mi = ActivityManager.MemoryInfo()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(mi)
        // Dividing by 1e9 gives decimal gigabytes. A totalMem of 7,500,000,000 bytes gives exactly
        // 7.5, which reaches the STANDARD threshold in empfohlen.
        return mi.totalMem / 1e9
    }

    /** Freier Platz im externen App-Bereich, in Byte. */
    fun freierSpeicher(ctx: Context): Long =
        StatFs(ctx.getExternalFilesDir(null)!!.path).availableBytes

    // ───── Plätze auf dem Handy ─────

    /** Interne Ablage der App für Spracherkennung, Pausen-Erkennung und Stimmen. */
    private fun sprache(ctx: Context) = File(ctx.filesDir, "sprache")

    /** Ort der großen Sprachmodelle (externer App-Bereich). */
    private fun modelle(ctx: Context) = File(ctx.getExternalFilesDir(null), "models")

    /** Externer Zwischenspeicher für heruntergeladene Pakete; wird bei Bedarf angelegt. */
    fun downloads(ctx: Context) =
        File(ctx.getExternalFilesDir(null), "downloads").apply { mkdirs() }

    /** Woher ein Paket geladen wird: seine eigene URL, oder seine Datei unter der eingestellten
     *  Download-Quelle (prefs "einrichtung", "quelle"). */
    fun adresse(ctx: Context, p: Paket): String =
        ctx.getSharedPreferences("einrichtung", Context.MODE_PRIVATE).getString("quelle", null)
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }?.let { "$it/${p.dateiname}" } ?: p.url

    /** Ob die installierte Stimme zur Prüfsumme des Pakets passt
     *  (vermerkt in `.stand` im Stimmenverzeichnis). */
    fun stimmeAktuell(ctx: Context, p: Paket): Boolean {
        val stand = File(sprache(ctx), "stimmen/${p.ziel}/.stand")
        // A missing .stand means not current. Surrounding whitespace in the file is ignored.
        return stand.exists() && stand.readText().trim() == p.sha256
    }

    /** Ob ein Sprachpaket installiert ist, geprüft anhand der erwarteten Dateien. */
    fun istInstalliert(ctx: Context, p: Paket): Boolean = when (p.art) {
        // A model file counts as installed only at exactly the catalogue size. A partial or
        // different file of the same name counts as missing.
        Paket.Art.GGUF -> File(modelle(ctx), p.ziel).let { it.exists() && it.length() == p.bytes }
        Paket.Art.VAD -> File(sprache(ctx), p.ziel).exists()
        // listFiles gives null for a missing folder, which counts as not installed.
        Paket.Art.STIMME -> File(sprache(ctx), "stimmen/${p.ziel}")
            .listFiles { f -> f.name.endsWith(".onnx") }
            ?.isNotEmpty() == true
        // Either tokens file from the genutzt set in installiere marks the folder as installed.
        Paket.Art.STT -> {
            val d = File(sprache(ctx), p.ziel)
            File(d, "tokens.txt").exists() || File(d, "base-tokens.txt").exists()
        }
    }

    /** Ob etwas Nötiges fehlt: ein Sprachmodell, eine Spracherkennung,
     *  die Pausen-Erkennung oder eine der vier Standardstimmen. */
    fun einrichtungNoetig(ctx: Context): Boolean {
        // Any non-mmproj file ending in lowercase .gguf and larger than 500,000,000 bytes is
        // enough, so GEMMA_1B at 721,918,496 bytes qualifies. The suffix check here is
        // case-sensitive, unlike in eigeneModelle. A missing folder yields null and counts as no
        // model.
        val mindestensEinGemma = modelle(ctx)
            .listFiles { f -> f.name.endsWith(".gguf") &&
                !f.name.startsWith("mmproj") && f.length() > 500_000_000 }
            ?.isNotEmpty() == true
        // Any one of these three folders with one of the three tokens files is enough.
        val fehlenStt = listOf("parakeet-v3", "whisper-small", "whisper")
            .none { d ->
                val s = File(sprache(ctx), d)
                File(s, "tokens.txt").exists() || File(s, "base-tokens.txt").exists() || File(s, "small-tokens.txt").exists()
            }
        // True when the pause detection model file is absent.
        val fehltVad = !File(sprache(ctx), "silero_vad.onnx").exists()
        // Alle vier Standardstimmen müssen vorhanden sein.
        val fehlenStimmen = listOf("thorsten", "thorsten_emotional", "ramona", "kerstin")
            .any { d ->
                File(sprache(ctx), "stimmen/$d").listFiles { f -> f.name.endsWith(".onnx") }
                    .isNullOrEmpty()
            }
        // Setup is needed as soon as any one of the four parts is missing.
        return !mindestensEinGemma || fehlenStt || fehltVad || fehlenStimmen
    }

    /** Berechnet die SHA-256-Prüfsumme einer Datei als Hex-Text;
     *  `fortschritt` erhält den gelesenen Anteil von 0 bis 1. */
    fun sha256(f: File, fortschritt: (Float) -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 1 MiB (1,048,576 byte) chunks, with one progress call per chunk.
        val puffer = ByteArray(1 shl 20)
        f.inputStream().use { eingang ->
            var verarbeitet = 0L
            while (true) {
                val gelesen = eingang.read(puffer)
                if (gelesen < 0) break
                digest.update(puffer, 0, gelesen)
                verarbeitet += gelesen
                // coerceAtLeast(1) keeps the division from using a zero length. An empty file ends
                // the loop before the first callback, so fortschritt is never called for it.
                fortschritt(verarbeitet.toFloat() / f.length().coerceAtLeast(1))
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all. This
        // is the same form as the sha256 values in the catalogue.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Löscht `ziel` und benennt `neu` an seine Stelle um.
     */
    private fun ersetze(neu: File, ziel: File) {
        // Deleting first frees the name for renameTo. If the rename still fails, an error is
        // thrown and neu stays where it is.
        ziel.deleteRecursively()
        if (!neu.renameTo(ziel)) error("Konnte ${ziel.name} nicht einrichten")
    }

    /** Richtet ein frisch geladenes Sprachpaket ein und löscht es dann. */
    fun installiere(ctx: Context, p: Paket, datei: File) {
        when (p.art) {
            Paket.Art.GGUF -> {
                val ziel = File(modelle(ctx), p.ziel)
                ziel.parentFile?.mkdirs()
                // Erst umbenennen; klappt das nicht, kopieren und das Original löschen.
                if (!datei.renameTo(ziel)) {
                    datei.copyTo(ziel, overwrite = true)
                    datei.delete()
                }
            }

            // Erst als `.neu` kopieren, dann an die endgültige Stelle umbenennen.
            Paket.Art.VAD -> {
                val ziel = File(sprache(ctx), p.ziel)
                ziel.parentFile?.mkdirs()
                // The download is copied to a .neu file next to the target and then renamed. The
                // download is removed only after the rename succeeded.
                val neu = File(ziel.path + ".neu")
                datei.copyTo(neu, overwrite = true)
                if (!neu.renameTo(ziel)) error("Konnte ${ziel.name} nicht einrichten")
                datei.delete()
            }

            // Die Stimme wird zuerst in ein eigenes `.neu`-Verzeichnis entpackt und
            // erst danach an die Stelle der alten gelegt. Ein Fehler beim Entpacken
            // berührt die alte Stimme nicht.
            Paket.Art.STIMME -> synchronized(stimmenSperre) {
                val stimmen = File(sprache(ctx), "stimmen").apply { mkdirs() }
                // Removes a .neu folder left by an earlier aborted run, so no stale files mix into
                // the new voice.
                val neu = File(stimmen, "${p.ziel}.neu").apply { deleteRecursively() }
                // Liegt das gemeinsame espeak-Verzeichnis bereits fertig da,
                // wird es wiederverwendet.
                val espeakZiel = File(stimmen, "_espeak")
                // The teilen decision is made once, before unpacking, from the .fertig marker. The
                // marker is written only after a full extraction, so an _espeak folder without it
                // is extracted again from this archive.
                val espeak = File(stimmen, "_espeak.neu").apply { deleteRecursively() }
                val teilen = File(espeakZiel, ".fertig").exists()
                var espeakGeschrieben = false
                entpacke(datei) { eintrag ->
                    val pfad = eintrag.substringAfter('/')
                    when {
                        // Gemeinsame espeak-Daten aller Stimmen.
                        pfad.startsWith("espeak-ng-data/") -> {
                            if (teilen) return@entpacke null
                            espeakGeschrieben = true
                            File(espeak, pfad)
                        }
                        // From a voice archive only .onnx files and tokens.txt are kept, besides
                        // the espeak data. Everything else is dropped.
                        pfad.endsWith(".onnx") || pfad == "tokens.txt" -> File(neu, pfad)
                        else -> null
                    }
                }
                // Nur neu geschriebene espeak-Daten als fertig markieren und übernehmen.
                if (!teilen && espeakGeschrieben) {
                    // The marker is written inside the .neu folder before the swap, so _espeak
                    // only ever appears at its final name together with .fertig.
                    File(espeak, ".fertig").writeText("ok")
                    ersetze(espeak, espeakZiel)
                }
                // Prüfsumme als Stand vermerken, dann die alte Stimme ersetzen.
                File(neu, ".stand").writeText(p.sha256)
                ersetze(neu, File(stimmen, p.ziel))
                // Reached only when unpacking and the swaps succeeded; an exception earlier keeps
                // the download.
                datei.delete()
            }

            Paket.Art.STT -> {
                // Cleared first so that no files from an earlier attempt survive into the new
                // folder.
                val neu = File(sprache(ctx), p.ziel + ".neu").apply { deleteRecursively() }
                val genutzt = setOf(
                    "encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt",
                    "base-encoder.int8.onnx", "base-decoder.int8.onnx", "base-tokens.txt",
                )
                entpacke(datei) { eintrag ->
                    val pfad = eintrag.substringAfter('/')
                    // Entries match only by exact relative name after the top folder is stripped.
                    // The set holds the names for both the plain and the base- file layouts.
                    if (pfad in genutzt) File(neu, pfad) else null
                }
                ersetze(neu, File(sprache(ctx), p.ziel))
                datei.delete()
            }
        }
    }

    /**
     * Entpackt ein .tar.bz2-Archiv; `ziel` bestimmt für jeden Eintrag die
     * Zieldatei oder `null`, um ihn zu überspringen.
     */
    private fun entpacke(archiv: File, ziel: (name: String) -> File?) {
        TarArchiveInputStream(
            BZip2CompressorInputStream(
                archiv.inputStream().buffered(65536)
            )
        ).use { tar ->
            generateSequence { tar.nextTarEntry }.forEach { eintrag ->
                if (eintrag.isDirectory) return@forEach
                // A null target skips the entry, and its data is not written. A returned file is
                // overwritten if it already exists.
                val datei = ziel(eintrag.name) ?: return@forEach
                datei.parentFile?.mkdirs()
                datei.outputStream().use { tar.copyTo(it, 65536) }
            }
        }
    }
}
