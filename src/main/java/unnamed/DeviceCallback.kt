/*
 * Callback that hands over one BLE device, which may be null.
 */
package unnamed

import com.clj.fastble.data.BleDevice

interface DeviceCallback {
    fun onDevice(device: BleDevice?)
}
