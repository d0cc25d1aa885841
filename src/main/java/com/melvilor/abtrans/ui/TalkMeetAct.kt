/*
 * Runs a face-to-face conversation screen for a left and a right earpiece, each feeding its own
 * ApmProcessor, and streams the captured audio to a SpeechTranslateClient. initBottomLayout wires
 * everything in order: views, click handlers, a UI reset, a deferred translator connection, device
 * and audio listeners, and then a first-run guide. Decoded earpiece audio is posted to the UI
 * thread into each processor. With exactly one side box checked, that side's raw capture frames
 * are sent directly; with both checked, segments go to a DualChannelRouter, whose callbacks use
 * the shared state field to send start and end chunks. Translated audio batches are split and fed
 * back into both processors as render frames, and control bytes from the earpieces switch sides,
 * enable rendering or update battery icons.
 */
package com.melvilor.abtrans.ui

import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.TalkListAdapter
import java.io.IOException
import unnamed.AudioLogger
import unnamed.AppSettings
import unnamed.BleConnectConfig
import unnamed.ByteChunk
import unnamed.ByteShortConverter
import unnamed.CenterAnchorLayout
import unnamed.CounterDialog
import unnamed.DualChannelRouter
import unnamed.ApmProcessor
import unnamed.EquipListener
import unnamed.ExtraKeys
import unnamed.GuideArrow
import unnamed.GuideBuilder
import unnamed.GuideView
import unnamed.LogTag
import unnamed.RouteTypes
import unnamed.SpeechTranslateClient
import unnamed.TranslateCallback
import unnamed.TranslateClientBase

/**
 * @desc 面对面
 */
class TalkMeetAct : BaseTalkAct() {
    /**
     * initBottomLayout looks up its views by id inside this layout, so the ids it uses must exist
     * here.
     */
    override fun getBottomLayoutId(): Int {
        return R.layout.act_inject_meet
    }

    private var rootView: View? = null
    /**
     * Replaces the view that showGuide passes as the guide's target; initBottomLayout also sets it
     * from the view it is given.
     */
    fun setMView(view: View?) {
        this.rootView = view
    }

    private var initialized = true
    /**
     * Gets segments only from the two onSegment listeners, which feed it only while both boxes are
     * checked, and reports back through the listener set in bindAudioListeners.
     */
    private val audioPipeline = DualChannelRouter()
    fun getAudioPipeline() = audioPipeline

    private var boxLeft: CheckBox? = null
    fun getBoxLeft() = boxLeft
    private var boxRight: CheckBox? = null
    fun getBoxRight() = boxRight

    /**
     * One processor per ear. Decoded earpiece audio enters through processCapture and translated
     * playback through addRenderFrame, and each processor's FrameListener callbacks decide what is
     * sent for translation.
     */
    private val leftChannel = ApmProcessor("左耳")
    private val rightChannel = ApmProcessor("右耳")

    fun getLeftChannel() = leftChannel
    fun getRightChannel() = rightChannel
    private var powerLeft: ImageView? = null
    private var powerRight: ImageView? = null
    private var passLeft: ImageView? = null
    fun getPassLeft() = passLeft
    private var passRight: ImageView? = null
    fun getPassRight() = passRight
    private var autoText: TextView? = null
    private var languageLeft: ImageView? = null
    private var languageRight: ImageView? = null
    private var autoIcon: ImageView? = null
    /**
     * Every send path in the capture and segment listeners checks this flag, so nothing reaches
     * the translator until the auto icon turns capture on.
     */
    private var videoGetting = false
    fun isVideoGetting() = videoGetting
    /**
     * initTranEngine creates this later, from a posted task, so it is still null while
     * initBottomLayout runs. The send paths dereference it with !!.
     */
    private var tranEngine: SpeechTranslateClient? = null
    fun getTranEngine() = tranEngine

    /**
     * Shared by both router callbacks in bindAudioListeners. It holds one of the DualChannelRouter
     * codes and decides whether a start chunk or an end chunk is sent.
     */
    private var state = 0
    private var bleMode = BleMode.NONE
    private var leftSpeaking2 = false
    private var rightSpeaking2 = false

    private var guideBuilder: GuideBuilder? = null

    fun bindEquipment() {
        // The listener is installed before the two startAudioStream calls below, so callbacks from
        // either stream find it in place.
        talkManager!!.setListener(object : EquipListener {
            override fun onStateChanged(equipBean: BleConnectConfig) {
                //更新耳机状态
                counterDialog?.setSingle(equipBean)
            }

            override fun onError(msg: String) {
                // Any device error closes the screen.
                finish()
            }

            override fun onDataReceived(data: ByteArray, equipBean: BleConnectConfig) {
                handleEquipData(data, equipBean)
            }

            // Routes decoded samples by the equip's side. An equip whose location is neither LEFT
            // nor RIGHT is dropped.
            override fun onAudioDecoded(decodeData: ShortArray, equipBean: BleConnectConfig) {
                if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                    runOnUiThread {
                        // Each side takes this value from its own equip's readTimeout: 40 when it is 1,
                        // else 100. Posting to the UI thread runs the two sides' captures one at a
                        // time, on the thread that owns the check boxes read in the capture
                        // listeners.
                        var den =
                            if (leftEquip!!.readTimeout == 1) 40 else 100
                        leftChannel.processCapture(ByteShortConverter.toByteArray(decodeData), den)
                    }
                } else if (equipBean.location == RouteTypes.ChannelSide.RIGHT) {
                    runOnUiThread {
                        var den =
                            if (rightEquip!!.readTimeout == 1) 40 else 100
                        rightChannel.processCapture(ByteShortConverter.toByteArray(decodeData), den)
                    }
                }
            }
        })
        talkManager!!.startAudioStream(leftEquip!!)
        talkManager!!.startAudioStream(rightEquip!!)
    }

    /**
     * Views are looked up first because bindClickListeners, resetUi and the later steps
     * dereference them with !!. A null view leaves the screen unbound.
     */
    override fun initBottomLayout(view: View?) {
        if (view != null) {
            rootView = view
            boxLeft = view.findViewById(R.id.mBoxLeft)
            boxRight = view.findViewById(R.id.mBoxRight)
            passLeft = view.findViewById(R.id.mIvPassLeft)
            passRight = view.findViewById(R.id.mIvPassRight)
            autoText = view.findViewById(R.id.mTvAuto)
            languageLeft = view.findViewById(R.id.mIvLanguesLeft)
            languageRight = view.findViewById(R.id.mIvLanguesRight)
            autoIcon = view.findViewById(R.id.mIvAuto)
            powerLeft = view.findViewById(R.id.mIvPowerLeft)
            powerRight = view.findViewById(R.id.mIvPowerRight)
            // Besides the click handlers, this creates counterDialog and posts the opening
            // message. resetUi then puts capture and both indicators in their idle state.
            bindClickListeners()
            resetUi()
            // Handler() uses the current thread's Looper. Posting runs the translator connection
            // after this setup returns, and the null check in initTranEngine stops a second call
            // from reconnecting.
            Handler().post { initTranEngine() }
            languageLeft!!.setImageResource(getLanguageIcon(leftEquip!!))
            languageRight!!.setImageResource(getLanguageIcon(rightEquip!!))
            bindEquipment()
            bindAudioListeners()
            showVideoIcon()
            // 首次进入时显示引导
            if (AppSettings.getInstance().getBoolean(ExtraKeys.initHelpMeet)) {
                Handler().postDelayed({
                    // The flag is cleared inside the delayed block, before showGuide runs, so the
                    // guide is shown only once.
                    AppSettings.getInstance().put(ExtraKeys.initHelpMeet, false)
                    showGuide()
                }, 100L)
            }
        }
    }

    /**
     * skipMemoryCache(true) reloads the drawable on every call instead of taking it from the
     * memory cache. setVideoGetting(false) calls this to restore the start icon.
     */
    fun showVideoIcon() {
        Glide.with(this)
            .load(R.drawable.icon_get_video)
            .dontAnimate()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(autoIcon!!)
    }

    fun getState() = state
    fun setState(c: Int) {
        state = c
    }

    /**
     * Turns capture off and sets both pass indicators to the idle image. It leaves the check
     * boxes, the battery icons and the translator as they are.
     */
    fun resetUi() {
        videoGetting = false
        bleMode = BleMode.NONE
        rightSpeaking2 = false
        leftSpeaking2 = false

        passLeft!!.visibility = View.VISIBLE
        passLeft!!.setImageResource(
            R.drawable.cir_pass_out
        )
        passRight!!.visibility = View.VISIBLE
        passRight!!.setImageResource(
            R.drawable.cir_pass_out
        )
        languageLeft!!.visibility = View.VISIBLE
        languageRight!!.visibility = View.VISIBLE

        autoIcon!!.visibility = View.VISIBLE
        autoText!!.visibility = View.VISIBLE
    }

    /**
     * Runs at most once per instance, because of the null guard. connect gets both equips before
     * the event listener is registered.
     */
    fun initTranEngine() {
        if (tranEngine != null) return
        tranEngine = SpeechTranslateClient(this, this)
        tranEngine!!.connect(leftEquip!!, rightEquip!!)
        tranEngine!!.setEventListener(
            object : TranslateCallback {
                @Throws(IOException::class)
                override fun onResult(
                    index: Long,
                    tranStr: String,
                    duration: Float,
                    equipBean: BleConnectConfig
                ) {
                    // The list entry is ordered by the equip's resultIndex, not by the index
                    // argument. The boolean is true for any side other than LEFT, so a RIGHT
                    // result passes true.
                    if (!TextUtils.isEmpty(tranStr)) {
                        addTranslation(
                            equipBean.resultIndex,
                            tranStr, duration,
                            equipBean.location != RouteTypes.ChannelSide.LEFT, equipBean.mode!!
                        )
                    } else {
                        //第四种语音提示
                        var tips = getString(R.string.ble_tips_4)
                        addWrongMsg(tips)
                    }
                }

                // Translation errors are ignored; only disconnects and empty results reach the
                // message list.
                override fun onError(index: Long, info: String) {
                }

                override fun onDisconnect(info: String) {
                    addWrongMsg(info)
                }
            })
    }

    fun showGuide() {
        // The status bar takes the tips color while the guide is up, and onDismiss below restores
        // main_color. The steps highlight the auto icon, then the left box, then the right box.
        setStatusBarColor(R.color.main_color_tips, this)
        guideBuilder = GuideBuilder(this)
            .setTargetView(rootView)
            .addStep(
                autoIcon,
                R.layout.info_helper_ques,
                CenterAnchorLayout(0f, -260f),
                GuideArrow()
            )
            .addStep(
                boxLeft,
                R.layout.info_helper_empty,
                CenterAnchorLayout(0f, 0f),
                GuideArrow()
            )
            .addStep(
                boxRight,
                R.layout.info_helper_empty,
                CenterAnchorLayout(0f, 0f),
                GuideArrow()
            )
            .setOnDismissListener(object : GuideView.GuideDismissListener {

                override fun onDismiss() {
                    setStatusBarColor(R.color.main_color, this@TalkMeetAct)
                }

            })

        guideBuilder!!.show()
    }

    /**
     * bindClickListeners passes str_conve_1 as info, so the fallback text is used only by the auto
     * icon toggle, where true posts str_conve_2 and false posts str_conve_3.
     */
    fun addMessage(isStart: Boolean, info: String = "") {
        val msg = getString(if (isStart) R.string.str_conve_2 else R.string.str_conve_3)
        // An empty info falls back to the start or stop text. Start and stop messages use
        // the notice and error ids.
        addWrongMsg(
            if (TextUtils.isEmpty(info)) msg else info,
            if (isStart) TalkListAdapter.noticeRecordId else TalkListAdapter.errorRecordId
        )
    }

    /**
     * Each processor is initialised before its listener is set. For each side, onRawCapture covers
     * the one-box case and onSegment the both-boxes case; their box conditions exclude each other,
     * so a frame can go down only one path.
     */
    private fun bindAudioListeners() {

        leftChannel.initApm()
        leftChannel.setListener(object : ApmProcessor.FrameListener {
            override fun onRawRender(data: ByteArray) {
            }

            override fun onProcessed(data: ByteArray) {
            }

            override fun onRawCapture(data: ByteArray) {
                //只有左耳被选中时才发送左耳数据
                if (leftEquip!!.mode != RouteTypes.ConversationMode.MEET || !isVideoGetting() || !boxLeft!!.isChecked || boxRight!!.isChecked) {
                    leftChunkSeq = 0
                    return
                }
                // The sequence advances only after sendAudio is called, so one run of direct
                // streaming numbers its chunks 0, 1, 2 and so on.
                val chunk = ByteChunk(data, leftChunkSeq, System.currentTimeMillis())
                tranEngine!!.sendAudio(
                    chunk, leftEquip!!,
                    ExtraKeys.MEET_TYPE_2
                )
                leftChunkSeq++

                passLeft!!.setImageResource(
                    R.drawable.cir_pass_in
                )
                passRight!!.setImageResource(
                    R.drawable.cir_pass_out
                )
                // Each sent frame is also written to the logger's left PCM file.
                logger!!.writePcm(logger!!.leftPcmName, data)
            }

            override fun onSegment(data: ApmProcessor.AudioSegment) {
                //两边都选中时交给双通道路由判断说话方
                if (boxLeft!!.isChecked && boxRight!!.isChecked) {
                    // This side checks leftEquip's mode; the right segment listener checks
                    // rightEquip's.
                    if (leftEquip!!.mode == RouteTypes.ConversationMode.MEET && isVideoGetting())
                        audioPipeline.addLeft(data)
                }
            }
        })
        rightChannel.initApm()
        rightChannel.setListener(object : ApmProcessor.FrameListener {
            override fun onRawRender(data: ByteArray) {
            }

            override fun onProcessed(data: ByteArray) {
            }

            override fun onRawCapture(data: ByteArray) {
                //只有右耳被选中时才发送右耳数据
                if (leftEquip!!.mode != RouteTypes.ConversationMode.MEET || !isVideoGetting() || !boxRight!!.isChecked || boxLeft!!.isChecked) {
                    rightChunkSeq = 0
                    return
                }
                val chunk = ByteChunk(data, rightChunkSeq, System.currentTimeMillis())
                tranEngine!!.sendAudio(
                    chunk, rightEquip!!,
                    ExtraKeys.MEET_TYPE_2
                )
                rightChunkSeq++

                passLeft!!.setImageResource(
                    R.drawable.cir_pass_out
                )
                passRight!!.setImageResource(
                    R.drawable.cir_pass_in
                )
                logger!!.writePcm(logger!!.rightPcmName, data)
            }

            override fun onSegment(data: ApmProcessor.AudioSegment) {
                //两边都选中时交给双通道路由判断说话方
                if (boxLeft!!.isChecked && boxRight!!.isChecked) {
                    var equip = rightEquip!!
                    if (equip.mode == RouteTypes.ConversationMode.MEET && isVideoGetting()) {
                        audioPipeline.addRight(data)
                    }
                }
            }
        })

        // A speaker's turn opens with a one-byte chunk tagged MEET_TYPE_1 and closes with
        // audioDatas tagged MAX_COUNT. Both use the current messageSeq, and the shared state field
        // decides when each one is sent.
        audioPipeline.setListener(object : DualChannelRouter.ResultListener {

            override fun onLeftData(data: ByteArray, timestamp: Long, state: Int) {
                // The start is sent only if state is not already NONE_CODE, so repeated
                // LEFT_START_CODE signals in one turn send one start chunk. Trace: with state
                // RIGHT_CODE, LEFT_START_CODE sets NONE_CODE and sends the start; a later END_CODE
                // sets RIGHT_CODE and sends the end.
                if (getState() != DualChannelRouter.NONE_CODE
                    && state == DualChannelRouter.LEFT_START_CODE
                ) {
                    //开启一次新的会话
                    setState(DualChannelRouter.NONE_CODE)
                    val start = ByteChunk(
                        ByteArray(1), messageSeq,
                        timestamp
                    )
                    tranEngine!!.sendAudio(start, leftEquip!!,
                        ExtraKeys.MEET_TYPE_1
                    )
                }

                // The end is accepted only while the left turn is open (state NONE_CODE). Setting
                // RIGHT_CODE lets the next left start pass the check above.
                if (getState() == DualChannelRouter.NONE_CODE
                    && state == DualChannelRouter.END_CODE
                ) {
                    //会话结束
                    setState(DualChannelRouter.RIGHT_CODE)
                    val end = ByteChunk(
                        audioDatas,
                        messageSeq,
                        timestamp
                    )
                    tranEngine!!.sendAudio(
                        end,
                        leftEquip!!,
                        ExtraKeys.MAX_COUNT
                    )
                }


                // Every left frame is logged and forwarded whatever the state checks decided.
                // sendAudioFrame drops it only when the data is empty or the timestamp is not
                // positive.
                logger!!.writePcm(logger!!.leftPcmName, data)
                sendAudioFrame(data, timestamp, tranEngine!!, leftEquip!!)
            }

            override fun onRightData(data: ByteArray, timestamp: Long, state: Int) {
                // Same pattern as the left side, with LEFT_CODE marking an open right turn and
                // PHONE_CODE set at its end. Because both sides share state, a right start moves
                // state off NONE_CODE, so a later left END_CODE sends no left end chunk.
                if (getState() != DualChannelRouter.LEFT_CODE
                    && state == DualChannelRouter.RIGHT_START_CODE
                ) {
                    //开启一次新的会话
                    setState(DualChannelRouter.LEFT_CODE)
                    val start = ByteChunk(
                        ByteArray(1), messageSeq,
                        timestamp
                    )
                    tranEngine!!.sendAudio(
                        start,
                        rightEquip!!,
                        ExtraKeys.MEET_TYPE_1
                    )
                }

                if (getState() == DualChannelRouter.LEFT_CODE
                    && state == DualChannelRouter.END_CODE
                ) {
                    //会话结束
                    setState(DualChannelRouter.PHONE_CODE)
                    val end = ByteChunk(
                        audioDatas, messageSeq,
                        timestamp
                    )
                    tranEngine!!.sendAudio(
                        end,
                        rightEquip!!,
                        ExtraKeys.MAX_COUNT
                    )
                }
                logger!!.writePcm(logger!!.rightPcmName, data)
                sendAudioFrame(data, timestamp, tranEngine!!, rightEquip!!)
            }

            override fun onSideDecided(side: RouteTypes.ChannelSide) {
                //不在主线程更新ui，直接报错
                runOnUiThread {
                    // The else branch catches any side other than LEFT or RIGHT and clears both
                    // indicators.
                    when (side) {
                        RouteTypes.ChannelSide.LEFT -> {
                            passLeft!!.setImageResource(R.drawable.cir_pass_in)
                            passRight!!.setImageResource(R.drawable.cir_pass_out)
                        }

                        RouteTypes.ChannelSide.RIGHT -> {
                            passLeft!!.setImageResource(R.drawable.cir_pass_out)
                            passRight!!.setImageResource(R.drawable.cir_pass_in)
                        }

                        else -> {
                            passLeft!!.setImageResource(R.drawable.cir_pass_out)
                            passRight!!.setImageResource(R.drawable.cir_pass_out)
                        }
                    }
                }
            }
        })
    }

    /**
     * Wraps the frame with the current messageSeq, which this method does not change, and tags it
     * MEET_TYPE_2 like direct streaming. Example: a timestamp of 0 or -5, or an empty array,
     * returns without sending.
     */
    fun sendAudioFrame(
        data: ByteArray,
        timestamp: Long, tranManager: TranslateClientBase, equip: BleConnectConfig
    ) {
        if (timestamp == 0L || data.isEmpty() || timestamp < 0)
            return
        tranManager.sendAudio(
            ByteChunk(
                data,
                messageSeq,
                timestamp
            ),
            equip,
            ExtraKeys.MEET_TYPE_2
        )
    }

    fun getLanguageIcon(equip: BleConnectConfig): Int {
        // Throws if the equip has no language set.
        return equip.language!!.iconRes
    }

    /**
     * Only the UI changes here. The send paths read videoGetting on their next frame, so turning
     * capture off stops sending without a closing chunk from this method.
     */
    fun setVideoGetting(r: Boolean) {
        videoGetting = r
        if (r) {
            autoIcon!!.setImageResource(R.drawable.icon_stop_get_video)
            autoText!!.text = ""
        } else {
            showVideoIcon()
        }
    }

    private fun bindClickListeners() {
        autoIcon!!.setOnClickListener {
            // The toggle happens first so that addMessage reads the new value: turning capture on
            // posts the start notice, turning it off posts the stop text with the error id, and
            // both indicators reset.
            setVideoGetting(!isVideoGetting())
            addMessage(isVideoGetting())
            passLeft!!.setImageResource(
                R.drawable.cir_pass_out
            )
            passRight!!.setImageResource(
                R.drawable.cir_pass_out
            )
        }

        boxLeft!!.setOnClickListener {
            // Only unchecking resets this side's indicator; checking leaves it for the capture
            // path to light.
            if (!boxLeft!!.isChecked)
                passLeft!!.setImageResource(
                    R.drawable.cir_pass_out
                )
        }

        boxRight!!.setOnClickListener {
            if (!boxRight!!.isChecked)
                passRight!!.setImageResource(
                    R.drawable.cir_pass_out
                )
        }

        // This class is the dialog's listener, so volume changes come back through onCountChanged.
        // bindEquipment's state callback reaches the dialog only after this assignment.
        counterDialog = CounterDialog.create(this)
        counterDialog!!.listener = this
        // Sets the icon to match the current flag when the screen opens.
        setVideoGetting(videoGetting)
        val conveStart = getString(R.string.str_conve_1)
        addMessage(true, conveStart)
    }

    /**
     * resetUi is the only place in this class that sets bleMode, and it sets NONE.
     */
    enum class BleMode {
        BLE_LEFT,
        BLE_RIGHT,
        NONE
    }


    /**
     * Packets are compared as whole hex strings, so the two patterns match only packets of exactly
     * that length; anything else falls to the first-byte test. Exceptions, such as an empty packet
     * or a one-byte packet starting with 0x02 reaching data[1], are caught and logged.
     */
    fun handleEquipData(data: ByteArray, equip: BleConnectConfig) {
        try {
            when {
                // 01 01 01：切换当前说话的耳机
                "010101" == HexUtil.formatHexString(data) -> {
                    // From the left earpiece: both checked goes to left only, left only goes to
                    // right only, and right only or none goes to left only. The right earpiece
                    // does the same with the sides swapped. Setting isChecked in code does not
                    // fire the boxes' click listeners.
                    if (equip.location == RouteTypes.ChannelSide.LEFT) {
                        when {
                            boxLeft!!.isChecked && boxRight!!.isChecked -> {
                                boxLeft!!.isChecked = true
                                boxRight!!.isChecked = false
                            }

                            boxLeft!!.isChecked -> {
                                boxLeft!!.isChecked = false
                                boxRight!!.isChecked = true
                            }

                            else -> {
                                boxLeft!!.isChecked = true
                                boxRight!!.isChecked = false
                            }
                        }
                    } else {
                        when {
                            boxLeft!!.isChecked && boxRight!!.isChecked -> {
                                boxLeft!!.isChecked = false
                                boxRight!!.isChecked = true
                            }

                            boxRight!!.isChecked -> {
                                boxLeft!!.isChecked = true
                                boxRight!!.isChecked = false
                            }

                            else -> {
                                boxLeft!!.isChecked = false
                                boxRight!!.isChecked = true
                            }
                        }
                    }
                    //结束另一端的会话
                    val start = ByteChunk(
                        audioDatas,
                        messageSeq,
                        System.currentTimeMillis()
                    )
                    // The end chunk goes to the equip whose box is now unchecked: with left
                    // checked it goes to rightEquip, otherwise to leftEquip.
                    tranEngine!!.sendAudio(
                        start,
                        if (boxLeft!!.isChecked) rightEquip!! else leftEquip!!,
                        ExtraKeys.MAX_COUNT
                    )
                }
                // 03 00：开启两边的播放数据
                "0300" == HexUtil.formatHexString(data) -> {
                    // Enables rendering on both processors. Nothing in this class turns it off
                    // again.
                    leftChannel.setRenderActive(true)
                    rightChannel.setRenderActive(true)
                }
                // 02 xx：电量更新
                data[0] == 0x02.toByte() -> {
                    // Bytes are signed, so readings above 127 come out negative and match no
                    // branch, which leaves the icon unchanged; readings from 101 to 127 also match
                    // none. A boundary value takes the first branch that matches: 70 shows
                    // icon_power4, 50 shows icon_power3 and 20 shows icon_power2.
                    val power = data[1]
                    when (power) {
                        in 70..100 -> {
                            if (equip.location == RouteTypes.ChannelSide.LEFT) {
                                powerLeft!!.visibility = View.VISIBLE
                                powerLeft!!.setImageResource(R.drawable.icon_power4)
                            } else {
                                powerRight!!.visibility = View.VISIBLE
                                powerRight!!.setImageResource(R.drawable.icon_power4)
                            }
                        }

                        in 50..70 -> {
                            if (equip.location == RouteTypes.ChannelSide.LEFT) {
                                powerLeft!!.visibility = View.VISIBLE
                                powerLeft!!.setImageResource(R.drawable.icon_power3)
                            } else {
                                powerRight!!.visibility = View.VISIBLE
                                powerRight!!.setImageResource(R.drawable.icon_power3)
                            }
                        }

                        in 20..50 -> {
                            if (equip.location == RouteTypes.ChannelSide.LEFT) {
                                powerLeft!!.visibility = View.VISIBLE
                                powerLeft!!.setImageResource(R.drawable.icon_power2)
                            } else {
                                powerRight!!.visibility = View.VISIBLE
                                powerRight!!.setImageResource(R.drawable.icon_power2)
                            }
                        }

                        in 0..20 -> {
                            if (equip.location == RouteTypes.ChannelSide.LEFT) {
                                powerLeft!!.visibility = View.VISIBLE
                                powerLeft!!.setImageResource(R.drawable.icon_power1)
                            } else {
                                powerRight!!.visibility = View.VISIBLE
                                powerRight!!.setImageResource(R.drawable.icon_power1)
                            }
                        }
                    }

                }
            }
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "设备数据处理出问题:${e.message}")
        }
    }

    override fun onAudioData(datas: ByteArray) {

    }

    /**
     * Each buffer needs at least 640 bytes. Bytes 0..319 and 320..639 are converted separately,
     * both halves go into both processors' render queues, and any extra bytes are ignored. A
     * shorter buffer throws, the error is logged, and the rest of the batch is skipped.
     */
    override fun onAudioBatch(
        datas: java.util.ArrayList<ByteArray>,
        equipBean: BleConnectConfig
    ) {
        //取翻译出来的数据去给到aec模块。
        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
            try {
                for (i in datas.indices) {
                    var left = (
                            ByteShortConverter.toShortArray(
                                datas[i].sliceArray(
                                    IntRange(
                                        0,
                                        319
                                    )
                                )
                            ))
                    var right = (
                            ByteShortConverter.toShortArray(
                                datas[i].sliceArray(
                                    IntRange(
                                        320,
                                        639
                                    )
                                )
                            ))

                    // For a LEFT batch the right processor gets the frames first; otherwise the
                    // left one does. Either way, each processor receives the same two halves in
                    // the same order.
                    rightChannel.addRenderFrame(left)
                    rightChannel.addRenderFrame(right)
                    leftChannel.addRenderFrame(left)
                    leftChannel.addRenderFrame(right)
                }
            } catch (e: Exception) {
                LogTag.log(LogTag.tagError, "翻译出问题8k?R:${e.message}")
            }
        } else {
            try {
                for (i in datas.indices) {
                    var left = (
                            ByteShortConverter.toShortArray(
                                datas[i].sliceArray(
                                    IntRange(
                                        0,
                                        319
                                    )
                                )
                            ))
                    var right = (
                            ByteShortConverter.toShortArray(
                                datas[i].sliceArray(
                                    IntRange(
                                        320,
                                        639
                                    )
                                )
                            ))

                    leftChannel.addRenderFrame(left)
                    leftChannel.addRenderFrame(right)
                    rightChannel.addRenderFrame(left)
                    rightChannel.addRenderFrame(right)
                }
            } catch (e: Exception) {
                LogTag.log(LogTag.tagError, "翻译出问题8k?L:${e.message}")
            }
        }


    }

    override fun onCountChanged(left: Boolean, major: Int, minor: Int) {
        // toByte keeps only the low 8 bits, so a major of 300 is sent as 44, while the equip still
        // stores 300.
        val arr = byteArrayOf(major.toByte(), minor.toByte())
        if (left) {
            leftEquip!!.volumeMajor = major
            leftEquip!!.volumeMinor = minor
            talkManager!!.sendCommand(
                leftEquip!!, arr
            )
        } else {
            rightEquip!!.volumeMajor = major
            rightEquip!!.volumeMinor = minor
            talkManager!!.sendCommand(
                rightEquip!!, arr
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // close runs only if initTranEngine created the client. The two backups use new
        // AudioLogger instances, not logger.
        tranEngine?.close()
        AudioLogger().backupRecords(true, true)
        AudioLogger().backupPcm(true, true)
    }
}
