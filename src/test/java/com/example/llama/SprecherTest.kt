/*
 * Checks that Sprecher turns one queued sentence into audible float audio under Robolectric. The
 * shadow FloatTrackSchatten collects every float written to any AudioTrack in one shared list. It
 * also reports as many frames played as were written, so playback counts as finished right after
 * each write. The test loads the thorsten voice and feeds sprich a channel holding one sentence.
 * It then checks the first-sound callback, the sentence counter and text, and that the collected
 * audio lasts over a second at 22050 Hz with an RMS above 0.05.
 */
package com.example.llama

import android.media.AudioTrack
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Test helper: Robolectric's AudioTrack takes no float samples. This one keeps them and plays
 * them at once, so the playback position reaches what was written.
 */
@Implements(AudioTrack::class)
class FloatTrackSchatten : ShadowAudioTrack() {
    /**
     * Frames written to this one track. getPlaybackHeadPosition returns this total, so the head
     * position equals the written count at once.
     */
    private var frames = 0

    @Implementation
    protected fun native_write_float(daten: FloatArray, von: Int, anzahl: Int, format: Int, blockierend: Boolean): Int {
        // Every sample from von up to von + anzahl is kept. The lock matches the one the test
        // takes when it copies the list.
        synchronized(gespielt) { for (i in von until von + anzahl) gespielt.add(daten[i]) }
        frames += anzahl
        return anzahl
    }

    @Implementation
    public override fun getPlaybackHeadPosition() = frames

    companion object {
        /**
         * Shared by every shadowed track in the process and never emptied here, so each test has
         * to clear it first.
         */
        val gespielt = ArrayList<Float>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatTrackSchatten::class])
class SprecherTest {

    @Test
    fun sprichtEinenSatzHoerbar() {
        FloatTrackSchatten.gespielt.clear()
        val stimmen = File(RuntimeEnvironment.getApplication().filesDir, "sprache/stimmen")
        val stimme = StimmeInfo("thorsten", "thorsten.onnx")
        val sprecher = Sprecher(stimmen).apply { laden(stimme) }
        val saetze = Channel<String>(2)
        saetze.trySend("Guten Morgen, ich lese Dir etwas vor.")
        // Closing after the single send lets sprich's read of the channel end, so runBlocking
        // returns once the sentence is spoken.
        saetze.close()
        var ersterTon = false
        runBlocking { sprecher.sprich(saetze, stimme) { ersterTon = true } }

        assertTrue(ersterTon)
        assertEquals(1, sprecher.satzZaehler)
        assertEquals("Guten Morgen, ich lese Dir etwas vor.", sprecher.satzText)
        // espeak-ng braucht für den Satz gut eine Sekunde bei 22050 Hz; es klingt, ist nicht still.
        val ton = synchronized(FloatTrackSchatten.gespielt) { FloatTrackSchatten.gespielt.toFloatArray() }
        assertTrue(ton.size > 22050)
        // Root mean square of all samples. Silence gives 0; a steady amplitude of 0.1 gives 0.1,
        // which is above the 0.05 threshold.
        assertTrue(sqrt(ton.sumOf { it * it.toDouble() } / ton.size) > 0.05)
    }
}
