/*
 * Holds a count and a connected flag that callers can read but only this class can change.
 */
package unnamed

class BleStatus {
    var count: Int = 0
        private set
    var connected: Boolean = false
        private set
}
