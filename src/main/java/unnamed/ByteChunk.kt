/*
 * Immutable byte slice descriptor; the defaults give an empty array at offset -1 with length 0.
 */
package unnamed

class ByteChunk(val data: ByteArray= ByteArray(0), val offset: Long= -1, val length: Long= 0, val wrapped: Boolean= false)
