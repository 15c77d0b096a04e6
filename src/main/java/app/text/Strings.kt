/*
 * Gives CharSequence its own trim, substring, case-aware search and delimiter splitting, all
 * resting on an offset-based regionMatches. indexOf hands a case-sensitive String receiver to the
 * platform search and otherwise scans with indexOfInternal. findNextDelimiter builds on these, and
 * splitToSequence drives it to yield index ranges rather than substrings.
 */
package app.text

/**
 * Skips leading whitespace first, then moves back over trailing whitespace, so "  ab " ends at
 * start 2 and end 3 and gives "ab". An empty or all-blank input gives an empty subsequence.
 */
fun CharSequence.trim(): CharSequence {
    var startIndex = 0
    var endIndex = this.length - 1
    var startFound = false

    while (startIndex <= endIndex) {
        val index = if (startFound) endIndex else startIndex
        val match = this[index].isWhitespace()

        if (startFound) {
            if (!match) break
            endIndex--
        } else {
            if (!match) startFound = true
            else startIndex++
        }
    }

    return this.subSequence(startIndex, endIndex + 1)
}

fun CharSequence.lastIndex() = this.length - 1

fun CharSequence.substring(range: IntRange): String = subSequence(range.start, range.endInclusive + 1).toString()

/**
 * Compares the receiver's first length characters, always from its index 0, with other from
 * otherOffset. An out-of-range offset or length gives false. With ignoreCase, a pair also matches
 * when either its upper-case or its lower-case forms agree, so "Ab" against "xaB" at offset 1 is
 * true.
 */
fun CharSequence.regionMatches(other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean
{
    if (otherOffset < 0 || this.length - length < 0 || otherOffset > other.length - length) {
        return false
    }
    for (i in 0..length-1) {
        val c1 = this[i]
        val c2 = other[otherOffset + i]
        if (!(c1 == c2 || ignoreCase && (Character.toUpperCase(c1) == Character.toUpperCase(c2) || Character.toLowerCase(c1) == Character.toLowerCase(c2)))) {
            return false
        }
    }
    return true
}

fun CharSequence.indexOf(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int {
    return if (!ignoreCase && this is String)
        (this as java.lang.String).indexOf(string, startIndex)
    else
        indexOfInternal(
            string,
            startIndex,
            length,
            ignoreCase
        )
}

private fun CharSequence.indexOfInternal(other: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean): Int {
    // The inclusive upper bound lets an empty needle match at the very end of the text.
    val range = (if (startIndex < 0) 0 else startIndex)..minOf(endIndex, this.length)
    if (this is String && other is String) {
        return range.firstOrNull {
            other.regionMatches(this, it, other.length, ignoreCase)
        } ?: -1
    }
    else {
        for (index in range) {
            if (other.regionMatches(this, index, other.length, ignoreCase)) {
                return index
            }
        }
    }

    return -1
}

fun CharSequence.contains(other: CharSequence): Boolean {
    return indexOf(other as String, ignoreCase = true) >= 0
}

/**
 * Lazily yields the ranges between delimiter matches, in order. A trailing delimiter yields an
 * empty range such as 2..1, and splitting "ab" on "" gives an empty range, then 0..0, 1..1 and
 * 2..1.
 */
fun CharSequence.splitToSequence(vararg delimiters: String): Sequence<IntRange> {
    val delimiterList = delimiters.asList()
    val input = this
    return sequence {
        var currentStartIndex = 0
        var nextSearchIndex = 0
        while (nextSearchIndex >= 0) {
            val match = if (nextSearchIndex > input.length) null else input.findNextDelimiter(delimiterList, nextSearchIndex, false)
            if (match == null) {
                yield(currentStartIndex..input.lastIndex())
                nextSearchIndex = -1
            } else {
                val (index, length) = match
                yield(currentStartIndex until index)
                currentStartIndex = index + length
                // An empty delimiter must still move the search forward
                nextSearchIndex = currentStartIndex + if (length == 0) 1 else 0
            }
        }
    }
}

// Returns the index and the length of the first delimiter found at or after startIndex
private fun CharSequence.findNextDelimiter(delimiters: List<String>, startIndex: Int, ignoreCase: Boolean): Pair<Int, Int>? {
    var match: Pair<Int, String>? = null
    if (!ignoreCase && delimiters.size == 1) {
        val delimiter = delimiters.single()
        val index = indexOf(delimiter, startIndex)
        if (index >= 0) match = index to delimiter
    } else {
        // Tries each position up to and including length, and at each one the first delimiter in
        // list order wins. So with "a" listed before "ab", text "ab" reports a match of length 1.
        for (index in (if (startIndex < 0) 0 else startIndex)..length) {
            val delimiter = delimiters.firstOrNull { it.regionMatches(this, index, it.length, ignoreCase) }
            if (delimiter != null) {
                match = index to delimiter
                break
            }
        }
    }
    return match?.let { it.first to it.second.length }
}
