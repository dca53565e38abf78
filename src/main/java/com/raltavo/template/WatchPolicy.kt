package com.raltavo.template

/**
 * Pure decision logic for the connectivity watchdog: no Android, no I/O.
 */
object WatchPolicy {

  enum class Decision { OK, WAIT, FIX, COOLDOWN, LIMIT }

  /** The escalation ladder, in order. */
  enum class Method { WAKE, DIRECT, ROOT, ACCESSIBILITY, WEBHOOK, ALERT }

  data class Config(
    val failuresBeforeFix: Int = 2,   // down checks in a row before acting
    val cooldownSeconds: Int = 180,   // minimum gap between two fix attempts
    val maxFixesPerHour: Int = 6,     // hard cap on fix attempts per hour
  )

  fun decide(consecutiveFailures: Int, nowMs: Long, lastFixMs: Long,
             fixesLastHour: Int, c: Config): Decision = when {
    // Zero or a negative count means the link is up.
    consecutiveFailures <= 0 -> Decision.OK
    // With the default of 2, the first failure only waits.
    consecutiveFailures < c.failuresBeforeFix -> Decision.WAIT
    // lastFixMs of 0 means no fix yet. Example: a fix 100,000 ms ago with 180 s cooldown gives
    // COOLDOWN. Cooldown is checked before the hourly cap.
    lastFixMs > 0 && nowMs - lastFixMs < c.cooldownSeconds * 1000L -> Decision.COOLDOWN
    // With the default cap of 6, the seventh attempt within the hour is refused.
    fixesLastHour >= c.maxFixesPerHour -> Decision.LIMIT
    else -> Decision.FIX
  }

  /** Escalation ladder in order. [wakeTest] puts WAKE first; ALERT is always
   *  the last rung. */
  fun ladder(sdk: Int, rootOk: Boolean, accessibilityOn: Boolean,
             webhookSet: Boolean, autoFix: Boolean, wakeTest: Boolean = false): List<Method> {
    val m = ArrayList<Method>()
    if (autoFix) {
      if (wakeTest) m += Method.WAKE
      // DIRECT is offered only up to SDK 28.
      if (sdk <= 28) m += Method.DIRECT
      if (rootOk) m += Method.ROOT
      if (accessibilityOn) m += Method.ACCESSIBILITY
      if (webhookSet) m += Method.WEBHOOK
    }
    // Added even when autoFix is off, so the ladder is never empty.
    m += Method.ALERT
    return m
  }

  /** How long to wait after launching a method, in seconds. */
  fun waitSeconds(m: Method): Int = when (m) {
    Method.WAKE -> 20
    Method.DIRECT, Method.ROOT, Method.ACCESSIBILITY -> 25
    // Webhook waits longest at 150 s, six times the on-device methods.
    Method.WEBHOOK -> 150
    // ALERT is the last rung, so nothing follows it to wait for.
    Method.ALERT -> 0
  }

  /** Check interval in seconds: clamped to [floor, 600], the floor being 15
   *  for Pro and 60 otherwise. */
  fun clampInterval(sec: Int, pro: Boolean): Int = sec.coerceIn(if (pro) 15 else 60, 600)

  /** Slow link = reachable but below the floor; judged by the same rules as
   *  [decide], with slow strikes in place of failures. */
  fun decideSlow(strikes: Int, nowMs: Long, lastFixMs: Long,
                 fixesLastHour: Int, c: Config): Decision =
    decide(strikes, nowMs, lastFixMs, fixesLastHour, c)

  /** Slow-link window in minutes: clamped to [2, 120]. */
  fun clampSlowMinutes(min: Int): Int = min.coerceIn(2, 120)

  /** Slow-link speed floor in Mbit/s: clamped to [0, 5000]. 0 turns the
   *  slow-link check off. */
  fun clampMinMbps(mbps: Int): Int = mbps.coerceIn(0, 5000)

  /** Was this speed reading below the floor? A non-positive floor sets nothing
   *  off; a negative reading is never called slow. Strict < : exactly at the
   *  floor is fine. */
  fun isSlow(measuredMbps: Double, minMbps: Int): Boolean =
    minMbps > 0 && measuredMbps >= 0 && measuredMbps < minMbps

  /** Slow-link strike accumulation: a slow reading adds one, a clean one
   *  resets to 0. */
  fun nextSlowStrikes(previous: Int, slowNow: Boolean): Int = if (slowNow) previous + 1 else 0

  /** Which link is down, from the Wi-Fi and mobile-data probe results
   *  (null = that link was not available). */
  fun outageWhere(active: String, wifi: Boolean?, cell: Boolean?): String {
    val base = "Using $active. "
    // The branch order matters: a known Wi-Fi result wins, and mobile data is only described on
    // its own when Wi-Fi is null.
    return base + (
      if (wifi == false && cell == true) "Wi-Fi has no internet but mobile data works: the problem is the Wi-Fi, the router or the broadband line."
      else if (wifi == false && cell == false) "Neither Wi-Fi nor mobile data reached the internet: a wider network problem, or the test server itself."
      else if (wifi == false) "Wi-Fi has no internet (mobile data was not available to compare)."
      else if (wifi == true && cell == false) "Wi-Fi works but mobile data does not."
      else if (wifi == true) "Wi-Fi answered when tested again: a short drop."
      else if (cell == false) "Mobile data has no internet (Wi-Fi is not connected)."
      else if (cell == true) "Mobile data works (Wi-Fi is not connected)."
      else "Neither Wi-Fi nor mobile data is connected.")
  }

}
