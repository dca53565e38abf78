package com.raltavo.template

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * On-device transcription for recordings.
 *
 * Decodes the recording to raw mono 16-bit PCM, splits it into 45-second
 * windows, feeds each window to Android's on-device SpeechRecognizer through a
 * pipe, and joins the window texts.
 */
object LocalTranscriber {

    private const val CHUNK_SECONDS = 45

    // Job state, reported as JSON by status().
    @Volatile private var state: String = "idle"          // idle | running | done | error
    @Volatile private var progress: Int = 0               // 0..100
    @Volatile private var text: String = ""
    @Volatile private var error: String = ""
    @Volatile private var jobId: String = ""
    @Volatile private var cancelled: Boolean = false

    // The recognizer must be created on (and only used from) the main thread.
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var recognizer: SpeechRecognizer? = null
    // The wait of the window being recognized, so cancel can end it.
    @Volatile private var window: CountDownLatch? = null

    /** Ask the user's phone whether it can do this at all. */
    fun available(ctx: Context): String {
        val o = JSONObject()
        return try {
            // The audio-source extras that recognizeChunk uses need API 33.
            if (Build.VERSION.SDK_INT < 33) {
                o.put("available", false)
                    .put("reason", "This phone has Android ${Build.VERSION.RELEASE}, and this needs Android 13 or newer.")
            } else if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
                o.put("available", false)
                    .put("reason", "This phone has no on-device speech recognition installed.")
            } else {
                o.put("available", true)
            }
            o.toString()
        } catch (e: Exception) {
            o.put("available", false).put("reason", "Could not check this phone's speech tool.")
            o.toString()
        }
    }

    fun status(): String {
        val o = JSONObject()
        o.put("state", state).put("progress", progress).put("id", jobId)
        // Text gathered during a run is stored but only reported once state is done.
        if (state == "done") o.put("text", text)
        if (state == "error") o.put("error", error)
        return o.toString()
    }

    fun cancel() {
        cancelled = true
        window?.countDown()
        // Tear the recognizer down on the main thread.
        main.post {
            // Safe to run when no recognizer exists. Posting lets cancel() be called from any
            // thread.
            try { recognizer?.cancel(); recognizer?.destroy() } catch (_: Exception) {}
            recognizer = null
        }
    }

    /**
     * Kick off a transcription. Returns "" once it has started, or a reason it
     * can't. Runs the whole job on a background thread; poll status().
     * lang is passed to the recognizer as its language.
     */
    fun start(ctx: Context, id: String, file: File, lang: String): String {
        if (state == "running") return "Another recording is being transcribed."
        // Files under 2000 bytes are treated as empty, before any decoding.
        if (!file.exists() || file.length() < 2000) return "That recording is empty."
        val a = JSONObject(available(ctx))
        if (!a.optBoolean("available")) return a.optString("reason", "Not available on this phone.")
        // All fields are reset before the thread starts, so status() reports running from the
        // start.
        state = "running"; progress = 1; text = ""; error = ""; jobId = id; cancelled = false
        val app = ctx.applicationContext
        Thread { runJob(app, file, lang) }.start()
        return ""
    }

    private fun fail(msg: String) { error = msg; state = "error" }

    private fun destroyRecognizer() {
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
    }

    private fun runJob(ctx: Context, src: File, langTag: String) {
        // A timestamped name keeps runs from sharing a file. The file is deleted in finally.
        val pcm = File(ctx.cacheDir, "localtx_${System.currentTimeMillis()}.pcm")
        try {
            val rate = decodeToPcm(src, pcm)
            val totalBytes = pcm.length()
            if (cancelled) { fail("Cancelled."); return }
            // Less than one second of PCM counts as no sound.
            if (rate <= 0 || totalBytes < rate * 2L) { fail("There was no sound to write down."); return }

            val bytesPerSec = rate * 2L            // mono, 16-bit
            val chunkBytes = bytesPerSec * CHUNK_SECONDS
            // Ceiling division, so a short tail still gets its own window. At 16000 Hz, 32000
            // bytes/s and 45 s give 1,440,000-byte windows; 3,000,000 bytes make 3 windows, and
            // the last holds 120,000 bytes.
            val totalChunks = ((totalBytes + chunkBytes - 1) / chunkBytes).toInt()

            val stitched = StringBuilder()
            var filledChunks = 0
            var lastErrCode = 0
            for (i in 0 until totalChunks) {
                if (cancelled) { fail("Cancelled."); return }
                val start = i.toLong() * chunkBytes
                val len = minOf(chunkBytes, totalBytes - start)
                val r = recognizeChunk(ctx, pcm, start, len, rate, langTag)
                if (cancelled) { fail("Cancelled."); return }
                val t = r.first.trim()
                // Only the latest window's code is kept, so the final error message reflects the
                // last window tried.
                lastErrCode = r.second
                if (t.isNotEmpty()) {
                    if (stitched.isNotEmpty()) stitched.append(' ')
                    stitched.append(t)
                    filledChunks++
                    text = stitched.toString()
                }
                // Errors that would repeat for every window (missing language,
                // a recognizer that can't take a recording) end the job early
                // if nothing has been heard yet.
                if (filledChunks == 0 && (lastErrCode == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        || lastErrCode == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || lastErrCode == SpeechRecognizer.ERROR_CLIENT
                        || lastErrCode == -1)) {
                    // Stop after the first window that fails this way when nothing has been heard.
                    // Later text is never discarded by this check.
                    break
                }
                // Progress runs from 3 to 95 across the windows, so it stays below 100 until the
                // job is done. For example, 2 of 4 windows gives 3 + 46 = 49.
                progress = 3 + ((i + 1) * 92L / totalChunks).toInt()
            }

            text = stitched.toString()
            if (filledChunks == 0) {
                val reason = when (lastErrCode) {
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                        "This phone does not have your language installed for offline speech. Install it in Settings, System, Languages, Speech, then try again."
                    SpeechRecognizer.ERROR_CLIENT,
                    -1 ->
                        "This phone's speech tool could not read a recording (some phones only listen to the microphone)."
                    else ->
                        "No clear speech was found, or this phone's speech tool cannot read recordings."
                }
                fail(reason)
            } else {
                progress = 100; state = "done"
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            fail("This recording is too big for this phone to transcribe.")
        } catch (e: Exception) {
            fail("This phone could not write this recording down (${e.message ?: "error"}).")
        } finally {
            try { pcm.delete() } catch (_: Exception) {}
            // The recognizer belongs to the main thread, so its teardown is posted there.
            main.post { destroyRecognizer() }
        }
    }

    /**
     * Recognize one window of raw PCM. Feeds `length` bytes starting at `offset`
     * into the recognizer via a pipe. Returns (text, error code): 0 when no
     * error was reported, -1 if the recognizer couldn't start, -2 on timeout.
     */
    private fun recognizeChunk(
        ctx: Context, pcm: File, offset: Long, length: Long, sampleRate: Int, langTag: String
    ): Pair<String, Int> {
        val pipe = ParcelFileDescriptor.createPipe()
        val readSide = pipe[0]
        val writeSide = pipe[1]
        // Released by whichever of onResults, onError, a failed start or cancel comes first.
        // Later countDown calls have no effect.
        val done = CountDownLatch(1)
        window = done
        // A cancel that came before this latch was published ends the wait at once.
        if (cancelled) done.countDown()
        val result = AtomicReference("")
        val errCode = AtomicInteger(0)

        val listener = object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                try {
                    val lst = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    // Only the top hypothesis is kept.
                    if (!lst.isNullOrEmpty()) result.set(lst[0] ?: "")
                } catch (_: Exception) {}
                done.countDown()
            }
            override fun onError(error: Int) { errCode.set(error); done.countDown() }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }

        // The recognizer is built on the main thread, while this worker thread blocks on the
        // latch.
        main.post {
            try {
                val rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                recognizer = rec
                rec.setRecognitionListener(listener)
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    // The cast selects the Parcelable overload of putExtra.
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readSide as Parcelable)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, sampleRate)
                }
                rec.startListening(intent)
            } catch (e: Exception) {
                errCode.set(-1); done.countDown()
            }
        }

        // Write this window's PCM into the pipe on its own thread so the
        // recognizer can consume it as it arrives.
        Thread {
            try {
                // Closing the write end when the window's bytes run out gives the recognizer end
                // of input.
                ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { out ->
                    RandomAccessFile(pcm, "r").use { raf ->
                        raf.seek(offset)
                        val buf = ByteArray(16384)
                        var left = length
                        // On cancel the feeding stops early, and the recognizer sees the pipe
                        // close.
                        while (left > 0 && !cancelled) {
                            // want always fits in an Int, because it is either left (below 16384)
                            // or buf.size.
                            val want = if (left < buf.size) left.toInt() else buf.size
                            val n = raf.read(buf, 0, want)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                }
            } catch (_: Exception) { /* recognizer side will time out / error */ }
        }.start()

        // Wait for this window. Generous ceiling so a slow phone doesn't stall
        // the whole job forever on a single window.
        val finished = done.await(240, TimeUnit.SECONDS)
        // Tear the recognizer down before the next window so two never overlap.
        main.post { try { recognizer?.cancel(); recognizer?.destroy() } catch (_: Exception) {}; recognizer = null }
        // The read end stays open until the wait ends, because the recognizer reads through it for
        // the whole window.
        try { readSide.close() } catch (_: Exception) {}  // unblock the writer thread
        // A timeout overrides any earlier code, because the latch was never released.
        if (!finished) errCode.set(-2)
        return Pair(result.get(), errCode.get())
    }

    /**
     * Decode the first audio track of `src` with MediaCodec. Writes raw
     * little-endian 16-bit mono PCM to `out` and returns its sample rate, or 0
     * if there is no audio track. Handles 16-bit and float decoder output.
     */
    private fun decodeToPcm(src: File, out: File): Int {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(src.absolutePath)
            var track = -1
            var format: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) { track = i; format = f; break }
            }
            // Returning 0 makes runJob report that there was no sound.
            if (track < 0 || format == null) return 0
            ex.selectTrack(track)

            // These container values serve only until the decoder reports its output format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var isFloat = false
            val mime = format.getString(MediaFormat.KEY_MIME) ?: MediaFormat.MIMETYPE_AUDIO_AAC

            val c = MediaCodec.createDecoderByType(mime)
            codec = c
            c.configure(format, null, null, 0)
            c.start()
            FileOutputStream(out).use { fos ->
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                var idleLoops = 0
                while (!outputDone) {
                    // On cancel a partial file is left behind. runJob checks cancelled right after
                    // decoding.
                    if (cancelled) break
                    if (!inputDone) {
                        val ii = c.dequeueInputBuffer(10000L)
                        if (ii >= 0) {
                            val ib = c.getInputBuffer(ii)
                            // A missing input buffer is treated as end of input.
                            val n = if (ib == null) -1 else ex.readSampleData(ib, 0)
                            if (n < 0) {
                                c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                c.queueInputBuffer(ii, 0, n, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    val oi = c.dequeueOutputBuffer(info, 10000L)
                    when {
                        oi >= 0 -> {
                            val ob = c.getOutputBuffer(oi)
                            // Empty buffers, such as a bare end-of-stream marker, are released
                            // without writing anything.
                            if (ob != null && info.size > 0) {
                                (ob as Buffer).position(info.offset)
                                (ob as Buffer).limit(info.offset + info.size)
                                fos.write(toMono16(ob, channels, isFloat))
                            }
                            c.releaseOutputBuffer(oi, false)
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                            idleLoops = 0
                        }
                        // The decoder's output format replaces the container values. The rate
                        // returned, and the layout used to read later buffers, follow what the
                        // decoder actually produces.
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFmt = c.outputFormat
                            sampleRate = newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            isFloat = newFmt.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                newFmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        }
                        else -> {
                            // After end of input, 500 empty 10 ms polls (about 5 seconds) with no
                            // output end the loop. This stops a decoder that never signals end of
                            // stream from hanging the job.
                            if (inputDone) { idleLoops++; if (idleLoops > 500) break }
                        }
                    }
                }
            }
            return sampleRate
        } finally {
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { ex.release() } catch (_: Exception) {}
        }
    }

    /** Convert an interleaved PCM buffer (16-bit or float) to mono 16-bit LE bytes. */
    private fun toMono16(buf: ByteBuffer, channels: Int, isFloat: Boolean): ByteArray {
        val ch = if (channels < 1) 1 else channels
        // slice() makes index 0 the buffer's current position, which was set to info.offset. The
        // float and short views take their byte order from this little-endian buffer.
        val le = buf.slice().order(ByteOrder.LITTLE_ENDIAN)
        val out: ByteBuffer
        if (isFloat) {
            val fb = le.asFloatBuffer()
            // A trailing partial frame is dropped. With stereo input, 5 values give 2 frames.
            val frames = fb.remaining() / ch
            out = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                var sum = 0f
                for (c in 0 until ch) sum += fb.get(i * ch + c)
                // The average is scaled to the 16-bit range and clamped, because decoded floats
                // can go past ±1.0. An average of 1.0 gives 32767.
                var v = (sum / ch * 32767f).toInt()
                if (v > 32767) v = 32767
                if (v < -32768) v = -32768
                out.putShort(v.toShort())
            }
        } else {
            val sb = le.asShortBuffer()
            val frames = sb.remaining() / ch
            out = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                var sum = 0
                for (c in 0 until ch) sum += sb.get(i * ch + c)
                // Summing into an Int avoids Short overflow. Two channels at 30000 sum to 60000,
                // which only fits as an Int, and average back to 30000.
                out.putShort((sum / ch).toShort())
            }
        }
        // allocate() gives an array-backed buffer of exactly frames * 2 bytes, so array() is the
        // whole output.
        return out.array()
    }
}
