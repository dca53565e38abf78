package com.raltavo.template

/** Whether leaving is allowed: with a required exit phrase set, the
 *  given phrase must match it (trimmed, ignoring case) and must be
 *  recent enough. */
object ExitRule {
    /** @param required the app's exit phrase; blank means no gate.
     *  @param exit text the user claims to be leaving with.
     *  @param ageMs how long before the check the phrase was given;
     *         past [graceMs] is not proof. */
    fun allow(required: String, exit: String?, ageMs: Long, graceMs: Long = 120_000L): Boolean {
        if (required.isBlank()) return true
        if (exit == null) return false
        // Age is checked first, so a stale but matching phrase is refused. An age exactly equal to
        // graceMs still passes.
        if (ageMs > graceMs) return false
        return exit.trim().equals(required.trim(), ignoreCase = true)
    }
}
