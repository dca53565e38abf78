/*
 * Exercises the recording pieces on Robolectric: AacFileWriter over shadowed MediaCodec and
 * MediaMuxer, RecordingStore ids and retention, and LocalTranscriber feeding a shadowed
 * SpeechRecognizer through RecKit helpers. PtsMuxerShadow records each written sample's
 * presentation time so that the timestamps can be checked, and BusyInputCodecShadow can make every
 * input-buffer request come back empty so that finish() can be tested with a stalled encoder.
 */
package com.raltavo.template

import android.media.MediaCodec
import android.media.MediaMuxer
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.raltavo.template.RecKit.say
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The host's muxer, keeping the presentation time of each sample written. */
@Implements(MediaMuxer::class)
class PtsMuxerShadow : ShadowMediaMuxer() {
    companion object {
        /**
         * This is static and shared by every test, so each test clears it before writing.
         */
        val pts = mutableListOf<Long>()
        @JvmStatic @Implementation(methodName = "nativeWriteSampleData")
        fun write(o: Long, t: Int, b: ByteBuffer, off: Int, n: Int, p: Long, f: Int) {
            // Records the timestamp, then delegates to the default shadow so that the sample still
            // reaches the file.
            pts.add(p); ShadowMediaMuxer.nativeWriteSampleData(o, t, b, off, n, p, f)
        }
    }
}

/** The host's encoder, whose input buffers can all stay taken. */
@Implements(MediaCodec::class)
class BusyInputCodecShadow : ShadowMediaCodec() {
    /**
     * Volatile because finish() runs on another thread while the test thread sets and clears the
     * flag.
     */
    companion object { @Volatile var busy = false }
    /**
     * -1 is MediaCodec's "try again later", meaning no input buffer is free.
     */
    @Implementation override fun native_dequeueInputBuffer(timeoutUs: Long) = if (busy) -1 else super.native_dequeueInputBuffer(timeoutUs)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PtsMuxerShadow::class, BusyInputCodecShadow::class])
class RecorderRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun aacWriterStampsBySampleCountSplitsAndFinishesOnce() {
        RecKit.encoder(1000); PtsMuxerShadow.pts.clear()
        val f = File(app.filesDir, "a.m4a"); val w = AacFileWriter(f, 16000, 32000)
        w.write(ShortArray(1200) { 7 }, 1200); w.write(ShortArray(100), 100); w.finish()
        // The stamps match sample offsets 0, 500, 1000 and 1200 at 16,000 Hz (500 samples is
        // 31,250 µs), so the 1200-sample write goes out as chunks of 500, 500 and 200.
        assertEquals(listOf(0L, 31250L, 62500L, 75000L), PtsMuxerShadow.pts)
        assertEquals(2600L, f.length())
        // A second finish() writes no more samples and leaves the file at 2600 bytes.
        w.finish(); assertEquals(listOf(4, 2600), listOf(PtsMuxerShadow.pts.size, f.length().toInt()))
    }

    @Test fun aacWriterFinishesWhenNoInputBufferFrees() {
        RecKit.encoder(1000); PtsMuxerShadow.pts.clear()
        val w = AacFileWriter(File(app.filesDir, "b.m4a"), 16000, 32000)
        w.write(ShortArray(1200), 1200); BusyInputCodecShadow.busy = true
        val t = Thread { w.finish() }.apply { isDaemon = true; start(); join(3000) }
        BusyInputCodecShadow.busy = false
        // finish() returns within the 3 s join even with no input buffer free; only the three
        // chunks of the first write were muxed.
        assertEquals(listOf(false, 3), listOf(t.isAlive, PtsMuxerShadow.pts.size))
    }

    @Test fun storeIdsAndRetention() {
        val d = File(app.filesDir, "r"); val s = RecordingStore(d); val t = 1_700_000_000_000L; val day = 86_400_000L
        val live = s.begin("call", t); val orphan = s.begin("manual", t)
        // Ids are "rec_" plus the start millis; a second recording in the same millisecond is
        // moved to t + 1, and info reports that adjusted start.
        assertEquals(listOf("rec_$t", "rec_${t + 1}", t + 1), listOf(live, orphan, s.info(orphan)!!.startedAt))
        // validId accepts only "rec_" followed by ten digits, rejecting path segments and nine
        // digits.
        assertEquals(listOf(false, false, true), listOf("../rec_1234567890", "rec_123456789", "rec_1234567890").map(RecordingStore::validId))
        s.finish(orphan, t + 5, 5, 0)
        fun rec(at: Long, n: Int) = s.begin("call", at).also { s.audioFile(it).writeBytes(ByteArray(n)); s.finish(it, at + 1, 1, 1) }
        rec(t - 40 * day, 10); val kept = rec(t - 50 * day, 10).also { s.setKeep(it, true) }
        rec(t - 2 * day, 3000); val newest = rec(t - day, 3000)
        File(d, "rec_1111111111.json").writeText("{bad")
        // purge(30 days, 5000 bytes, now) removes four entries: the orphan, the 40-day-old
        // recording, the 2-day-old 3000-byte one (it and the newest together make 6000 bytes) and
        // the unreadable sidecar. The 50-day-old one stays because it is marked keep.
        assertEquals(4, s.purge(30, 5000, t))
        assertEquals(listOf(newest, kept), s.list().map { it.id })
        // The unfinished live recording is not in list() but keeps its info.
        assertNotNull(s.info(live))
    }

    @Test fun purgeKeepsARecordingWhoseSidecarIsBeingRewritten() {
        val d = File(app.filesDir, "p"); val id = RecordingStore(d).begin("call", 1_700_000_000_000L)
        RecordingStore(d).audioFile(id).writeBytes(ByteArray(10)); RecordingStore(d).finish(id, 1_700_000_000_001L, 1, 1)
        val t = Thread { repeat(3000) { RecordingStore(d).setNote(id, "n$it".repeat(500)) } }.apply { start() }
        // Another thread keeps rewriting the sidecar with long notes, and purge with zero limits
        // must remove nothing on every pass, so a sidecar caught mid-write is never taken as
        // unreadable.
        while (t.isAlive) assertEquals(0, RecordingStore(d).purge(0, 0, 1_700_000_000_002L))
    }

    @Test fun transcriberWindowsAndErrors() = with(RecKit) {
        fun rec(n: Int, pcm: Int, ch: Int = 1) = File(app.filesDir, "rec_$n.m4a").also { it.writeBytes(ByteArray(2000)); track(it, 100, pcm, ch) }
        val f = rec(1, 20000)
        // An empty string means the job started; a second start while one is running is refused
        // with a message.
        assertEquals("", LocalTranscriber.start(app, "rec_1", f, "de"))
        assertEquals("Another recording is being transcribed.", LocalTranscriber.start(app, "rec_1", f, "de"))
        // Three recognizer sessions answer "one", then NO_MATCH, then " three ", so the text joins
        // the recognized parts, trimmed, as "one three".
        var r = listening(null); r.say("one")
        r = listening(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        r = listening(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); r.say(" three ")
        waitFor { tx()["state"] == "done" }
        assertEquals(listOf("one three", 100, 100, "de"), listOf(tx()["text"], tx()["progress"],
            r.lastRecognizerIntent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0), r.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)))
        val last = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // A language error ends the job, and after it no further recognizer is created.
        LocalTranscriber.start(app, "rec_2", rec(2, 20000), "xx"); listening(last).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        waitFor { tx()["state"] == "error" }
        val one = ShadowSpeechRecognizer.getLatestSpeechRecognizer(); Thread.sleep(50); idle()
        assertTrue(tx().getString("error").startsWith("This phone does not have your language"))
        assertSame(one, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A stereo track at 640 ends with the "no sound" message, a missing file is refused as
        // empty, and no on-device recognition is refused up front.
        LocalTranscriber.start(app, "rec_3", rec(3, 640, 2), "en")
        waitFor { tx().optString("error") == "There was no sound to write down." }
        assertEquals("That recording is empty.", LocalTranscriber.start(app, "rec_4", File(app.filesDir, "none"), "en"))
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals("This phone has no on-device speech recognition installed.", LocalTranscriber.start(app, "rec_1", f, "en"))
    }
}
