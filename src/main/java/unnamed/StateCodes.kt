/*
 * Integer constants for the off, on and paired states, numbered from 0 to 2.
 */
package unnamed

object StateCodes {
    const val STATE_OFF = 0

    const val STATE_ON = 1

    const val STATE_PAIRED = 2
}
