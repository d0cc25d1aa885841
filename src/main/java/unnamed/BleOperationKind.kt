package unnamed

/**
 * 蓝牙连接状态
 */
 enum class BleOperationKind {
    /**
     * 蓝牙断开
     */
    BLE_BREAK,
    /**
     * 蓝牙输出
     */
    BLE_OUT
}
