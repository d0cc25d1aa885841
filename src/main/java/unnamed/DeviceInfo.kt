package unnamed

import com.clj.fastble.data.BleDevice
import io.reactivex.disposables.Disposable

/**
 * 设备信息
 */
class DeviceInfo(mac: String, isLeft: Boolean, device: BleDevice?) {
    var heartbeatTimer: Disposable? = null
    
    var mac: String = mac
    
    /**
     * The side is given at construction; nothing changes it later.
     */
    var left: Boolean = isLeft

    val isLeft: Boolean get() = left
    
    var device: BleDevice? = device
    
    /**
     * Holds DeviceState.UNSET until the state is set.
     */
    var state: Int = DeviceState.UNSET
    
    private var name: String = ""
    
    /**
     * Reports only whether a device and a heartbeat timer are attached, not their contents. The leading
     * newline puts each entry on its own line when several are printed together.
     */
    override fun toString(): String {
        return "\nmac:" + mac + "  isLeft:" + left +
                " device:" + (device != null) +
                " schedule:" + (heartbeatTimer != null)
    }
}
