/*
 * Mutable holder for one Bluetooth connection's settings: language, conversation mode, channel
 * side, optional device, an enabled flag, a byte chunk queue and many integer tuning values. All
 * integers start at 0 and are read and written directly by callers. The class has no checks, so it
 * holds whatever values are assigned.
 */
package unnamed

import com.clj.fastble.data.BleDevice

/**
 * Description ble配置类
 */
class BleConnectConfig(){

    var language: LanguageItem? = null // 语言类型

    var mode: RouteTypes.ConversationMode? = null // 模式类型

    var location: RouteTypes.ChannelSide? = null//本地远程

    var device: BleDevice? = null // 是否为连接的蓝牙

    var enabled: Boolean = true // 使能开关，默认开启

    /**
     * Declared as val, so each config keeps the same queue instance for its whole life.
     */
    val options: ByteChunkQueue = ByteChunkQueue()

    var volumeMajor: Int = 0//音量

    var connectTimeout: Int = 0//连接超时

    var volumeMinor: Int = 0//音量微调

    var readTimeout: Int = 0//读取超时

    var maxRetry: Int = 0//最大重试次数

    var retryInterval: Int = 0//重试间隔

    var maxPackageSize: Int = 0//MTU大小

    var resultIndex: Long = 0//识别结果序号

    var sentCount: Int = 0//耳机可接收的包数

    var accurateVolume1: Int = 0//精确音量

    var accurateVolume2: Int = 0

    var accurateVolume3: Int = 0

    var accurateVolume4: Int = 0

    var volumeMode: Int = 0//音量模式

    var volume: Int = 0//音量

    override fun toString(): String {
        // Shows only whether a device is set, not its details. The integer settings are left out.
        return " ## 语言类型： $language ## 模式类型： $mode ## 设备位置： $location ## 是否蓝牙 ${device != null}"
    }
}
