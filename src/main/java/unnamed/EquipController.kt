/*
 * Drives BLE devices for a left and a right channel, each side through its own BleRequestQueue
 * chosen by the config's location. startAudioStream begins a setup chain in which each
 * notification subscription's success triggers the next step: audio on ac55, status on ac57, cache
 * status on ac58, voice enable on ac53, then volume on ac52. Incoming audio is Opus-decoded and
 * passed to the listener. Outgoing data goes through writeAudioData into the config's options
 * queue and is written to ac56 in chunks. Each chunk needs enough of the budget (sentCount) that
 * the device reports on ac58. The config's enabled flag works as a per-side lock, so only one
 * write chain runs at a time.
 */
package unnamed

import android.os.Handler
import android.text.TextUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.webrtc.OpusJni
import com.melvilor.abtrans.webrtc.RightOpusDecoder

/**
 * 蓝牙设备处理工具类
 */
class EquipController {
    /**
     * Each side's queue is created lazily. Every method picks the left queue only when location is
     * LEFT, so a null location uses the right queue.
     */
    private val mBleProxyLeft: BleRequestQueue by lazy { BleRequestQueue() }
    private val mBleProxyRight: BleRequestQueue by lazy { BleRequestQueue() }
    private var totalPackets = 0
    private var sentPackets = 0
    private var maxRetries = 6
    /**
     * Reset on each successful chunk write of that side, and the difference is logged as the
     * interval. The first logged value therefore spans from when this controller was created.
     */
    var lastLeftTime = System.currentTimeMillis()
    var lastRightTime = System.currentTimeMillis()
    /** The one-shot resume flag of each side; a side not in the map counts as set. */
    val resendEnabled = HashMap<RouteTypes.ChannelSide?, Boolean>()
    /**
     * Set only through setListener. Every call uses ?., so events are silently dropped while it is
     * null.
     */
    var listener: EquipListener? = null
        private set

    /**
     * 设置监听器
     */
    fun setListener(event: EquipListener?) {
        listener = event
    }

    /**
     * 开始接收音频数据
     */
    fun startAudioStream(equipBean: BleConnectConfig) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        proxy.readCache(
            equipBean.device!!,
            BleUuids.uuidAc55,
            object : BleNotifyCallback() {
                override fun onCharacteristicChanged(data: ByteArray) {
                    try {
                        // The RIGHT side decodes with RightOpusDecoder; LEFT and a null location
                        // use OpusJni. Any decoding exception is swallowed, and that packet is
                        // dropped without a log.
                        val decodeData = if (equipBean.location === RouteTypes.ChannelSide.RIGHT)
                            RightOpusDecoder.opusDecode(data, data.size)
                        else
                            OpusJni.opusDecode(data, data.size)
                        listener?.onAudioDecoded(decodeData, equipBean)
                    } catch (e: Exception) {
                    }
                }

                // Unlike the later setup steps, a failed audio subscription is not retried. It
                // reports onError with an empty message, and the setup chain stops here.
                override fun onNotifyFailure(exception: BleException) {
                    LogTag.log(
                        LogTag.tagBleError,
                        "n：${equipBean.location}/${BleUuids.uuidAc55}",
                    )
                    LogTag.log(LogTag.tagHeart, "语言开启失败")
                    listener?.onError("")
                }

                override fun onNotifySuccess() {
                    queryState(equipBean)
                }
            })
    }

    /**
     * 设备音频启动
     */
    @Synchronized
    fun setVoiceEnable(equipBean: BleConnectConfig, enable: Boolean) {
        // Writes "01" or "00" to ac53. Success leads to readVolume either way, so a disable also
        // re-subscribes to volume notifications.
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        proxy.enqueueWrite(
            equipBean, true, equipBean.device!!,
            BleUuids.uuidAc53,
            if (enable) "01" else "00",
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

                    readVolume(equipBean)
                }

                override fun onWriteFailure(exception: BleException?) {
                    // Only a failed enable is retried, immediately and with no limit; a failed
                    // disable is not repeated, nor is an enable whose device is disconnected or cleared.
                    if (equipBean.device != null && enable && BleManager.getInstance().isConnected(equipBean.device)) {
                        setVoiceEnable(equipBean, enable)
                    }
                }
            })
    }

    /**
     * 查询设备状态
     */
    fun queryState(equipBean: BleConnectConfig) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        proxy.readCache(
            equipBean.device!!,
            BleUuids.uuidAc57,
            object : BleNotifyCallback() {
                override fun onCharacteristicChanged(data: ByteArray) {
                    LogTag.log(
                        "事件",
                        "${equipBean.location} ${HexUtil.formatHexString(data, true)}",
                    )
                    // Every status notification is logged as hex and passed on unparsed.
                    listener?.onDataReceived(data, equipBean)

                }

                override fun onNotifyFailure(exception: BleException) {
                    LogTag.log(
                        LogTag.tagBleError,
                        "n：${equipBean.location}/${BleUuids.uuidAc57}",
                    )
                    // A failed subscription is retried at once, with no delay or limit;
                    // queryCacheStatus and readVolume do the same.
                    queryState(equipBean)
                }

                override fun onNotifySuccess() {
                    // The cache-status subscription starts only after this status subscription has
                    // succeeded.
                    queryCacheStatus(equipBean)
                }
            })
    }

    /**
     * 查询设备音量
     */
    @Synchronized
    fun readVolume(equipBean: BleConnectConfig) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        proxy.readCache(
            equipBean.device!!,
            BleUuids.uuidAc52,
            object : BleNotifyCallback() {
                override fun onCharacteristicChanged(data: ByteArray) {
                    try {
                        // Takes the first byte as two hex digits. An empty payload makes substring
                        // throw, so only the catch log runs.
                        val type = HexUtil.formatHexString(data).substring(0, 2)
                        if (TextUtils.equals(type, "04")) {
                            // A type-04 reply of at least five bytes fills the four accurate
                            // volumes from bytes 1 to 4. These are signed bytes, so each lies
                            // between -128 and 127.
                            if (data.size >= 5) {
                                equipBean.accurateVolume1 = data[1].toInt()
                                equipBean.accurateVolume2 = data[2].toInt()
                                equipBean.accurateVolume3 = data[3].toInt()
                                equipBean.accurateVolume4 = data[4].toInt()
                            }
                        } else {
                            if (data.size >= 3) {
                                equipBean.volumeMode = data[1].toInt()
                                equipBean.volume = data[2].toInt()
                                listener?.onStateChanged(equipBean)
                                // For example, reply 03 05 07 gives volumeMode 5 and volume 7 and
                                // fires onStateChanged. Since 5 is not 19, it sends bytes 19 and
                                // 7, which sendCommand turns into 83 13 07.
                                if (data[1].toInt() != 19) {
                                    val command = byteArrayOf(19, data[2])
                                    sendCommand(equipBean, command)
                                }
                            }
                            // This runs for every reply that is not type 04, even one shorter than
                            // three bytes. Each such reply is therefore followed by a request for
                            // "04", whose reply arrives on this same notification.
                            writeVolume(equipBean, true)
                        }
                    } catch (e: Exception) {
                        LogTag.log(LogTag.tagVolume, "蓝牙音量设置-失败：${e.message}")
                    }
                }

                override fun onNotifyFailure(exception: BleException) {
                    LogTag.log(
                        LogTag.tagBleError,
                        "n：${equipBean.location}/${BleUuids.uuidAc52}",
                    )
                    readVolume(equipBean)
                }

                override fun onNotifySuccess() {
                    // Once subscribed, the first volume request is "03"; its reply comes back
                    // through onCharacteristicChanged above.
                    writeVolume(equipBean)
                }
            })
    }

    /**
     * 音量写入
     */
    fun writeVolume(equipBean: BleConnectConfig, accurate: Boolean = false) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight

        // Writes the one-byte request "03" or "04" to ac52. Replies arrive through the
        // notification that readVolume set up.
        proxy.enqueueWrite(equipBean, false, equipBean.device!!,
            BleUuids.uuidAc52,
            if (accurate) "04" else "03",
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

                }

                override fun onWriteFailure(exception: BleException?) {
                    val message = exception!!.description
                    // Retried at once unless the description contains the not-connected text. The
                    // retry uses the default accurate=false, so a failed "04" request is resent as
                    // "03".
                    if (!message.contains("This device not connect")) {
                        writeVolume(equipBean)
                    }
                }
            })
    }

    /**
     * 发送命令
     */
    fun sendCommand(equipBean: BleConnectConfig, byteArray: ByteArray) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        // Each command goes out as byte 0x83 followed by the given bytes, written to ac52.
        // EmptyCallback ignores the result, so a failed command is not resent.
        proxy.enqueuePriorityWrite(
            priority = false,
            equipBean,
            false,
            bleDevice = equipBean.device!!,
            BleUuids.uuidAc52,
            HexUtil.hexStringToBytes("83") + byteArray,
            EmptyCallback()
        )
    }

    /**
     * 发送心跳包
     */
    fun sendHeartbeat(equipBean: BleConnectConfig) {
        LogTag.log(LogTag.tagHeart, "心跳正在发送 ${equipBean.location}")

        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        // The heartbeat is the single byte 0x00 written to ac54, and unlike the other writes here
        // it is queued with priority set.
        proxy.enqueuePriorityWrite(
            priority = true,
            equipBean,
            true,
            bleDevice = equipBean.device!!,
            BleUuids.uuidAc54,
            HexUtil.hexStringToBytes("00"),
            HeartbeatCallback(equipBean)
        )
    }

    /**
     * 查询缓存状态
     */
    fun queryCacheStatus(equipBean: BleConnectConfig) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        proxy.readCache(
            equipBean.device!!,
            BleUuids.uuidAc58,

            object : BleNotifyCallback() {
                override fun onCharacteristicChanged(data: ByteArray) {
                    val queueState = if (equipBean.options.isEmpty()) {
                        "##################################################### que is 0"
                    } else {
                        ""
                    }
                    // Checks byte 1 only to decorate the log line; the decision below uses byte 0.
                    val str = if (data[1].toInt() == 0x32) {
                        "##################################################### cache finish"
                    } else {
                        queueState
                    }
                    LogTag.log(LogTag.tagDfu, "${equipBean.location} 当前状态：${HexUtil.formatHexString(data)}$str")
                    // A reply whose first byte is 0, 1 or 2 stores byte 1 as the budget and sets
                    // enabled. Unlike readCachedData, this does not start sending.
                    when (data[0]) {
                        0x00.toByte(), 0x01.toByte(), 0x02.toByte() -> {
                            equipBean.sentCount = data[1].toInt()
                            equipBean.enabled = true
                        }
                    }
                }

                override fun onNotifyFailure(exception: BleException) {
                    LogTag.log(
                        LogTag.tagBleError,
                        "n：${equipBean.location}/${BleUuids.uuidAc58}",
                    )

                    queryCacheStatus(equipBean)
                }

                override fun onNotifySuccess() {
                    // A successful cache-status subscription moves the setup chain on to enabling
                    // voice.
                    setVoiceEnable(equipBean, true)
                }


            })
    }

    /**
     * 读取缓存数据
     */
    fun readCachedData(equipBean: BleConnectConfig, auto: Boolean, again: Boolean) {
        val proxy = if (equipBean.location === RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight
        // A single read of ac58, not a subscription. Its reply has the same layout as the
        // notifications handled in queryCacheStatus.
        proxy.enqueueRead(
            equipBean, equipBean.device!!,
            BleUuids.uuidAc58,
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray) {
                    // Only type 0x03 replies are acted on; any other reply ends this read with no
                    // retry. A queueing read (auto) is also dropped while a chain is writing
                    // (enabled cleared): that chain sends the appended chunks within its budget.
                    if (data[0].toInt() == 0x03 && (!auto || equipBean.enabled)) {

                        LogTag.log(
                            LogTag.tagDfu,
                            "${equipBean.location} 主动读取 ${HexUtil.formatHexString(data, true)} = ${data[0]}  $auto//$again",
                        )

                        // For example, reply 03 06 sets the budget sentCount to 6 and unlocks the
                        // side before the resume decision below.
                        equipBean.sentCount = data[1].toInt()
                        equipBean.enabled = true
                        // Queueing (auto) and mid-send re-reads (again, with a non-negative
                        // budget) always resume. Any other read resumes once and clears its side's
                        // resendEnabled. Later reads of that kind on that side only log until
                        // checkResend finds nothing to send there and sets it back.
                        if (auto) {
                            LogTag.log(LogTag.tagDfu, "${equipBean.location} 手动 -----------${equipBean.sentCount}/${equipBean.options.size()}")
                            checkResend(equipBean)
                        } else if (equipBean.sentCount >= 0 && again) {
                            LogTag.log(LogTag.tagDfu, "${equipBean.location} 继续发送 -------------${equipBean.sentCount}/${equipBean.options.size()}")
                            checkResend(equipBean)
                        } else {
                            if (resendEnabled[equipBean.location] != false) {
                                resendEnabled[equipBean.location] = false
                                LogTag.log(
                                    LogTag.tagDfu,
                                    "${equipBean.location} 停止了重新连续 -------------${equipBean.sentCount}/${equipBean.options.size()}"
                                )
                                checkResend(equipBean)
                            } else {
                                LogTag.log(
                                    LogTag.tagDfu,
                                    "${equipBean.location} 重置次数 ${equipBean.sentCount}/${equipBean.options.size()} / auto:$auto /again:$again"
                                )
                            }
                        }
                    }
                }

                override fun onReadFailure(exception: BleException) {
                    // Failed reads are retried every 50 ms with the same flags and no limit.
                    // Handler() binds to the calling thread's Looper, so that thread needs one.
                    Handler().postDelayed({
                        readCachedData(
                            equipBean,
                            auto,
                            again
                        )
                    }, 50L)
                }
            })
    }

    /**
     * 判断是否继续发送
     */
    fun checkResend(equipBean: BleConnectConfig) {
        LogTag.log(
            LogTag.tagDfu,
            "${equipBean.location} 发送前判断 ${!equipBean.options.isEmpty()} / ${equipBean.enabled} / ${equipBean.location}",
        )
        // Clearing enabled before writing takes the side's lock. A status reply sets it again, and
        // so does the success callback once the queue is empty.
        if (!equipBean.options.isEmpty() && equipBean.enabled && equipBean.location != null) {
            equipBean.enabled = false
            writeNextChunk(equipBean)
        } else {
            // Finding nothing to send re-arms the one-shot resume that readCachedData uses for
            // plain reads.
            resendEnabled[equipBean.location] = true
        }
    }

    /**
     * 发送下一个数据块
     */
    fun writeNextChunk(equipBean: BleConnectConfig) {
        try {
            val proxy: BleRequestQueue =
                if (equipBean.location == RouteTypes.ChannelSide.LEFT) mBleProxyLeft else mBleProxyRight

            // sizeAt(0) is the amount checked against and taken from sentCount for the head chunk.
            val currentPage = equipBean.options.sizeAt(0)
            LogTag.log(LogTag.tagSendPage, "${equipBean.location} 检测第一个包$currentPage")

            // When the budget is too small, the head chunk stays queued. A status re-read with
            // again set resumes through checkResend once the device reports a budget.
            if (equipBean.sentCount < currentPage) {
                LogTag.log(LogTag.tagDfu, "${equipBean.location} 写入前缓存不足，正在重新读取")
                readCachedData(equipBean, false, true)
                return
            }
            // For example, with sentCount 5 and sizeAt(0) returning 2, the head chunk is removed
            // and sentCount becomes 3.
            val nextChunk = equipBean.options.poll()

            equipBean.sentCount -= currentPage
            LogTag.log(LogTag.tagDfu, "${equipBean.location} 正在写入 ${equipBean.sentCount}/${equipBean.options.size()} / ${nextChunk.size}  -- $currentPage")

            proxy.enqueuePriorityWrite(
                priority = false,
                equipBean,
                false,
                equipBean.device!!,
                BleUuids.uuidAc56,
                nextChunk,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                        // The interval since the previous successful write on this side is
                        // computed only for the logs below.
                        val averageTime = if (equipBean.location === RouteTypes.ChannelSide.LEFT) {
                            (System.currentTimeMillis() - lastLeftTime).also {
                                lastLeftTime = System.currentTimeMillis()
                            }
                        } else {
                            (System.currentTimeMillis() - lastRightTime).also {
                                lastRightTime = System.currentTimeMillis()
                            }
                        }

                        // The next chunk is written only while both the remaining budget and the
                        // queue are non-zero. Otherwise the status is re-read to refresh the
                        // budget. For example, sentCount 3 with an empty queue gives 0 here, so a
                        // re-read follows.
                        val absolutenumber = Math.min(equipBean.sentCount, equipBean.options.size())

                        if (absolutenumber != 0 ) {

                            LogTag.log(
                                LogTag.tagDfu,
                                "${equipBean.location} ---写入成功 ${equipBean.sentCount}/${equipBean.options.size()} ================================= 间隔：$averageTime",
                            )
                            writeNextChunk(equipBean)

                        } else {

                            LogTag.log(
                                LogTag.tagDfu,
                                "${equipBean.location}---写入成功 自动读取缓存${equipBean.sentCount}/${equipBean.options.size()} ================================= 间隔：$averageTime",
                            )
                            readCachedData(equipBean, false, true)
                        }

                        // With the queue empty, enabled is set again. The next queueing read from
                        // writeAudioData then passes the filter in readCachedData instead of being
                        // dropped.
                        if (equipBean.options.isEmpty()) {
                            equipBean.enabled = true
                        }
                    }

                    // The chunk is already polled and lost. A fresh status read goes on with the
                    // rest of the queue.
                    override fun onWriteFailure(exception: BleException?) {
                        LogTag.log(
                            LogTag.tagDfu,
                            "${equipBean.location} 出错${equipBean.sentCount}/${equipBean.options.size()}",
                        )
                        readCachedData(equipBean, false, true)
                    }
                })
        } catch (e: Exception) {
            // Exceptions from the queue or from device!! end the chain here. Enabled stays cleared
            // until a non-queueing status reply sets it, and queueing reads are dropped until
            // then.
            LogTag.log(LogTag.tagError, "写入蓝牙数据出错：$e")
        }
    }

    /**
     * 写入音频数据
     */
    @Synchronized
    fun writeAudioData(equipBean: BleConnectConfig, data: ArrayList<ByteArray>) {
        // Both branches append and then read the status with auto set, so sending starts or
        // resumes from the device's current budget; a chain already writing sends them too.
        if (equipBean.options.isEmpty()) {
            // A local copy of data is not made; the chunks themselves are appended to the side's
            // queue.
            equipBean.options.addAll(data)
            LogTag.log(LogTag.tagDfu, "${equipBean.location}=================== 按下 ------------------------------${equipBean.sentCount}/${equipBean.options.size()}")

            readCachedData(equipBean, true, false)
        } else {

            LogTag.log(LogTag.tagDfu, "${equipBean.location}=================== 存储 ###################${equipBean.sentCount}/${equipBean.options.size()}")
            // These two counters only record the queue size and budget before the append.
            totalPackets = equipBean.options.size()
            sentPackets = equipBean.sentCount
            equipBean.options.addAll(data)
            readCachedData(equipBean, true, false)
        }
    }

    /**
     * Only logs each heartbeat's outcome with the config's location; a failed heartbeat is not
     * retried.
     */
    class HeartbeatCallback(private val leftEquip: BleConnectConfig) : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
            LogTag.log(LogTag.tagHeart, "心跳成功 ${leftEquip.location}")

        }

        override fun onWriteFailure(exception: BleException?) {
            LogTag.log(LogTag.tagHeart, "心跳失败 ${leftEquip.location}")
        }
    }

    /**
     * Used for fire-and-forget writes such as sendCommand; both outcomes are ignored.
     */
    class EmptyCallback : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

        }

        override fun onWriteFailure(exception: BleException?) {
        }
    }
}
