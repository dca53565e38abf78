/*
 * Encodes mono 16-bit PCM into AAC-LC and stores it in an MP4 container. The constructor
 * configures and starts the encoder. write copies samples into input buffers, stamps each with a
 * time computed from the running sample count, then drains any ready output into the muxer. The
 * muxer track is added and started only when the encoder reports its output format, so nothing is
 * written before that. finish sends end-of-stream and drains until it appears (when no input
 * buffer frees up within 100 ms, nothing is queued and nothing is waited for), then stops and
 * releases both objects, and it does this only once.
 */
package com.raltavo.template

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

class AacFileWriter(file: File, private val sampleRate: Int, bitRate: Int) {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val info = MediaCodec.BufferInfo()
    private var track = -1
    private var muxing = false
    /**
     * Count of samples queued so far; presentation times come from it, e.g. 44100 samples at 44100
     * Hz gives 1,000,000 µs.
     */
    private var samples = 0L
    private var finished = false

    init {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1)
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    fun write(pcm: ShortArray, n: Int) {
        var off = 0
        while (off < n) {
            val inIdx = codec.dequeueInputBuffer(10_000)
            // No free input buffer within 10 ms: draining output lets the encoder accept more,
            // then the loop retries the same offset.
            if (inIdx < 0) { drain(false); continue }
            val buf = codec.getInputBuffer(inIdx) ?: continue
            buf.clear()
            // Two bytes per 16-bit sample, so a 16384-byte buffer holds 8192 samples; larger
            // writes are split across several buffers.
            val maxShorts = buf.capacity() / 2
            val chunk = minOf(n - off, maxShorts)
            for (i in 0 until chunk) buf.putShort(pcm[off + i])
            val pts = samples * 1_000_000L / sampleRate
            codec.queueInputBuffer(inIdx, 0, chunk * 2, pts, 0)
            samples += chunk
            off += chunk
            drain(false)
        }
    }

    private fun drain(flush: Boolean) {
        while (true) {
            // Non-blocking while writing, so write returns once output runs dry; when flushing it
            // waits up to 10 ms per try and keeps looping until end-of-stream arrives.
            val outIdx = codec.dequeueOutputBuffer(info, if (flush) 10_000L else 0L)
            when {
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!muxing) { track = muxer.addTrack(codec.outputFormat); muxer.start(); muxing = true }
                }
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> { if (!flush) return }
                outIdx >= 0 -> {
                    val out = codec.getOutputBuffer(outIdx)
                    // Codec-config buffers are skipped because addTrack already took that data
                    // from the output format; buffers that come before the muxer starts are
                    // released unwritten.
                    if (out != null && info.size > 0 && muxing && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        out.position(info.offset); out.limit(info.offset + info.size)
                        muxer.writeSampleData(track, out, info)
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    fun finish() {
        if (finished) return; finished = true
        try {
            val inIdx = codec.dequeueInputBuffer(100_000)
            // drain(true) waits for end-of-stream, so it runs only once end-of-stream is queued.
            if (inIdx >= 0) { codec.queueInputBuffer(inIdx, 0, 0, samples * 1_000_000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM); drain(true) }
        } catch (_: Exception) {}
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
        try { if (muxing) muxer.stop() } catch (_: Exception) {}
        try { muxer.release() } catch (_: Exception) {}
    }
}
