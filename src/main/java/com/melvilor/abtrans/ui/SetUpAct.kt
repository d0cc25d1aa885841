/*
 * Lets the user pick an earbud from two Bluetooth lists and flash a zip file from the ble_dfu
 * folder onto it. Scan results and disconnect callbacks from the shared bleManager fill the left
 * and right lists. A tap on a row moves the selection, and a tap in the file list starts the
 * upload through DfuUpdater, whose callbacks drive the row's progress. The isBusy flag is set when
 * an upload starts or reports progress and cleared by resetUploadState. While it is set, leaving,
 * rescanning, reselecting and a second upload are blocked. uploadPosition must point at a valid
 * zip row whenever a progress or end callback arrives.
 */
package com.melvilor.abtrans.ui

import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.SearchNearEquipAdapter
import com.melvilor.abtrans.adapter.UpDataAdapter
import com.melvilor.basemodel.ui.BaseAct
import java.io.File
import kotlinx.android.synthetic.main.act_set_up.*
import unnamed.DebugLog
import unnamed.DeviceCallback
import unnamed.DeviceInfo
import unnamed.DeviceState
import unnamed.DfuHelper
import unnamed.DfuProgressCallback
import unnamed.DfuUpdater
import unnamed.FileMover
import unnamed.FileSelection
import unnamed.LogTag
import unnamed.ResultListener
import unnamed.WrappedItem

/**
 * 刷机程序
 */
class SetUpAct : BaseAct() {

    private var leftAdapter: SearchNearEquipAdapter? = null
    private var rightAdapter: SearchNearEquipAdapter? = null
    private var upDataAdapter: UpDataAdapter? = null
    /**
     * Stays true from startUpload until resetUploadState. While it is true, the back button, the
     * search button, device taps and file taps only show a busy message, and removeDevice keeps
     * rows instead of deleting them.
     */
    var isBusy = false//是否正在安装

    private var uploader: DfuUpdater = DfuUpdater()
    /**
     * 左右耳的蓝牙设备
     */
    private val leftDevices = ArrayList<WrappedItem>()
    /**
     * Each side is matched by MAC. The first row with enabled true is the one findSelectedDevice
     * returns and startUpload uses.
     */
    private val rightDevices = ArrayList<WrappedItem>()
    /**
     * dfu文件
     */
    val zipFiles = ArrayList<FileSelection>()
    /**
     * Index into zipFiles of the file being uploaded, or -1 when none. The file tap sets it before
     * calling startUpload, because updateProgress and resetUploadState index zipFiles with it.
     */
    var uploadPosition = -1

    override fun getLayoutId(): Int {
        return R.layout.act_set_up
    }

    override fun initView() {
        //断开连接回调
        BaseApplication.bleManager!!.setDisconnectCallback(object :
            ResultListener {
            override fun onResult(ble: DeviceInfo, msg: String) {
                // Routes on the state already stored in ble.state. Connecting only updates the row's
                // state, ready updates or adds it, and anything else removes it.
                when (ble.state) {
                    DeviceState.CONNECTING -> {
                        markDeviceDisconnected(ble)
                    }

                    DeviceState.READY -> {
                        updateDevice(ble)
                    }

                    else -> {
                        removeDevice(ble)
                    }
                }
            }

        })


        // A stored left device starts selected and a stored right one unselected, so with both
        // present the upload goes to the left ear.
        val left = BaseApplication.bleManager!!.leftDevice
        val right = BaseApplication.bleManager!!.rightDevice
        if (left.device != null) {
            val item = WrappedItem(left)
            item.enabled = true
            leftDevices.add(item)
        }
        if (right.device != null) {
            val item = WrappedItem(right)
            item.enabled = false
            rightDevices.add(item)
        }

        setTitleText(getString(R.string.str_up_title))
        setLeftListener(View.OnClickListener {
            if (isBusy) {
                DebugLog.show(getString(R.string.str_up_state_1))
            } else {
                finish()
            }
        })

        setRightButton(getString(R.string.str_up_sub1), View.OnClickListener {
            if (isBusy) {
                DebugLog.show(getString(R.string.str_up_state_1))
            } else {
                BaseApplication.bleManager!!.scanDevices()
            }
        }, R.drawable.press_search)

        // The adapters are created here, so the click listeners below must be attached after this
        // call; with a null adapter the ?. calls would skip them silently.
        initRecyclerViews()

        leftAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                if (!isBusy) {
                    this@SetUpAct.isBusy = false
                    this@SetUpAct.connectDevice(true, position)
                } else {
                    DebugLog.show(getString(R.string.str_up_state_1))
                    refreshNearLists()
                }

            }
        })

        rightAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                if (!isBusy) {
                    this@SetUpAct.isBusy = false
                    this@SetUpAct.connectDevice(false, position)
                } else {
                    DebugLog.show(getString(R.string.str_up_state_1))
                    refreshNearLists()
                }

            }
        })


        // 文件列表 item的子项点击：点击开始安装

        upDataAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            // At least one side must have a selected row. The tapped file row is marked started
            // and redrawn before startUpload runs.
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                try {
                    val leftSelected = findSelectedDevice(true)
                    val rightSelected = findSelectedDevice(false)
                    if (leftSelected == null && rightSelected == null) {
                        DebugLog.show(getString(R.string.str_near_2))
                        return
                    }
                    if (!isBusy) {
                        uploadPosition = position
                        zipFiles[position].started = true
                        refreshZipList()
                        startUpload(zipFiles[position].file!!.absolutePath)
                        // Still busy only when the upload was started.
                        if (isBusy) DebugLog.show(getString(R.string.str_up_2))
                    } else {
                        DebugLog.show(getString(R.string.str_up_state_1))
                    }
                } catch (e: Exception) {
                    // Any failure here, such as an index outside zipFiles, is only logged and the
                    // tap is dropped.
                    LogTag.log(LogTag.tagError, "Dfu点击开始安装")
                }
            }
        })

        // 蓝牙操作
        initBleManager()
        // The BLE library is configured before scanning starts. The file list and both device
        // lists are drawn last, once the adapters and data exist.
        startScan()
        loadZipFiles()
        refreshNearLists()
    }

    /**
     * 更新列表中的设备，没有则添加
     */
    fun updateDevice(ble: DeviceInfo) {
        // Every row whose MAC equals ble.mac gets ble's device and state copied in, since the loop
        // does not stop at the first match. A new MAC is appended as a selected row.
        var had = false
        val list = if (ble.isLeft) leftDevices else rightDevices
        val adapter = if (ble.isLeft) leftAdapter else rightAdapter
        for (i in list.indices) {
            if (TextUtils.equals(list[i].delegate.mac, ble.mac)) {
                list[i].delegate.device = ble.device
                list[i].delegate.state = ble.state
                had = true
            }
        }
        if (!had) {
            LogTag.log("搜索添加", "change")
            val item = WrappedItem(ble)
            item.enabled = true
            list.add(item)
        }
        // Requires initRecyclerViews to have run, because the adapter is dereferenced with !!.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 从列表中删除设备
     */
    fun removeDevice(ble: DeviceInfo) {
        val list = if (ble.isLeft) leftDevices else rightDevices
        val adapter = if (ble.isLeft) leftAdapter else rightAdapter
        for (i in list.indices) {
            if (TextUtils.equals(list[i].delegate.mac, ble.mac)) {
                LogTag.log("搜索添加", "remove")
                // During an upload the row stays in the list, marked DISCONNECTED; otherwise it is
                // removed. Only the first matching row is handled, and returning right after
                // removeAt avoids walking indices that have shifted.
                if (isBusy) {
                    list[i].delegate.state = DeviceState.DISCONNECTED
                } else {
                    list.removeAt(i)
                }
                adapter!!.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * 外部已经将连接状态改变了，我们这里改变item例表
     */

    fun markDeviceDisconnected(ble: DeviceInfo) {
        // Copies whatever state ble carries into the first row with the same MAC. Nothing is added
        // when no row matches.
        val list = if (ble.isLeft) leftDevices else rightDevices
        val adapter = if (ble.isLeft) leftAdapter else rightAdapter

        for (i in list.indices) {
            if (TextUtils.equals(list[i].delegate.mac, ble.mac)) {
                LogTag.log("搜索添加", "remove")

                list[i].delegate.state = ble.state
                adapter!!.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * 显示设备名称
     */
    fun showBleAddress(device: BleDevice?) {
        // With no device, a placeholder text is shown; otherwise the device's name is shown.
        if (null == device) {
            mTvBleAdd.text = getString(R.string.str_up_5)
            return
        }
        mTvBleAdd.text = device.name
    }

    /**
     * 改变配对列表的状态变化
     */
    fun connectDevice(onLeft: Boolean, position: Int) {
        val list = if (onLeft) leftDevices else rightDevices
        val otherList = if (onLeft) rightDevices else leftDevices

        // A tap on an unselected device that is not connecting moves the selection to it. Every
        // other row in this list is deselected, and the other side is cleared too, leaving one
        // selected device overall.
        if (!list[position].enabled && list[position].delegate.state != DeviceState.CONNECTING) {
            var use = false
            for (i in list.indices) {
                if (list[i].enabled) {
                    list[i].enabled = false
                    LogTag.log("蓝牙搜索", "断开$onLeft/$i")
                    // Runs once for each previously selected row in this list, always passing the
                    // tapped device. For example, with left rows A (selected) and B, tapping B
                    // deselects A, calls updateMac(B), selects B and clears every right row. If no
                    // row was selected, saveMacToPrefs runs instead.
                    BaseApplication.bleManager!!.updateMac(list[position].delegate)
                    use = true
                }
            }
            if (!use) {
                BaseApplication.bleManager!!.saveMacToPrefs(onLeft, list[position].delegate.mac)
            }
            list[position].enabled = true
            BaseApplication.bleManager!!
            for (i in otherList.indices) {
                otherList[i].enabled = false
            }
        } else {
            // Tapping a device that is already selected or connecting just keeps it selected.
            list[position].enabled = true
            LogTag.log("蓝牙搜索", "状态不变$onLeft")
        }

        // The adapters only redraw here, after all the enabled flags have changed.
        refreshNearLists()

    }

    /**
     * 加载平台上的zip文件
     */
    fun loadZipFiles() {
        try {
            val sdPath = Environment.getExternalStorageDirectory()
            // The folder sits directly under external storage. Only this one level is created when
            // it is missing.
            val dirPath = sdPath.absolutePath + File.separator + "ble_dfu"
            val folder = File(dirPath)
            try {
                if (!folder.exists()) {
                    folder.mkdir()
                }
            } catch (e1: Exception) {
                DebugLog.show(getString(R.string.str_up_7))
                return
            }

            val files = FileMover.listFilesInDir(dirPath)
            var zs = 0
            zipFiles.clear()
            for (i in files.indices) {
                // Any name containing ".zip" anywhere counts, so "a.zip.bak" is listed too.
                if (files[i].name.contains(".zip")) {
                    zs++
                    val sel = FileSelection()
                    sel.file = files[i]
                    zipFiles.add(sel)
                }
            }
            refreshZipList()
            // zs equals the number of rows just added, because zipFiles was cleared first.
            DebugLog.show(getString(R.string.str_up_6) + zs)
        } catch (e: Exception) {

        }

    }

    /**
     * 已经下载的文件变化
     */
    fun refreshZipList() {
        upDataAdapter!!.notifyDataSetChanged()
        // The empty-state text shows only when no zip was found.
        if (zipFiles.size == 0) {
            mTvFileEmpty.visibility = View.VISIBLE
        } else {
            mTvFileEmpty.visibility = View.GONE
        }
    }

    /**
     * 刷新蓝牙设备的列表，可能会加或者某些会删除
     */
    fun refreshNearLists() {
        leftAdapter!!.notifyDataSetChanged()
        rightAdapter!!.notifyDataSetChanged()

        // The empty hint shows only when both sides have no rows.
        if (leftDevices.size == 0 && rightDevices.size == 0) {
            mTvBleEmpty.visibility = View.VISIBLE
        } else {
            mTvBleEmpty.visibility = View.GONE
        }
    }


    /**
     * 上传状态回调
     */
    private val uploadListener = object : DfuProgressCallback {
        // The connection and start stages are ignored. Only progress, completion, abort,
        // disconnect and error change the screen.
        override fun onDeviceConnecting(dfuAddress: String?) {
        }

        override fun onDeviceConnected(dfuAddress: String?) {
        }

        override fun onDfuProcessStarting(dfuAddress: String?) {
        }

        override fun onDfuProcessStarted(dfuAddress: String?) {
        }

        // A lost device and completion both end the upload and clear the device name. An abort
        // resets the row but leaves the name shown.
        override fun onDeviceDisconnected(dfuAddress: String?) {
            resetUploadState()
            showBleAddress(null)
        }

        override fun onDfuCompleted(dfuAddress: String?) {
            DebugLog.show(getString(R.string.str_up_state_3))
            resetUploadState()
            showBleAddress(null)
        }

        override fun onDfuAborted(dfuAddress: String?) {
            DebugLog.show("中止:$dfuAddress")
            resetUploadState()
        }

        // Each report goes straight into the row at uploadPosition through updateProgress.
        override fun onProgressChanged(dfuAddress: String?, per: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            LogTag.log(LogTag.tagDfu, "进度：" + per.toString())
            updateProgress(per)
        }

        // The error text is shown and logged, then the row and busy flag are cleared as on an
        // abort.
        override fun onError(dfuAddress: String?, merror: Int, extra: Int, minfo: String?) {
            DebugLog.show(minfo)
            LogTag.log(LogTag.tagDfu, "DFU错误：" + minfo)
            resetUploadState()
        }

    }

    fun resetUploadState() {
        // Undoes what the file tap and updateProgress set: the busy flag, the row's progress (-1)
        // and started flag. It then redraws both the file list and the device lists.
        isBusy = false
        // Clears the row while uploadPosition is still valid; it becomes -1 only afterwards.
        zipFiles[uploadPosition].progress = -1
        zipFiles[uploadPosition].started = false
        refreshZipList()
        refreshNearLists()
        uploadPosition = -1
        uploader!!.registerDfuListener(this, uploadListener)
    }

    fun updateProgress(per: Int) {
        // Every tick sets isBusy again and stores per in the row. For example, a report of 40
        // writes 40 and redraws the file list.
        this.isBusy = true
        zipFiles[uploadPosition].progress = per
        zipFiles[uploadPosition].started = true
        refreshZipList()
    }

    /**
     * 开始安装
     */

    fun startUpload(filePath: String) {
        try {
            var lwrap: WrappedItem?
            val rwrap: WrappedItem?
            lwrap = findSelectedDevice(true)
            rwrap = findSelectedDevice(false)
            // This repeats the caller's check, so startUpload also refuses to run when called with
            // no selection.
            if (lwrap == null && rwrap == null) {
                DebugLog.show(getString(R.string.str_up_4))
                return
            }
            if (null != lwrap) {
            } else {
                // The left selection wins; the right one is used only when the left list has none
                // selected.
                lwrap = rwrap
            }
            // Set before the upload call, so a throw from upload reaches the catch, which clears
            // it again through resetUploadState.
            this@SetUpAct.isBusy = true
            showBleAddress(lwrap!!.delegate.device)
            uploader!!.upload(
                this@SetUpAct, lwrap!!.delegate.device!!.device, filePath,
                uploadListener
            )
        } catch (e: Exception) {

            LogTag.log(LogTag.tagDfu, "e:" + e.message)
            // The upload did not start, so the row and the screen are freed again.
            resetUploadState()
        }

    }

    /**
     * 找到设备列表中选中的设备
     */
    fun findSelectedDevice(left: Boolean): WrappedItem? {
        // Returns the first enabled row, or null for an empty list or one with no selected row.
        val list = if (left) leftDevices else rightDevices
        for (i in list.indices) {
            if (list[i].enabled) {
                return list[i]
            }
        }
        return null
    }

    /**
     * 初始化列表的控件
     */
    private fun initRecyclerViews() {
        // All three lists use a vertical LinearLayoutManager over the live ArrayLists, so a change
        // to a list shows once its adapter is notified.
        mRecyclerLeft.setHasFixedSize(true)
        leftAdapter = SearchNearEquipAdapter(leftDevices)
        mRecyclerLeft.layoutManager = LinearLayoutManager(this)
        mRecyclerLeft.adapter = leftAdapter

        mRecyclerRight.setHasFixedSize(true)
        rightAdapter = SearchNearEquipAdapter(rightDevices)
        mRecyclerRight.layoutManager = LinearLayoutManager(this)
        mRecyclerRight.adapter = rightAdapter

        mRecyclerZip.setHasFixedSize(true)
        upDataAdapter = UpDataAdapter(zipFiles)
        mRecyclerZip.layoutManager = LinearLayoutManager(this)
        mRecyclerZip.adapter = upDataAdapter
    }

    override fun onDestroy() {
        // Stops the scan, detaches the upload listener and sets both bleManager callbacks to null.
        BleManager.getInstance().cancelScan()
        DfuHelper.detachListener(this, uploadListener)
        BaseApplication.bleManager!!.setDisconnectCallback(null)
        BaseApplication.bleManager!!.setScanCallback(null)
        super.onDestroy()
    }


    fun onInto(view: View) {
        loadZipFiles()
    }

    fun initBleManager() {
        BleManager.getInstance().init(this.application)
        // Reconnects up to 10 times at 5000 ms intervals, gives up on a connection after 20000 ms
        // and on an operation after 10000 ms.
        BleManager.getInstance().enableLog(true).setReConnectCount(10, 5000L).setConnectOverTime(20000L)
            .setOperateTimeout(10000)
    }

    /**
     * 开始搜索设备
     */
    private fun startScan() {
        // The scan is started before the scan callback is set, so results have to arrive after the
        // callback is in place to be shown.
        BaseApplication.bleManager!!.scanDevices()
        DebugLog.show(getString(R.string.ble_tips_5))

        BaseApplication.bleManager!!.setScanCallback(object : DeviceCallback {
            override fun onDevice(device: BleDevice?) {
                // The device is dereferenced with !!, so a null result throws here.
                handleScanResult(device!!)
            }

        })

    }


    /**
     * Runs under this activity's lock, so two scan results cannot change the lists at the same
     * time.
     */
    @Synchronized
    fun handleScanResult(bleDevice: BleDevice) {
        val scanRecord = bleDevice.scanRecord
        val str = HexUtil.formatHexString(scanRecord, false)
        LogTag.log("搜索", str)
        // The scan record is turned into lowercase hex without separators. Devices whose record
        // lacks this marker are ignored.
        if (!str.contains("0c791490")) {
            return
        }
        //找到索引
        val index = str.indexOf("0c791490")
        // 标志串起始后第12字节（从0计）的低4位
        val ind = index + 24 + 1
        // If the marker starts at index 10, ind is 35, the second hex digit of the byte 12 bytes
        // after the marker start.
        val c = str[ind]

        val name: String? = bleDevice.name

        // The name is checked only after the side digit is read.
        if (name != null && name.contains("Secure")) {
            //不对Secure类型的耳机进行处理
            return
        }

        // A digit of "0" files the device under the left list; any other digit files it under the
        // right list.
        if (TextUtils.equals("0", c.toString())) {
            val info = DeviceInfo(bleDevice.mac, true, bleDevice)
            for (i in leftDevices.indices) {
                if (!TextUtils.equals(leftDevices[i].delegate.mac, info.mac)) {
                    continue
                }
                // A known MAC only gets the new BleDevice, and its selection and state stay as
                // they were. A new MAC is appended without setting enabled.
                leftDevices[i].delegate.device = bleDevice
                refreshNearLists()
                return
            }
            LogTag.log("搜索添加", "add")
            leftDevices.add(WrappedItem(info))
            refreshNearLists()
        } else {
            val info = DeviceInfo(bleDevice.mac, false, bleDevice)
            for (i in rightDevices.indices) {
                if (!TextUtils.equals(rightDevices[i].delegate.mac, info.mac)) {
                    continue
                }
                rightDevices[i].delegate.device = bleDevice
                refreshNearLists()
                return
            }
            rightDevices.add(WrappedItem(info))
            refreshNearLists()
        }


    }

    companion object


}
