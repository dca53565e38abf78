package com.raltavo.template

/**
 * Pure arithmetic over speed-test samples. Each bin is the throughput of
 * one 0.5 s slice of a measurement, in Mbps.
 */
object SpeedMath {

    /** Mean of all bins; 0.0 for none. */
    fun average(bins: List<Double>): Double = if (bins.isEmpty()) 0.0 else bins.sum() / bins.size

    /**
     * The bins a steady speed is read from: the first bin is TCP ramp-up, so it
     * is left out when there are more than two.
     */
    private fun steadyBins(bins: List<Double>): List<Double> = if (bins.size > 2) bins.drop(1) else bins

    /** The speed a link holds: the median of the steady bins. */
    fun sustained(bins: List<Double>): Double {
        val s = steadyBins(bins).sorted()
        if (s.isEmpty()) return 0.0
        val mid = s.size / 2
        return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2
    }

    /** 0..100: 100 minus the coefficient of variation of the steady bins, in percent. */
    fun steadiness(bins: List<Double>): Int {
        val s = steadyBins(bins)
        val mean = average(s)
        if (mean <= 0.0) return 0
        val sd = Math.sqrt(s.sumOf { (it - mean) * (it - mean) } / s.size)
        return (100 - Math.round(sd / mean * 100).toInt()).coerceIn(0, 100)
    }

    /** A word for a sustained speed. */
    fun rating(sustainedMbps: Double): String = when {
        sustainedMbps <= 0.0 -> "none"
        sustainedMbps < 5 -> "slow"
        sustainedMbps < 25 -> "fair"
        sustainedMbps < 100 -> "good"
        else -> "great"
    }

    /** The lane with the highest sustained speed above 0, or null when none moved data. */
    fun best(lanes: Map<String, Double>): String? =
        lanes.filter { it.value > 0.0 }.maxByOrNull { it.value }?.key

    /**
     * Each link's speed relative to the fastest, so the fastest weighs 1.0 and
     * LinkPicker prefers it in proportion. All 1.0 when no speed is known.
     */
    fun weights(speeds: Map<String, Double>): Map<String, Double> {
        val top = speeds.values.maxOrNull() ?: 0.0
        return speeds.mapValues { if (top > 0.0) it.value.coerceAtLeast(0.0) / top else 1.0 }
    }
}
