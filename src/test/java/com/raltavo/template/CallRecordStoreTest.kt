/*
 * Unit tests for CallRecordStore over a temporary folder. They cover ids built from the start
 * time, clips appended under a total byte cap, text lines with escapes, WAV building and export,
 * the keep flag, deletion, purging by age and emptiness, and the refusal of malformed ids by every
 * method. Each test gets a new folder from the JUnit rule, and the store is created lazily on a
 * "d" subfolder of it.
 */
package com.raltavo.template

import com.raltavo.template.CallRecordStore.Line
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CallRecordStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so tmp.root is read only after the rule has created the folder for the running test.
     */
    private val dir by lazy { File(tmp.root, "d") }
    private val s by lazy { CallRecordStore(dir) }
    private val day = 86_400_000L

    @Test
    fun beginBumpsIdOnClash() {
        // The id is "call_" plus the start millis; a second call that starts in the same
        // millisecond is moved to start+1, and its id and startedAt both follow.
        assertEquals("call_1000000", s.begin("me", "you", 1_000_000))
        val i = s.info(s.begin("a", "b", 1_000_000))!!
        assertEquals(listOf("call_1000001", 1_000_001L, 0L, 0, "a", "b"), listOf(i.id, i.startedAt, i.endedAt, i.clips, i.from, i.to))
    }

    @Test
    fun appendClipIndexesFromZero() {
        val id = s.begin("", "", 1_000_000)
        // Clip indexes start at 0. Speech time is the clip bytes at 32 bytes per ms: (64000 + 100)
        // / 32 = 2003 ms.
        assertEquals(listOf(0, 1), listOf(s.appendClip(id, 5, ByteArray(64000)), s.appendClip(id, 7, ByteArray(100))))
        assertEquals(2 to 2003L, s.info(id)!!.let { it.clips to it.speechMs })
        assertEquals(listOf(5L, 7L), s.clipTimes(id))
    }

    @Test
    fun capCountsWholeDirAndRefusesClip() {
        val id = s.begin("", "", 1_000_000)
        // The filler leaves exactly 10 bytes below MAX_TOTAL_BYTES, counting the call's own files.
        // An 11-byte clip is refused with -1 and is not counted, while a 10-byte clip fits.
        RandomAccessFile(File(dir, "filler"), "rw").use { it.setLength(CallRecordStore.MAX_TOTAL_BYTES - s.totalBytes() - 10) }
        assertEquals(-1, s.appendClip(id, 1, ByteArray(11)))
        assertEquals(0 to 0L, s.info(id)!!.let { it.clips to it.speechMs })
        assertEquals(0, s.appendClip(id, 1, ByteArray(10)))
    }

    @Test
    fun linesKeepEscapesAndClipTimes() {
        val id = s.begin("", "", 1_000_000)
        s.appendClip(id, 5000, ByteArray(32)); s.appendClip(id, 7000, ByteArray(32))
        // Lines are added out of order on purpose: lines() must return them sorted by index.
        s.addLine(id, 4, "late", "")
        s.addLine(id, 1, "a\tb\\n", "x\ny\r\nz\\")
        s.addLine(id, 0, "one", "uno")
        // Each line takes the time of the clip with the same index, and 0 when there is none.
        // "\r\n" comes back as "\n", while tabs and literal backslash sequences come back as they
        // went in.
        assertEquals(listOf(Line(0, 5000, "one", "uno"), Line(1, 7000, "a\tb\\n", "x\ny\nz\\"), Line(4, 0, "late", "")), s.lines(id))
        assertEquals(3, s.info(id)!!.lines)
        // setLines replaces every line, so only index 1 is left, and it still takes clip 1's time
        // of 7000.
        s.setLines(id, listOf(Triple(1, "back\\\\slash\\t", "t\tab\n")))
        assertEquals(listOf(Line(1, 7000, "back\\\\slash\\t", "t\tab\n")), s.lines(id))
    }

    @Test
    fun infoAndListNewestFirst() {
        val old = s.begin("a", "b", 1_000_000); s.finish(old, 1_000_500)
        val new = s.begin("c", "d", 2_000_000); s.addLine(new, 0, "o", "t")
        // list() puts the newest start first, whether the call is finished or not.
        assertEquals(listOf(new, old), s.list().map { it.id })
        assertEquals(CallRecordStore.Info(old, 1_000_000, 1_000_500, 0, 0, false, "a", "b", 0), s.info(old))
        assertEquals(1, s.info(new)!!.lines)
    }

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun clipWavAndExportWav() {
        val id = s.begin("", "", 1_000_000)
        val a = ByteArray(32000) { 1 }; val b = ByteArray(20000) { 2 }
        s.appendClip(id, 1, a); s.appendClip(id, 2, b)
        val w = s.clipWav(id, 1)!!
        // The header is checked field by field: RIFF size, PCM format 1, mono, 16000 Hz, 32000
        // bytes per second, 2-byte frames and 16 bits. A single clip's data size is its own
        // length, 20000.
        assertEquals("RIFF WAVE fmt  data", listOf(0, 8, 12, 36).joinToString(" ") { String(w, it, 4) })
        le(w).let { assertEquals(listOf(w.size - 8, 16, 1, 1, 16000, 32000, 2, 16, 20000),
            listOf(it.getInt(4), it.getInt(16), it.getShort(20).toInt(), it.getShort(22).toInt(), it.getInt(24),
                it.getInt(28), it.getShort(32).toInt(), it.getShort(34).toInt(), it.getInt(40))) }
        assertArrayEquals(b, w.copyOfRange(44, w.size))
        // Index 1 is the last clip, so index 2 is past the end and gives null.
        assertNull(s.clipWav(id, 2))
        val out = File(tmp.root, "o.wav")
        // exportWav returns the clip count and puts 8000 bytes of silence after each clip: 32000 +
        // 8000 + 20000 + 8000 = 68000 data bytes.
        assertEquals(2, s.exportWav(id, out))
        val e = out.readBytes(); val gap = ByteArray(8000)
        assertEquals(68000, le(e).getInt(40))
        assertArrayEquals(a + gap + b + gap, e.copyOfRange(44, e.size))
        // The export header matches what wav() builds for the same data length.
        assertArrayEquals(e.copyOfRange(0, 44), s.wav(ByteArray(68000)).copyOfRange(0, 44))
        val empty = s.begin("", "", 2_000_000)
        // A call with no clips gives null for any clip and -1 for export.
        assertNull(s.clipWav(empty, 0)); assertEquals(-1, s.exportWav(empty, out))
    }

    @Test
    fun setKeepMarksCall() {
        val id = s.begin("", "", 1_000_000)
        s.setKeep(id, true); assertTrue(s.info(id)!!.keep)
        s.setKeep(id, false); assertFalse(s.info(id)!!.keep)
    }

    @Test
    fun deleteRemovesOnlyThatCall() {
        val id = s.begin("", "", 1_000_000); s.appendClip(id, 1, ByteArray(32)); s.addLine(id, 0, "o", "t")
        val other = s.begin("", "", 2_000_000)
        s.delete(id)
        assertNull(s.info(id))
        // After delete, only the other call's meta file remains, so the deleted call's clips and
        // lines are removed along with its meta.
        assertEquals(listOf("$other.meta"), dir.list()!!.toList())
    }

    @Test
    fun purgeByAgeAndEmptyFinishedSparingKept() {
        val now = 100 * day
        fun call(start: Long, clip: Boolean, end: Long = 0, keep: Boolean = false) = s.begin("", "", start).also {
            if (clip) s.appendClip(it, start, ByteArray(32)); if (end > 0) s.finish(it, end); s.setKeep(it, keep) }
        call(now - 40 * day, true, now - 40 * day + 9)
        call(now - 40 * day + 1, true)
        call(now - day, false, now - day + 9)
        val ongoing = call(now - 2 * day, false)
        val kept = call(now - 40 * day + 2, false, now - 40 * day + 9, keep = true)
        val fresh = call(now - day / 2, true, now - day / 2 + 9)
        // With now on day 100 and a 30-day limit, three calls go. The two 40-day-old calls go,
        // finished or not, and so does the finished call without clips. The unfinished empty call
        // stays, the kept call survives both age and emptiness, and the fresh one stays.
        assertEquals(3, s.purge(30, now))
        assertEquals(listOf(fresh, ongoing, kept), s.list().map { it.id })
        // With 0 days, one more call goes, the unfinished empty one. The fresh and kept calls
        // stay.
        assertEquals(1, s.purge(0, now))
        assertEquals(listOf(fresh, kept), s.list().map { it.id })
    }

    @Test
    fun badIdsRefusedEverywhere() {
        // begin accepts the start times 12345 and 10^16, but every other method refuses the ids it
        // makes from them, just as it refuses a path, a trailing newline and a plain word.
        val short = s.begin("", "", 12345); val long = s.begin("", "", 10_000_000_000_000_000)
        val good = s.begin("", "", 100000); s.appendClip(good, 1, ByteArray(32))
        val out = File(tmp.root, "o.wav")
        for (bad in listOf(short, long, "../d/$good", "$good\n", "x")) {
            assertEquals(-1, s.appendClip(bad, 1, ByteArray(32)))
            s.addLine(bad, 0, "o", "t"); s.setLines(bad, listOf(Triple(0, "o", "t")))
            s.setKeep(bad, true); s.finish(bad, 9); s.delete(bad)
            assertNull(s.info(bad)); assertNull(s.clipWav(bad, 0)); assertEquals(-1, s.exportWav(bad, out))
            assertEquals(emptyList<Any>(), s.lines(bad) + s.clipTimes(bad))
        }
        // No refused call wrote the export file.
        assertFalse(out.exists())
        assertEquals(listOf(CallRecordStore.Info(good, 100000, 0, 1, 1, false, "", "", 0)), s.list())
        // Refused ids leave the folder as it was: the three meta files and the good call's clips,
        // with no lines or keep marks added.
        assertEquals(setOf("$short.meta", "$long.meta", "$good.meta", "$good.clips"), dir.list()!!.toSet())
    }
}
