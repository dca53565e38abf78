package com.raltavo.template

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the on-device recording library: a flat directory of `.m4a` audio
 * files plus a tiny JSON sidecar per recording (start, end, duration, source,
 * title, note, keep-flag, peak level).
 *
 * Ids are `rec_` followed by a timestamp. Collisions (two recordings starting
 * at the same timestamp) get a +1 bump rather than overwriting.
 */
class RecordingStore(private val dir: File) {

    data class Info(
        val id: String,
        val startedAt: Long,
        val endedAt: Long,
        val durationMs: Long,
        val source: String,
        val title: String,
        val note: String,
        val keep: Boolean,
        /** highest peak level seen during this recording */
        val peak: Int,
        val bytes: Long,
    )

    init { dir.mkdirs() }

    fun audioFile(id: String): File = File(dir, "$id.m4a")

    private fun metaFile(id: String): File = File(dir, "$id.json")

    /**
     * Null for an invalid id, a missing sidecar or unparsable JSON, so every updater silently does
     * nothing in those cases.
     */
    private fun readMeta(id: String): JSONObject? =
        if (validId(id) && metaFile(id).exists()) try {
            JSONObject(metaFile(id).readText())
        } catch (e: Exception) { null } else null

    /**
     * Written to a temporary file that is renamed over the sidecar, so a reader in another store
     * or thread (purge among them) never sees it half-written.
     */
    private fun writeMeta(id: String, o: JSONObject) =
        File.createTempFile(id, ".tmp", dir).let { it.writeText(o.toString()); it.renameTo(metaFile(id)) }

    /** Allocate a fresh timestamp-based id for a recording that starts at [now]. */
    @Synchronized
    fun begin(source: String, now: Long): String {
        var ts = now
        var id = "rec_$ts"
        // Bumps by one unit of now until no sidecar has the id; startedAt stores the bumped value,
        // so it matches the id's digits.
        while (metaFile(id).exists()) { ts += 1; id = "rec_$ts" } // id collision guard
        val o = JSONObject()
        o.put("startedAt", ts)
        o.put("endedAt", 0L)
        o.put("durationMs", 0L)
        o.put("source", source)
        o.put("title", "")
        o.put("note", "")
        o.put("keep", false)
        o.put("peak", 0)
        writeMeta(id, o)
        return id
    }

    @Synchronized
    fun finish(id: String, endedAt: Long, durationMs: Long, peak: Int) {
        val o = readMeta(id) ?: return
        o.put("endedAt", endedAt)
        o.put("durationMs", durationMs)
        o.put("peak", peak)
        writeMeta(id, o)
    }

    fun info(id: String): Info? {
        val o = readMeta(id) ?: return null
        return Info(
            id = id,
            startedAt = o.optLong("startedAt"),
            endedAt = o.optLong("endedAt"),
            durationMs = o.optLong("durationMs"),
            source = o.optString("source", "call"),
            title = o.optString("title", ""),
            note = o.optString("note", ""),
            keep = o.optBoolean("keep", false),
            peak = o.optInt("peak", 0),
            bytes = if (audioFile(id).exists()) audioFile(id).length() else 0L,
        )
    }

    /** All recordings, newest first. Recordings without an audio file are ignored. */
    fun list(): List<Info> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { info(it.name.removeSuffix(".json")) }
            .filter { it.bytes > 0 }
            .sortedByDescending { it.startedAt }

    @Synchronized
    fun setTitle(id: String, title: String) {
        val o = readMeta(id) ?: return
        o.put("title", title.take(80))
        writeMeta(id, o)
    }

    @Synchronized
    fun setNote(id: String, note: String) {
        val o = readMeta(id) ?: return
        o.put("note", note.take(2000))
        writeMeta(id, o)
    }

    @Synchronized
    fun setKeep(id: String, keep: Boolean) {
        val o = readMeta(id) ?: return
        o.put("keep", keep)
        writeMeta(id, o)
    }

    /** Stores up to 200 marks for the recording. */
    @Synchronized
    fun setMarks(id: String, marks: List<Long>) {
        val o = readMeta(id) ?: return
        // Marks beyond the first 200 are dropped; any earlier array is replaced.
        o.put("marks", JSONArray().also { a -> marks.take(200).forEach { a.put(it) } })
        writeMeta(id, o)
    }

    fun marks(id: String): List<Long> {
        // No marks array yields an empty list.
        val a = readMeta(id)?.optJSONArray("marks") ?: return emptyList()
        return (0 until a.length()).map { a.optLong(it) }
    }

    fun delete(id: String) {
        // Both deletions ignore whether a file existed.
        if (!validId(id)) return // never accept traversal-shaped ids
        audioFile(id).delete()
        metaFile(id).delete()
    }

    fun totalBytes(): Long = (dir.listFiles() ?: emptyArray()).sumOf { it.length() }

    /**
     * Enforce retention: drop orphaned sidecars, drop recordings older than
     * [keepDays] (0 = no age limit), then drop oldest until total bytes ≤
     * [maxBytes] (0 = no cap). Recordings flagged `keep` survive both limits.
     * Returns the number deleted.
     */
    fun purge(keepDays: Int, maxBytes: Long, now: Long): Int {
        var removed = 0
        // Long arithmetic keeps large day counts from overflowing Int, e.g. 30 days =
        // 2,592,000,000 ms.
        val cutoff = if (keepDays > 0) now - keepDays * 24L * 60 * 60 * 1000 else 0L
        for (f in dir.listFiles { x -> x.name.endsWith(".json") } ?: emptyArray()) {
            val id = f.name.removeSuffix(".json")
            if (!validId(id)) continue
            val i = info(id)
            // Sidecars with no audio are dropped only once endedAt is set, so a recording still in
            // progress (endedAt 0, no audio yet) survives; unparsable or missing metadata (info
            // null) is dropped too.
            if (i == null || (i.bytes == 0L && i.endedAt > 0)) { delete(id); removed++; continue }
            // Unfinished recordings age from their start time.
            val ended = if (i.endedAt > 0) i.endedAt else i.startedAt
            if (!i.keep && cutoff > 0 && ended < cutoff) { delete(id); removed++ }
        }
        if (maxBytes > 0) {
            // list() skips zero-byte and unreadable entries, and keep-flagged ones are filtered
            // out, so the total can stay above maxBytes once only those remain.
            val oldestFirst = list().filter { !it.keep }.sortedBy { it.startedAt }
            for (i in oldestFirst) {
                // Recomputed after each delete; it counts every file in dir, sidecars included.
                if (totalBytes() <= maxBytes) break
                delete(i.id); removed++
            }
        }
        return removed
    }

    companion object {
        /** Strict id shape: `rec_` + 10..16 digits. */
        private val ID = Regex("^rec_[0-9]{10,16}$")

        fun validId(id: String?): Boolean = id != null && ID.matches(id)
    }
}
