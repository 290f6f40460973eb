/*
 * Asks the user for screen capture permission. On approval, AufnahmeDienst starts as a foreground
 * service with the result code and data; refusal, or closing without a result, reports
 * MiniOverlayService.fotoVorbei(null). The launcher is registered when the activity is constructed
 * and launched once in onCreate. The erledigt flag lets onDestroy tell a handled result from an
 * abandoned request.
 */
package com.example.llama

import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** Fragt die Erlaubnis zur Bildschirmaufnahme an und reicht das Ergebnis an den AufnahmeDienst weiter. */
class ScreenshotActivity : ComponentActivity() {
  private var erledigt = false
  private val anfrage =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      erledigt = true
      val data = r.data
      if (r.resultCode == RESULT_OK && data != null) {
        val dienst = Intent(this, AufnahmeDienst::class.java)
          .putExtra("code", r.resultCode).putExtra("daten", data)
        ContextCompat.startForegroundService(this, dienst)
      } else MiniOverlayService.fotoVorbei(null)
      finish(); overridePendingTransition(0, 0)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // After recreation the request is still open and its result comes to the registered callback,
    // so launching again would ask twice.
    if (savedInstanceState != null) return
    val mpm = getSystemService(MediaProjectionManager::class.java)
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // der Aufnahmedialog fragt nach dem ganzen Bildschirm
      mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
    } else mpm.createScreenCaptureIntent()
    anfrage.launch(intent)
  }

  override fun onDestroy() {
    // ohne Ergebnis beendet: dem Overlay Bescheid geben
    if (!erledigt && isFinishing) MiniOverlayService.fotoVorbei(null)
    super.onDestroy()
  }
}
