/*
 * Shows two lists of nearby earpiece devices, one left and one right, lets the user select one row
 * per side, and opens a conversation screen with the selected devices. Each list starts with the
 * app-wide manager's current left or right device. It then grows from scan results through
 * onDeviceScanned, and connection events change it through updateDevice, removeDevice and
 * updateConnectState. Selection is the enabled flag on each WrappedItem: toggleItem sets it and
 * tells the manager, and startTalk reads it back through getSelectedItem. initView registers the
 * scan and disconnect callbacks, and onDestroy detaches them.
 */
package com.melvilor.abtrans.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.SearchNearEquipAdapter
import com.melvilor.basemodel.ui.BaseAct
import java.util.UUID
import unnamed.BleUuids
import unnamed.DeviceCallback
import unnamed.DeviceInfo
import unnamed.DeviceState
import unnamed.DebugLog
import unnamed.ExtraKeys
import unnamed.LanguageItem
import unnamed.LogTag
import unnamed.ResultListener
import unnamed.RouteTypes
import unnamed.WrappedItem

/**
 * 周边设备
 */
@SuppressLint("MissingPermission")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SearchNearEquipAct : BaseAct() {

    /** 连接模式 **/
    private var connectMode: RouteTypes.ConversationMode = RouteTypes.ConversationMode.QUES

    /**
     * Backs leftAdapter. Rows are added, removed and changed in place, and each change is followed
     * by notifyDataSetChanged on the matching adapter. rightDevices pairs with rightAdapter in the
     * same way.
     */
    private var leftDevices = ArrayList<WrappedItem>()
    private var rightDevices = ArrayList<WrappedItem>()
    /**
     * Stays null until setupRecyclerViews runs. Later methods dereference the adapters with !!, so
     * setupRecyclerViews must run before any list update.
     */
    private var leftAdapter: SearchNearEquipAdapter? = null
    private var rightAdapter: SearchNearEquipAdapter? = null


    override fun getLayoutId(): Int = R.layout.act_search_near

    override fun initView() {

        // Each event is sent to one side by DeviceInfo.isLeft. Matching within that side is by
        // MAC.
        BaseApplication.bleManager!!.disconnectCallback = object : ResultListener{
            // CONNECTING is the transition between a disconnect and a new connect, so only the state of
            // an existing row changes. Any other non-READY state drops the row. READY updates the
            // row, or appends it as selected.
            override fun onResult(ble: DeviceInfo, msg: String) {
                //与反连断开点击连接，中间连接的过度。
                if (ble.state == DeviceState.CONNECTING){
                    updateConnectState(ble)
                }else if (ble.state != DeviceState.READY){
                    removeDevice(ble)
                }else{
                    updateDevice(ble)
                }

            }
        }



        //获取界面类型
        var intExtra = intent.getIntExtra(ExtraKeys.intentModType, ExtraKeys.modType1)
        // The default for the extra is modType1, so a missing extra gives CONVS_AUTO, and so does
        // any unknown value.
        connectMode = when (intExtra) {
            ExtraKeys.modType1 -> RouteTypes.ConversationMode.CONVS_AUTO
            ExtraKeys.modType2 -> RouteTypes.ConversationMode.QUES
            ExtraKeys.modType3 -> RouteTypes.ConversationMode.MEET
            else -> RouteTypes.ConversationMode.CONVS_AUTO//默认模式
        }

        //左右耳
        var left = BaseApplication.bleManager!!.leftDevice
        // A side is seeded only when the manager's entry already holds a device. Left starts
        // selected. Right starts selected only outside QUES, so in QUES the seeded left row is the
        // only selection.
        var right = BaseApplication.bleManager!!.rightDevice
        //获取作为mac作为判断是否断开的依据。
        if (left.device != null) {
            var item = WrappedItem(left)
            item.enabled = true
            leftDevices.add(item)
        }
        if (right.device != null) {
            var item = WrappedItem(right)
            item.enabled = connectMode != RouteTypes.ConversationMode.QUES//如果选择问答模式，则只会连接一个
            rightDevices.add(item)
        }

        //标题
        setTitleText(getString(R.string.str_near_title));
        //返回
        setBackButton(View.OnClickListener { finish() })
        //刷新
        setRightButton(getString(R.string.str_near_sub1), View.OnClickListener {
            // Reruns the manager's scan. Results come back through the callback that
            // initScanListener registers.
            BaseApplication.bleManager!!.scanDevices()
            DebugLog.showToast(getString(R.string.ble_tips_5))
        }, R.drawable.press_search)

        //列表
        setupRecyclerViews()
        // Only child-view clicks change selection. position indexes into the list for that side.
        leftAdapter?.setOnItemChildClickListener { adapter, _, position ->
            //改变左右耳设备的状态,并断开其他的设备
            toggleItem(true, position)
        }
        rightAdapter?.setOnItemChildClickListener { adapter, _, position ->
            //改变左右耳设备的状态,并断开其他的设备
            toggleItem(false, position)
        }
        //开始翻译
        findViewById<TextView>(R.id.mIvStartTalk).setOnClickListener { startTalk() }

        // initBle configures the BleManager singleton and startScan sets its scan rule. Both run
        // before initScanListener starts the first scan.
        initBle()
        startScan()

        initScanListener()

    }

    /**
     * Updates the device and state of every row whose MAC matches; the loop does not stop at the
     * first match. If nothing matches, the device is appended already enabled. getSelectedItem
     * returns the first enabled row, so an older selected row on that side would still win.
     */
    fun updateDevice(ble: DeviceInfo) {
        var devices = if (ble.isLeft) leftDevices else rightDevices
        var adapter = if (ble.isLeft) leftAdapter else rightAdapter

        var isUpdate = false

        for (i in 0 until devices.size) {
            var qf1 = devices[i]
            if (TextUtils.equals(qf1.delegate.mac, ble.mac)) {
                devices[i].delegate.device = ble.device
                devices[i].delegate.state = ble.state
                isUpdate = true
            }
        }
        if (!isUpdate) {
            LogTag.log( "搜索添加", "change")
            var qf1 = WrappedItem(ble)
            qf1.enabled = true
            devices.add(qf1)
        }

        adapter!!.notifyDataSetChanged()
    }

    //主动断开状态时才移出列表
    fun removeDevice(ble: DeviceInfo) {
        var devices = if (ble.isLeft) leftDevices else rightDevices
        var adapter = if (ble.isLeft) leftAdapter else rightAdapter
        for (index in 0 until devices.size) {
            var qf = devices[index]
            if (TextUtils.equals(qf.delegate.mac, ble.mac)) {
                LogTag.log( "搜索添加", "remove")
                devices.removeAt(index)
                adapter!!.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * 与反连断开点击连接，中间连接的过度。
     */
    fun updateConnectState(ble: DeviceInfo) {
        // Copies only the state onto an existing row and keeps its device and selection. An
        // unknown MAC is ignored, so this never adds a row.
        var devices = if (ble.isLeft) leftDevices else rightDevices
        var adapter = if (ble.isLeft) leftAdapter else rightAdapter
        for (index in 0 until devices.size) {
            var qf = devices[index]
            if (TextUtils.equals(qf.delegate.mac, ble.mac)) {
                LogTag.log( "搜索添加", "remove")
                devices[index].delegate.state = ble.state
                adapter!!.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * Reconnect is tried up to 10 times, 5000 ms apart. Connecting times out after 20000 ms and
     * single operations after 10000 ms.
     */
    private fun initBle() { // setting the ble config
        BleManager.getInstance().init(application)
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(10, 5000)
                .setConnectOverTime(20000).setOperateTimeout(10000)
    }

    /**
     * Tapping a row that is already enabled, or one that is CONNECTING, only keeps it enabled.
     * Otherwise every enabled row on the same side is cleared and the tapped row is enabled.
     * Example: left row 0 is selected and row 2 is tapped, so row 0 is cleared, updateMac gets row
     * 2's device, and row 2 becomes enabled.
     */
    fun toggleItem(isLeft: Boolean, position: Int) {
        var devices = if (isLeft) leftDevices else rightDevices
        var devices2 = if (isLeft) rightDevices else leftDevices
        //如果不是当前连接模式连接成功其他信道，则会重连该信道
        if (devices[position].enabled || devices[position].delegate.state == DeviceState.CONNECTING) { //如果选中当前位置改位置已经连接成功了则不做处理。
            devices[position].enabled = true
            LogTag.log( "蓝牙搜索", "状态不变${isLeft}")
        } else {
            var connectedMac = false//已经连接了其他耳机。
            //改变选择信道
            devices.forEachIndexed { index, it ->
                if (it.enabled) {
                    it.enabled = false
                    connectedMac = true
                    LogTag.log( "蓝牙搜索", "断开${isLeft}/${index}")
                    //如果连接了，则需要断开，为第一次连接。
                    BaseApplication.bleManager!!.updateMac(devices[position].delegate)
                }
            }
            // Runs only when nothing on this side was selected before. In that case the manager
            // stores the tapped MAC for this side instead of getting updateMac.
            if (!connectedMac)
                BaseApplication.bleManager!!.saveMacToPrefs(isLeft, devices[position].delegate.mac)//保存连接信道

            devices[position].enabled = true
            BaseApplication.bleManager!!
            //如果为问答模式
            if (connectMode == RouteTypes.ConversationMode.QUES) {
                // Clearing the other side means QUES keeps at most one selected row across both
                // lists. This is also why both adapters are refreshed below.
                devices2.forEachIndexed { index, it ->
                    it.enabled = false
                }
            }
        }
        //信道改变
        leftAdapter!!.notifyDataSetChanged()
        rightAdapter!!.notifyDataSetChanged()
    }

    /** 初始化列表 **/
    private fun setupRecyclerViews() {
        findViewById<RecyclerView>(R.id.mRecyclerLeft).setHasFixedSize(true)
        leftAdapter = SearchNearEquipAdapter(leftDevices)
        findViewById<RecyclerView>(R.id.mRecyclerLeft).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerLeft).adapter = leftAdapter

        findViewById<RecyclerView>(R.id.mRecyclerRight).setHasFixedSize(true)
        rightAdapter = SearchNearEquipAdapter(rightDevices)
        findViewById<RecyclerView>(R.id.mRecyclerRight).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerRight).adapter = rightAdapter
    }

    /**
     * Cancels the scan and detaches both manager callbacks before super.onDestroy. This stops the
     * manager from holding this activity's lists and adapters.
     */
    override fun onDestroy() {
        BleManager.getInstance().cancelScan()
        BaseApplication.bleManager!!.disconnectCallback = null
        BaseApplication.bleManager!!.setScanCallback(null)
        super.onDestroy()
    }

    /**
     * The service UUID array has either no element, when uuidAc50 is empty, or one parsed UUID.
     * Any exception, such as UUID.fromString rejecting a malformed string, is logged and
     * initScanRule is skipped. The scan timeout is 5000 ms.
     */
    private fun startScan(addr: String = "") {
        try {
            var uuid = BleUuids.accessor.uuidAc50;
            var uuids = Array(if (TextUtils.isEmpty(uuid)) 0 else 1, { UUID.fromString(uuid) })
            val scanRuleConfig = BleScanRuleConfig.Builder()
                    .setServiceUuids(uuids)         // 只扫描指定的服务的设备，可选
                    .setDeviceName(true, "")         // 只扫描指定广播名的设备，可选
                    .setDeviceMac(addr)              // 只扫描指定mac的设备，可选
                    .setAutoConnect(false)      // 连接时的autoConnect参数，可选
                    .setScanTimeOut(5000)              // 扫描超时时间，可选
                    .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
        } catch (ex: java.lang.Exception) {
            LogTag.log(LogTag.tagError, "蓝牙扫描过程" + ex.message)
        }
    }

    /**
     * Starts a scan through the manager and then registers deviceFound as its scan callback.
     */
    private fun initScanListener() {
        BaseApplication.bleManager!!.scanDevices()
        DebugLog.showToast(getString(R.string.ble_tips_5))
        BaseApplication.bleManager!!.setScanCallback(deviceFound)
    }

    /**
     * Forwards every scan result with a non-null assertion on the device.
     */
    private val deviceFound: DeviceCallback = object : DeviceCallback {
        override fun onDevice(device: BleDevice?) {
            onDeviceScanned(device!!)
        }
    }

    /**数据发现 */
    @Synchronized
    fun onDeviceScanned(dev: BleDevice) {
        val bs = dev.scanRecord
        val hex = HexUtil.formatHexString(bs, false)
        LogTag.log("搜索", hex)
        if (hex.contains("0c791490")) {
            //0为左耳，1为右耳
            val leftOrRight = hex[hex.indexOf("0c791490") + 8 * 3 + 1]

            val name: String? = dev.name
            // Devices whose name contains "Secure" are ignored even when the marker matches; an
            // advert without a name is kept.
            if (name != null && name.contains("Secure")){
                return
            }

            // Only the character '0' picks the left list. Any other character goes to the right
            // list.
            if (TextUtils.equals("0", leftOrRight.toString())) { //left
                // 0
                var qo1 = DeviceInfo(dev.mac, true, dev)
                // A known MAC keeps its selection and state; only the scanned BleDevice is
                // replaced. A new device is appended without setting enabled, unlike in
                // updateDevice.
                for (i in 0 until leftDevices.size) {
                    if (TextUtils.equals(leftDevices[i].delegate.mac, qo1.mac)) {
                        leftDevices[i].delegate.device = dev
                        leftAdapter!!.notifyDataSetChanged()
                        return
                    }
                }
                LogTag.log("搜索添加", "add")
                leftDevices.add(WrappedItem((qo1)))
                leftAdapter!!.notifyDataSetChanged()

            } else { //right
                // Mirrors the left branch: a known MAC keeps its row and only gets the new
                // BleDevice, and a new one is appended without being enabled.
                var qo1 = DeviceInfo(dev.mac, false, dev)
                for (i in 0 until rightDevices.size) {
                    if (TextUtils.equals(rightDevices[i].delegate.mac, qo1.mac)) {
                        rightDevices[i].delegate.device = dev
                        rightAdapter!!.notifyDataSetChanged()
                        return
                    }
                }
                rightDevices.add(WrappedItem(qo1))
                rightAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /** 开始翻译 **/
    fun startTalk() {
        // The selection for each side is the first enabled row, or null.
        var qf1 = getSelectedItem(true)
        var qf2 = getSelectedItem(false)

        if (connectMode == RouteTypes.ConversationMode.QUES) {
            // QUES needs at least one selected side, and every selected side must be READY.
            if (qf1 == null && qf2 == null) {
                DebugLog.showToast(getString(R.string.str_near_2))
                return
            }
            if ((qf1 != null && qf1.delegate.state != DeviceState.READY) || (qf2 != null && qf2.delegate.state != DeviceState.READY)) {
                DebugLog.showToast(getString(R.string.str_near_3))
                return
            }
            //问答模式
            BaseTalkAct.startQuesAct(this, getIntent().getSerializableExtra(ExtraKeys.intentLangues1) as LanguageItem, getIntent().getSerializableExtra(ExtraKeys.intentLangues2) as LanguageItem
                    , if (qf1 != null) qf1.delegate.device!! else qf2!!.delegate.device!!, qf1 != null)
            return
        }
        // CONVS_AUTO and MEET need a selected row on both sides, and both must be READY.
        if (qf1 == null || qf2 == null) {
            DebugLog.showToast(getString(R.string.str_near_4))
            return
        }
        if (qf1.delegate.state != DeviceState.READY || qf2.delegate.state != DeviceState.READY) {
            DebugLog.showToast(getString(R.string.str_near_3))
            return
        }

        // connectMode is set only by the when in initView, and QUES has already returned, so by
        // here it is CONVS_AUTO or MEET. Both branches cancel the scan before launching.
        if (connectMode == RouteTypes.ConversationMode.CONVS_AUTO) {
            BleManager.getInstance().cancelScan()
            BaseTalkAct.startConvsAct(this, getIntent().getSerializableExtra(ExtraKeys.intentLangues1) as LanguageItem, getIntent().getSerializableExtra(ExtraKeys.intentLangues2) as LanguageItem
                    , qf1.delegate.device!!, qf2.delegate.device!!)
        } else if (connectMode == RouteTypes.ConversationMode.MEET) {
            BleManager.getInstance().cancelScan()
            BaseTalkAct.startMeetAct(this, getIntent().getSerializableExtra(ExtraKeys.intentLangues1) as LanguageItem, getIntent().getSerializableExtra(ExtraKeys.intentLangues2) as LanguageItem
                    , qf1.delegate.device!!, qf2.delegate.device!!)
        }

    }

    /** 返回左、右选择的设备 **/
    fun getSelectedItem(isLeft: Boolean): WrappedItem? {
        var devices = if (isLeft) leftDevices else rightDevices
        for (i in 0 until devices.size) {
            if (devices[i].enabled) {
                return devices[i]
            }
        }
        return null
    }

    companion object {
        /**
         * startTalk casts both language extras to LanguageItem without a null check, so they must
         * always be supplied here.
         */
        fun start(context: Context, langues1: LanguageItem, langues2: LanguageItem, modType: Int) {
            // initView maps modType to a conversation mode. The two language extras are read back
            // by startTalk.
            val intent = Intent(context, SearchNearEquipAct::class.java)
            intent.putExtra(ExtraKeys.intentModType, modType)
            intent.putExtra(ExtraKeys.intentLangues1, langues1)
            intent.putExtra(ExtraKeys.intentLangues2, langues2)
            context.startActivity(intent)
        }
    }

}
