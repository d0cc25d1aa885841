/*
 * Keeps a left and a right Bluetooth LE device connected through FastBle, making one connection
 * attempt at a time. start() runs a repeating tick that reloads both saved MACs from AppSettings
 * into leftDevice and rightDevice. Each configured side that holds no device is queued, and a
 * faster work loop takes queued sides in order and connects them. connectState serves as a busy
 * flag, which the fail, success and disconnect callbacks set back to STATE_OFF. After a connect, a
 * verification write must succeed before a per-device heartbeat timer starts, and a failed connect
 * starts a scan whose matching results go to scanCallback. checkPermissions is a separate entry
 * point that handles enabling Bluetooth, GPS and runtime permissions.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.frag.MainTranFrag
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import unnamed.TickScheduler.TickListener

import java.util.UUID

class BleConnectionManager(val context: BaseApplication) {

    //蓝牙连接运行次数
    var runCount = 0
    /**
     * Counts failed connects for each side since that side's last success; onConnectSuccess resets
     * the count to 0, and the count decides when the failure tip is shown.
     */
    var leftFailCount = 0
    var rightFailCount = 0
    //工作定时器
    var workTimer: Disposable? = null
    //扫描结果回调
    var scanCallback: DeviceCallback? = null
    /**
     * The JvmName gives this function a JVM name that differs from the setter generated for the
     * scanCallback property, which has the same signature and would otherwise clash.
     */
    @JvmName("assignScanCallback") fun setScanCallback(cb: DeviceCallback?) { scanCallback = cb }
    //开启自动重连机制
    val autoReconnect = true
    //连接状态
    var connectState = StateCodes.STATE_OFF

    //日志标签
    val logTagService = "蓝牙服务"
    val logTagCalc = "蓝牙运算"
    val logTagHeartbeat = "蓝牙心跳"

    //左右设备
    val leftDevice = DeviceInfo("", true, null)
    /**
     * Both sides start with an empty MAC and no device. These val instances are never replaced,
     * only their fields change, so the queue, the callbacks and the timers all refer to the same
     * two objects.
     */
    val rightDevice = DeviceInfo("", false, null)


    //配置的个数
    public val configuredCount: Int get() {

        // Counts the sides that have a non-empty MAC, giving 0 to 2. For example, with the left
        // MAC set and the right MAC empty, the result is 1.
        var count = 0

        if (!TextUtils.isEmpty(leftDevice.mac))
            count++

        if (!TextUtils.isEmpty(rightDevice.mac))
            count++

        return count

    }

    //队列
    val queue = ArrayList<DeviceInfo>()

    /**
     * 更新左右设备的MAC值
     */
    public fun updateMac(device: DeviceInfo) {
        // The side is chosen by device.left. The new MAC is stored and persisted, and any current
        // link on that side is dropped, so a later reconnect tick can queue the side with the new
        // address.
        if (device.left) {
            leftDevice.mac = device.mac
            saveMacToPrefs(device.left, device.mac)
            BleManager.getInstance()
                .disconnect(leftDevice.device)
        } else {
            rightDevice.mac = device.mac
            saveMacToPrefs(device.left, device.mac)
            BleManager.getInstance()
                .disconnect(rightDevice.device)
        }
    }

    /**
     * 备份Mac 到文件
     */
    public fun saveMacToPrefs(isLeft: Boolean, mac: String) {
        // INIT_BLE_1 holds the left MAC and INIT_BLE_2 the right one. The reconnect tick in
        // start() reads these keys back on every run.
        AppSettings.getInstance().put(
            if (isLeft) INIT_BLE_1
            else INIT_BLE_2, mac
        )
    }

    /**
     * 应用设备的mac值
     */
    private fun applyMac(mac: String, isLeft: Boolean) {

        // Picks the side's shared DeviceInfo, so the changes below are seen by the queue and by
        // the work loop.
        val device: DeviceInfo = if (isLeft) {
            leftDevice
        } else {
            rightDevice
        }

        // An empty MAC is written as it is, which clears the configuration; handleDeviceState then
        // reports that side as not configured and never queues it.
        if (TextUtils.isEmpty(mac)) {
            device.mac = mac
        } else {

            // A different MAC replaces the stored one straight away, even while an attempt for the
            // old address is running; onConnectSuccess later drops a link whose address no longer
            // matches.
            if (!TextUtils.equals(device.mac, mac)) {
                device.mac = mac
                LogTag.log(logTagService, "配置 mac：$mac$isLeft")
            } else if (device.device == null) {

                // With the same MAC and no device held, the value is written again and logged only
                // when no attempt is in progress.
                if (device.state != DeviceState.CONNECTING) {
                    device.mac = mac

                    LogTag.log(logTagService, "更换 配置 mac：$mac$isLeft")
                }

            }

        }
    }

    //第一次发送心跳
    private var firstHeartbeat = true

    //重连定时器
    private var reconnectTimer: Disposable? = null

    /**
     * 开始
     */
    fun start() {

        // Can be called more than once. Only one reconnect timer is kept, but the BleManager setup
        // at the end of this method runs on every call.
        LogTag.log(logTagService, "开始")

        // A live timer is reused, so repeated calls never stack several reconnect ticks.
        if (reconnectTimer != null &&
            !reconnectTimer!!.isDisposed
        ) {
            // 定时器仍在运行
        } else {
            reconnectTimer = TickScheduler.schedule(
                3000,
                object : TickListener {
                    override fun onTick(id: Long) {
                        if (autoReconnect) {

                            // Counts ticks for the run log only.
                            ++runCount

                            //----------------------- 配置MAC地址 ----------------------
                            val mac1 = AppSettings.getInstance()
                                .getString(INIT_BLE_1)
                            // Reading the settings on every tick means a MAC saved by
                            // saveMacToPrefs takes effect on the next tick without restarting
                            // anything.
                            applyMac(mac1, true)

                            val mac2 = AppSettings.getInstance()
                                .getString(INIT_BLE_2)
                            applyMac(mac2, false)

                            LogTag.log(
                                logTagService,
                                "\n ******************************************************************正常运行：$runCount"
                            )

                            //-------------------------- 重连设备 ---------------------
                            connectBoth()

                        }
                    }
                }
            )
        }

        // FastBle is configured to retry a connect 3 times, 3000 ms apart, with a 3000 ms connect
        // timeout and a 5000 ms timeout for each operation.
        BleManager.getInstance()
            .init(BaseApplication.appInstance)
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(3, 3000)
            .setConnectOverTime(3000)
            .setOperateTimeout(5000)

    }

    /**
     * 开始工作定时器，要么清空所有点循环所有
     */
    private fun startWorkLoop() {

        // Serialises connects: each tick starts at most one attempt, and only while connectState
        // is STATE_OFF.
        try {
            // Only one loop runs. enqueueDevice calls this for every added side, and a running
            // loop simply picks the new entry up.
            if (workTimer == null) {
                workTimer = TickScheduler.schedule(
                    100, object :
                        TickListener {
                        override fun onTick(id: Long) {

                            if (autoReconnect) {

                                // Once both sides hold a device, nothing is left to do, so the
                                // queue is emptied and the loop stops itself.
                                if (leftDevice.device != null
                                    && rightDevice.device != null
                                ) {
                                    //如果左右设备都好了，清空所有的数据
                                    queue.clear()
                                    workTimer!!.dispose()
                                    workTimer = null

                                    LogTag.log(logTagCalc, "已经完成")
                                } else {

                                    // Any value other than STATE_OFF means an attempt is still
                                    // waiting for its callback.
                                    if (connectState == StateCodes.STATE_OFF) {

                                        if (queue.size > 0) {
                                            // Entries are taken first in, first out. connectBoth
                                            // handles the left side before the right, so when both
                                            // are missing the left is connected first.
                                            val device = queue.removeAt(0)

                                            // STATE_ON for left and STATE_PAIRED for right both
                                            // mark the manager as busy, until a connect callback
                                            // or the connect catch sets STATE_OFF again.
                                            if (device.left) {
                                                connectState = StateCodes.STATE_ON
                                            } else {
                                                connectState = StateCodes.STATE_PAIRED
                                            }

                                            //----------------------------- 连接设备 -----------------------------
                                            connectDevice(device)

                                        } else {

                                            // With an empty queue the loop ends; the next
                                            // enqueueDevice starts a new one.
                                            LogTag.log(
                                                logTagCalc,
                                                "已经完成 数据null"
                                            )
                                            workTimer!!.dispose()
                                            workTimer = null

                                        }

                                    } else {

                                        // Waits for the running attempt and checks again on the
                                        // next tick.
                                        LogTag.log(
                                            logTagCalc,
                                            "正在连接$connectState"
                                        )

                                    }


                                }


                            }
                        }
                    }
                )
            }
        } catch (ex: Exception) {

            // Clearing the queue lets later reconnect ticks queue both sides again, since
            // enqueueDevice skips entries already present.
            queue.clear()

            LogTag.log(
                logTagService,
                "工作循环出错 $ex"
            )

        }

    }


    /**
     * 同时连接两只机器
     */
    private fun connectBoth() {
        // New work is queued only when no attempt is running; otherwise this tick only logs.
        if (connectState == StateCodes.STATE_OFF) {
            handleDeviceState(leftDevice)
            handleDeviceState(rightDevice)

        } else {
            LogTag.log(
                logTagService,
                "连接中 $connectState size:${queue.size}"
            )
        }
    }

    /**连接回调*/
    public var connectCallback: ResultListener? = null
    /**
     * This class sends the same notifications to both callbacks, always with the device and an
     * empty string.
     */
    public var disconnectCallback: ResultListener? = null
    /**
     * The JvmName settings here and on the next line avoid a clash with the property setters that
     * have the same signatures.
     */
    @JvmName("assignConnectCallback") fun setConnectCallback(l: ResultListener?) { connectCallback = l }
    @JvmName("assignDisconnectCallback") fun setDisconnectCallback(l: ResultListener?) { disconnectCallback = l }

    /**处理设备的状态*/
    private fun handleDeviceState(device: DeviceInfo) {

        // The tag only marks the side in the log lines.
        var bleTag = " L "
        if (!device.left) {
            bleTag = " R "
        }

        // An unconfigured side is reported through connectCallback on every tick, so listeners can
        // show it, and it is never queued.
        if (TextUtils.isEmpty(device.mac)) {

            LogTag.log(logTagService, "没配置$bleTag")
            connectCallback?.onResult(device, "")

        } else {

            // A configured side without a device is queued. A side that holds a device is left
            // alone, and its heartbeat keeps it checked.
            if (device.device == null) {

                LogTag.log(logTagService, "没连接$bleTag")
                enqueueDevice(device)

            } else {

                LogTag.log(logTagService, "已连接$bleTag")

            }

        }

    }

    private fun enqueueDevice(device: DeviceInfo) {
        // Stops duplicates. For example, when the left connect ends while the right side is still
        // queued, the next tick's connectBoth would add the right side a second time.
        if (queue.contains(device)) {
            LogTag.log(
                logTagService,
                "已存在队列，不处理 ${device.left} size:${queue.size}"
            )
        } else {

            LogTag.log(logTagService, "添加队列")
            queue.add(device)
            // Ensures a work loop is running to take the new entry.
            startWorkLoop()

        }
    }

    /**
     * 连接设备
     */
    private fun connectDevice(device: DeviceInfo) {

        // Posts a PacketMode event with secondaryMode before every attempt, including attempts
        // that return early below.
        EventBus.getDefault().post(
            PacketMode(
                PacketMode.secondaryMode
            )
        )

        val bleManager = BleManager.getInstance()

        // With Bluetooth off while the app is in the foreground, the busy flag is released and no
        // connect is made, so the side stays queued for later ticks. In the background the attempt
        // still goes ahead.
        if (!bleManager.isBlueEnable && BaseApplication.isForeground) {
            connectState = StateCodes.STATE_OFF
            return
        }

        LogTag.log(
            logTagService,
            "连接地址 ${formatMac(device.mac)} size:${queue.size}"
        )

        try {
            // FastBle is given the colon-separated form, so MACs stored as 12 bare characters also
            // connect.
            BleManager.getInstance()
                .connect(formatMac(device.mac), object : BleGattCallback() {
                    override fun onStartConnect() {
                        LogTag.log(
                            logTagService,
                            "开始连接 ${device.mac}"
                        )
                        // CONNECTING is the state that applyMac checks for before it rewrites an
                        // unchanged MAC.
                        device.state = DeviceState.CONNECTING

                        connectCallback?.onResult(device, "")
                        disconnectCallback?.onResult(device, "")

                    }

                    override fun onConnectFail(
                        bleDevice: BleDevice,
                        exception: BleException
                    ) {
                        // Releasing the busy flag first lets the work loop start the other side on
                        // its next tick.
                        connectState = StateCodes.STATE_OFF
                        if (device.left) {
                            // The tip appears on failures 2, 4, 6 and so on for this side, and
                            // only while BaseApplication.isForeground is set.
                            leftFailCount++

                            if (leftFailCount % 2 == 0
                                && BaseApplication.isForeground
                            ) {
                                DebugLog.showTip(context.getText(R.string.ble_tips_2))
                            }

                        } else {
                            rightFailCount++

                            if (rightFailCount % 2 == 0
                                && BaseApplication.isForeground
                            ) {
                                DebugLog.showTip(context.getText(R.string.ble_tips_3))
                            }
                        }

                        // A failed connect starts a scan, whose filtered results only reach
                        // scanCallback; the scan does not connect anything.
                        scanDevices()
                        LogTag.log(
                            logTagService,
                            "连接失败 ${device.mac}/$leftFailCount/$rightFailCount/$exception"
                        )

                        // Clearing the device makes the next reconnect tick queue this side again.
                        device.device = null
                        device.state = DeviceState.CONNECT_FAILED

                        connectCallback?.onResult(device, "")
                        disconnectCallback?.onResult(device, "")

                    }

                    override fun onConnectSuccess(
                        bleDevice: BleDevice,
                        gatt: BluetoothGatt,
                        status: Int
                    ) {

                        // The flag is released before the MAC check, so a discarded link does not
                        // block the loop.
                        connectState = StateCodes.STATE_OFF
                        // The side's MAC was changed during the attempt: the old earpiece is let
                        // go, and the next tick connects the new MAC.
                        if (!formatMac(device.mac).equals(bleDevice.mac, true)) {
                            // The comparison ignores case. For example, a stored "aabbccddeeff"
                            // formats to "aa:bb:cc:dd:ee:ff", which matches a reported
                            // "AA:BB:CC:DD:EE:FF".
                            BleManager.getInstance().disconnect(bleDevice)
                            return
                        }

                        // A success starts the tip cadence over, so the next tip appears after two
                        // new failures.
                        if (device.left) {
                            leftFailCount = 0
                        } else {
                            rightFailCount = 0
                        }

                        LogTag.log(
                            logTagService,
                            "连接成功 ${device.mac}"
                        )

                        // Holding the device stops handleDeviceState from queuing this side. When
                        // both sides hold one, the work loop stops.
                        device.device = bleDevice
                        device.state = DeviceState.CONNECTED

                        connectCallback?.onResult(device, "")
                        disconnectCallback?.onResult(device, "")

                        //-------------------------【 Connect success】---------------------------------
                        verifyDevice(device)

                    }

                    override fun onDisConnected(
                        isActiveDisconnect: Boolean,
                        bleDevice: BleDevice,
                        gatt: BluetoothGatt,
                        status: Int
                    ) {

                        // Runs for links that drop on their own and also after disconnect calls
                        // made from this class, such as in updateMac and closeDevice.
                        connectState = StateCodes.STATE_OFF

                        LogTag.log(
                            logTagService,
                            "断开连接 ${device.mac}"
                        )

                        // Clearing the device lets the reconnect tick queue this side again.
                        device.device = null
                        device.state = DeviceState.DISCONNECTED

                        connectCallback?.onResult(device, "")
                        disconnectCallback?.onResult(device, "")

                        //  //  //  //  //  //  断开连接  //  //  //  //  //
                        EventBus.getDefault()
                            .post(
                                TypedEvent(
                                    BleOperationKind.BLE_BREAK
                                )
                            )

                    }
                })
        } catch (ex: Exception) {
            // A MAC that is no address throws before any callback, so the busy flag is released here.
            connectState = StateCodes.STATE_OFF
            LogTag.log(logTagService, "错误：$ex")
        }


    }

    /**
     * 格式化MAC地址
     */
    private fun formatMac(mac: String): String {
        // Only a 12-character value is split into pairs. For example, "A1B2C3D4E5F6" becomes
        // "A1:B2:C3:D4:E5:F6", while a value already written with colons (17 characters) is
        // returned unchanged.
        if (mac.length != 12) {
            return mac
        }

        try {
            val s = (mac.substring(0, 2)
                    + ":"
                    + mac.subSequence(2, 4)
                    + ":"
                    + mac.substring(4, 6)
                    + ":"
                    + mac.substring(6, 8)
                    + ":"
                    + mac.substring(8, 10)
                    + ":"
                    + mac.substring(10, 12))

            // Joins the six pairs with five colons, giving 17 characters.
            return s
        } catch (ex: java.lang.Exception) {
        }

        // Reached only when building the string threw, in which case the input is returned as it
        // was.
        return mac

    }


    /**
     * 校验，蓝牙设备是否可用
     */
    private fun verifyDevice(device: DeviceInfo) {

        // Writes BleUuids.accessor.shortCode, converted from hex to bytes, to characteristic
        // uuidAc51 of service uuidAc50. Only a successful write starts the heartbeat, and a failed
        // one closes the device.
        BleManager.getInstance()
            .write(
                device.device,
                BleUuids.accessor.uuidAc50,
                BleUuids.accessor.uuidAc51,
                HexUtil.hexStringToBytes(BleUuids.accessor.shortCode),
                object : BleWriteCallback() {
                    override fun onWriteSuccess(
                        current: Int,
                        total: Int,
                        justWrite: ByteArray
                    ) {

                        LogTag.log(
                            logTagHeartbeat,
                            "校验 成功 ${device.left}"
                        )

                        // The timer is kept on the device so closeDevice and heartbeat failures
                        // can cancel it; one left from an earlier link is cancelled first.
                        device.heartbeatTimer?.dispose()
                        // Each tick calls startHeartbeat with this device and the tick id.
                        device.heartbeatTimer = TickScheduler.schedule(
                            3000, object :
                                TickListener {
                                override fun onTick(id: Long) {

                                    startHeartbeat(device, id)

                                }
                            }
                        )

                    }

                    override fun onWriteFailure(exception: BleException?) {
                        // 发送数据到设备失败
                        LogTag.log(
                            logTagHeartbeat,
                            "校验失败${exception!!.description}"
                        )

                        // On a failed verification the link is dropped and any heartbeat is
                        // cancelled, so the side holds no working link.
                        closeDevice(device)
                    }
                })
    }

    /**
     * Disconnects only when FastBle still reports the device as connected. The heartbeat timer is
     * cancelled in either case.
     */
    private fun closeDevice(device: DeviceInfo) {

        if (BleManager.getInstance().isConnected(device.device)) {
            BleManager.getInstance()
                .disconnect(device.device)
        }

        device.heartbeatTimer?.dispose()

    }


    /**
     * 开启心跳
     */
    private fun startHeartbeat(device: DeviceInfo, id: Long) {

        // Each heartbeat is a single 0x00 byte written to characteristic uuidAc54 of service
        // uuidAc50.
        val data = HexUtil.hexStringToBytes("00")

        BleManager.getInstance()
            .write(
                device.device,
                BleUuids.accessor.uuidAc50,
                BleUuids.accessor.uuidAc54,
                data,
                object : BleWriteCallback() {

                    override fun onWriteSuccess(
                        current: Int,
                        total: Int,
                        justWrite: ByteArray
                    ) {

                        // A success re-arms the single retry. The flag is shared by both sides, so
                        // a success on one side also re-arms it for the other.
                        firstHeartbeat = true

                        LogTag.log(
                            logTagHeartbeat,
                            "心跳成功：left?$device"
                        )
                    }

                    override fun onWriteFailure(exception: BleException?) {

                        // The first failure since the last success is retried at once. A second
                        // failure in a row, on either side, is not retried.
                        if (firstHeartbeat) {

                            firstHeartbeat = false
                            startHeartbeat(device, id)
                            LogTag.log(
                                logTagHeartbeat,
                                "第一次心跳断开 重新发送${exception!!.code}"
                            )
                        } else {

                            // A description containing "connect" is taken as a lost link, and that
                            // device's heartbeat is stopped. Any other failure is only logged, and
                            // the next tick tries again.
                            if (exception!!.description.contains("connect")) {
                                LogTag.log(
                                    logTagHeartbeat,
                                    "心跳发送失败 断开定时器$device"
                                )
                                device.heartbeatTimer?.dispose()
                            } else {
                                LogTag.log(
                                    logTagHeartbeat,
                                    "心跳失败：${exception.description}$device"
                                )
                            }

                        }

                    }
                })


    }

    /**
     * 扫描设备
     */
    public fun scanDevices() {

        try {
            // The array holds either no UUID or one UUID, so an empty uuidAc50 leaves the scan
            // without a service filter.
            val serviceUuids = arrayOfNulls<UUID>(if (TextUtils.isEmpty(BleUuids.accessor.uuidAc50)) 0 else 1)
            if (!TextUtils.isEmpty(BleUuids.accessor.uuidAc50))
                serviceUuids[0] = UUID.fromString(BleUuids.accessor.uuidAc50)
            // Sets no name or MAC filter, turns automatic connecting off and limits the scan to
            // 5000 ms.
            val scanRule = BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true, "")
                .setDeviceMac("")
                .setAutoConnect(false)
                .setScanTimeOut(5000)
                .build()
            BleManager.getInstance().initScanRule(scanRule)
        } catch (ex: Exception) {

            // A failure while building the rule is only logged, and the scan below still runs.
            LogTag.log(LogTag.tagError, "蓝牙扫描过程" + ex.message)

        }

        // Without BLE support, a message is shown and no scan starts.
        if (!BleManager.getInstance().isSupportBle) {
            val ble = context.getString(R.string.str_ble_cants)
            DebugLog.showMessage(ble)
            return
        }

        // Asks the system to turn Bluetooth on and returns at once, so this call never scans; the
        // scan must be started again once Bluetooth is on.
        if (!BleManager.getInstance().isBlueEnable) {
            //没有打开蓝牙
            BleManager.getInstance().enableBluetooth()
            val bleState = context.getString(R.string.str_up_state_ble)
            DebugLog.showMessage(bleState)
            return
        }


        LogTag.log(logTagService, "蓝牙扫描")

        try {
            BleManager.getInstance()
                .scan(object : BleScanCallback() {
                    override fun onScanStarted(success: Boolean) {


                    }

                    override fun onScanning(result: BleDevice?) {
                        // The raw scan record is turned into one hex string with no spaces.
                        val str = HexUtil.formatHexString(result!!.scanRecord, false)

                        // Only devices whose advertised record contains this fixed hex sequence
                        // are passed on or logged; all others are ignored.
                        if (str.contains("0c791490")) {

                            scanCallback?.onDevice(result)

                            LogTag.log(
                                logTagService,
                                "蓝牙扫描 $str"
                            )

                        }
                    }

                    override fun onScanFinished(scanResultList: List<BleDevice>) {
                        // 扫描结束，结果在scanResultList中


                    }

                    @SuppressLint("NewApi")
                    override fun onLeScan(bleDevice: BleDevice) {
                    }
                })
        } catch (ex: Exception) {
            LogTag.log(
                logTagService,
                "蓝牙扫描 失败 $ex"
            )
        }
    }

    /**
     * 检测权限和开启蓝牙
     */
    fun checkPermissions(mActivity: Activity): Boolean {
        // Returns false only when Bluetooth is off or the GPS dialog is shown. It returns true in
        // every other case, including after denied permissions are requested or after an exception
        // is caught.
        try {
            LogTag.log(logTagService, "检测权限")
            // The enable request does not wait for Bluetooth, so the caller has to call this
            // method again later.
            if (!BleManager.getInstance().isBlueEnable) {
                BleManager.getInstance().enableBluetooth()
                DebugLog.showTip(mActivity.getText(R.string.str_ble_ing))
                return false
            }
            // A second check made directly on the system adapter.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter.isEnabled().not()) {
                return false

            }

            // Checked in this order. Because ACCESS_FINE_LOCATION comes second, a GPS dialog
            // return skips checking every permission listed after it.
            val perms = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )

            val deniedPermissions = ArrayList<String>()
            for (perm in perms) {
                val checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, perm)
                LogTag.log(logTagService, "检测权限 $checkSelfPermission")

                // Of the granted permissions, only fine location gets extra handling; any
                // permission not granted is collected for one request.
                when (checkSelfPermission) {
                    PackageManager.PERMISSION_GRANTED -> {
                        when (perm) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> {
                                // On Android 6.0 and later, BLE scanning also needs location
                                // turned on, so GPS is checked before scanning.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                    if (!isGpsEnabled()) {

                                        // The dialog is built once per screen and reused, and is
                                        // shown again only if it is not already visible.
                                        if (permissionDialog == null || (permissionDialog!!.context as ContextWrapper).baseContext !== mActivity) {
                                            permissionDialog =
                                                AlertDialog.Builder(mActivity)
                                                    .setTitle(context.getText(R.string.tips))
                                                    .setMessage(context.getText(R.string.gps))
                                                    .setNegativeButton(
                                                        context.getText(R.string.cancel),
                                                        IgnoreDialogClick
                                                    )
                                                    .setPositiveButton(
                                                        context.getText(R.string.gote),
                                                        OpenLocationSettingsClick(mActivity)
                                                    )
                                                    .setCancelable(false)
                                                    .show()
                                        }

                                        // A dialog that was just built is already showing, so
                                        // show() is called here only for a reused dialog that is
                                        // hidden.
                                        if (!permissionDialog!!.isShowing) {
                                            permissionDialog!!.show()
                                        }

                                        return false

                                    }

                                }

                                // The scan starts as soon as location is granted (with GPS on for
                                // Android 6.0 and later), before the permissions later in the list
                                // are checked.
                                scanDevices()

                            }
                        }
                    }
                    else -> {
                        deniedPermissions.add(perm)
                    }
                }
            }
            // All missing permissions are requested together under
            // MainTranFrag.permissionRequestCode, and the activity receives the result.
            if (deniedPermissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    mActivity,
                    deniedPermissions.toTypedArray(),
                    MainTranFrag.permissionRequestCode
                )
            }
        } catch (ex: Exception) {

            // Exceptions are logged and the method still returns true.
            LogTag.log(logTagService, "检测权限异常 $ex")

        }

        return true

    }

    /**
     * Kept between calls so the GPS dialog is reused for the same activity and rebuilt for a new
     * one.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * Only the GPS provider counts, so location served by the network alone still returns false.
     */
    private fun isGpsEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

}
