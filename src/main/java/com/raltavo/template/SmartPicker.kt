package com.raltavo.template

/**
 * The "auto" (Smart) uplink choice: stays on the link it chose while that
 * link is healthy and the choice is fresh, otherwise takes the fastest
 * healthy link, or the one failing least when none is healthy.
 */
class SmartPicker(private val health: LinkHealth) {

    /** The link chosen last; null before any choice. */
    @Volatile var current: String? = null
        private set
    private var chosenAt = 0L

    @Synchronized
    fun reset() { current = null; chosenAt = 0L }

    /**
     * @param speeds sustained Mbps by link; a link without one counts as 1.0.
     */
    @Synchronized
    fun choose(nowMs: Long, candidates: List<String>, speeds: Map<String, Double>): String? {
        if (candidates.isEmpty()) { current = null; return null }
        val cur = current
        // A choice is kept for at most 60 s, so a faster link is picked up again.
        if (cur != null && cur in candidates && health.healthy(cur) && nowMs - chosenAt < HOLD_MS) return cur
        val healthy = candidates.filter { health.healthy(it) }
        // sortedByDescending is stable, so ties keep the candidates' order.
        val pick = if (healthy.isNotEmpty()) healthy.sortedByDescending { speeds[it] ?: 1.0 }.first()
            else candidates.minByOrNull { health.failures(it) }!!
        current = pick; chosenAt = nowMs
        return pick
    }

    companion object { private const val HOLD_MS = 60_000L }
}
