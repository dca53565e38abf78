/*
 * Checks the pure rules of WatchPolicy under Robolectric: both decision functions, the fix ladder
 * and its waits, the setting clamps, slow-speed strikes and the outage wording. Each test maps a
 * row of literal inputs through one function and compares the whole result list in one assertion,
 * so a single failure shows every edge case of that row.
 */
package com.raltavo.template

import com.raltavo.template.WatchPolicy.Decision.COOLDOWN
import com.raltavo.template.WatchPolicy.Decision.FIX
import com.raltavo.template.WatchPolicy.Decision.LIMIT
import com.raltavo.template.WatchPolicy.Decision.OK
import com.raltavo.template.WatchPolicy.Decision.WAIT
import com.raltavo.template.WatchPolicy.Method.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchPolicyRulesTest {
    private val c = WatchPolicy.Config()
    /**
     * Fixed clock value; the ages in the cooldown cases are subtracted from it.
     */
    private val now = 10_000_000L

    @Test fun decideAndDecideSlowShareTheOrderOfRules() {
        // Both functions are taken as references with the same signature, so every case below must
        // hold for each of them.
        for (d in listOf(WatchPolicy::decide, WatchPolicy::decideSlow)) {
            // With no earlier fix, counts of 0 or below pass, 1 waits, and 2 or more ask for a fix
            // under the default Config.
            assertEquals(listOf(OK, OK, WAIT, FIX, FIX),
                listOf(-1, 0, 1, 2, 9).map { d(it, now, 0, 0, c) })
            // Cooldown is checked before the limit: 100,000 ago with 6 fixes is still COOLDOWN,
            // while at 180,000 ago 5 fixes give FIX and 6 give LIMIT.
            assertEquals(listOf(COOLDOWN, FIX, COOLDOWN, LIMIT),
                listOf(179_999L to 0, 180_000L to 5, 100_000L to 6, 180_000L to 6)
                    .map { (ago, n) -> d(2, now, now - ago, n, c) })
            // A last-fix time of 0 skips cooldown even though now is only 100,000.
            assertEquals(FIX, d(2, 100_000, 0, 0, c))
            // Under Config(5, 30, 1) a count of 4 only waits, and a count of 5 with one fix
            // already done hits LIMIT.
            assertEquals(WAIT, d(4, now, 0, 0, WatchPolicy.Config(5, 30, 1)))
            assertEquals(LIMIT, d(5, now, 0, 1, WatchPolicy.Config(5, 30, 1)))
        }
    }

    @Test fun ladderOrderAndWaits() {
        // With autoFix off only ALERT is offered, whatever the other flags say.
        assertEquals(listOf(ALERT), WatchPolicy.ladder(21, true, true, true, autoFix = false, wakeTest = true))
        assertEquals(listOf(WAKE, DIRECT, ROOT, ACCESSIBILITY, WEBHOOK, ALERT),
            WatchPolicy.ladder(28, true, true, true, autoFix = true, wakeTest = true))
        // With the first and third flags false, only ACCESSIBILITY and ALERT remain.
        assertEquals(listOf(ACCESSIBILITY, ALERT), WatchPolicy.ladder(29, false, true, false, autoFix = true))
        // Waits follow Method declaration order; the last method waits 0.
        assertEquals(listOf(20, 25, 25, 25, 150, 0), WatchPolicy.Method.values().map { WatchPolicy.waitSeconds(it) })
    }

    @Test fun clamps() {
        // Pro lowers the floor from 60 to 15; both cap at 600.
        assertEquals(listOf(15, 60, 60, 100, 600, 600),
            listOf(5 to true, 5 to false, 59 to false, 100 to false, 601 to true, 9999 to false)
                .map { (s, pro) -> WatchPolicy.clampInterval(s, pro) })
        assertEquals(listOf(2, 2, 120, 120), listOf(-1, 2, 120, 121).map(WatchPolicy::clampSlowMinutes))
        assertEquals(listOf(0, 0, 5000, 5000), listOf(-1, 0, 5000, 5001).map(WatchPolicy::clampMinMbps))
    }

    @Test fun slowReadingsAndStrikes() {
        // Slow means strictly below the minimum; a negative reading or a minimum of 0 never
        // counts.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf(0.0 to 10, 9.9 to 10, 10.0 to 10, 50.0 to 10, -1.0 to 10, 0.0 to 0)
                .map { (m, min) -> WatchPolicy.isSlow(m, min) })
        // A slow reading adds one strike; any other reading resets to 0.
        assertEquals(listOf(1, 3, 0, 0), listOf(0 to true, 2 to true, 5 to false, 0 to false)
            .map { (p, s) -> WatchPolicy.nextSlowStrikes(p, s) })
    }

    @Test fun outageWhere() {
        // Each pair is the Wi-Fi then the mobile result; null means that link was not connected.
        val cases = listOf(
            false to true to "Wi-Fi has no internet but mobile data works",
            false to false to "Neither Wi-Fi nor mobile data reached",
            false to null to "Wi-Fi has no internet (mobile data was not available",
            true to false to "Wi-Fi works but mobile data does not.",
            true to true to "Wi-Fi answered when tested again",
            true to null to "Wi-Fi answered when tested again",
            null to false to "Mobile data has no internet",
            null to true to "Mobile data works",
            null to null to "Neither Wi-Fi nor mobile data is connected.")
        for ((links, text) in cases) {
            val s = WatchPolicy.outageWhere("a VPN", links.first, links.second)
            // 13 is the length of "Using a VPN. ", so only that prefix plus the expected text is
            // compared, and the pair labels a failure.
            assertEquals(links.toString(), "Using a VPN. $text", s.take(13 + text.length))
        }
    }
}
