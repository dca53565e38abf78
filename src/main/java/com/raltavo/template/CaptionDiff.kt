package com.raltavo.template

/** Text math for live captioning.
 *
 *  The recognizer hands back the whole text heard so far, not only the
 *  words since the last call. So the new part is what follows the longest
 *  overlap (at least 6 characters) between the end of the old text and the
 *  start of the new one. Without such an overlap the new text is returned
 *  whole; an empty or unchanged new text gives "". */
object CaptionDiff {
    fun newPart(before: String, now: String): String {
        val b = now.trim(); val a = before.trim()
        if (b.isEmpty() || b == a) return ""
        val max = minOf(a.length, b.length)
        // The longest overlap is tried first. For example, "hello there my" then "there my friend"
        // overlap by 8 characters and give "friend".
        for (overlap in max downTo 6) {
            if (b.startsWith(a.takeLast(overlap))) return b.substring(overlap).trim()
        }
        return b   // no overlap: a genuine restart, keep all of it
    }
}
