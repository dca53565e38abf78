/*
 * Checks the link-choice rules: SpeedMath's averages, ratings and weights, SmartPicker's switching
 * over time, LinkPicker's ranking, LinkHealth's failure and latency tracking, and ExitRule's
 * country check. SmartPicker consults the LinkHealth it is given, so reports made on h change what
 * p chooses.
 */
package com.raltavo.template

import com.raltavo.template.LinkPicker.Stat
import org.junit.Assert.*
import org.junit.Test

class LinkRulesTest {
    @Test fun speedMath() {
        SpeedMath.run {
            assertEquals(listOf(0.0, 4.0), listOf(average(emptyList()), average(listOf(2.0, 6.0))))
            // sustained gives 0 when empty and otherwise 5 for [1, 9], 20 for [90, 10, 20, 30] and
            // 25 for [1, 40, 10], so it is not a plain average.
            assertEquals(listOf(0.0, 5.0, 20.0, 25.0), listOf(sustained(emptyList()), sustained(listOf(1.0, 9.0)),
                sustained(listOf(90.0, 10.0, 20.0, 30.0)), sustained(listOf(1.0, 40.0, 10.0))))
            assertEquals(listOf(0, 100, 75, 0), listOf(steadiness(listOf(0.0, 0.0)), steadiness(listOf(1.0, 8.0, 8.0)),
                steadiness(listOf(1.0, 15.0, 25.0)), steadiness(listOf(5.0, 0.0, 0.0, 30.0))))
            // Rating thresholds: below 0 is "none", below 5 "slow", 5 up to 24.9 "fair", and 25 or
            // more is "good", with 100 "great".
            assertEquals(listOf("none", "slow", "fair", "fair", "good", "great"), listOf(-1.0, 4.9, 5.0, 24.9, 25.0, 100.0).map { rating(it) })
            assertEquals(listOf("cell", null), listOf(best(mapOf("wifi" to 20.0, "cell" to 30.0, "vpn" to 0.0)), best(mapOf("wifi" to 0.0))))
            // Weights are each speed divided by the fastest, so 10 and 40 give 0.25 and 1.0; when
            // every speed is 0 they all become 1.0.
            assertEquals(mapOf("wifi" to 0.25, "cell" to 1.0), weights(mapOf("wifi" to 10.0, "cell" to 40.0)))
            assertEquals(mapOf("wifi" to 1.0, "cell" to 1.0), weights(mapOf("wifi" to 0.0, "cell" to 0.0)))
        }
    }

    @Test fun smartPicker() {
        val h = LinkHealth(); val p = SmartPicker(h); val both = listOf("wifi", "cell")
        assertNull(p.choose(0, emptyList(), emptyMap())); assertNull(p.current)
        // Picks stay put until 60,000 ms have passed: a faster cell at 59,999 does not win, losing
        // wifi forces cell, wifi faster at 119,998 does not win back, but at 119,999 it does.
        assertEquals(listOf("wifi", "wifi", "cell", "cell", "wifi"), listOf(p.choose(0, both, emptyMap()),
            p.choose(59_999, both, mapOf("cell" to 9.0)), p.choose(59_999, listOf("cell"), emptyMap()),
            p.choose(119_998, both, mapOf("wifi" to 9.0)), p.choose(119_999, both, mapOf("wifi" to 9.0))))
        repeat(3) { h.report("wifi", false, 0) }
        // Three wifi failures mark it unhealthy, so cell is kept even though wifi reports the
        // higher speed.
        assertEquals("cell", p.choose(120_000, both, mapOf("wifi" to 9.0)))
        repeat(4) { h.report("cell", false, 0) }
        // Once cell is unhealthy too, the pick goes back to wifi, which is shown by no order in
        // the list given.
        assertEquals("wifi", p.choose(120_001, both, emptyMap()))
        p.reset(); assertNull(p.current)
    }

    @Test fun linkPicker() {
        assertNull(LinkPicker.pick(emptyList()))
        // When stats tie, the first in the list wins; a higher value wins otherwise, and with
        // neither having a count, 0.2 still beats 0.0.
        assertEquals("a", LinkPicker.pick(listOf(Stat("a", 1.0, 1), Stat("b", 1.0, 1))))
        assertEquals("b", LinkPicker.pick(listOf(Stat("a", 1.0, 1), Stat("b", 2.0, 2))))
        assertEquals("a", LinkPicker.pick(listOf(Stat("a", 0.2, 0), Stat("b", 0.0, 0))))
    }

    @Test fun linkHealth() {
        val h = LinkHealth()
        assertTrue(h.healthy("wifi"))
        repeat(3) { h.report("wifi", false, 0) }
        // Three failures in a row make a link unhealthy; one success resets the failure count to 0
        // but not health.
        assertEquals(3, h.failures("wifi")); assertFalse(h.healthy("wifi"))
        h.report("wifi", true, 100); assertEquals(0, h.failures("wifi"))
        repeat(3) { h.report("wifi", true, 100) }
        // Three good reports after that are not enough, and six are, so recovery needs a longer
        // run of successes.
        assertFalse(h.healthy("wifi"))
        repeat(3) { h.report("wifi", true, 100) }
        assertTrue(h.healthy("wifi"))
        h.report("cell", true, 800); assertTrue(h.healthy("cell"))
        // Latency of 800 still counts as healthy while 801 does not.
        h.report("cell", true, 801); assertFalse(h.healthy("cell"))
        repeat(10) { h.report("vpn", false, 0) }
        // After ten failures, nineteen successes bring vpn back to healthy.
        repeat(19) { h.report("vpn", true, 0) }; assertTrue(h.healthy("vpn"))
        h.reset(); assertTrue(h.healthy("cell"))
    }

    @Test fun exitRule() {
        // A blank wanted country allows any exit, even after Long.MAX_VALUE; otherwise the exit
        // country must match without regard to case or spaces, and only while elapsed time is at
        // most 120,000.
        assertTrue(ExitRule.allow(" ", null, Long.MAX_VALUE))
        assertFalse(ExitRule.allow("DE", null, 0))
        assertTrue(ExitRule.allow("DE", " de ", 120_000))
        assertFalse(ExitRule.allow("DE", "DE", 120_001))
        assertFalse(ExitRule.allow("DE", "AT", 0))
    }
}
