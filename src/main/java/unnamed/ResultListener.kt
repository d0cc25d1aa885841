/*
 * Callback that delivers a string value together with its DeviceInfo.
 */
package unnamed

interface ResultListener {
    fun onResult(deviceInfo: DeviceInfo, value: String)
}
