/*
 * A canceller whose isCancelled always returns false, so file moves are never cancelled.
 */
package unnamed

class NeverCancelled : FileMover.Canceller {
    override fun isCancelled(): Boolean {
        return false
    }
}
