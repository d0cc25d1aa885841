/*
 * Runs the screen where the user sets up a translated conversation. The user picks one of three
 * talk modes, a left and a right language, a voice type per side and, in the second mode, which
 * side is active. Each choice is saved in AppSettings so initView can restore it. Connection
 * updates from BaseApplication.bleManager arrive through the callback set in bindListeners and are
 * drawn by updateStatus. A primary PacketMode event opens the setup dialog when no device is
 * configured and otherwise calls startTalkWithDevices, which hands the languages and devices to
 * BaseTalkAct.navigator; the hand button opens SearchNearEquipAct instead.
 */
package com.melvilor.abtrans.ui.frag

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.clj.fastble.BleManager
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.BaseTalkAct
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.SearchNearEquipAct
import com.melvilor.basemodel.ui.BaseFrag

import unnamed.AppSettings
import unnamed.AutoSetDialog
import unnamed.CenterAnchorLayout
import unnamed.DebugLog
import unnamed.DeviceInfo
import unnamed.DeviceState
import unnamed.ExtraKeys
import unnamed.GuideArrow
import unnamed.GuideArrowAlt
import unnamed.GuideBuilder
import unnamed.GuideView
import unnamed.LanguageItem
import unnamed.LanguageRegistry
import unnamed.LayoutOffsetBase
import unnamed.LeftAnchorLayout
import unnamed.LogTag
import unnamed.OnOptionsSelectListener
import unnamed.OptionsBuilder
import unnamed.OptionsView
import unnamed.PacketMode
import unnamed.ResultListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Keeps view references and the selected indices as mutable fields. Getters with private setters
 * let code outside the fragment read the boxes, tags and layouts while only the fragment assigns
 * them.
 */
class MainTranFrag: BaseFrag() {

    companion object {
        val sideLeft = 1
        val sideRight = 2
        val permissionRequestCode = 0x02
        val gpsRequestCode = 0x03
    }

    var talk3Box : CheckBox? = null
        private set

    private var voice1Box : CheckBox? = null
    private var voice2Box : CheckBox? = null

    var talk1Box : CheckBox? = null
        private set
    var talk2Box : CheckBox? = null
        private set
    var leftBox : CheckBox? = null
        private set
    var rightBox : CheckBox? = null
        private set

    var leftVideoLayout : LinearLayout? = null
        private set
    var rightVideoLayout : LinearLayout? = null
        private set
    private var langLayout : LinearLayout? = null
    private var bleLayout : RelativeLayout? = null

    private var leftImage : ImageView? = null
    private var rightImage : ImageView? = null

    var leftTag : TextView? = null
        private set
    var rightTag : TextView? = null
        private set
    private var leftStatus : TextView? = null
    private var rightStatus : TextView? = null

    private var handButton : TextView? = null
    var leftLangText : TextView? = null
        private set
    var rightLangText : TextView? = null
        private set

    /**
     * Last code passed to updateStatus for each side; both stay DeviceState.UNSET until the first
     * connect callback arrives.
     */
    private var leftStatusCode = DeviceState.UNSET
    private var rightStatusCode = DeviceState.UNSET

    private var subDialog : AutoSetDialog? = null
    var guideHelper : GuideBuilder? = null
        private set

    private val defaultTitle = "新建对话"

    /**
     * Copy of LanguageRegistry.manager.languageList. leftLangIndex and rightLangIndex are
     * positions in it, so it must be filled before either index is used with get.
     */
    val langList = ArrayList<LanguageItem>()

    var leftLangIndex = 0
    var rightLangIndex = 0

    /**
     * Holds ExtraKeys.flagZero when the matching voice box is checked and flagOne otherwise; it is
     * copied onto the LanguageItem just before a session or search starts.
     */
    private var leftVoiceType = 0
    private var rightVoiceType = 0

    override fun getLayoutId(): Int {
        return R.layout.frag_main_tran
    }

    /**
     * Registers for events, then on the first call finds every view, restores the saved choices
     * and wires the listeners. Every later method dereferences these views with !!, so they depend
     * on this having run.
     */
    override fun initView(view: View) {
        LogTag.log("Act状态","Tran初始")

        // EventBus throws when an already registered subscriber registers again, so the check lets
        // initView run more than once.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

        // Views are only looked up on the first call
        if (langLayout == null) {

            leftVideoLayout = view.findViewById(R.id.mLLVideo1)
            rightVideoLayout = view.findViewById(R.id.mLLVideo2)
            langLayout = view.findViewById(R.id.mLLLangues)
            bleLayout = view.findViewById(R.id.mRlBle)

            leftImage = view.findViewById(R.id.mIvLeft)
            leftTag = view.findViewById(R.id.mTvTag1)
            rightTag = view.findViewById(R.id.mTvTag2)
            rightImage = view.findViewById(R.id.mIvRight)
            leftStatus = view.findViewById(R.id.mTvLeft)
            rightStatus = view.findViewById(R.id.mTvRight)
            handButton = view.findViewById(R.id.mTvHand)
            leftLangText = view.findViewById(R.id.mTvLangues1)
            rightLangText = view.findViewById(R.id.mTvLangues2)

            leftBox = view.findViewById(R.id.mBoxLeft)
            rightBox = view.findViewById(R.id.mBoxRight)
            talk1Box = view.findViewById(R.id.mBoxTalk1)
            talk2Box = view.findViewById(R.id.mBoxTalk2)
            talk3Box = view.findViewById(R.id.mBoxTalk3)
            voice1Box = view.findViewById(R.id.mBoxVoide1)
            voice2Box = view.findViewById(R.id.mBoxVoide2)

            LanguageRegistry.manager.refreshDescriptions()
            var stringBuilder = getRes(R.string.str_new_conv)

            setTitle(stringBuilder);

            leftLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues1, 0)
            rightLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues2, 1)

            leftVoiceType = AppSettings.getInstance().getInt(ExtraKeys.initSex1, ExtraKeys.flagZero)
            rightVoiceType = AppSettings.getInstance().getInt(ExtraKeys.initSex2, ExtraKeys.flagZero)

            // A stored flagZero, which is also the default, checks the box; any other stored value
            // leaves it unchecked.
            voice1Box!!.setChecked(leftVoiceType == ExtraKeys.flagZero)
            voice2Box!!.setChecked(rightVoiceType == ExtraKeys.flagZero);

            // A stored flagNone, which is also the default, selects the first mode, flagOne the
            // second and flagTwo the third; any other value leaves all three unchecked. Only the
            // checked state is restored here, not the visibility and tag texts that the click
            // listeners set.
            val btnType = AppSettings.getInstance().getInt(ExtraKeys.initType, ExtraKeys.flagNone)
            if (btnType == ExtraKeys.flagNone) {
                talk1Box!!.setChecked(true);
            } else if (btnType == ExtraKeys.flagOne) {
                talk2Box!!.setChecked(true);
            } else if (btnType == ExtraKeys.flagTwo) {
                talk3Box!!.setChecked(true);
            }

            stringBuilder = getRes(R.string.str_new_conv_sub)

            // Tapping the subtitle sets the three help flags to true and replays the guide, with
            // its sixth step anchored on the activity's mIvAdd image; the cast requires mActivity
            // to be a MainActivity.
            setSubTitle(stringBuilder) { v: View ->
                AppSettings.getInstance().putBoolean(ExtraKeys.initHelpAuto, true);
                AppSettings.getInstance().putBoolean(ExtraKeys.initHelpQues, true);
                AppSettings.getInstance().putBoolean(ExtraKeys.initHelpMeet, true);

                showGuide((mActivity as MainActivity).findViewById<ImageView>(R.id.mIvAdd))
            }

            langList.clear()
            langList.addAll(LanguageRegistry.manager.languageList)

            // Stored indices are used without a range check, so each one must lie inside langList
            // or get throws IndexOutOfBoundsException.
            leftLangText!!.setText(langList.get(leftLangIndex).description)
            rightLangText!!.setText(langList.get(rightLangIndex).description)

            bindListeners()

            // initBle runs before the support check, so BleManager is configured even when BLE
            // turns out to be unsupported.
            initBle();

            if (!BleManager.getInstance().isSupportBle) {
                DebugLog.show(getRes(R.string.str_ble_cants))
                return
            } else {
                // When Bluetooth is off, only the enable request and a notice are issued here;
                // onResume repeats the request on every resume.
                if (!BleManager.getInstance().isBlueEnable) {
                    BleManager.getInstance().enableBluetooth()
                    DebugLog.show(getRes(R.string.str_ble_ing))
                    return
                }
            }
        }
    }

    /**
     * Receives PacketMode events from EventBus. The primary mode runs the start checks in order:
     * permissions, distinct languages, then the setup dialog or startTalkWithDevices. Any other
     * mode only asks bleManager to check permissions.
     */
    @Subscribe
    public fun startTran(bean: PacketMode) {
        if (bean.mode == PacketMode.primaryMode) {
            try {
                // apply makes bleManager the receiver of checkPermissions; because apply is
                // inline, the returns inside it leave startTran itself.
                BaseApplication.bleManager!!.apply {
                    if (this.checkPermissions(mActivity)) {

                        // In modes 1 and 2, equal indices show a notice and stop the start.
                        if (talk1Box!!.isChecked) {
                            if (leftLangIndex == rightLangIndex) {
                                DebugLog.show(getRes(R.string.str_new_cant));
                                return
                            }
                        } else if (talk2Box!!.isChecked) {
                            if (leftLangIndex == rightLangIndex) {
                                DebugLog.show(getRes(R.string.str_new_cant));
                                return
                            }
                        }

                        // A configuredCount of 0 means no device is set up yet, so the user is
                        // sent to the setup dialog instead of starting a session.
                        if (BaseApplication.bleManager!!.configuredCount == 0) {
                            showSubDialog()
                        } else {
                            startTalkWithDevices();
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the checks above are logged rather than passed back to the
                // EventBus dispatcher; the else branch below sits outside this try.
                LogTag.log(LogTag.tag, e.toString())
            }

        } else {
            BaseApplication.bleManager!!.checkPermissions(mActivity)
        }
    }

    /**
     * Stores the code for one side, then sets that side's status text to the side name followed by
     * the state text and swaps its icon.
     */
    public fun updateStatus(code: Int, isLeft: Boolean) {
        if (isLeft) this.leftStatusCode = code else this.rightStatusCode = code;

        val tv = if(isLeft) leftStatus else rightStatus
        val it = if(isLeft) leftImage else rightImage
        val dname = if(isLeft) R.string.str_step3_sta_left else R.string.str_step3_sta_right

        val displayName = getResources().getText(dname).toString()

        // Example: isLeft true with CONNECTED shows the left name plus the success text and
        // icon_phone_left_big. CONNECTING uses the in-progress icon, while DISCONNECTED,
        // CONNECT_FAILED and UNSET share the x icon with different texts. Any other code is stored
        // but leaves the text and icon unchanged.
        if (code == DeviceState.CONNECTING) {
            tv!!.text = displayName + getResources().getText(R.string.str_step3_sta_ing).toString()
            it!!.setImageResource(if(isLeft) R.drawable.icon_phone_left_ing_big else R.drawable.icon_phone_right_ing_big)
        } else if (code == DeviceState.DISCONNECTED) {
            tv!!.text = displayName + getResources().getText(R.string.str_step3_sta_break).toString()
            it!!.setImageResource(if(isLeft) R.drawable.icon_phone_left_x_big else R.drawable.icon_phone_right_x_big)
        } else if (code == DeviceState.CONNECT_FAILED) {
            tv!!.text = displayName + getResources().getText(R.string.str_step3_sta_fail).toString()
            it!!.setImageResource(if(isLeft) R.drawable.icon_phone_left_x_big else R.drawable.icon_phone_right_x_big)
        } else if (code == DeviceState.UNSET) {
            tv!!.text = displayName + getResources().getText(R.string.str_step3_sta_none).toString()
            it!!.setImageResource(if(isLeft) R.drawable.icon_phone_left_x_big else R.drawable.icon_phone_right_x_big)
        } else if(code == DeviceState.CONNECTED){
            tv!!.text = displayName + getResources().getText(R.string.str_step3_sta_suc).toString()
            it!!.setImageResource(if(isLeft) R.drawable.icon_phone_left_big else R.drawable.icon_phone_right_big)
        }
    }

    private var hasSearched = false;

    /**
     * Builds the two LanguageItems for the current indices, copies in the voice types and opens
     * SearchNearEquipAct with the type of the checked mode.
     */
    fun launchSearch() {
        val langues1 = langList[leftLangIndex]
        val langues2 = langList[rightLangIndex]

        langues1.applyFrom(langues2)
        langues2.applyFrom(langues1)

        // voiceType is set on the objects held inside langList, so the list keeps these values
        // after the call. When both indices are equal, both names refer to the same item.
        langues1.voiceType = leftVoiceType
        langues2.voiceType = rightVoiceType

        hasSearched = true;

        // The first mode maps to modType1 and the second to modType2, and both reject two items
        // whose names match under TextUtils.equals. Every other state maps to modType3, which
        // accepts the same language on both sides.
        var type = ExtraKeys.modType1;
        if (talk1Box!!.isChecked) {
            type = ExtraKeys.modType1
            if (TextUtils.equals(langues1.name, langues2.name)) {
                DebugLog.show(getRes(R.string.str_new_cant))
                return
            }
        } else if (talk2Box!!.isChecked) {
            type = ExtraKeys.modType2

            if (TextUtils.equals(langues1.name, langues2.name)) {
                DebugLog.show(getRes(R.string.str_new_cant))
                return
            }
        } else {
            type = ExtraKeys.modType3
        }

        SearchNearEquipAct.start(mActivity!!, langues1, langues2, type)
    }

    /**
     * Wires every click listener and the connect callback; it must run after the lookups in
     * initView.
     */
    fun bindListeners() {

        // The three mode boxes work as a radio group. Each click checks its own box and clears the
        // other two, sets the side boxes' and video layouts' visibility and the tag texts, reloads
        // that mode's language indices and saves the mode flag.
        talk1Box!!.setOnClickListener {
            talk1Box!!.setChecked(true)
            talk2Box!!.setChecked(false)
            talk3Box!!.setChecked(false)
            leftBox!!.setVisibility(View.GONE)
            rightBox!!.setVisibility(View.GONE)
            leftVideoLayout!!.setVisibility(View.VISIBLE)
            rightVideoLayout!!.setVisibility(View.VISIBLE)
            leftTag!!.setText(getRes(R.string.str_step2_left))
            rightTag!!.setText(getRes(R.string.str_step2_right))

            refreshLangues()

            AppSettings.getInstance().putInt(ExtraKeys.initType, ExtraKeys.flagNone)
        }

        // The second mode is the only one that shows leftBox and rightBox; startTalkWithDevices
        // uses them to choose a single device.
        talk2Box!!.setOnClickListener {
            talk1Box!!.setChecked(false)
            talk2Box!!.setChecked(true)
            talk3Box!!.setChecked(false)
            leftBox!!.setVisibility(View.VISIBLE)
            rightBox!!.setVisibility(View.VISIBLE)
            leftVideoLayout!!.setVisibility(View.VISIBLE)
            rightVideoLayout!!.setVisibility(View.VISIBLE)
            leftTag!!.setText(getRes(R.string.str_step2_ear))
            rightTag!!.setText(getRes(R.string.str_step2_phone))

            refreshLangues()

            AppSettings.getInstance().putInt(ExtraKeys.initType, ExtraKeys.flagOne)
        }

        talk3Box!!.setOnClickListener {
            talk1Box!!.setChecked(false)
            talk2Box!!.setChecked(false)
            talk3Box!!.setChecked(true)
            leftBox!!.setVisibility(View.GONE)
            rightBox!!.setVisibility(View.GONE)
            // INVISIBLE hides the video layouts but keeps their space in the layout;
            // refreshLangues then switches to the Meet language keys.
            leftVideoLayout!!.setVisibility(View.INVISIBLE)
            rightVideoLayout!!.setVisibility(View.INVISIBLE)
            leftTag!!.setText(getRes(R.string.str_step2_left))
            rightTag!!.setText(getRes(R.string.str_step2_right))

            refreshLangues()

            AppSettings.getInstance().putInt(ExtraKeys.initType, ExtraKeys.flagTwo)
        }

        // launchSearch runs only when checkPermissions returns true.
        handButton!!.setOnClickListener {
            if (BaseApplication.bleManager!!.checkPermissions(mActivity)) {
                launchSearch()
            }
        }

        // leftBox and rightBox are kept mutually exclusive by hand; clicking the box that is
        // already checked leaves it checked, because the listener sets it to true after the
        // toggle.
        leftBox!!.setOnClickListener { v ->
            leftBox!!.setChecked(true)
            rightBox!!.setChecked(false)
        }

        rightBox!!.setOnClickListener { v ->
            leftBox!!.setChecked(false)
            rightBox!!.setChecked(true)
        }

        // Each voice box stores its state under the key initView reads it from.
        voice1Box!!.setOnClickListener {
            leftVoiceType = if (voice1Box!!.isChecked) ExtraKeys.flagZero else ExtraKeys.flagOne
            AppSettings.getInstance().putInt(ExtraKeys.initSex1, leftVoiceType)
        }

        voice2Box!!.setOnClickListener {
            rightVoiceType = if (voice2Box!!.isChecked) ExtraKeys.flagZero else ExtraKeys.flagOne
            AppSettings.getInstance().putInt(ExtraKeys.initSex2, rightVoiceType)
        }

        leftLangText!!.setOnClickListener { v ->
            showLeftLangPicker()
        }

        rightLangText!!.setOnClickListener { v ->
            showRightLangPicker()
        }

        // Replaces any connect callback bleManager held before; onDestroy clears it with null.
        BaseApplication.bleManager!!.setConnectCallback(object : ResultListener {
            override fun onResult(ble: DeviceInfo, msg: String) {
                LogTag.log("蓝牙服务", ble.toString())
                // The device's state is passed on as the status code for its side.
                updateStatus(ble.state, ble.isLeft)
            }
        })

    }

    fun checkAllowed(code : Int): Boolean {
        // Shows the cant_girl notice and returns false for codes 4, 13 and 14, and returns true
        // for every other code. The pickers call it after the index is already saved, so it only
        // warns.
        if (code == 4 || code == 13 || code == 14) {
            DebugLog.show(getRes(R.string.cant_girl))
            return false;
        }
        return true;
    }

    /**
     * The third mode reads the Meet keys with 0 as the default for both sides. The other modes
     * read initLangues1 and initLangues2 with defaults 0 and 1, so a fresh install starts with two
     * different languages.
     */
    fun refreshLangues() {
        if (talk3Box!!.isChecked) {
            leftLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues1Meet, 0);
            rightLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues2Meet, 0);
        } else {
            leftLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues1, 0);
            rightLangIndex = AppSettings.getInstance().getInt(ExtraKeys.initLangues2, 1);
        };

        leftLangText!!.setText(langList.get(leftLangIndex).description)
        rightLangText!!.setText(langList.get(rightLangIndex).description)
    }

    fun initBle() {
        // Initialises the FastBle BleManager with the application instance. Each failed connect is
        // retried up to 3 times 5000 ms apart, each connect attempt times out after 6000 ms and
        // each operation after 10000 ms.
        BleManager.getInstance().init(BaseApplication.appInstance)
        BleManager.getInstance().enableLog(true)
            .setReConnectCount(3, 5000L)
            .setConnectOverTime(6000L)
            .setOperateTimeout(10000)
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks again to turn Bluetooth on if it is off.
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogTag.log("Act状态", "Tran结束")

        // Unregistered here to balance the register in initView, and the manager's connect
        // callback is taken back. Exceptions from the calls below are ignored so destroy always
        // completes.
        EventBus.getDefault().unregister(this)
        BaseApplication.bleManager!!.setConnectCallback(null)
        try {
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().destroy()
        } catch (e: Exception) {
        }
    }


    /**
     * Reads both devices from bleManager and checks the ones the mode needs. It then prepares the
     * language items as launchSearch does and opens the matching talk screen through
     * BaseTalkAct.navigator.
     */
    fun startTalkWithDevices() {
        var leftDevice = BaseApplication.bleManager!!.leftDevice.device
        var rightDevice = BaseApplication.bleManager!!.rightDevice.device

        // Modes 1 and 3 need both devices. Mode 2 checks only the side selected by leftBox or
        // rightBox. Each missing device is reported as that side's name plus the disconnected
        // text.
        if (talk1Box!!.isChecked || talk3Box!!.isChecked) {
            if (leftDevice == null) {
                DebugLog.show(getRes(R.string.left) + getRes(R.string.str_step3_sta_break))
                return
            } else if (rightDevice == null) {
                DebugLog.show(getRes(R.string.right) + getRes(R.string.str_step3_sta_break))
                return
            }
        } else if (talk2Box!!.isChecked) {
            if (leftBox!!.isChecked) {
                if (leftDevice == null) {
                    DebugLog.show(getRes(R.string.left) + getRes(R.string.str_step3_sta_break))
                    return
                }
            } else {
                if (rightDevice == null) {
                    DebugLog.show(getRes(R.string.right) + getRes(R.string.str_step3_sta_break))
                    return
                }
            }
        }

        val langues1 = langList[leftLangIndex]
        val langues2 = langList[rightLangIndex]

        langues1.applyFrom(langues2)
        langues2.applyFrom(langues1)

        langues1.voiceType = leftVoiceType
        langues2.voiceType = rightVoiceType

        hasSearched = true;

        // Modes 1 and 3 pass both devices. Mode 2 passes only the device on the checked side, plus
        // leftBox.isChecked so the screen knows which side that is. When no mode box is checked,
        // nothing is started.
        if (talk1Box!!.isChecked) {
            BaseTalkAct.navigator.startConvsAct(mActivity!!, langues1, langues2, leftDevice!!, rightDevice!!)
        } else if (talk2Box!!.isChecked) {
            BaseTalkAct.navigator.startQuesAct(mActivity!!, langues1, langues2, if (leftBox!!.isChecked) leftDevice!! else rightDevice!!, leftBox!!.isChecked)
        } else if (talk3Box!!.isChecked) {
            BaseTalkAct.navigator.startMeetAct(mActivity!!, langues1, langues2, leftDevice!!, rightDevice!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request 0x01 with RESULT_OK is handled; every other result is left to the
        // superclass.
        if (requestCode == 0x01) {
            if (resultCode == Activity.RESULT_OK) {
                val msg = data?.getStringExtra("codedContent");
                if (!TextUtils.isEmpty(msg) && msg!!.contains("/")) {
                    // The scanned content holds two addresses separated by "/"; other content is ignored
                    val left = msg!!.substring(0, msg.indexOf("/"));
                    val right = msg.substring(msg.indexOf("/") + 1);

                    // Both halves are saved under the keys for the two sides. The setup dialog is
                    // then dismissed if it exists, and the system Bluetooth settings are opened.
                    AppSettings.getInstance().putString(ExtraKeys.initBle1, left);
                    AppSettings.getInstance().putString(ExtraKeys.initBle2, right);

                    subDialog?.dismiss()

                    openBluetoothSettings();
                }
            }
        }
    }



    /**
     * Creates the setup dialog on the first call and keeps the result of showAndGet. A later call
     * shows it again only when it is not already showing. Nearby search runs launchSearch and then
     * opens the Bluetooth settings; the scan-code choice does nothing here.
     */
    fun showSubDialog() {
        if (subDialog == null) {
            subDialog = AutoSetDialog.create(mActivity!!)
                .setCancelText(getString(R.string.str_step3_sub))!!
                .setSelectListener(object : AutoSetDialog.SelectListener {
                    override fun onSearchNearby() {
                        launchSearch();

                        openBluetoothSettings();
                    }

                    override fun onScanCode() {
                    }
                })!!
                .showAndGet()
        } else if (!subDialog!!.isShowing) {
            subDialog!!.showAndGet()
        }
    }

    fun openBluetoothSettings() {
        // Opens the system Bluetooth settings screen and then shows the tips_system notice.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

        startActivity(intent);

        DebugLog.show(getRes(R.string.tips_system))
    }

    fun showGuide(view : View){
        // Tints the status bar with the tip colour, then builds a seven-step guide over the mode
        // boxes, the language row, the Bluetooth row, the passed view and the hand button. The
        // dismiss listener sets the status bar back to main_color.
        setStatusBarColor(R.color.main_color_tips, mActivity)

        guideHelper = GuideBuilder(mActivity)
            .addStep(talk1Box, R.layout.info_helper_1, LayoutOffsetBase(0f), GuideArrow())
            .addStep(talk2Box, R.layout.info_helper_2, LeftAnchorLayout(0f, -100f), GuideArrow())
            .addStep(talk3Box, R.layout.info_helper_3,LayoutOffsetBase(0f), GuideArrow())
            .addStep(langLayout, R.layout.info_helper_4,CenterAnchorLayout(0f, -260f), GuideArrow())
            .addStep(bleLayout, R.layout.info_helper_5,CenterAnchorLayout(0f, -260f), GuideArrow())
            .addStep(view, R.layout.info_helper_6, CenterAnchorLayout(0f, -280f), GuideArrowAlt())
            .addStep(handButton, R.layout.info_helper_7,LayoutOffsetBase(0f), GuideArrow())
            .setAutoRemove(false)
            .enableNext()
            .setOnShowListener(object : GuideView.GuideShowListener{
                // The show listener moves to the next step as soon as the guide appears.
                override fun onShow(){
                   guideHelper!!.next()
                }
            })
            .setOnDismissListener(object : GuideView.GuideDismissListener{
                override fun onDismiss(){
                    setStatusBarColor(R.color.main_color, mActivity);
                }
            })

        // guideHelper is assigned before show runs, which the show listener's !! depends on.
        guideHelper!!.show()
    }

    /**
     * Each picker is built once on first use and then reused; later opens only set the selected
     * option before showing.
     */
    private var leftPicker : OptionsView<LanguageItem>? = null
    private var rightPicker : OptionsView<LanguageItem>? = null

    /**
     * 语言选择器
     */
    fun showLeftLangPicker() {
        // Refills langList from the registry before showing. Outside the third mode, picking the
        // right side's index shows str_new_cant and keeps the old choice. Otherwise the index is
        // saved under initLangues1Meet in the third mode or initLangues1 in the others, and the
        // label is updated.
        langList.clear()
        langList.addAll(LanguageRegistry.manager.languageList)

        if (leftPicker == null) {
            leftPicker = OptionsBuilder(mActivity, object: OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                    if (options1 == rightLangIndex && (!talk3Box!!.isChecked)) {
                        DebugLog.show(getRes(R.string.str_new_cant))
                        return
                    }

                    leftLangIndex = options1

                    if (talk3Box!!.isChecked) {
                        AppSettings.getInstance().putInt(ExtraKeys.initLangues1Meet, leftLangIndex)
                    } else {
                        AppSettings.getInstance().putInt(ExtraKeys.initLangues1, leftLangIndex)
                    }

                    leftLangText!!.setText(langList[options1].description)
                    checkAllowed(leftLangIndex)

                }
            }).setTitleText(getRes(R.string.str_new_langues))
                .setTextSize(24).setHighlightColor(getResources().getColor(R.color.main_color_s))
                .setBackgroundColor(getResources().getColor(R.color.bg_empty_color)).setTitleBackgroundColor(getResources().getColor(R.color.main_color))
                .setTitleColor(getResources().getColor(R.color.white)).setSubmitColor(getResources().getColor(R.color.white))
                .setCancelColor(getResources().getColor(R.color.white)).setCenterTextColor(getResources().getColor(R.color.main_color))
                .setCyclic(false).setDialogMode(false).build()

            // setItems runs only when the picker is created, so the picker shows langList as it
            // was filled at that moment.
            leftPicker!!.setItems(langList)
        }

        leftPicker!!.setSelectedOption(leftLangIndex)
        leftPicker!!.show()
    }

    /**
     * Mirrors the left picker with the sides swapped. It does not refill langList, and it also
     * passes rightLangIndex to setSelectedIndex in the builder.
     */
    fun showRightLangPicker() {
        if (rightPicker == null) {
            rightPicker = OptionsBuilder(mActivity, object: OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                    if (options1 == leftLangIndex && !talk3Box!!.isChecked) {
                        DebugLog.show(getRes(R.string.str_new_cant))
                        return
                    }

                    rightLangIndex = options1

                    if (talk3Box!!.isChecked) {
                        AppSettings.getInstance().putInt(ExtraKeys.initLangues2Meet, rightLangIndex)
                    } else {
                        AppSettings.getInstance().putInt(ExtraKeys.initLangues2, rightLangIndex)
                    }

                    rightLangText!!.setText(langList[options1].description)
                    checkAllowed(rightLangIndex)
                }
            }).setTitleText(getRes(R.string.str_new_langues))
                .setTextSize(24).setHighlightColor(getResources().getColor(R.color.main_color_s)).setSelectedIndex(rightLangIndex)
                .setBackgroundColor(getResources().getColor(R.color.bg_empty_color)).setTitleBackgroundColor(getResources().getColor(R.color.main_color))
                .setTitleColor(getResources().getColor(R.color.white)).setSubmitColor(getResources().getColor(R.color.white))
                .setCancelColor(getResources().getColor(R.color.white)).setCenterTextColor(getResources().getColor(R.color.main_color))
                .setCyclic(false).setDialogMode(false).build()

            rightPicker!!.setItems(langList)
        }

        rightPicker!!.setSelectedOption(rightLangIndex)
        rightPicker!!.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
