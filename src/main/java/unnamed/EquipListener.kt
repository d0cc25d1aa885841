/*
 * Receives errors, volume state changes, raw status notifications and decoded audio samples for
 * one device config.
 */
package unnamed

interface EquipListener {
    /**
     * 设备出错
     */
    fun onError(message: String)

    /**
     * 设备状态变化
     */
    fun onStateChanged(equipBean: BleConnectConfig)


    fun onDataReceived(decode: ByteArray, equipBean: BleConnectConfig)

    fun onAudioDecoded(data: ShortArray, equipBean: BleConnectConfig)

}
