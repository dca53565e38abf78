/*
 * Robolectric tests of the call recorder as the web page drives it through CallRecorderBridge.
 * They cover service start, config and stop; automatic recording while the audio mode is in a
 * call; manual recording with marks; source probing; library edits and retention; playback;
 * chunked audio reads; export to MediaStore; and on-phone transcription. RecKit installs the
 * shadow audio input, AAC encoder, extractor tracks and speech recognizers, and it polls with a
 * deadline, because some results arrive asynchronously. Bridge calls answer JSON strings and queue
 * service intents, which svc() and send() turn into start commands. CallRecorderService keeps its
 * state in static fields, so tearDown resets each one.
 */
package com.raltavo.template

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaFormat
import android.media.MediaRecorder.AudioSource
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/** The phone's part for the call recorder tests: audio, codecs, recognizer, and the bounded waits. */
internal object RecKit {
    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls until ok() holds, failing with "timed out" after 10 s of wall time. Between tries it
     * idles the main looper, so callbacks posted there can run.
     */
    fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(5) }
    }
    /**
     * Every read sleeps 10 ms and fills the buffer with the constant a, so recording moves at
     * about real-time pace and the level becomes non-zero.
     */
    fun tone(a: Short) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(d: ShortArray, o: Int, n: Int, b: Boolean): Int { Thread.sleep(10); d.fill(a, o, o + n); return n }
    })
    /**
     * Registers an AAC encoder whose codec copies each input buffer to its output unchanged, with
     * both buffer sizes set to size.
     */
    fun encoder(size: Int) =
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(size, size) { i, o -> o.put(i) })
    /** What the extractor finds in [f]: [bytes] of audio at [rate] Hz, 16-bit mono or float over [ch] channels. */
    fun track(f: File, rate: Int, bytes: Int, ch: Int = 1) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath),
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch).apply {
            // A track with more than one channel is declared as float PCM. A mono track keeps the
            // format's default encoding.
            if (ch > 1) setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT) }, ByteArray(bytes) { 3 })
    /** The recognizer created after [prev], once its listener is in place. */
    fun listening(prev: SpeechRecognizer?): ShadowSpeechRecognizer {
        // Waits for a recognizer other than prev, then idles once more, so the listener set on it
        // is in place before results are sent.
        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it != null && it !== prev } }
        idle()
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
    /**
     * Delivers t as the only recognition result.
     */
    fun ShadowSpeechRecognizer.say(t: String) = triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) })
    fun tx() = JSONObject(LocalTranscriber.status())
}

@RunWith(RobolectricTestRunner::class)
class CallRecorderJobsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity
    private lateinit var b: CallRecorderBridge

    /**
     * Each test gets a fresh MainActivity with its bridge, and the same encoder and tone, before
     * any recording starts.
     */
    @Before fun setUp() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        b = shadowOf(web).getJavascriptInterface("CallRecorderBridge") as CallRecorderBridge
        RecKit.encoder(16384); RecKit.tone(16384)
    }

    /**
     * Puts every static field of the service back, because a value left by one test would change
     * what status() reports in the next.
     */
    @After fun tearDown() = CallRecorderService.run {
        running = false; recording = false; inCall = false; recId = ""; recStartedAt = 0; level = 0; warning = ""
        lastSavedId = ""; lastDiscarded = false; sourceName = "MIC"; probeState = "idle"; probeJson = "[]"; probeBest = ""; probeKind = ""
    }

    /**
     * Takes the oldest queued service intent. If there is none it returns null, and building the
     * service from it fails.
     */
    private fun next(): Intent = shadowOf(app).nextStartedService
    /**
     * The first intent creates the service with startId 1. send() delivers the next queued intent
     * to the same instance with startId 2.
     */
    private fun svc(): ServiceController<CallRecorderService> =
        Robolectric.buildService(CallRecorderService::class.java, next()).create().startCommand(0, 1)
    private fun send(c: ServiceController<CallRecorderService>) = c.withIntent(next()).startCommand(0, 2)
    private fun ok(s: String) = assertTrue(s, JSONObject(s).getBoolean("ok"))
    private fun err(s: String) = JSONObject(s).getString("error")
    private fun status() = JSONObject(b.status())
    private fun ids() = JSONArray(b.list()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    private fun file(id: String) = File(CallRecorderService.folder(app), "$id.m4a")
    /**
     * After setting the mode, the main looper clock is advanced by one second, so checks of the
     * mode that were delayed or posted can run.
     */
    private fun mode(m: Int) { app.getSystemService(AudioManager::class.java)!!.mode = m; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** Record now, wait for audio, Stop: answers the saved id. */
    private fun record(cfg: String = """{"minSeconds":0}"""): String {
        // Start and Stop each queue an intent. The Stop intent is delivered before destroy, so the
        // recording is saved and lastSavedId is set.
        ok(b.recordNow(cfg)); val c = svc()
        RecKit.waitFor { CallRecorderService.level > 0 }
        ok(b.stopRecording()); send(c).destroy()
        return CallRecorderService.lastSavedId
    }

    @Test fun statusReportsServicePermissionsA11yAndBytes() {
        var s = status()
        // Before anything runs, nothing is granted or connected and no recording bytes exist.
        assertEquals(listOf(false, false, false, "idle", 0L), listOf(s["running"], s["mic"], s["a11y"], s["probeState"], s.getLong("bytes")))
        // probeJson is set to text that is not JSON; status still answers, with an empty probe
        // array.
        CallRecorderService.run { running = true; recording = true; recId = "rec_1234567890"; level = 42; warning = "silent"; probeJson = "{oops" }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "a/b:com.raltavo.template/com.raltavo.template.CallRecorderAccessibilityService")
        val a11y = Robolectric.buildService(CallRecorderAccessibilityService::class.java).create()
        // onServiceConnected is protected, so it is invoked by reflection. Together with the
        // secure setting that lists the service, it makes a11y true.
        CallRecorderAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
        // A 700-byte file in the recordings folder is what status counts as bytes.
        file("rec_1234567890").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(700))
        s = status()
        assertEquals(listOf(true, true, "rec_1234567890", 42, "silent", true, true, true, 0, 700L),
            listOf(s["running"], s["recording"], s["recId"], s["level"], s["warning"], s["mic"], s["notif"], s["a11y"], s.getJSONArray("probe").length(), s.getLong("bytes")))
        a11y.unbind()
    }

    @Test fun serviceStartConfigStop() {
        // A config change while the service is stopped starts nothing.
        ok(b.setConfig("{}")); assertNull(shadowOf(app).peekNextStartedService())
        ok(b.start("""{"auto":false}""")); val c = svc(); val sh = shadowOf(c.get())
        assertTrue(CallRecorderService.running); assertNotNull(sh.lastForegroundNotification)
        // While the service runs, a config change is delivered to it as a new start command, and
        // status then reports the new source.
        ok(b.setConfig("""{"source":"VOICE_CALL"}""")); send(c)
        assertEquals("VOICE_CALL", status()["source"])
        ok(b.stop()); send(c)
        // Stop makes the service stop itself and leave the foreground.
        assertFalse(CallRecorderService.running); assertTrue(sh.isStoppedBySelf && sh.isForegroundStopped)
        c.destroy()
    }

    @Test fun callIsRecordedAutomaticallyAndAShortOneDiscarded() {
        ok(b.start("""{"minSeconds":0}""")); val c = svc(); RecKit.idle()
        // Entering MODE_IN_CALL starts a recording on its own, and returning to MODE_NORMAL saves
        // it with source "call".
        mode(AudioManager.MODE_IN_CALL)
        assertTrue(status().getBoolean("inCall") && CallRecorderService.recording)
        RecKit.waitFor { CallRecorderService.level > 0 }
        mode(AudioManager.MODE_NORMAL)
        val r = JSONArray(b.list()).getJSONObject(0)
        assertEquals(listOf(CallRecorderService.lastSavedId, "call", 50, false), listOf(r["id"], r["source"], r["peak"], CallRecorderService.recording))
        assertTrue(r.getLong("durationMs") > 0 && r.getLong("bytes") > 0)
        // The empty config drops minSeconds 0, so the next brief MODE_IN_COMMUNICATION call is
        // discarded and the list keeps one recording.
        ok(b.setConfig("{}")); send(c)
        mode(AudioManager.MODE_IN_COMMUNICATION); mode(AudioManager.MODE_NORMAL)
        assertTrue(CallRecorderService.lastDiscarded); assertEquals(1, ids().size)
        c.destroy()
    }

    @Test fun recordNowMarksAndStop() {
        // markNow answers an error whenever no recording is in progress, before as well as after.
        assertEquals("not recording", err(b.markNow()))
        ok(b.recordNow("""{"minSeconds":0}""")); val c = svc()
        assertTrue(status().getBoolean("recording")); RecKit.waitFor { CallRecorderService.level > 0 }
        // The two marks are taken at least 30 ms apart, and the saved marks keep that gap.
        ok(b.markNow()); Thread.sleep(30); ok(b.markNow())
        ok(b.stopRecording()); send(c)
        assertFalse(CallRecorderService.running || CallRecorderService.recording)
        val r = JSONArray(b.list()).getJSONObject(0); val m = r.getJSONArray("marks")
        assertEquals(listOf("manual", 2), listOf(r["source"], m.length()))
        assertTrue(m.getLong(1) >= m.getLong(0) + 30)
        assertEquals("not recording", err(b.markNow()))
        c.destroy()
    }

    @Test fun probeNeedsTheMicThenReportsEachSource() {
        // Probing is refused until RECORD_AUDIO is granted.
        assertEquals("no_mic", err(b.probeSources()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Reads depend on the source: CAMCORDER returns the error code -3, VOICE_CALL returns full
        // scale, and every other source returns 1000.
        ShadowAudioRecord.setSourceProvider { ar -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(d: ShortArray, o: Int, n: Int, b: Boolean): Int = when (ar.audioSource) {
                AudioSource.CAMCORDER -> -3
                AudioSource.VOICE_CALL -> { d.fill(32767, o, o + n); n }
                else -> { d.fill(1000, o, o + n); n }
            }
        } }
        ok(b.probeSources()); RecKit.waitFor { CallRecorderService.probeState == "done" }
        val s = status(); val p = s.getJSONArray("probe"); val mic = p.getJSONObject(0)
        // Five sources are probed, with MIC first. A level of 1000 out of 32767 reports 3, full
        // scale reports 100, and the failed source is not ok. VOICE_CALL, the loudest, is picked
        // as best, with kind "call".
        assertEquals(listOf("VOICE_CALL", "call", 5, "MIC", true, 3, false, 100),
            listOf(s["probeBest"], s["probeKind"], p.length(), mic["source"], mic["ok"], mic["level"], p.getJSONObject(4)["ok"], p.getJSONObject(3)["level"]))
    }

    @Test fun libraryEditsAndRetention() {
        val st = RecordingStore(CallRecorderService.folder(app)); val now = System.currentTimeMillis(); val day = 86_400_000L
        // Recordings are seeded through RecordingStore on the service's folder, bypassing the
        // bridge, with the start times and audio sizes each case needs.
        fun seed(at: Long, n: Int) = st.begin("call", at).also { st.finish(it, at + 1000, 1000, 9); st.audioFile(it).writeBytes(ByteArray(n)) }
        val old = seed(now - 40 * day, 10); val kept = seed(now - 41 * day, 10); val big = seed(now - day, 1_200_000); val gone = seed(now - 2 * day, 10)
        // A 100-character title is cut to 80. The deleted recording disappears from the list,
        // which stays newest first.
        ok(b.rename(kept, "t".repeat(100))); ok(b.setNote(kept, "n")); ok(b.setKeep(kept, true)); ok(b.delete(gone))
        assertEquals(listOf(big, old, kept), ids())
        val k = JSONArray(b.list()).getJSONObject(2)
        assertEquals(listOf(80, "n", true), listOf(k.getString("title").length, k["note"], k["keep"]))
        // Saving a new recording with keepDays 30 and maxMb 1 applies retention. The 40-day-old
        // one goes by age and the 1.2 MB one goes by size, while the kept 41-day-old one stays.
        val id = record("""{"minSeconds":0,"keepDays":30,"maxMb":1}""")
        assertEquals(listOf(id, kept), ids())
    }

    @Test fun playbackFollowsThePlayer() {
        val id = record()
        // The player is told the file lasts 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(id).absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        ok(b.play(id))
        var p = JSONObject(b.playerState()); assertEquals(listOf(id, true, 5000), listOf(p["id"], p["playing"], p["dur"]))
        ok(b.pausePlay()); assertFalse(JSONObject(b.playerState()).getBoolean("playing"))
        ok(b.seek(2000)); ok(b.resumePlay()); RecKit.idle()
        p = JSONObject(b.playerState()); assertEquals(listOf(true, 2000), listOf(p["playing"], p["pos"]))
        // Resumed at 2000 ms, four more seconds passes the 5000 ms end, so playback completes and
        // the state's id is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("", JSONObject(b.playerState())["id"])
        ok(b.stopPlay())
        // A path-like id is refused as "bad id", and a well-formed id with no file answers
        // "missing".
        assertEquals(listOf("bad id", "missing"), listOf(err(b.play("../x")), err(b.play("rec_1234567890"))))
    }

    @Test fun audioComesBackInPieces() {
        val id = record(); val f = file(id).readBytes(); val out = ByteArrayOutputStream(); var off = 0
        assertEquals(f.size.toString(), b.audioSize(id))
        // Reads 1000-byte Base64 chunks until one comes back empty, advancing by each decoded
        // size. The pieces must rebuild the file exactly.
        while (true) { val d = Base64.decode(b.audioChunk(id, off, 1000).ifEmpty { break }, 0); out.write(d); off += d.size }
        assertTrue(off > 1000); assertArrayEquals(f, out.toByteArray())
        // Bad or missing ids give size "0". Bad ids, negative offsets and offsets at the end give
        // an empty chunk.
        assertEquals(listOf("0", "0", "", "", ""),
            listOf(b.audioSize("x"), b.audioSize("rec_1234567890"), b.audioChunk("x", 0, 9), b.audioChunk(id, -1, 9), b.audioChunk(id, f.size, 9)))
    }

    @Test fun exportCopiesIntoTheMusicFolder() {
        val id = record(); val cr = shadowOf(app.contentResolver); val out = ByteArrayOutputStream()
        cr.registerOutputStream(Uri.parse("$EXTERNAL_CONTENT_URI/1"), out)
        val r = JSONObject(b.export(id))
        // The expected name formats the millis after the id's four-character prefix in the default
        // time zone.
        val name = SimpleDateFormat("'Call recording 'yyyy-MM-dd HH-mm'.m4a'", Locale.US).format(Date(id.substring(4).toLong()))
        assertEquals(listOf(true, name, "Music/Call recordings"), listOf(r["ok"], r["name"], r["folder"]))
        // The row is inserted with IS_PENDING 1, and a single update then sets it to 0 once the
        // bytes are written.
        val v = cr.insertStatements.single().contentValues
        assertEquals(listOf(name, "Music/Call recordings", 1, 0), listOf(v.getAsString(MediaColumns.DISPLAY_NAME),
            v.getAsString(MediaColumns.RELATIVE_PATH), v.getAsInteger(MediaColumns.IS_PENDING), cr.updateStatements.single().contentValues.getAsInteger(MediaColumns.IS_PENDING)))
        assertArrayEquals(file(id).readBytes(), out.toByteArray())
    }

    @Test fun onPhoneTranscription() = with(RecKit) {
        // The extractor reports 32000 bytes of 8000 Hz mono audio for the recording.
        val id = record(); track(file(id), 8000, 32000)
        assertTrue(JSONObject(b.localTxAvailable()).getBoolean("available"))
        assertEquals(listOf("bad id", "That recording is empty."), listOf(err(b.localTxStart("x", "")), err(b.localTxStart("rec_1234567890", ""))))
        ok(b.localTxStart(id, ""))
        // A start with an empty language sends "en" in the recognizer intent.
        val r = listening(null); r.say("hello there")
        waitFor { tx()["state"] == "done" }
        assertEquals(listOf("hello there", "en"), listOf(JSONObject(b.localTxStatus())["text"], r.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)))
        // A second run is cancelled while listening. It ends in state "error" with "Cancelled.",
        // and its recognizer is destroyed.
        ok(b.localTxStart(id, "en")); val r2 = listening(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        ok(b.localTxCancel()); waitFor { tx()["state"] == "error" }; idle()
        assertEquals("Cancelled.", JSONObject(b.localTxStatus())["error"]); assertTrue(r2.isDestroyed)
        // Availability follows whether on-device recognition is available.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertFalse(JSONObject(b.localTxAvailable()).getBoolean("available"))
    }

    @Test fun launchers() {
        b.requestPermissions(); val sa = shadowOf(act)
        // Both permissions are asked for in one request. The next line drains the activity queue
        // so the later checks see only new starts.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), sa.lastRequestedPermission.requestedPermissions.toList())
        sa.nextStartedActivity
        // Accessibility settings first shows a dialog. Only its positive button opens the settings
        // screen.
        b.openAccessibilitySettings(); RecKit.idle(); assertNull(sa.peekNextStartedActivity())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); RecKit.idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sa.nextStartedActivity.action)
        b.openAppSettings(); val i = sa.nextStartedActivity
        // App settings opens the details screen for this package's URI.
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.raltavo.template"), listOf(i.action, i.dataString))
        b.openBatterySettings(); assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, sa.nextStartedActivity.action)
    }
}
