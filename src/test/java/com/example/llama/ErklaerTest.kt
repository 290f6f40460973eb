/*
 * Simulates another app sending selected text through ACTION_PROCESS_TEXT. The test resolves the
 * handler declared in the manifest, chooses the first dialog item, and follows the VoiceActivity
 * it starts until the "schumi" history holds both the question and an answer.
 */
package com.example.llama

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The "Schumi" entry of the text selection menu, as another app starts it. */
@RunWith(RobolectricTestRunner::class)
class ErklaerTest {

    @Test
    fun markierterTextWirdImVerlaufErklaert() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh core and completed setup have to be in place before any activity is built.
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
        val auswahl = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "Photosynthese wandelt in zwölf Stunden Sonnenlicht in Zucker um.")
        // single() also asserts that exactly one activity in this package accepts the intent.
        val info = app.packageManager.queryIntentActivities(auswahl, 0).single().activityInfo
        // The explicit class name lets buildActivity start the component that was resolved.
        val erklaer = Robolectric.buildActivity(ErklaerActivity::class.java, auswahl.setClassName(app, info.name)).setup().get()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        shadowOf(dialog).clickOnItem(0)   // „Erklären“
        assertTrue(erklaer.isFinishing)
        val weiter = shadowOf(erklaer).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, weiter.component!!.className)

        val haupt = Robolectric.buildActivity(VoiceActivity::class.java, weiter).setup().get()
        // The private field sheet is read by reflection, to check that the history sheet was
        // opened.
        val sheet = VoiceActivity::class.java.getDeclaredField("sheet").apply { isAccessible = true }.get(haupt) as VerlaufSheet
        val ende = System.currentTimeMillis() + 60_000
        fun verlauf() = Verlauf.laden(app.filesDir, "schumi")
        // Polls for up to 60 s in 100 ms main-looper steps. It stops once the history has two
        // entries and the core is back in phase 1.
        while ((verlauf().size < 2 || SchumiKern.hole(app).phase != 1) && System.currentTimeMillis() < ende) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(sheet.offen)
        // The first entry is the fixed request, followed by the selected text in German quotation
        // marks.
        assertTrue(verlauf()[0].text.startsWith("Erkläre mir bitte diesen Text einfach und kurz:\n\n„Photosynthese"))
        assertTrue(verlauf()[1].text, verlauf()[1].text.contains("Photosynthese"))
    }
}
