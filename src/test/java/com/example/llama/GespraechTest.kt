package com.example.llama

import android.Manifest
import android.os.Looper
import android.view.View
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The talk job from the started main screen, with a made microphone and the models as setup leaves them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatTrackSchatten::class])
class GespraechTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Liefert [ton], danach Stille, in Echtzeit wie ein Mikrofon bei 16 kHz. */
    private class Mikro(val ton: FloatArray) : ShadowAudioRecord.AudioRecordSource {
        private var pos = 0
        override fun readInFloatArray(ziel: FloatArray, von: Int, anzahl: Int, blockierend: Boolean): Int {
            Thread.sleep(anzahl / 16L)
            for (i in von until von + anzahl) ziel[i] = if (pos < ton.size) ton[pos++] else 0f
            return anzahl
        }
    }

    private fun stille(s: Double) = FloatArray((s * 16000).toInt())
    private fun klang(s: Double) = FloatArray((s * 16000).toInt()) { (0.3 * sin(2 * PI * 180 * it / 16000)).toFloat() }

    @Before
    fun frisch() {
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FloatTrackSchatten.gespielt.clear()
    }

    @Test
    fun tippAufDieFigurHoertZuErkenntUndAntwortetHoerbar() {
        // Ein Knacken von 0,1 s ist kürzer als die Mindestsprechdauer; danach eine Sekunde Stimme zwischen Stille.
        ShadowAudioRecord.setSource(Mikro(stille(1.0) + klang(0.1) + stille(1.5) + klang(1.0)))
        val aktivitaet = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        val kern = SchumiKern.hole(app)
        warte { kern.phase == 1 }
        val phasen = mutableListOf<Int>()
        kern.anmelden(object : SchumiKern.Zuhoerer {
            override fun phase(p: Int, status: String) { phasen += p }
        })

        aktivitaet.tipp()
        // Fertig, wenn auf das Gesagte eine Antwort folgt und das Mikrofon wieder offen ist.
        warte { kern.nachrichten.any { it.rolle == "du" } && kern.nachrichten.last().rolle == "figur" && kern.phase == 2 }
        val gesagt = kern.nachrichten.filter { it.rolle == "du" }
        // Nur das eine Segment: die Sekunde Stimme, gemessen vom Erkenner-Ersatz.
        assertEquals(1, gesagt.size)
        assertTrue(gesagt[0].text, gesagt[0].text.startsWith("Ich habe 1,0 Sekunden in einem Stück"))
        assertTrue(2 in phasen && 3 in phasen)
        val antwort = kern.nachrichten.last()
        assertEquals("figur", antwort.rolle)
        assertTrue(antwort.text.isNotBlank())
        // Die Antwort wurde gesprochen: ihr letzter Satz kam durch die Stimme.
        assertTrue(antwort.text.contains(kern.sprecher.satzText.take(12)))
        assertTrue(FloatTrackSchatten.gespielt.size > 0)
        kern.zuhoerenBeenden()
        warte { !kern.zuhoertAn }
    }

    @Test
    fun diktatSchreibtNurMitUndFasstAufKnopfdruckZusammen() {
        ShadowAudioRecord.setSource(Mikro(stille(1.0) + klang(1.0)))
        val aktivitaet = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        val kern = SchumiKern.hole(app)
        warte { kern.phase == 1 }
        val eig = VoiceActivity::class.java.getDeclaredField("eigenschaften").apply { isAccessible = true }.get(aktivitaet) as EigenschaftenView
        eig.oeffnen()
        fun tippe(text: String) = ArrayList<View>().also { eig.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        tippe("Diktiermodus")
        assertTrue(kern.diktat)

        aktivitaet.tipp()
        // Notiert (der Live-Entwurf endet noch mit „…“), nicht beantwortet.
        warte { kern.nachrichten.last().let { it.rolle == "du" && !it.text.endsWith("…") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("du", kern.nachrichten.last().rolle)
        kern.zuhoerenBeenden()
        warte { !kern.zuhoertAn }

        tippe("Diktat zusammenfassen")
        warte { kern.nachrichten.last().let { it.rolle == "figur" && it.text.isNotBlank() } && kern.phase == 1 }
        // The summary is asked of the model with the dictated line in its prompt.
        assertTrue(kern.nachrichten.last().text, kern.nachrichten.last().text.contains("gesprochen"))
    }
}
