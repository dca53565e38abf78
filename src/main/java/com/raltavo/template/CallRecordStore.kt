/*
 * Stores call recordings as three sibling files per id in one directory: a properties .meta file,
 * a binary .clips stream of records (8-byte timestamp, 4-byte length, raw PCM), and a
 * tab-separated .lines transcript. begin creates the id and its metadata, appendClip and
 * addLine/setLines grow a call, and finish stamps its end. info, list, lines, clipWav and
 * exportWav read a call back, while setKeep and purge drive retention. Clip indices returned by
 * appendClip are the record positions readClip scans for and the keys transcript rows use to look
 * up their clip time.
 */
package com.raltavo.template

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Properties

/**
 * CallRecordStore — arkiv för samtalsinspelningar. Filer per inspelning i samma mapp:
 * call_<epoch_ms>.meta/.clips/.lines.
 * Max ~300 MB totalt; äldre tas bort av purge.
 */
class CallRecordStore(private val dir: File) {
    init { dir.mkdirs() }

    fun begin(from: String, to: String, nowMs: Long): String {
        var ts = nowMs
        var id = "call_$ts"
        // The timestamp is bumped until no .meta file exists, so two calls begun in the same
        // millisecond 1000 become call_1000 and call_1001, and startedAt records the bumped value.
        while (f(id, "meta").exists()) id = "call_${++ts}"
        writeMeta(id, Properties().apply {
            setProperty("startedAt", ts.toString())
            setProperty("endedAt", "0")
            setProperty("clips", "0")
            setProperty("speechMs", "0")
            setProperty("keep", "false")
            setProperty("from", from)
            setProperty("to", to)
        })
        return id
    }

    @Synchronized
    fun appendClip(id: String, atMs: Long, pcm: ByteArray): Int {
        val p = readMeta(id) ?: return -1
        // The cap counts every file in the directory, not just this call's files; when exceeded
        // the clip is dropped, -1 is returned and the metadata is left untouched.
        if (totalBytes() + pcm.size > MAX_TOTAL_BYTES) return -1
        // The index is the clip count before this append, so the first clip is 0, matching its
        // record position in .clips.
        val idx = p.getProperty("clips", "0").toInt()
        DataOutputStream(BufferedOutputStream(FileOutputStream(f(id, "clips"), true), 8192)).use { o ->
            o.writeLong(atMs); o.writeInt(pcm.size); o.write(pcm)
        }
        p.setProperty("clips", (idx + 1).toString())
        // Dividing by 32 turns bytes into milliseconds at 16 kHz 16-bit mono (32000 bytes per
        // second); for example 64000 bytes adds 2000 ms, and any per-clip remainder is dropped.
        p.setProperty("speechMs", (p.getProperty("speechMs", "0").toLong() + pcm.size / 32).toString())
        writeMeta(id, p)
        return idx
    }

    fun finish(id: String, nowMs: Long) {
        val p = readMeta(id) ?: return
        p.setProperty("endedAt", nowMs.toString()); writeMeta(id, p)
    }

    data class Info(val id: String, val startedAt: Long, val endedAt: Long, val clips: Int,
                    val speechMs: Long, val keep: Boolean, val from: String, val to: String, val lines: Int)

    fun info(id: String): Info? = infoOf(id)
    fun list(): List<Info> = dir.listFiles { f -> f.name.endsWith(".meta") }
        ?.mapNotNull { infoOf(it.name.removeSuffix(".meta")) }?.sortedByDescending { it.startedAt }
        ?: emptyList()

    private fun infoOf(id: String): Info? {
        val p = readMeta(id) ?: return null
        // The lines field counts non-blank transcript rows, including rows that lines() would
        // later reject as malformed.
        return Info(
            id, p.getProperty("startedAt", "0").toLong(), p.getProperty("endedAt", "0").toLong(),
            p.getProperty("clips", "0").toInt(), p.getProperty("speechMs", "0").toLong(),
            p.getProperty("keep") == "true", p.getProperty("from", ""), p.getProperty("to", ""),
            if (f(id, "lines").exists()) f(id, "lines").readLines().count { it.isNotBlank() } else 0)
    }

    /** Läs alla klipp: lista av (atMs, len) i .clips. */
    private fun clipOffsets(id: String): List<Pair<Long, Int>> {
        val out = ArrayList<Pair<Long, Int>>()
        val file = f(id, "clips")
        if (!file.exists()) return out
        RandomAccessFile(file, "r").use { raf ->
            var pos = 0L
            val total = raf.length()
            // Each record needs a 12-byte header; the loop stops at a truncated header or at a
            // length running past end of file, so a partial tail is ignored while earlier clips
            // remain listed.
            while (pos + 12 <= total) {
                raf.seek(pos)
                val atMs = raf.readLong(); val len = raf.readInt()
                if (len < 0 || pos + 12 + len > total) break
                out.add(atMs to len)
                pos += 12 + len
            }
        }
        return out
    }

    fun clipTimes(id: String): List<Long> = if (validId(id)) clipOffsets(id).map { it.first } else emptyList()

    /** Klipp #idx → (atMs, pcm) eller null. */
    private fun readClip(id: String, idx: Int): Pair<Long, ByteArray>? {
        if (!validId(id)) return null
        RandomAccessFile(f(id, "clips"), "r").use { raf ->
            var pos = 0L; var i = 0; val total = raf.length()
            // Headers are walked from the start on every call, so reaching clip n passes n
            // records, and a bad record before idx yields null.
            while (pos + 12 <= total) {
                raf.seek(pos); val atMs = raf.readLong(); val len = raf.readInt()
                if (len < 0 || pos + 12 + len > total) return null
                if (i == idx) {
                    val buf = ByteArray(len); raf.readFully(buf)
                    return atMs to buf
                }
                pos += 12 + len; i++
            }
        }
        return null
    }

    /**
     * Failures from readClip, such as RandomAccessFile throwing when the .clips file is absent,
     * become null.
     */
    fun clipWav(id: String, idx: Int): ByteArray? =
        (try { readClip(id, idx) } catch (e: Exception) { null })?.second?.let { wav(it) }

    /** 16kHz mono 16-bit PCM → WAV. */
    fun wav(pcm: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        // The RIFF size is the data length plus 36, the 44-byte header minus the 8 bytes of "RIFF"
        // and the size field itself.
        o.write("RIFF".toByteArray()); leInt(o, pcm.size + 36); o.write("WAVE".toByteArray())
        o.write("fmt ".toByteArray()); leInt(o, 16); leShort(o, 1); leShort(o, 1)   // PCM mono
        // Byte rate 32000 is 16000 samples times 2 bytes, with a block align of 2 and 16 bits per
        // sample.
        leInt(o, 16000); leInt(o, 16000 * 2); leShort(o, 2); leShort(o, 16)         // 16-bit
        o.write("data".toByteArray()); leInt(o, pcm.size); o.write(pcm)
        return o.toByteArray()
    }

    /** Exportera HELA samtalet som en WAV (klippen i filordning, 250 ms tyst emellan). */
    fun exportWav(id: String, out: File, gapMs: Int = 250): Int {
        if (!validId(id) || !f(id, "clips").exists()) return -1
        // At 32 bytes per millisecond, the default 250 ms gap is 8000 zero bytes.
        val gap = ByteArray(gapMs * 32)
        val total = ByteArrayOutputStream()
        // The whole call, with a gap after every clip including the last, is buffered in memory;
        // clips that fail to read are skipped.
        clipOffsets(id).indices.forEach { i ->
            readClip(id, i)?.let { total.write(it.second); total.write(gap) }
        }
        val pcm = total.toByteArray()
        if (pcm.isEmpty()) return -1
        out.writeBytes(wav(pcm))
        // The result is whole seconds, gaps included: 80000 bytes gives 2.
        return pcm.size / (16000 * 2)   // total sekunder
    }

    // --- transkript (lines-filen: idx<TAB>original<TAB>translation, escaped) ---
    @Synchronized
    fun addLine(id: String, idx: Int, original: String, translation: String) {
        if (!validId(id) || !f(id, "meta").exists()) return
        // esc keeps each entry on one line with exactly three tab-separated fields.
        val entry = "$idx\t${esc(original)}\t${esc(translation)}\n"
        // Appending does not replace earlier rows, so a repeated idx yields two Lines from
        // lines().
        f(id, "lines").appendText(entry)
    }

    /** Ersätt hela transkriptet. */
    @Synchronized
    fun setLines(id: String, lines: List<Triple<Int, String, String>>) {
        if (!validId(id) || !f(id, "meta").exists()) return
        val txt = lines.joinToString("") { (i, o, t) -> "$i\t${esc(o)}\t${esc(t)}\n" }
        f(id, "lines").writeText(txt)
    }

    data class Line(val idx: Int, val atMs: Long, val original: String, val translation: String)

    fun lines(id: String): List<Line> {
        if (!validId(id) || !f(id, "lines").exists()) return emptyList()
        val times = clipTimes(id)
        return f(id, "lines").readLines().mapNotNull { row ->
            val c = row.split("\t"); if (c.size < 3) return@mapNotNull null
            val i = c[0].toIntOrNull() ?: return@mapNotNull null
            // The time comes from the clip with the same index, or 0 when no such clip exists.
            Line(i, if (i in times.indices) times[i] else 0, unesc(c[1]), unesc(c[2]))
        }.sortedBy { it.idx }
    }

    fun setKeep(id: String, keep: Boolean) {
        val p = readMeta(id) ?: return
        p.setProperty("keep", keep.toString()); writeMeta(id, p)
    }

    fun delete(id: String) {
        if (!validId(id)) return
        listOf("meta", "clips", "lines").forEach { f(id, it).delete() }
    }

    /** Retention: äldre än days och inte markerade för keep. Returnerar antal borttagna. */
    fun purge(days: Int, nowMs: Long): Int {
        // Days below 1 count as 1; with days 30 the cutoff is nowMs minus 2,592,000,000.
        val cutoff = nowMs - days.coerceAtLeast(1) * 86_400_000L
        var removed = 0
        list().forEach { c ->
            val end = if (c.endedAt > 0) c.endedAt else c.startedAt
            // Since && binds tighter than ||, an unkept call is deleted when its end (or its start
            // if unfinished) is before the cutoff, or when it finished with zero clips, whatever
            // its age.
            if (!c.keep && (end < cutoff || c.clips == 0 && c.endedAt > 0)) { delete(c.id); removed++ }
        }
        return removed
    }

    /**
     * A missing or unreadable directory gives 0.
     */
    fun totalBytes(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    // --- filer ---
    private fun f(id: String, ext: String) = File(dir, "$id.$ext")
    private fun readMeta(id: String): Properties? {
        if (!validId(id) || !f(id, "meta").exists()) return null
        return try { Properties().apply { FileInputStream(f(id, "meta")).use { load(it) } } } catch (e: Exception) { null }
    }
    /**
     * The whole metadata file is rewritten on each update.
     */
    private fun writeMeta(id: String, p: Properties) = FileOutputStream(f(id, "meta")).use { p.store(it, null) }
    /**
     * The least significant byte is written first, as the WAV header needs.
     */
    private fun leInt(o: ByteArrayOutputStream, v: Int) { o.write(v and 0xff); o.write(v shr 8 and 0xff); o.write(v shr 16 and 0xff); o.write(v shr 24 and 0xff) }
    private fun leShort(o: ByteArrayOutputStream, v: Int) { o.write(v and 0xff); o.write(v shr 8 and 0xff) }

    companion object {
        const val MAX_TOTAL_BYTES = 300L * 1024 * 1024
        /**
         * The id is call_ followed by 6 to 16 digits, which keeps ids free of path separators so
         * f() names files directly inside dir.
         */
        private val ID = Regex("^call_[0-9]{6,16}$")
        fun validId(id: String?) = id != null && ID.matches(id)
        internal fun esc(s: String) = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "").replace("\n", "\\n")
        private fun unesc(s: String): String {
            val sb = StringBuilder(); var i = 0
            while (i < s.length) {
                val c = s[i]
                // Backslash plus t becomes a tab, backslash plus n a newline, and any other
                // escaped character is kept as is, so a doubled backslash becomes one; a lone
                // trailing backslash is kept.
                if (c == '\\' && i + 1 < s.length) { sb.append(when (s[i + 1]) { 't' -> '\t'; 'n' -> '\n'; else -> s[i + 1] }); i += 2 }
                else { sb.append(c); i++ }
            }
            return sb.toString()
        }
    }
}
