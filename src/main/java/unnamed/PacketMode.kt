/*
 * Wraps an integer mode, with companion constants 1 and 2 for primary and secondary.
 */
package unnamed

class PacketMode(val mode: Int) {
    companion object {
        val primaryMode = 1
        val secondaryMode = 2
    }
}
