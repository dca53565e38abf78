/*
 * Checks that newPart returns only the words of the second caption that come after its overlap
 * with the end of the first, trimmed of spaces, and an empty string when nothing new follows.
 */
package com.raltavo.template

import com.raltavo.template.CaptionDiff.newPart
import org.junit.Assert.assertEquals
import org.junit.Test

class CaptionDiffTest {
    @Test
    fun newPartGivesWordsAfterOverlap() = assertEquals("friend", newPart("hello there my", "there my friend"))

    @Test
    fun overlapRules() {
        assertEquals("now", newPart("say it again say it", "say it again say it now"))
        assertEquals("gh", newPart("xx abcdef", "abcdef gh"))
        assertEquals("abcde more", newPart("xx abcde", "abcde more"))
        assertEquals("fresh start", newPart("old words here", " fresh start "))
        assertEquals("a b", newPart("", "a b"))
        assertEquals("", newPart("a b c d e f", " a b c d e f "))
        assertEquals("", newPart("a b c", "  "))
    }
}
