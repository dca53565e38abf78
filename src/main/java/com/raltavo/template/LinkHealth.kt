package com.raltavo.template

import java.util.ArrayDeque

/**
 * Keeps a score for each link: consecutive failures, a moving average of
 * the round-trip time, and the last 20 results.
 */
class LinkHealth {

    private class Stat {
        var fails = 0
        var rtt = 0.0 // Moving average of the round-trip time of successful reports
        val recent = ArrayDeque<Boolean>() // Last 20 results
    }
    private val stats = HashMap<String, Stat>()

    // Records ok or error for a link
    @Synchronized
    fun report(link: String, ok: Boolean, rttMs: Long) {
        val s = stats.getOrPut(link) { Stat() }
        if (ok) {
            s.fails = 0
            // Moving average: old value has a weight of 0.7, new value has a weight of 0.3.
            s.rtt = if (s.rtt == 0.0) rttMs.toDouble() else s.rtt * 0.7 + rttMs * 0.3
        } else {
            s.fails++
        }
        s.recent.addLast(ok)
        // Only the last 20 results are kept.
        while (s.recent.size > 20) s.recent.removeFirst()
    }

    // Yes / no decision about whether this link deserves another chance.
    @Synchronized
    fun healthy(link: String): Boolean {
        val s = stats[link] ?: return true   // not tried yet — give it a chance
        if (s.fails >= 3) return false      // three failures in a row
        if (s.recent.size >= 6) {           // have enough results
            val success = s.recent.count { it }
            // With 6 results and 4 ok, 4 < 4.2, so the link is unhealthy.
            if (success < s.recent.size * 0.7) return false // more than 30 % failures among the recent results
        }
        // An average of exactly 800 ms still counts as healthy.
        if (s.rtt > 800) return false        // average round-trip time over 800 ms — too slow
        return true
    }

    @Synchronized
    fun failures(link: String): Int = stats[link]?.fails ?: 0 // how many times in a row this link has failed

    /** Drops all stats. */
    @Synchronized
    fun reset() {
        stats.clear()
    }
}
