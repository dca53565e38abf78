/*
 * Trains LevelGate with labelled level samples and checks when looksOwn accepts a level. taught()
 * feeds two own and two caller samples, which is enough for the gate to judge; at that point
 * summary() shows both learnt levels. A gate with too few samples, or with own and caller levels
 * too close, rejects every level, and among accepted matches every sixth one is rejected until
 * reset().
 */
package com.raltavo.template

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelGateTest {
    private fun taught(own: Double = 9.0, caller: Double = 99.0) = LevelGate().apply {
        repeat(2) { learn(own, true); learn(caller, false) }
    }

    @Test
    fun learnsBothSidesAndTellsOwnLevel() {
        val g = taught()
        assertTrue(g.looksOwn(9.0))
        assertFalse(g.looksOwn(99.0))
        assertEquals("own 9 caller 99", g.summary())
    }

    @Test
    fun looksOwnOnlyWhenLearntWellApartAndClose() {
        val g = LevelGate()
        assertEquals("learning (0/0)", g.summary())
        // After these calls there are two own samples at 9 and one caller sample at 99 (summary
        // "2/1"), so looksOwn still refuses; the samples at 0 and -1 evidently do not count.
        g.learn(0.0, true); g.learn(-1.0, false)
        repeat(2) { g.learn(9.0, true) }; g.learn(99.0, false)
        assertEquals("learning (2/1)", g.summary())
        assertFalse(g.looksOwn(9.0))
        // Own 9 and caller 14 are too close for the gate to accept even the exact own level.
        assertFalse(taught(caller = 14.0).looksOwn(9.0))
        val t = taught()
        // With own 9 and caller 99, 12 is accepted while 30 and 0 are not, so the match needs to
        // be near 9 on both sides.
        assertFalse(t.looksOwn(30.0))
        assertFalse(t.looksOwn(0.0))
        assertTrue(t.looksOwn(12.0))
    }

    @Test
    fun everySixthMatchHeldBackUntilReset() {
        val g = taught()
        val five = List(5) { true } + false
        // The repeating pattern is five accepts followed by one reject, over two full cycles.
        assertEquals(five + five, List(12) { g.looksOwn(9.0) })
        repeat(3) { g.looksOwn(9.0) }
        g.reset()
        assertEquals("learning (0/0)", g.summary())
        // reset() clears both what was learnt and the match count: the gate refuses until
        // retrained, and a retrained gate starts a fresh cycle of five accepts.
        assertFalse(g.looksOwn(9.0))
        repeat(2) { g.learn(9.0, true); g.learn(99.0, false) }
        assertEquals(five, List(6) { g.looksOwn(9.0) })
    }
}
