/*
 * Runs BLE reads and writes one at a time per channel side. Each request becomes a QueueItem in
 * the left or right list, and only the item at the head of a list is started. The enqueue methods
 * hand the add to that side's single-thread executor, which appends the item under this object's
 * lock and calls processQueue. processQueue starts the item only when it is the sole entry.
 * executeItem sends the head through the BleManager singleton; its result handlers pass the
 * outcome to the caller's callback, drop the head and start the next item. Failure counters,
 * shared by both sides, clear both lists after ten consecutive write or read failures.
 */
package unnamed

import android.os.Handler
import android.text.TextUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleBaseCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BleRequestQueue {
    /**
     * One pending request. The enqueue methods pair write callbacks with type 1 and read callbacks
     * with type 2, because the result handlers in executeItem cast callback by type; a mismatched
     * pair would throw there and only be logged.
     */
    class QueueItem {
        var callback: BleBaseCallback? = null
        var bleDevice: BleDevice? = null
        var uuid: String? = null
        var urgent = false
        /**
         * Bytes to send for a write; reads leave it null.
         */
        var hex: ByteArray? = null
        var type = 0
        /**
         * Prints only the characteristic and the kind, so queue log lines carry no payload or
         * device.
         */
        override fun toString(): String {
            return " uuid:$uuid  type:$type"
        }

        //1 write  2 read
        //1是写入 2 是读取
    }

    /**
     * Index 0 is the request that has been started. It stays in the list until its result handler
     * removes it, and every later item waits behind it. The getters below return these live lists,
     * not copies.
     */
    private val queueL = ArrayList<QueueItem>()
    private val queueR = ArrayList<QueueItem>()
    /**
     * Consecutive failure counts shared by both sides. A success of the matching kind resets its
     * counter to 0, and increments happen outside the lock.
     */
    private var writeCount = 0
    private var readCount = 0
    /**
     * When true, processQueue empties both lists instead of starting anything.
     */
    private var clearPending = false
    fun getQueueL(): ArrayList<QueueItem> {
        return queueL
    }

    fun getQueueR(): ArrayList<QueueItem> {
        return queueR
    }

    /**
     * Lets callers preset the write failure count; setting it to 9 means the next write failure
     * clears both lists.
     */
    fun setWriteCount(writeCount: Int) {
        this.writeCount = writeCount
    }

    fun getWriteCount(): Int {
        return writeCount
    }

    /**
     * Read counterpart of setWriteCount, checked against 10 in onReadFailure.
     */
    fun setReadCount(readCount: Int) {
        this.readCount = readCount
    }

    fun getReadCount(): Int {
        return readCount
    }

    var enabled = true

    /**
     * Called right after each add, so the list has at least one entry. Size 1 means nothing was in
     * flight, so the new item starts. A larger size means the head is still running, and its
     * result handler will start the next. Example: A is added to an empty left list, giving size
     * 1, and A starts. B is added during A's write, giving size 2, and is only logged. When A
     * finishes, A is removed and B, now at index 0, starts.
     */
    fun processQueue(equipBean: BleConnectConfig) {
        try {
            // Drops everything without starting, including any item already in flight at the head.
            if (clearPending) {
                queueL.clear()
                queueR.clear()
                return
            }
            // only a single pending item is started here; completion callbacks start the next one
            if (equipBean.location == RouteTypes.ChannelSide.RIGHT) {
                if (queueR.size > 1) {
                    LogTag.log(LogTag.tagQue, "###################################")
                    // Logs the whole list once per entry.
                    for (i in queueR.indices) {
                        LogTag.log(LogTag.tagQue, "R:" + queueR.toString())
                    }
                    LogTag.log(LogTag.tagQue, "###################################")
                } else {
                    val queueItem = queueR[0]
                    LogTag.log(LogTag.tagQue, "R 取值:" + queueItem.toString())
                    executeItem(equipBean, queueItem)
                }
            } else {
                if (queueL.size > 1) {
                    LogTag.log(LogTag.tagQue, "###################################")
                    for (i in queueL.indices) {
                        LogTag.log(LogTag.tagQue, "L:" + queueL.toString())
                    }
                    LogTag.log(LogTag.tagQue, "###################################")
                } else {
                    val queueItem = queueL[0]
                    LogTag.log(LogTag.tagQue, "R 取值:" + queueItem.toString())
                    executeItem(equipBean, queueItem)
                }
            }
        } catch (e: Exception) {
            // An empty list makes index 0 throw, which ends up only logged here.
            LogTag.log(LogTag.tagError, "缓存空间出错")
        }
    }

    /**
     * executeItem:开始执行队列
     */
    fun executeItem(equipBean: BleConnectConfig, queueItem: QueueItem) {
        // Called with this object's lock held, either from processQueue during an add or from the
        // previous item's result handler. It only issues the operation on service uuidAc50, with
        // the item's uuid as the characteristic; the outcome arrives later in the callbacks below.
        try {
            if (TextUtils.equals(queueItem.uuid, BleUuids.accessor.shortCode)) {
                LogTag.log(LogTag.tagHeart, "正在写入 " + equipBean.location.toString() + "")
            }

            // Returns without issuing a request and without removing the item from the list.
            if (queueItem.bleDevice == null) {
                return
            }
            if (queueItem.type == 1) {
                // The split size is a setting on the shared BleManager, so it is set before every
                // write. With splitting on, a 100-byte payload goes out as packets of 40, 40 and
                // 20 bytes, and onWriteSuccess fires for each one.
                BleManager.getInstance().setSplitWriteNum(40)
                BleManager.getInstance().write(
                    queueItem.bleDevice,
                    BleUuids.accessor.uuidAc50,
                    queueItem.uuid,
                    queueItem.hex,
                    true,
                    object : BleWriteCallback() {
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                            try {
                                // Only the final packet counts as completion, e.g. 3/3 but not 1/3
                                // or 2/3. The caller's callback is told once, with the last
                                // packet's bytes.
                                if (current == total) {
                                    //写入完成后的回调
                                    (queueItem.callback as BleWriteCallback).onWriteSuccess(current, total, justWrite)
                                    // Removing the head and starting the next item share the
                                    // enqueue runnables' lock. An add therefore can't see the list
                                    // after the removal but before the start, see size 1 and start
                                    // a second item.
                                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) synchronized(this@BleRequestQueue) {
                                        if (queueL.size > 0) queueL.removeAt(0)
                                        if (queueL.size > 0) executeItem(equipBean, queueL[0])
                                    } else synchronized(this@BleRequestQueue) {
                                        if (queueR.size > 0) queueR.removeAt(0)
                                        if (queueR.size > 0) executeItem(equipBean, queueR[0])
                                    }
                                    // A completed write ends the run of consecutive write
                                    // failures.
                                    writeCount = 0
                                } else {
                                    LogTag.log(
                                        LogTag.tagTran,
                                        equipBean.location.toString() + " 状态：" + current + "/" + total
                                    )
                                }
                            } catch (e: Exception) {
                                LogTag.log(LogTag.tagError, "写入成功后流程出错")
                            }
                        }

                        override fun onWriteFailure(exception: BleException?) {
                            try {
                                LogTag.log(
                                    LogTag.tagBleError,
                                    "w：写入失败" + equipBean.location + "/" + queueItem.uuid + exception!!.code + "/" + exception.description
                                )
                                if (TextUtils.equals(BleUuids.accessor.uuidAc56, queueItem.uuid)) {
                                    LogTag.log(
                                        LogTag.tagCs1,
                                        equipBean.location.toString() + "----写入蓝牙失败" + equipBean.options.size()
                                    )
                                }
                                (queueItem.callback as BleWriteCallback).onWriteFailure(exception)
                                // Handler() binds to the looper of the thread running this
                                // callback. The 100 ms delay spaces the next request after a
                                // failure, whereas a success starts the next one at once.
                                val handler = Handler()
                                handler.postDelayed({
                                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) synchronized(this@BleRequestQueue) {
                                        if (queueL.size > 0) queueL.removeAt(0)
                                        if (queueL.size > 0) executeItem(equipBean, queueL[0])
                                    } else synchronized(this@BleRequestQueue) {
                                        if (queueR.size > 0) queueR.removeAt(0)
                                        if (queueR.size > 0) executeItem(equipBean, queueR[0])
                                    }
                                }, 100)
                                // The count covers writes on both sides. A clear below happens
                                // immediately, before the delayed removal runs, so that removal's
                                // size checks keep it from indexing an emptied list.
                                writeCount++
                                // too many failed writes: drop both queues
                                if (writeCount >= 10) synchronized(this@BleRequestQueue) {
                                    queueL.clear()
                                    queueR.clear()
                                }
                            } catch (e: Exception) {
                                LogTag.log(LogTag.tagError, "写入失败后流程出错")
                            }
                        }
                    })
            } else if (queueItem.type == 2) {
                BleManager.getInstance().setSplitWriteNum(40)


                // A read returns the value in a single callback, so there are no packets to count,
                // and the item's hex is not used.
                BleManager.getInstance().read(
                    queueItem.bleDevice,
                    BleUuids.accessor.uuidAc50,
                    queueItem.uuid,
                    object : BleReadCallback() {


                        /**
                         * @param justRead 收回的数据
                         */
                        override fun onReadSuccess(justRead: ByteArray?) {

                            try {
                                (queueItem.callback as BleReadCallback).onReadSuccess(justRead)
                                // Success advances the queue at once; the failure path below waits
                                // 100 ms first.
                                if (equipBean.location == RouteTypes.ChannelSide.LEFT) synchronized(this@BleRequestQueue) {
                                    if (queueL.size > 0) queueL.removeAt(0)
                                    if (queueL.size > 0) executeItem(equipBean, queueL[0])
                                } else synchronized(this@BleRequestQueue) {
                                    if (queueR.size > 0) queueR.removeAt(0)
                                    if (queueR.size > 0) executeItem(equipBean, queueR[0])
                                }
                                // A successful read ends the run of consecutive read failures.
                                readCount = 0
                            } catch (e: Exception) {
                                LogTag.log(LogTag.tagError, "读取成功后流程出错")
                            }
                        }

                        override fun onReadFailure(e: BleException?) {

                            try {
                                if (TextUtils.equals(BleUuids.accessor.uuidAc58, queueItem.uuid)) {
                                    LogTag.log(
                                        LogTag.tagTran,
                                        equipBean.location.toString() + "读取缓存失败" + e!!.code + "/" + e.description
                                    )
                                }
                                LogTag.log(
                                    LogTag.tagBleError,
                                    "r：" + equipBean.location.toString() + "/" + queueItem.uuid
                                )
                                (queueItem.callback as BleReadCallback).onReadFailure(e)
                                // Same delayed advance as for a failed write, on the looper of the
                                // thread running this callback.
                                val handler = Handler()
                                handler.postDelayed({
                                    // the failed item is taken off the queue and the next one started
                                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) synchronized(this@BleRequestQueue) {
                                        if (queueL.size > 0) queueL.removeAt(0)
                                        if (queueL.size > 0) executeItem(equipBean, queueL[0])
                                    } else synchronized(this@BleRequestQueue) {
                                        if (queueR.size > 0) queueR.removeAt(0)
                                        if (queueR.size > 0) executeItem(equipBean, queueR[0])
                                    }
                                }, 100)
                                // Counts reads on both sides together.
                                readCount++
                                // too many failed reads: drop both queues
                                if (readCount == 10) synchronized(this@BleRequestQueue) {
                                    queueR.clear()
                                    queueL.clear()
                                }
                            } catch (e: Exception) {
                                LogTag.log(LogTag.tagError, "读取失败后流程出错")
                            }
                        }
                    })
            } else {
                // Any other type is only logged, and the item stays in the list.
                LogTag.log(LogTag.tagError, "出现其他状态码" + queueItem.type)
            }
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "读写总体出错：" + e.message)
        }
    }

    /**
     * Returns before the item is added; parsing, appending and the start check all run later on
     * the side's executor thread.
     */
    fun enqueueWrite(
        equipBean: BleConnectConfig,
        urgent: Boolean,
        bleDevice: BleDevice,

        uuid: String,

        hex: String,
        callback: BleWriteCallback
    ) {
        // Each side has its own single-thread executor, so adds and the start check for one side
        // run in submission order. The left and right sides proceed independently of each other.
        // An add with its start check, and a callback's removal with its next start, each hold
        // this queue's lock, so the executor and the main thread never interleave them.
        try {
            (if (equipBean.location === RouteTypes.ChannelSide.LEFT) executorL else executorR)
                .execute(object : Runnable {
                override fun run() = synchronized(this@BleRequestQueue) {
                    val queueItem = QueueItem()
                    queueItem.bleDevice = bleDevice
                    queueItem.callback = callback
                    queueItem.uuid = uuid
                    queueItem.urgent = urgent
                    // HexUtil.hexStringToBytes reads two characters per byte, so "0A1B" becomes
                    // the two bytes 0x0A and 0x1B.
                    queueItem.hex = HexUtil.hexStringToBytes(hex)
                    queueItem.type = 1
                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) {

                        queueL.add(queueItem)

                    } else {
                        queueR.add(queueItem)

                    }

                    processQueue(equipBean)
                }
            })

        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "添加写入item错误：" + e.message)
        }
    }

    /**
     * 优先发送的指令
     */
    fun enqueuePriorityWrite(
        priority:Boolean,
        equipBean: BleConnectConfig,
        urgent: Boolean,
        bleDevice: BleDevice,
        uuid: String,
        hex: ByteArray,
        callback: BleWriteCallback
    ) {
        // Takes the payload as bytes, so no hex parsing happens. priority only decides whether a
        // log line is written: both branches append to the tail, so the item waits behind
        // everything already queued for that side, just as with enqueueWrite.
        try {
            (if (equipBean.location === RouteTypes.ChannelSide.LEFT) executorL else executorR)
                .execute(object : Runnable {
                override fun run() = synchronized(this@BleRequestQueue) {
                    val queueItem = QueueItem()
                    queueItem.bleDevice = bleDevice
                    queueItem.callback = callback
                    queueItem.uuid = uuid
                    queueItem.hex = hex
                    queueItem.urgent = urgent
                    queueItem.type = 1
                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) {

                        if (priority) {
                            LogTag.log(LogTag.tagHeart, "优先发送 " + equipBean.location.toString())
                            queueL.add(queueItem)
                        } else {
                            queueL.add(queueItem)
                        }

                    } else {
                        if (priority) {
                            LogTag.log(LogTag.tagHeart, "优先发送 " + equipBean.location.toString())
                            queueR.add(queueItem)
                        } else {
                            queueR.add(queueItem)
                        }
                    }

                    processQueue(equipBean)
                }
            })

        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "添加写入item2出错：" + e.message)
        }
    }

    fun enqueueRead(
        equipBean: BleConnectConfig,
        bleDevice: BleDevice,
        uuid: String,
        callback: BleReadCallback
    ) {
        try {
            (if (equipBean.location === RouteTypes.ChannelSide.LEFT) executorL else executorR)
                .execute(object : Runnable {
                // Reads carry no payload and are always marked urgent. They share the side's list
                // with writes, so a read waits for every earlier request on that side to finish.
                override fun run() = synchronized(this@BleRequestQueue) {
                    val queueItem = QueueItem()
                    queueItem.bleDevice = bleDevice
                    queueItem.callback = callback
                    queueItem.urgent = true
                    queueItem.uuid = uuid
                    queueItem.type = 2
                    if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                        queueL.add(queueItem)
                    } else {
                        queueR.add(queueItem)
                    }
                    processQueue(equipBean)
                }
            })
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "添加读取item出错：" + e.message)
        }
    }

    /**
     * Subscribes to notifications directly instead of queuing, so it is issued even while a queued
     * read or write is in flight. The callback then receives each change the device sends on that
     * characteristic of service uuidAc50.
     */
    fun readCache(bleDevice: BleDevice, uuid: String, callback: BleNotifyCallback) {

        BleManager.getInstance().notify(bleDevice, BleUuids.accessor.uuidAc50, uuid, callback)


    }

    /**
     * Created lazily on the first enqueue for that side, so a side that is never used starts no
     * thread.
     */
    val executorL: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    val executorR: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
}
