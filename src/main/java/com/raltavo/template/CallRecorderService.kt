package com.raltavo.template

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call recorder. A foreground service (type microphone) that checks the audio mode once a
 * second and, when auto recording is on, records each call through AudioRecord into an AAC file
 * (com.raltavo.template.AacFileWriter) that RecordingStore files. It also records on demand.
 */
class CallRecorderService : Service() {

    /** One recording in progress. Its thread reads the source; everything else runs on main. */
    private class Rec(val id: String, val kind: String, val startedAt: Long,
                      val ar: AudioRecord, val w: AacFileWriter) {
        @Volatile var halt = false
        @Volatile var peak = 0
        // AudioRecord.read blocks, so the reads need a thread of their own.
        val thread = Thread({ loop() }, "call-rec")

        private fun loop() {
            val buf = ShortArray(RATE / 10)
            var seen = 0L
            var heard = false
            // A failing read or encoder ends the loop; save() still finishes the file.
            try {
                while (!halt) {
                    val n = ar.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n == 0) continue
                    w.write(buf, n)
                    var p = 0
                    for (i in 0 until n) { val a = Math.abs(buf[i].toInt()); if (a > p) p = a }
                    // Integer division keeps even -32768 at 100.
                    val l = p * 100 / 32767
                    level = l
                    if (l > peak) peak = l
                    // Counted in samples, not time: the first 5 s of audio, however fast it came.
                    if (seen < 5L * RATE) {
                        if (p > 0) heard = true
                        seen += n
                        if (seen >= 5L * RATE && !heard) warning = "silent"
                    }
                }
            } catch (_: Exception) {}
        }
    }

    // The poll runs on the main looper, so tests drive it with the looper's clock.
    private val handler = Handler(Looper.getMainLooper())
    private var cfg = JSONObject()
    /** Started with no action: a manual stop leaves the service watching. */
    private var watching = false
    private var polling = false
    private var rec: Rec? = null

    private val tick = object : Runnable {
        override fun run() {
            try {
                val mode = (getSystemService(AUDIO_SERVICE) as AudioManager).mode
                val call = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                // Only edges count: a call already recording or a manual recording is left alone,
                // and a call's end saves only the recording that the call started.
                if (call && !inCall && cfg.optBoolean("auto", true) && rec == null) startRec("call")
                if (!call && inCall && rec?.kind == "call") save()
                inCall = call
            } catch (_: Exception) {}
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { save(); running = false; leave(); return START_NOT_STICKY }
            ACTION_MANUAL_STOP -> {
                save()
                if (!watching) { running = false; leave() }
                return START_NOT_STICKY
            }
        }
        // The config is kept so a later start (or a sticky restart with no intent) finds it.
        intent?.getStringExtra("cfg")?.let { prefs(this).edit().putString("cfg", it).apply() }
        cfg = loadCfg(this)
        sourceName = pickSource(cfg)
        if (intent?.action == null) watching = true

        // Foreground on every start, as a foreground start asks for it each time.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIF_ID, notification())
            }
        } catch (e: Exception) {
            if (!polling) { stopSelf(); return START_NOT_STICKY }
        }
        running = true
        // A start while running only takes the new config. The flag is the instance's own, as the
        // companion's outlives it. A call already under way when watching begins counts as starting.
        if (!polling) { polling = true; inCall = false; handler.post(tick) }
        if (intent?.action == ACTION_MANUAL_START && rec == null) startRec("manual")
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        save()
        running = false
        inCall = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun leave() {
        handler.removeCallbacks(tick); polling = false
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    private fun startRec(kind: String) {
        warning = ""
        sourceName = pickSource(cfg)
        val ar = openSource(SOURCES[sourceName] ?: MediaRecorder.AudioSource.MIC)
            ?: run { warning = "mic_busy"; return }
        val store = RecordingStore(folder(this))
        val now = System.currentTimeMillis()
        val id = store.begin(kind, now)
        val w = try {
            AacFileWriter(store.audioFile(id), RATE, cfg.optInt("bitrate", 32000))
        } catch (e: Exception) {
            // Without an encoder nothing can be recorded either; the page knows only this code.
            try { ar.stop() } catch (_: Exception) {}
            ar.release(); store.delete(id); warning = "mic_busy"; return
        }
        marks.clear()
        level = 0
        recId = id; recStartedAt = now; recording = true
        rec = Rec(id, kind, now, ar, w).also { it.thread.start() }
    }

    /** Ends the recording in progress, keeps or discards it, then applies retention. */
    private fun save() {
        val r = rec ?: return
        rec = null
        // Cleared first so addMark stops taking marks for this recording.
        recording = false
        r.halt = true
        // stop() wakes a read blocked in the thread; the writer is finished only after the thread.
        try { r.ar.stop() } catch (_: Exception) {}
        try { r.thread.join(2000) } catch (_: InterruptedException) {}
        try { r.ar.release() } catch (_: Exception) {}
        r.w.finish()
        val end = System.currentTimeMillis()
        val dur = end - r.startedAt
        val store = RecordingStore(folder(this))
        if (dur < cfg.optInt("minSeconds", 3) * 1000L) {
            store.delete(r.id); lastDiscarded = true
        } else {
            store.finish(r.id, end, dur, r.peak)
            store.setMarks(r.id, synchronized(marks) { marks.toList() })
            lastSavedId = r.id; lastDiscarded = false
        }
        recId = ""; level = 0
        try { store.purge(cfg.optInt("keepDays", 0), cfg.optLong("maxMb", 0) * 1024 * 1024, end) } catch (_: Exception) {}
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Call recorder", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Call recorder is on")
            .setContentText("Tap to open")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val ACTION_MANUAL_START = "com.raltavo.template.REC_MANUAL_START"
        const val ACTION_MANUAL_STOP = "com.raltavo.template.REC_MANUAL_STOP"
        const val ACTION_STOP = "com.raltavo.template.REC_STOP"
        private const val CHANNEL = "call_recorder"
        private const val NOTIF_ID = 7761
        private const val RATE = 16000

        /** The sources a recording or the probe may use, in the order the probe tries them. */
        private val SOURCES = linkedMapOf(
            "MIC" to MediaRecorder.AudioSource.MIC,
            "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
            "VOICE_CALL" to MediaRecorder.AudioSource.VOICE_CALL,
            "CAMCORDER" to MediaRecorder.AudioSource.CAMCORDER)

        // In-memory status (readable while the process lives).
        @Volatile var running = false
        @Volatile var recording = false
        @Volatile var inCall = false
        @Volatile var recId = ""
        @Volatile var recStartedAt = 0L
        /** 0..100, the peak of the latest read. */
        @Volatile var level = 0
        @Volatile var warning = ""
        @Volatile var lastSavedId = ""
        @Volatile var lastDiscarded = false
        @Volatile var sourceName = "MIC"
        @Volatile var probeState = "idle"
        @Volatile var probeJson = "[]"
        @Volatile var probeBest = ""
        @Volatile var probeKind = ""
        /** Milliseconds since recStartedAt, for the recording in progress. */
        private val marks: MutableList<Long> = Collections.synchronizedList(ArrayList())

        fun folder(ctx: Context): File = File(ctx.filesDir, "recordings")

        private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("callrec", Context.MODE_PRIVATE)

        private fun loadCfg(c: Context): JSONObject =
            try { JSONObject(prefs(c).getString("cfg", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

        /** A known name as set; "" takes the probe's best; anything else falls back to MIC. */
        private fun pickSource(c: JSONObject): String {
            val s = c.optString("source", "")
            return when {
                s in SOURCES -> s
                s.isEmpty() && probeBest.isNotEmpty() -> probeBest
                else -> "MIC"
            }
        }

        /** Null when the source cannot be built or does not start recording (busy or refused). */
        private fun openSource(src: Int): AudioRecord? {
            var ar: AudioRecord? = null
            return try {
                val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // At least half a second of buffer, so a late read loses nothing.
                ar = AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, RATE))
                if (ar.state != AudioRecord.STATE_INITIALIZED) { ar.release(); return null }
                ar.startRecording()
                if (ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) { ar.release(); return null }
                ar
            } catch (e: Exception) {
                try { ar?.release() } catch (_: Exception) {}
                null
            }
        }

        /** Tries each source for about a second (16000 samples) on a background thread. */
        fun probe(ctx: Context) {
            synchronized(this) { if (probeState == "running") return; probeState = "running" }
            Thread({
                val arr = JSONArray()
                var best = ""
                var bestLevel = -1
                try {
                    for ((name, src) in SOURCES) {
                        var got = 0
                        var lvl = 0
                        val ar = openSource(src)
                        if (ar != null) {
                            try {
                                val buf = ShortArray(RATE / 10)
                                // Stops at a failed or empty read, so a dead source cannot hang it.
                                while (got < RATE) {
                                    val n = ar.read(buf, 0, buf.size)
                                    if (n <= 0) break
                                    for (i in 0 until n) lvl = maxOf(lvl, Math.abs(buf[i].toInt()) * 100 / 32767)
                                    got += n
                                }
                            } catch (_: Exception) {}
                            try { ar.stop() } catch (_: Exception) {}
                            try { ar.release() } catch (_: Exception) {}
                        }
                        val ok = got > 0
                        arr.put(JSONObject().put("source", name).put("ok", ok).put("level", lvl))
                        // Strictly higher, so a tie keeps the earlier source in the list.
                        if (ok && lvl > bestLevel) { best = name; bestLevel = lvl }
                    }
                } finally {
                    probeJson = arr.toString()
                    probeBest = best
                    probeKind = if (best.isEmpty()) "" else if (best == "VOICE_CALL") "call" else "mic"
                    probeState = "done"
                }
            }, "call-probe").start()
        }

        /** Keeps a mark at the current point of the recording in progress; false when none. */
        fun addMark(): Boolean {
            if (!recording) return false
            marks.add(System.currentTimeMillis() - recStartedAt)
            return true
        }
    }
}
