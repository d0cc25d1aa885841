/*
 * Extension functions for substring search on any CharSequence. contains sends String needles to
 * indexOf2. For a case-sensitive search on a String, indexOf2 uses Java's String.indexOf. Every
 * other case goes to the private indexOfCharSequence, which tries each start position with
 * regionMatches.
 */
package unnamed

/**
 * Returns -1 for an empty sequence, which clamps the start of a backward scan below zero.
 */
fun CharSequence.lastIndex(): Int {
    return length - 1
}

/**
 * Returns false instead of throwing when a range runs past either end. For example, with length 5
 * and len 3, a thisOffset of 3 fails because 3 > 5 - 3. With len 0, any offsets inside the bounds
 * match.
 */
fun CharSequence.regionMatches(thisOffset: Int, other: CharSequence, otherOffset: Int, len: Int, ignoreCase: Boolean): Boolean {
    if (otherOffset < 0 || thisOffset < 0 || thisOffset > length - len || otherOffset > other.length - len) return false

    for (index in 0 until len) {
        if (!this[thisOffset + index].equals(other[otherOffset + index], ignoreCase)) return false
    }

    return true
}

/**
 * The forward range is inclusive up to sequence.length. regionMatches rejects index >
 * sequence.length - needle.length, so only an empty needle can match at the very end.
 */
private fun indexOfCharSequence(sequence: CharSequence, char: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, searchLast: Boolean = false): Int {
    val indices : IntProgression =
        if (!searchLast) startIndex.coerceAtLeast(0)..endIndex.coerceAtMost(sequence.length) else startIndex.coerceAtMost(sequence.lastIndex()).downTo(endIndex.coerceAtLeast(0))


    if (sequence is String && char is String) {
        if(indices.step > 0){
            // An empty range skips the loop and reaches the final -1. For example, startIndex 10
            // on a length-5 sequence gives 10..5.
            if(indices.first  <= indices.last){
                for (index in indices.first..indices.last){
                    if (char.regionMatches(0, sequence, index, char.length, ignoreCase)) {
                        return index
                    }
                    if(index == indices.last){
                        return -1
                    }
                }
            }
        }else{
            if(indices.first  >= indices.last){
                for (index in indices.first downTo indices.last){
                    if (char.regionMatches(0, sequence, index, char.length, ignoreCase)) {
                        return index
                    }
                    if(index == indices.last){
                        return -1
                    }
                }
            }
        }
    } else {
        if(indices.step > 0){
            if(indices.first  <= indices.last){
                for (index in indices.first..indices.last){
                    if (char.regionMatches(0, sequence, index, char.length, ignoreCase)) {
                        return index
                    }
                    if(index == indices.last){
                        return -1
                    }
                }
            }
        }else{
            if(indices.first  >= indices.last){
                for (index in indices.first downTo indices.last){
                    if (char.regionMatches(0, sequence, index, char.length, ignoreCase)) {
                        return index
                    }
                    if(index == indices.last){
                        return -1
                    }
                }
            }
        }
    }

    return -1
}

/**
 * Java's indexOf treats a negative startIndex as 0. The fallback path clamps startIndex with
 * coerceAtLeast(0) to the same effect.
 */
fun CharSequence.indexOf2(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int =
    if (!ignoreCase && this is String) (this as java.lang.String).indexOf(string, startIndex) else indexOfCharSequence(this, string, startIndex, length, ignoreCase)

/**
 * "Hello".contains("LL", true) goes through indexOf2 to indexOfCharSequence. The match found at
 * index 2 makes the result true.
 */
fun CharSequence.contains(other: CharSequence, ignoreCase: Boolean = false): Boolean =
    if (other is String) indexOf2(other, 0, ignoreCase) >= 0 else indexOfCharSequence(this, other, 0, length, ignoreCase) >= 0
