package com.raltavo.template

/**
 * Tells the own side and the caller apart by the levels each reports,
 * using a moving average of the levels in log space for each side.
 */
class LevelGate {

    companion object {
        const val PASS_EVERY = 6
        const val MIN_EACH = 2
        /** Minimum log-space gap between the two averages. */
        const val MIN_GAP = 0.69 // ~2x apart in real %
    }

    // log-space moving averages and sample counts for each side
    private var ownLn = 0.0
    private var callerLn = 0.0
    private var ownN = 0
    private var callerN = 0

    private var held = 0

    @Synchronized
    fun reset() { ownLn = 0.0; callerLn = 0.0; ownN = 0; callerN = 0; held = 0 }

    /** Records a level known to come from the own side or from the caller. */
    @Synchronized
    fun learn(level: Double, own: Boolean) {
        if (level <= 0.0) return
        // The +1 keeps small levels finite: level 9 gives ln 10 ≈ 2.30.
        val v = Math.log(level + 1.0)
        if (own) {
            // The first sample sets the average; after that each new one has a weight of 0.2.
            ownLn = if (ownN == 0) v else ownLn * 0.8 + v * 0.2
            ownN++
        } else {
            callerLn = if (callerN == 0) v else callerLn * 0.8 + v * 0.2
            callerN++
        }
    }

    /**
     * True only when the level is much closer to the own average than to
     * the caller's. Every PASS_EVERY-th match is still held back.
     */
    @Synchronized
    fun looksOwn(level: Double): Boolean {
        if (level <= 0.0) return false
        if (ownN < MIN_EACH || callerN < MIN_EACH) return false
        // the two averages are too close to tell apart
        if (Math.abs(ownLn - callerLn) < MIN_GAP) return false
        val v = Math.log(level + 1.0)
        // The level counts as own only when its distance to the own average is under half its
        // distance to the caller's. With own 2.3 and caller 4.6, v = 2.3 passes.
        if (2 * Math.abs(v - ownLn) >= Math.abs(v - callerLn)) return false
        // Matches 1 to 5 pass and the 6th is held back.
        held++
        return held % PASS_EVERY != 0
    }

    @Synchronized
    fun summary(): String = if (ownN < MIN_EACH || callerN < MIN_EACH) {
        "learning ($ownN/$callerN)"
    } else {
        // back from log space, undoing the +1 learn adds, for readability
        "own ${Math.round(Math.exp(ownLn) - 1)} caller ${Math.round(Math.exp(callerLn) - 1)}"
    }
}
