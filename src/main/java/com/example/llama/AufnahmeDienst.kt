/*
 * Takes one screenshot through a MediaProjection. onStartCommand reads the projection's result
 * code and intent, goes foreground, and mirrors the screen into an ImageReader. Each incoming
 * frame is converted into a Bitmap held in `letztes`. A polling loop on the main handler saves the
 * frame after 900 ms, or gives up after 5 s. Saving scales and writes a JPEG on a worker thread.
 * beenden then releases everything, reports the path (or null) to the overlay and, on success, to
 * SchumiKern, and stops the service. The `fertig` flag keeps these paths from finishing twice.
 */
package com.example.llama

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.io.FileOutputStream

/**
 * Macht per Bildschirm-Projektion ein Bildschirmfoto, speichert es als JPEG
 * und reicht den Pfad weiter.
 */
class AufnahmeDienst : Service() {

    /**
     * The image listener, the projection callback, the polling and beenden all run on this
     * main-looper handler, so the fields below are changed on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var projektion: MediaProjection? = null
    private var leser: ImageReader? = null
    private var anzeige: VirtualDisplay? = null
    private var letztes: Bitmap? = null
    private var start = 0L
    /**
     * Set once saving starts or the service finishes. It ends the polling loop and makes the
     * projection's onStop ignore the stop that beenden itself triggers.
     */
    private var fertig = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val daten = intent?.getParcelableExtra("daten", Intent::class.java)
        val code = intent?.getIntExtra("code", 0) ?: 0
        // Without projection data the service stops before going foreground.
        if (daten == null) { stopSelf(); return START_NOT_STICKY }
        // Must come before aufnehmen, since the projection needs a foreground service of type
        // media projection.
        vordergrund()
        try {
            aufnehmen(code, daten)
        } catch (e: Exception) {
            Log.e("Schumi", "Bildschirmfoto fehlgeschlagen", e)
            // Failures still go through beenden, so the overlay is told with a null path.
            beenden(null)
        }
        return START_NOT_STICKY
    }

    private fun aufnehmen(code: Int, data: Intent) {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        val p = mpm.getMediaProjection(code, data)
        if (p == null) { beenden(null); return }
        projektion = p
        p.registerCallback(object : MediaProjection.Callback() {
            // A stop from outside (system or user) ends without a picture unless saving has
            // already begun.
            override fun onStop() { if (!fertig) beenden(null) }
        }, main)
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val bounds = wm.maximumWindowMetrics.bounds
        val w = bounds.width(); val h = bounds.height()
        val dpi = resources.displayMetrics.densityDpi
        // Nur das jeweils letzte Bild merken.
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        leser = r
        start = System.currentTimeMillis()
        r.setOnImageAvailableListener({ reader ->
            val bild = try { reader.acquireLatestImage() } catch (_: Exception) { null }
            bild?.use {
                val plane = it.planes[0]
                // rowStride includes row padding. For example, width 1080 with rowStride 4352 and
                // pixelStride 4 gives rowPx 1088, so the bitmap is built 1088 wide and then
                // cropped to 1080.
                val rowPx = plane.rowStride / plane.pixelStride
                val voll = Bitmap.createBitmap(rowPx, it.height, Bitmap.Config.ARGB_8888)
                voll.copyPixelsFromBuffer(plane.buffer)
                val bm = if (rowPx == it.width) voll else {
                    val zu = Bitmap.createBitmap(voll, 0, 0, it.width, it.height)
                    voll.recycle(); zu
                }
                letztes = bm
            }
        }, main)
        anzeige = p.createVirtualDisplay("schumi-foto", w, h, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, main)
        warteAufBild()
    }

    /** Prüft alle 150 ms: frühestens nach 900 ms wird das letzte Bild
     *  gespeichert, nach 5 s ohne Bild wird aufgegeben. */
    private fun warteAufBild() {
        // Ticks fall at 150, 300, … ms after start. If a frame arrives at 300 ms, the first tick
        // past 900 ms (1050 ms) saves it.
        main.postDelayed({
            val bm = letztes
            if (fertig) return@postDelayed
            if (bm != null && System.currentTimeMillis() - start > 900) speichern(bm)
            else if (System.currentTimeMillis() - start > 5000) beenden(null)
            else warteAufBild()
        }, 150)
    }

    private fun speichern(b: Bitmap) {
        // Set synchronously before the thread starts, so pending poll ticks stop at once.
        fertig = true
        Thread {
            var pfad: String? = null
            var bm = b
            try {
                val max = maxOf(bm.width, bm.height)
                // Example: 1440×3120 gives f = 1600/3120 ≈ 0.513, which scales to 738×1600. Images
                // up to 1600 px on their longer side stay unscaled.
                val f = if (max > 1600) 1600f / max else 1f
                if (f < 1f) {
                    bm = Bitmap.createScaledBitmap(bm,
                        (bm.width * f).toInt(), (bm.height * f).toInt(), true)
                }
                val verz = File(filesDir, "bildschirmfotos").apply { mkdirs() }
                val datei = File(verz, "foto_${System.currentTimeMillis()}.jpg")
                FileOutputStream(datei).use { bm.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                pfad = datei.path
            } catch (e: Exception) { Log.e("Schumi", "Bildschirmfoto nicht gespeichert", e) }
            // beenden is posted back to the main handler, so all releasing stays on that thread.
            // pfad is still null if writing failed.
            main.post { beenden(pfad) }
        }.start()
    }

    private fun beenden(pfad: String?) {
        fertig = true
        // Each release has its own try, so one failure does not skip the others.
        try { anzeige?.release() } catch (_: Exception) {}
        try { leser?.close() } catch (_: Exception) {}
        try { projektion?.stop() } catch (_: Exception) {}
        anzeige = null; leser = null; projektion = null; letztes = null
        // The overlay is informed in every outcome; only a successful save passes the file on to
        // SchumiKern.
        MiniOverlayService.fotoVorbei(pfad)
        if (pfad != null) SchumiKern.hole(this).bildEingang(pfad)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Leise Pflichtmeldung für den Dienst: ohne Vordergrund-Status darf
     *  keine Bildschirmaufnahme beginnen. */
    private fun vordergrund() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            "foto", "Bildschirmfoto", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, "foto")
            .setSmallIcon(R.drawable.ic_screenshot)
            .setContentTitle("Schumi macht ein Bildschirmfoto")
            .setOngoing(true)
            .build()
        // Notification id 2, with the media-projection foreground type the capture requires.
        ServiceCompat.startForeground(this, 2, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
