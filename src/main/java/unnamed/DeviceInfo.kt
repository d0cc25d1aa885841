package unnamed

import com.clj.fastble.data.BleDevice

/**
 * 设备信息
 */
class DeviceInfo(mac: String, isLeft: Boolean, device: BleDevice?) {
    private var schedule: Schedule? = null
    
    private var mac: String = mac
    
    /**
     * The side is fixed at construction because there is no setter.
     */
    private var left: Boolean = isLeft
    
    private var device: BleDevice? = device
    
    /**
     * Holds initialSlot until setSlot is called.
     */
    private var slot: Int = initialSlot
    
    private var name: String = ""
    
    fun setDevice(device: BleDevice?) {
        this.device = device
    }
    
    fun setMac(mac: String) {
        this.mac = mac
    }
    
    fun getMac(): String {
        return mac
    }

    fun isLeft(): Boolean {
        return left
    }
    
    fun getDevice(): BleDevice? {
        return device
    }

    fun getSlot(): Int {
        return slot
    }
    
    fun setSlot(slot: Int) {
        this.slot = slot
    }

    fun setSchedule(schedule: Schedule?) {
        this.schedule = schedule
    }
    
    fun getSchedule(): Schedule? {
        return schedule
    }

    /**
     * Reports only whether a device and a schedule are attached, not their contents. The leading
     * newline puts each entry on its own line when several are printed together.
     */
    override fun toString(): String {
        return "\nmac:" + mac + "  isLeft:" + left +
                " device:" + (device != null) +
                " schedule:" + (schedule != null)
    }
}
