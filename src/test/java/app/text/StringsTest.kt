/*
 * Tests the text helpers these calls resolve to for trimming, searching, case-insensitive
 * containment and splitting into index ranges.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringsTest {
    @Test
    fun trimSkipsWhitespaceOnBothEnds() {
        assertEquals("ab", StringBuilder("  ab ").trim().toString())
        assertEquals("", StringBuilder("   ").trim().toString())
        assertEquals("", StringBuilder("").trim().toString())
    }

    @Test
    fun indexOfWithAndWithoutCase() {
        val text: CharSequence = StringBuilder("Red and RED")
        assertEquals(8, text.indexOf("RED"))
        assertEquals(0, text.indexOf("RED", ignoreCase = true))
        // startIndex 1 passes over "Red" at 0, so the first match is "RED" at 8.
        assertEquals(8, text.indexOf("red", startIndex = 1, ignoreCase = true))
        assertEquals(-1, text.indexOf("blue", ignoreCase = true))
        // An empty needle searched from 11, the text's length, is found right there.
        assertEquals(11, text.indexOf("", startIndex = 11))
    }

    @Test
    fun containsIgnoresCase() {
        assertTrue(StringBuilder("Ocean Blue").contains("BLUE" as CharSequence))
        assertFalse(StringBuilder("Ocean Blue").contains("green" as CharSequence))
    }

    @Test
    fun splitToSequenceGivesRanges() {
        assertEquals(listOf(0..0, 2..2), "a,b".splitToSequence(",").toList())
        // A trailing separator leaves an empty last piece, the range 2 until 2.
        assertEquals(listOf(0..0, 2 until 2), "a,".splitToSequence(",").toList())
        assertEquals(listOf(0..-1), "".splitToSequence(",").toList())
        // Either separator splits the text: "ab" is 0..1, "c" is 3..3 after ";", and "d" is 6..6
        // after ", ".
        assertEquals(listOf(0..1, 3..3, 6..6), "ab;c, d".splitToSequence(";", ", ").toList())
    }
}
