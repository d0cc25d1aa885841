package unnamed

/**
 * 设备连接状态，存于 DeviceInfo.state
 */
object DeviceState {
    /** Not configured, nothing tried yet: the state a DeviceInfo starts with. */
    const val UNSET = 0
    const val CONNECTING = 1
    const val CONNECTED = 2
    /** A connected earpiece is ready for a talk; the search screen requires it before starting. */
    const val READY = CONNECTED
    const val DISCONNECTED = 3
    const val CONNECT_FAILED = 4
}
