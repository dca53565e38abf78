/*
 * The side chat: a small text view over other apps that shows each text it is sent and reads it
 * aloud. Each start intent with a "text" extra is shown and queued to speak; the listener counts
 * the utterances that finish and the overlay shows how many of the queued ones were spoken.
 */
package com.raltavo.template

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

class LiveOverlayService : Service() {

    companion object {
        fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)
    }

    private var view: TextView? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    /** Texts sent before the speech engine was ready. */
    private val waiting = ArrayList<String>()
    private var queued = 0
    private var said = 0
    private var lastText = ""
    /** Finished utterances; LiveOverlayTtsListener counts them. */
    @Volatile var nSpoken = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (canOverlay(this)) try {
            val v = TextView(this).apply { setPadding(24, 16, 24, 16); setBackgroundColor(0xCC000000.toInt()); setTextColor(0xFFFFFFFF.toInt()) }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
            lp.gravity = Gravity.TOP or Gravity.END
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(v, lp)
            view = v
        } catch (_: Exception) { view = null }
        tts = TextToSpeech(this) { status ->
            // Texts that came before the engine was ready are spoken once it is.
            ready = status == TextToSpeech.SUCCESS
            if (ready) { waiting.forEach { say(it) }; waiting.clear() }
        }.apply { setOnUtteranceProgressListener(LiveOverlayTtsListener(this@LiveOverlayService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra("text")
        if (!text.isNullOrBlank()) {
            queued++; lastText = text; show()
            if (ready) say(text) else waiting.add(text)
        }
        return START_NOT_STICKY
    }

    private fun say(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "lt_${++said}")
    }

    /** Called by the listener after each utterance ends. */
    fun spoken() { view?.post { show() } }

    private fun show() { view?.text = if (queued == 0) "" else "$lastText\n($nSpoken/$queued spoken)" }

    override fun onDestroy() {
        try { view?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) } } catch (_: Exception) {}
        view = null
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
        super.onDestroy()
    }
}
