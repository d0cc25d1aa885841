/*
 * Runs a two-earpiece conversation screen that turns earpiece audio into speech-recognition
 * requests and shows the results in a list. Earpiece packets and decoded audio arrive through the
 * talk manager listener. Control packets go to handleEquipData, and audio goes to the left and
 * right ApmProcessor channels, whose callbacks decide by mode what reaches speechRecognizer. In
 * hand mode, a touch button or hardware press sets convsState to one side, and that side's
 * processed frames are streamed until release; a short release window then sends tail frames and
 * closes the utterance. In auto mode, processed segments feed DualChannelRouter, which picks a
 * side and passes frames back through onLeftData/onRightData to dispatchAudio.
 */
package com.melvilor.abtrans.ui

import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.TalkListAdapter
import java.io.IOException
import unnamed.AppSettings
import unnamed.ApmProcessor
import unnamed.BleConnectConfig
import unnamed.ByteChunk
import unnamed.ByteShortConverter
import unnamed.CenterAnchorLayout
import unnamed.CounterDialog
import unnamed.DebugLog
import unnamed.DualChannelRouter
import unnamed.EquipListener
import unnamed.ExtraKeys
import unnamed.GuideArrow
import unnamed.GuideBuilder
import unnamed.GuideView
import unnamed.LayoutOffsetBase
import unnamed.LogTag
import unnamed.OpusFrameEncoder
import unnamed.RouteTypes
import unnamed.SpeechTranslateClient
import unnamed.SwipeGestureDetector
import unnamed.TranslateCallback
import unnamed.TranslateClientBase

/**
 * Screen-level state here is shared by the touch handlers, the earpiece packet handler and the
 * audio callbacks; convsState, the release-wait flags and the press/release timestamps must stay
 * consistent across all of them.
 */
class TalkConvsAct : BaseTalkAct() {

    private var guideHelper: GuideBuilder? = null//引导类
    var mView: View? = null
    private var bleLeftText: TextView? = null
    private var bleRightText: TextView? = null
    var passLeftIcon: ImageView? = null
    var passRightIcon: ImageView? = null
    private var autoText: TextView? = null
    private var languesLeftIcon: ImageView? = null
    private var languesRightIcon: ImageView? = null
    private var autoIcon: ImageView? = null
    private var powerLeftIcon: ImageView? = null
    private var powerRightIcon: ImageView? = null
    var speechRecognizer: SpeechTranslateClient? = null

    enum class ConvsState { BLE_LEFT, BLE_RIGHT, NONE }//接收状态
    var videoRunning = false//视频运行标志
    /**
     * Set while tail frames after a left release are being streamed in hand mode; the first
     * processed frame after leftReleaseWait clears sends the closing empty chunk and resets this
     * to false.
     */
    var leftAutoPending = false
    var rightAutoPending = false
    /**
     * Counts non-silent segments seen while the left side is held in hand mode; a stale release
     * check with 5 or more of them adds the str_conve_5 warning.
     */
    var leftCount = 0//左侧收录包的数量
    var rightCount = 0//右侧收录包的数量
    /**
     * Holds one of the DualChannelRouter result codes and is read and written by both onLeftData
     * and onRightData, so the two router callbacks share one hold state.
     */
    var holdState = 0//左右声道的占用状态码
    var convsState = ConvsState.NONE//接收状态
    /**
     * True for a short window after a right release (301 ms on every release path), during which
     * processed right frames are still sent as the tail of the utterance.
     */
    var rightReleaseWait = false//右键松开是否等待标识
    var leftReleaseWait = false//左键松开是否等待标识
    private var bottomReady = true
    /**
     * Only fed in auto mode while videoRunning is true; its listener, set in
     * setupChannelListeners, routes the chosen side's frames to the recognizer.
     */
    val sideDetector = DualChannelRouter()//左右检测类
    /**
     * Both channels receive their capture audio from onAudioDecoded and their render frames from
     * onAudioBatch.
     */
    val leftChannel = ApmProcessor("左耳")//左耳的处理类
    val rightChannel = ApmProcessor("右耳")// 右耳的处理类
    /**
     * Toggled by a long press on the subtitle, and only when the "test" setting is on; the new
     * value is pushed to both channels.
     */
    var noiseEnabled = true
    override fun getBottomLayoutId(): Int = R.layout.act_inject_convs
    /**
     * Left empty; this screen takes its audio through onAudioDecoded and onAudioBatch instead.
     */
    override fun onAudioData(datas: ByteArray) {}
    //region 初始化
    fun bindEquipment() {
        // The listener routes state changes to the counter dialog, errors to finishing the screen,
        // control packets to handleEquipData and decoded PCM to the side's ApmProcessor. It is set
        // before either audio stream is started, so the streams begin with it in place.
        talkManager!!.setListener(object : EquipListener {
            override fun onStateChanged(equipBean: BleConnectConfig) {
                counterDialog?.setSingle(equipBean)
            }

            override fun onError(msg: String) {
                finish()
            }

            override fun onDataReceived(data: ByteArray, equipBean: BleConnectConfig) {
                handleEquipData(data, equipBean)
            }

            override fun onAudioDecoded(decodeData: ShortArray, equipBean: BleConnectConfig) {
                if (equipBean.location == RouteTypes.ChannelSide.LEFT) {//左侧进入抗噪
                    // Decoded samples are converted back to bytes and processed on the UI thread.
                    // The second argument is 40 when that side's readTimeout is 1, and 100 otherwise.
                    runOnUiThread { leftChannel.processCapture(ByteShortConverter.toByteArray(decodeData), if (leftEquip!!.readTimeout == 1) 40 else 100) }
                } else if (equipBean.location == RouteTypes.ChannelSide.RIGHT) {//右侧进入抗噪
                    runOnUiThread { rightChannel.processCapture(ByteShortConverter.toByteArray(decodeData), if (rightEquip!!.readTimeout == 1) 40 else 100) }
                }
            }
        })

        // Both earpieces are started here, and leftEquip and rightEquip must already be non-null
        // or the !! throws.
        talkManager!!.startAudioStream(leftEquip!!)
        talkManager!!.startAudioStream(rightEquip!!)
    }

    override fun initBottomLayout(view: View?) {
        if (view != null) {
            // mView is kept as the target view for the first-run guide in showGuide.
            this.mView = view
            this.bleLeftText = view.findViewById(R.id.mTvBleLeft)
            this.bleRightText = view.findViewById(R.id.mTvBleRight)
            this.passLeftIcon = view.findViewById(R.id.mIvPassLeft)
            this.passRightIcon = view.findViewById(R.id.mIvPassRight)
            this.autoText = view.findViewById(R.id.mTvAuto)
            this.languesLeftIcon = view.findViewById(R.id.mIvLanguesLeft)
            this.languesRightIcon = view.findViewById(R.id.mIvLanguesRight)
            this.autoIcon = view.findViewById(R.id.mIvAuto)
            this.powerLeftIcon = view.findViewById(R.id.mIvPowerLeft)
            this.powerRightIcon = view.findViewById(R.id.mIvPowerRight)
            // Buttons are bound before applyConvsType because bindTouchButtons creates the counter
            // dialog and the subtitle handlers that the mode switch relies on.
            this.bindTouchButtons()//捆绑按钮事件
            applyConvsType(leftEquip!!.mode!!)//初始化设置会话模式

            // Posting defers creating speechRecognizer until after this method returns, so the
            // field stays null until the posted task runs.
            Handler().post { this.initRecognizer() }//初始化识别
            this.languesLeftIcon!!.setImageResource(getEquipType(leftEquip!!))//获取对应语言图标（左边）
            this.languesRightIcon!!.setImageResource(getEquipType(rightEquip!!))//获取对应语言图标（右边）
            this.bindEquipment()//捆绑蓝牙耳机
            this.setupChannelListeners()//设置耳机数据监听
            this.loadVideoIcon()//加载摄像头图标
            // The flag is cleared inside the delayed task just before the guide is shown, so the
            // guide appears at most once for a given setting value; the 50 ms delay lets the
            // layout attach first.
            if (AppSettings.instance.getBoolean(ExtraKeys.initHelpAuto)) {//新手引导
                Handler().postDelayed({
                    AppSettings.instance.putBoolean(ExtraKeys.initHelpAuto, false)
                    showGuide()
                }, 50)
            }
        }
    }
    //设置耳机的活动（抗噪监听类、分左右耳朵类）
    private fun setupChannelListeners() {
        // initApm is called on each channel before its listener is set, and the left side is set
        // up before the right.
        this.leftChannel.initApm()
        this.leftChannel.setListener(object : ApmProcessor.FrameListener {
            override fun onRawCapture(data: ByteArray) {
                // Raw and processed capture is written to the PCM logs only in auto mode; hand
                // mode skips raw logging.
                if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO) {//语音视频左耳音频原始
                    logger!!.writePcm(logger!!.alnaPcmName, data)
                }
            }

            // In hand mode a processed left frame takes one of three paths: while BLE_LEFT it is
            // streamed live; after release, while leftReleaseWait is still true, it is streamed as
            // tail and leftAutoPending is set; once the wait clears with leftAutoPending still
            // set, one empty closing chunk is sent. For example, a release at t streams frames
            // until the wait clears and then closes on the next frame.
            override fun onProcessed(data: ByteArray) {
                if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO) {//语音视频左耳音频降噪后
                    logger!!.writePcm(logger!!.alnsPcmName, data)
                } else if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_HAND) {//对讲模式
                    // When no side is held, every processed left frame is also handed to
                    // addLeftPcm, even during the release window.
                    if (convsState == ConvsState.NONE) {
                        addLeftPcm(data)//单独写入音频数据
                    }
                    if (convsState == ConvsState.BLE_LEFT) {//左侧交互模式
                        val chunk = ByteChunk(data, messageSeq, System.currentTimeMillis())//识别内容
                        logger!!.writePcm(logger!!.ahlPcmName, chunk.data)
                        speechRecognizer!!.sendAudio(chunk, leftEquip!!, ExtraKeys.MEET_TYPE_2)//开始识别
                    } else if (convsState == ConvsState.NONE && leftReleaseWait) {
                        leftAutoPending = true
                        val chunk = ByteChunk(data, messageSeq, System.currentTimeMillis())//识别内容
                        logger!!.writePcm(logger!!.ahlPcmName, chunk.data)
                        speechRecognizer!!.sendAudio(chunk, leftEquip!!, ExtraKeys.MEET_TYPE_2)
                    } else if (leftAutoPending && !leftReleaseWait) {
                        // The closing chunk has no audio and a timestamp of -1, is sent with type
                        // MAX_COUNT, and the split marker is written to the same log to separate
                        // utterances.
                        val chunk = ByteChunk(ByteArray(0), messageSeq, -1)
                        speechRecognizer!!.sendAudio(chunk, leftEquip!!, ExtraKeys.MAX_COUNT)
                        logger!!.writePcm(logger!!.ahlPcmName, split)
                        leftAutoPending = false
                    }
                }
            }

            override fun onRawRender(data: ByteArray) {

            }

            override fun onSegment(data: ApmProcessor.AudioSegment) {
                // Auto mode feeds segments to the router only while video is running. Hand mode
                // only counts non-silent segments during a left hold, for the release warning.
                if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO && videoRunning) {//校验左侧数据音频片段收集
                    sideDetector.addLeft(data)
                } else if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_HAND && convsState == ConvsState.BLE_LEFT) {
                    if (data.level != ApmProcessor.SpeechLevel.Null) {
                        leftCount++
                    }
                }
            }
        })
        this.rightChannel.initApm()
        // Mirrors the left listener for the right earpiece, using rightReleaseWait,
        // rightAutoPending and rightCount.
        this.rightChannel.setListener(object : ApmProcessor.FrameListener {
            override fun onRawCapture(data: ByteArray) {//右侧采集到的原始语音
                if (rightEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO) {//如果为自动模式
                    logger!!.writePcm(logger!!.arnaPcmName, data)
                }
            }

            override fun onProcessed(data: ByteArray) {
                if (rightEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO) {//如果为自动模式
                    logger!!.writePcm(logger!!.arnsPcmName, data)
                } else if (rightEquip!!.mode == RouteTypes.ConversationMode.CONVS_HAND) {//对讲模式
                    if (convsState == ConvsState.NONE) {
                        addRightPcm(data)//单独写入音频数据
                    }
                    // Frames reach the recognizer here only while the right side holds convsState,
                    // tagged with the current messageSeq and wall-clock time.
                    if (convsState == ConvsState.BLE_RIGHT) {//如果对讲为右侧模式
                        val chunk = ByteChunk(data, messageSeq, System.currentTimeMillis())
                        logger!!.writePcm(logger!!.arnaPcmName, chunk.data)
                        speechRecognizer!!.sendAudio(chunk, rightEquip!!, ExtraKeys.MEET_TYPE_2)
                    } else if (convsState == ConvsState.NONE && rightReleaseWait) {
                        rightAutoPending = true
                        val chunk = ByteChunk(data, messageSeq, System.currentTimeMillis())
                        logger!!.writePcm(logger!!.arnaPcmName, chunk.data)
                        speechRecognizer!!.sendAudio(chunk, rightEquip!!, ExtraKeys.MEET_TYPE_2)
                    } else if (rightAutoPending && !rightReleaseWait) {
                        // As on the left, this sends a single empty closing chunk with timestamp
                        // -1 and type MAX_COUNT, then clears rightAutoPending so it is sent once
                        // per utterance.
                        val chunk = ByteChunk(ByteArray(0), messageSeq, -1)
                        speechRecognizer!!.sendAudio(chunk, rightEquip!!, ExtraKeys.MAX_COUNT)
                        logger!!.writePcm(logger!!.arnaPcmName, split)
                        rightAutoPending = false
                    }
                }
            }

            override fun onRawRender(data: ByteArray) {}
            override fun onSegment(data: ApmProcessor.AudioSegment) {
                // Right segments feed the router only in auto mode with video running; in hand
                // mode they count toward rightCount while the right side is held.
                if (rightEquip!!.mode == RouteTypes.ConversationMode.CONVS_AUTO && videoRunning) {
                    sideDetector.addRight(data)
                } else if (rightEquip!!.mode == RouteTypes.ConversationMode.CONVS_HAND && convsState == ConvsState.BLE_RIGHT) {
                    if (data.level != ApmProcessor.SpeechLevel.Null) {
                        rightCount++
                    }
                }
            }
        })

        sideDetector.setListener(object : DualChannelRouter.ResultListener {
            override fun onSideDecided(side: RouteTypes.ChannelSide) {
                // Router results may arrive off the main thread, so icon changes are posted to the
                // UI thread. The chosen side shows cir_pass_in and the other cir_pass_out, and any
                // other value sets both to out.
                runOnUiThread {
                    when (side) {
                        RouteTypes.ChannelSide.LEFT -> {//左侧处于接收
                            passLeftIcon!!.setImageResource(R.drawable.cir_pass_in)
                            passRightIcon!!.setImageResource(R.drawable.cir_pass_out)
                        }
                        RouteTypes.ChannelSide.RIGHT -> {//右侧处于接收
                            passLeftIcon!!.setImageResource(R.drawable.cir_pass_out)
                            passRightIcon!!.setImageResource(R.drawable.cir_pass_in)
                        }
                        else -> {//左右侧均不接收
                            passLeftIcon!!.setImageResource(R.drawable.cir_pass_out)
                            passRightIcon!!.setImageResource(R.drawable.cir_pass_out)
                        }
                    }
                }
            }

            override fun onLeftData(data: ByteArray, time: Long, code: Int) {
                // In this router callback, holdState moves between noneCode and rightCode. A
                // rightTriggerCode frame closes an open hold and writes split, adding split2 first
                // if the hold was rightCode. A pendingCode frame while idle opens a hold, writes
                // split3 and sends audioDatas with type MAX_COUNT. Every frame is then forwarded
                // through dispatchAudio.
                if (holdState != DualChannelRouter.ResultListener.noneCode && code == DualChannelRouter.ResultListener.rightTriggerCode) {
                    if (holdState == DualChannelRouter.ResultListener.rightCode) {
                        logger!!.writePcm(logger!!.alsPcmName, split2)
                    }
                    holdState = DualChannelRouter.ResultListener.noneCode
                    logger!!.writePcm(logger!!.alsPcmName, split)
                }
                if (holdState == DualChannelRouter.ResultListener.noneCode && code == DualChannelRouter.ResultListener.pendingCode) {
                    holdState = DualChannelRouter.ResultListener.rightCode
                    logger!!.writePcm(logger!!.alsPcmName, split3)

                    val chunk = ByteChunk(audioDatas, messageSeq, time)
                    speechRecognizer!!.sendAudio(chunk, leftEquip!!, ExtraKeys.MAX_COUNT)
                }
                dispatchAudio(data, time, speechRecognizer!!, leftEquip!!)
            }

            override fun onRightData(data: ByteArray, time: Long, code: Int) {
                // This mirrors onLeftData with leftCode and phoneCode. A leftTriggerCode frame
                // with the hold not at leftCode moves it to leftCode, writing split2 first if it
                // was phoneCode and then split. A pendingCode frame while at leftCode moves it to
                // phoneCode, writes split3 and sends audioDatas with type MAX_COUNT.
                if (holdState != DualChannelRouter.ResultListener.leftCode && code == DualChannelRouter.ResultListener.leftTriggerCode) {
                    if (holdState == DualChannelRouter.ResultListener.phoneCode) {
                        logger!!.writePcm(logger!!.arsPcmName, split2)
                    }
                    holdState = DualChannelRouter.ResultListener.leftCode
                    logger!!.writePcm(logger!!.arsPcmName, split)
                }
                if (holdState == DualChannelRouter.ResultListener.leftCode && code == DualChannelRouter.ResultListener.pendingCode) {
                    holdState = DualChannelRouter.ResultListener.phoneCode
                    logger!!.writePcm(logger!!.arsPcmName, split3)

                    val chunk = ByteChunk(audioDatas, messageSeq, time)
                    speechRecognizer!!.sendAudio(chunk, rightEquip!!, ExtraKeys.MAX_COUNT)
                }
                // Every right frame is forwarded whatever the hold state; dispatchAudio drops
                // those with no timestamp or no data.
                dispatchAudio(data, time, speechRecognizer!!, rightEquip!!)
            }
        })
    }

    fun dispatchAudio(data: ByteArray, time: Long, tranManager: TranslateClientBase, equipBean: BleConnectConfig) {
        // Only frames with a positive timestamp and at least one byte are sent. The two timestamp
        // tests together amount to time > 0.
        if (time != 0L && data.isNotEmpty() && time >= 0) {
            val chunk = ByteChunk(data, messageSeq, time)
            // Any location other than LEFT is logged to the right-side file, and every frame that
            // passes is sent with type MAX_MEET_TYPE_2 through the given client.
            if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                logger!!.writePcm(logger!!.alsPcmName, data)
            } else {
                logger!!.writePcm(logger!!.arsPcmName, data)
            }
            tranManager.sendAudio(chunk, equipBean, ExtraKeys.MEET_TYPE_2)
        }
    }

    /**
     * Returns the language icon resource of the earpiece; a null language throws at the !!.
     */
    fun getEquipType(equipBean: BleConnectConfig): Int = equipBean.language!!.iconRes

    //标志位还原初始化，切换状态，左右对讲耳机
    fun applyConvsType(convsType: RouteTypes.ConversationMode) {
        // All hold and release flags are reset before the views switch, so a mode change never
        // leaves a side active or a release window open. Hand mode shows the two language-named
        // talk buttons and hides the auto controls, and auto mode does the reverse and resets both
        // pass icons to out.
        videoRunning = false
        convsState = ConvsState.NONE
        rightReleaseWait = false
        leftReleaseWait = false
        if (convsType == RouteTypes.ConversationMode.CONVS_HAND) {
            this.bleLeftText!!.visibility = View.VISIBLE
            this.bleLeftText!!.text = leftEquip!!.language!!.name
            this.bleRightText!!.visibility = View.VISIBLE
            this.bleRightText!!.text = rightEquip!!.language!!.name
            this.passLeftIcon!!.visibility = View.GONE
            this.passRightIcon!!.visibility = View.GONE
            this.languesLeftIcon!!.visibility = View.GONE
            this.languesRightIcon!!.visibility = View.GONE
            this.autoIcon!!.visibility = View.GONE
            this.autoText!!.visibility = View.GONE
        } else {
            this.passLeftIcon!!.visibility = View.VISIBLE
            this.passLeftIcon!!.setImageResource(R.drawable.cir_pass_out)
            this.passRightIcon!!.visibility = View.VISIBLE
            this.passRightIcon!!.setImageResource(R.drawable.cir_pass_out)
            this.bleLeftText!!.visibility = View.GONE
            this.bleRightText!!.visibility = View.GONE
            this.languesLeftIcon!!.visibility = View.VISIBLE
            this.languesRightIcon!!.visibility = View.VISIBLE
            this.autoIcon!!.visibility = View.VISIBLE
            this.autoText!!.visibility = View.VISIBLE
        }
    }

    fun updateVideoState(running: Boolean) {
        // videoRunning gates whether auto-mode segments reach the router. Stopping reloads the
        // start icon through loadVideoIcon and does not restore the text cleared when starting.
        this.videoRunning = running
        if (running) {
            this.autoIcon!!.setImageResource(R.drawable.icon_stop_get_video)
            this.autoText!!.text = ""
        } else loadVideoIcon()
    }

    fun loadVideoIcon() {
        // The start icon is loaded through Glide into autoIcon, so autoIcon must be bound first.
        Glide.with(this).load(R.drawable.icon_get_video).fitCenter().dontAnimate().diskCacheStrategy(
                DiskCacheStrategy.SOURCE).into(this.autoIcon!!)
    }

    fun showConvsMessage(isStart: Boolean, content: String = "") {
        val string = getString(if (isStart) R.string.str_conve_2 else R.string.str_conve_3)
        // An empty content argument falls back to the start or stop string, chosen by isStart. isStart also
        // picks the notice or error id for the message.
        val text = if (!TextUtils.isEmpty(content)) content else string
        addWrongMsg(text, if (isStart) TalkListAdapter.noticeRecordId else TalkListAdapter.errorRecordId)
    }
    //endregion
    //region 运行时点击绑定
    private fun bindTouchButtons() {
        // onDown acts only when convsState is NONE, so a press is ignored while either side is
        // held; a hold on one side excludes the other. An accepted press writes the encoded
        // tag_start to the earpiece when its options are enabled, then marks the left side active
        // and shows the tip dialog.
        SwipeGestureDetector().attachGestureListener(this.bleLeftText!!, object : SwipeGestureDetector.GestureListener {
            override fun onDown() {
                if (convsState == ConvsState.NONE) {
                    updateMessageSide(false)
                    val currentTimeMillis = System.currentTimeMillis()
                    // A press counts only if more than minPressInterval ms have passed since the last
                    // accepted left press. Otherwise it is only logged. leftCount and leftReleaseMillis are
                    // reset for the new utterance.
                    if (currentTimeMillis - leftPressMillis > minPressInterval) {//时间差大于上一次，不需等待(ms)
                        leftCount = 0
                        leftReleaseMillis = Long.MAX_VALUE
                        leftPressMillis = currentTimeMillis
                        if (leftEquip!!.options.isEnabled) {
                            val bs = OpusFrameEncoder.encodeFrames(tag_start)
                            talkManager!!.writeAudioData(leftEquip!!, bs)
                        }
                        convsState = ConvsState.BLE_LEFT
                        showEquipTip(leftEquip!!)
                        leftReleaseWait = false
                    } else {
                        LogTag.log(LogTag.tagCs1, "频繁 ${leftEquip!!.options.size()} / ${rightEquip!!.options.size()}")
                    }
                }
            }

            override fun onRelease(moved: Boolean) {
                if (convsState == ConvsState.BLE_LEFT) {
                    // The touch path clears leftReleaseWait after 100 ms, while the hardware path
                    // and the right button use 301 ms, so a touch release gets a shorter tail
                    // window on the left.
                    convsState = ConvsState.NONE
                    leftReleaseWait = true
                    Handler().postDelayed({ leftReleaseWait = false }, 100)
                    hideDialog()
                    leftReleaseMillis = System.currentTimeMillis()
                    // The check compares against the leftReleaseMillis set just above; a new press
                    // before it runs sets leftReleaseMillis to Long.MAX_VALUE, so the check does
                    // nothing.
                    Handler().postDelayed({
                        if (markedSeq == messageSeq && leftSpeaking && System.currentTimeMillis() - leftReleaseMillis >= minReleaseWait) {//等待之后还是处于转圈状态
                            LogTag.log(LogTag.tagTran, "L 操作：$leftCount")
                            removeEmptyItem()
                            if (leftCount >= 5) {
                                addWrongMsg(getString(R.string.str_conve_5))
                            }
                        }
                    }, releaseDelay)
                } else {
                    // A release with no left hold active only hides the dialog, through
                    // hideDialogIfIconHidden.
                    hideDialogIfIconHidden()
                }
            }

            override fun onMove(moved: Boolean) {}
        })
        SwipeGestureDetector().attachGestureListener(this.bleRightText!!, object : SwipeGestureDetector.GestureListener {
            override fun onDown() {
                if (convsState == ConvsState.NONE) {
                    updateMessageSide(true)
                    val currentTimeMillis = System.currentTimeMillis()
                    // Right presses are debounced against rightPressMillis, separately from the left
                    // side's leftPressMillis.
                    if (currentTimeMillis - rightPressMillis > minPressInterval) {
                        // As on the left, rightReleaseMillis at Long.MAX_VALUE keeps any earlier pending
                        // release check from firing.
                        rightReleaseMillis = Long.MAX_VALUE
                        rightCount = 0
                        rightPressMillis = currentTimeMillis
                        if (rightEquip!!.options.isEnabled) {
                            val bs = OpusFrameEncoder.encodeFrames(tag_start)
                            talkManager!!.writeAudioData(rightEquip!!, bs)
                        }
                        convsState = ConvsState.BLE_RIGHT
                        showEquipTip(rightEquip!!)
                        rightReleaseWait = false
                    } else {
                        LogTag.log(LogTag.tagCs1, "频繁 ${leftEquip!!.options.size()} / ${rightEquip!!.options.size()}")
                    }
                }
            }

            override fun onMove(moved: Boolean) {}
            override fun onRelease(moved: Boolean) {
                if (convsState == ConvsState.BLE_RIGHT) {
                    convsState = ConvsState.NONE
                    rightReleaseWait = true
                    Handler().postDelayed({ rightReleaseWait = false }, 301)
                    hideDialog()
                    rightReleaseMillis = System.currentTimeMillis()
                    Handler().postDelayed({
                        // This uses the same check as on the left, with rightReleaseMillis, rightSpeaking
                        // and rightCount.
                        if (markedSeq == messageSeq && rightSpeaking && System.currentTimeMillis() - rightReleaseMillis >= minReleaseWait) {//等待之后还是处于转圈状态
                            removeEmptyItem()
                            if (rightCount >= 5) {
                                addWrongMsg(getString(R.string.str_conve_5))
                            }
                        }
                    }, releaseDelay)
                } else {
                    hideDialogIfIconHidden()
                }
            }
        })
        // Each tap flips videoRunning, posts the start or stop notice, and resets both pass icons
        // until the router decides a side again.
        this.autoIcon!!.setOnClickListener {//视频文字识别
            updateVideoState(!videoRunning)
            showConvsMessage(videoRunning)
            passLeftIcon!!.setImageResource(R.drawable.cir_pass_out)
            passRightIcon!!.setImageResource(R.drawable.cir_pass_out)
        }
        // The dialog's listener is this screen, so range changes come back through onCountChanged
        // and are sent to the earpiece.
        this.counterDialog = CounterDialog.create(this)
        this.counterDialog!!.listener = this
        setSubTitle(getString(R.string.str_conve_sub2), View.OnClickListener {
            if (this.counterDialog == null && this.counterDialog!!.isShowing) return@OnClickListener
            counterDialog!!.setRange(this.leftEquip, this.rightEquip)
            counterDialog!!.show()
        })
        if (BaseApplication.isSupported) {//导航栏
            // The left earpiece's mode decides the switch for both sides. From HAND, both become
            // AUTO after a start notice; from AUTO, both become HAND, with a stop notice only if
            // video was running. Video is always stopped and the pending tail flags are cleared
            // first, so no closing chunk is sent after the switch.
            setSubTitle(getSubTitleStr(), View.OnClickListener {
                leftAutoPending = false
                rightAutoPending = false
                if (videoRunning) {
                    showConvsMessage(false)
                } else if (leftEquip!!.mode!! == RouteTypes.ConversationMode.CONVS_HAND) {
                    showConvsMessage(true, getString(R.string.str_conve_1))
                }
                videoRunning = false
                updateVideoState(videoRunning)
                if (leftEquip!!.mode == RouteTypes.ConversationMode.CONVS_HAND) {
                    leftEquip!!.mode = RouteTypes.ConversationMode.CONVS_AUTO
                    rightEquip!!.mode = RouteTypes.ConversationMode.CONVS_AUTO
                } else {
                    leftEquip!!.mode = RouteTypes.ConversationMode.CONVS_HAND
                    rightEquip!!.mode = RouteTypes.ConversationMode.CONVS_HAND
                }
                // applyConvsType resets every hold flag, so switching mid-hold ends the hold
                // without a closing chunk.
                applyConvsType(leftEquip!!.mode!!)
                setSubTitle(getSubTitleStr())
                passLeftIcon!!.setImageResource(R.drawable.cir_pass_out)
                passRightIcon!!.setImageResource(R.drawable.cir_pass_out)
            }, View.OnLongClickListener {//可以关闭、打开噪音模式
                if (AppSettings.instance.getBoolean("test")) {
                    noiseEnabled = !noiseEnabled
                    DebugLog.print("Ns：$noiseEnabled")
                    this.leftChannel.setNoiseSuppression(noiseEnabled)
                    this.rightChannel.setNoiseSuppression(noiseEnabled)
                }
                // The long-press handler returns false, so it does not claim the event as
                // consumed.
                false
            })
        }
        // This sets the initial auto icon from the current videoRunning value, false unless
        // changed earlier.
        this.updateVideoState(this.videoRunning)
    }

    /**
     * The label names the mode the earpieces are in now: sub3 for auto, sub1 for anything else.
     */
    fun getSubTitleStr(): String = if (leftEquip!!.mode!! == RouteTypes.ConversationMode.CONVS_AUTO) getString(R.string.str_conve_sub3) else getString(
            R.string.str_conve_sub1)
    //endregion
    /**
     *处理设备数据包(录入是否接听、电量)
     *根据约定的16进制打包策略对数据进行拆包解析
     *@param data ByteArray 设备数据
     *@param equipBean BleConnectConfig
     */
    fun handleEquipData(data: ByteArray, equipBean: BleConnectConfig) {
        // Packets are matched on their whole hex string. The press and release codes are ignored
        // in auto mode, while the render code and battery packets are handled in any mode. Any
        // exception is caught and logged; for example, a one-byte packet starting with 2 throws at
        // data[1] and is logged.
        try {
            if ("010101" == HexUtil.formatHexString(data) && equipBean.mode != RouteTypes.ConversationMode.CONVS_AUTO) {//如果获取到开始接收语音
                // A hardware press is accepted only when no side is held, and it is debounced
                // against the same timestamps as the touch buttons, so a touch press and a
                // hardware press on one side share the interval.
                if (equipBean.location == RouteTypes.ChannelSide.LEFT && convsState == ConvsState.NONE) {//左侧对讲按键点击
                    val currentTimeMillis = System.currentTimeMillis()
                    // This is the same debounce as the touch button: a press within minPressInterval ms
                    // of the previous press on this side is ignored. Pressing is also only
                    // possible when neither side is active.
                    if (currentTimeMillis - leftPressMillis > minPressInterval) {//时间差大于上一次，不需等待(ms)
                        // With leftReleaseMillis at Long.MAX_VALUE, any release check still pending from an
                        // earlier press sees now - leftReleaseMillis as a large negative number and does
                        // nothing. currentTimeMillis is positive, so the subtraction cannot
                        // overflow.
                        leftReleaseMillis = Long.MAX_VALUE
                        updateMessageSide(false)
                        leftReleaseWait = false
                        leftPressMillis = currentTimeMillis
                        leftCount = 0
                        LogTag.log("测试A", "############点击事件 A ${equipBean.language!!.name}")
                        if (equipBean.options.isEnabled) {
                            val bs = OpusFrameEncoder.encodeFrames(tag_start)
                            talkManager!!.writeAudioData(equipBean, bs)
                        }
                        showEquipTip(equipBean)
                        // convsState is set last, after the start tag and tip, so processed frames
                        // begin streaming for this side only from here on.
                        convsState = ConvsState.BLE_LEFT
                    }
                } else if (equipBean.location == RouteTypes.ChannelSide.RIGHT && convsState == ConvsState.NONE) {
                    val currentTimeMillis = System.currentTimeMillis()
                    if (currentTimeMillis - rightPressMillis > minPressInterval) {
                        updateMessageSide(true)
                        rightReleaseMillis = Long.MAX_VALUE
                        rightReleaseWait = false
                        rightPressMillis = currentTimeMillis
                        rightCount = 0
                        LogTag.log("测试A", "############点击事件 B ${equipBean.language!!.name}")
                        if (equipBean.options.isEnabled) {
                            val bs = OpusFrameEncoder.encodeFrames(tag_start)
                            talkManager!!.writeAudioData(equipBean, bs)
                        }
                        showEquipTip(equipBean)
                        convsState = ConvsState.BLE_RIGHT
                    }
                }
            } else if ("010100" == HexUtil.formatHexString(data) && equipBean.mode != RouteTypes.ConversationMode.CONVS_AUTO) {
                // A release counts only for the side that holds convsState; a release from the
                // other side, or with nothing held, falls through to hideDialogIfIconHidden.
                if (equipBean.location == RouteTypes.ChannelSide.LEFT && convsState == ConvsState.BLE_LEFT) {
                    leftReleaseMillis = System.currentTimeMillis()
                    // This check runs releaseDelay ms after the release. It acts only if no new
                    // message has started (markedSeq == messageSeq), the left side still shows
                    // speaking, and at least minReleaseWait ms have passed since leftReleaseMillis. It then
                    // removes the empty item, and warns when 5 or more non-silent segments were
                    // counted during the hold.
                    Handler().postDelayed({
                        if (markedSeq == messageSeq && leftSpeaking && System.currentTimeMillis() - leftReleaseMillis >= minReleaseWait) {//等待之后还是处于转圈状态
                            LogTag.log(LogTag.tagTran, "L 操作：$leftCount")
                            removeEmptyItem()
                            if (leftCount >= 5) {
                                addWrongMsg(getString(R.string.str_conve_5))
                            }
                        }
                    }, releaseDelay)
                    // convsState is cleared after leftReleaseWait is set, so processed frames go
                    // straight from the live path to the tail path without a gap.
                    hideDialog()
                    leftReleaseWait = true
                    Handler().postDelayed({ leftReleaseWait = false }, 301)
                    convsState = ConvsState.NONE
                } else if (equipBean.location == RouteTypes.ChannelSide.RIGHT && convsState == ConvsState.BLE_RIGHT) {
                    rightReleaseMillis = System.currentTimeMillis()
                    Handler().postDelayed({
                        if (markedSeq == messageSeq && rightSpeaking && System.currentTimeMillis() - rightReleaseMillis >= minReleaseWait) {//等待之后还是处于转圈状态
                            LogTag.log(LogTag.tagTran, "R 操作：$rightCount")
                            removeEmptyItem()
                            if (rightCount >= 5) {
                                addWrongMsg(getString(R.string.str_conve_5))
                            }
                        }
                    }, releaseDelay)
                    hideDialog()
                    rightReleaseWait = true
                    Handler().postDelayed({ rightReleaseWait = false }, 301)
                    convsState = ConvsState.NONE
                } else {
                    hideDialogIfIconHidden()//否则隐藏，不接收语音
                }
            } else if ("0300" == HexUtil.formatHexString(data)) {
                // This packet switches render processing on for both channels, regardless of which
                // earpiece sent it.
                this.leftChannel.setRenderActive(true)
                this.rightChannel.setRenderActive(true)
            } else if (data[0].toInt() == 2) {//电量代码
                // data[1] is a signed byte, and branches are tried in order, so boundary values go
                // to the higher band: 70 shows icon_power4, 50 icon_power3, 20 icon_power2, and 0
                // to 19 icon_power1. Values above 100 or negative match nothing, and the icon
                // stays as it was.
                when (data[1]) {
                    in 70.toByte()..100.toByte() -> {
                        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                            // The power icon is made visible by the first battery report for that
                            // side.
                            this.powerLeftIcon!!.visibility = View.VISIBLE
                            this.powerLeftIcon!!.setImageResource(R.drawable.icon_power4)
                        } else {
                            this.powerRightIcon!!.visibility = View.VISIBLE
                            this.powerRightIcon!!.setImageResource(R.drawable.icon_power4)
                        }
                    }
                    in 50.toByte()..70.toByte() -> {
                        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                            this.powerLeftIcon!!.visibility = View.VISIBLE
                            this.powerLeftIcon!!.setImageResource(R.drawable.icon_power3)
                        } else {
                            this.powerRightIcon!!.visibility = View.VISIBLE
                            this.powerRightIcon!!.setImageResource(R.drawable.icon_power3)
                        }
                    }
                    in 20.toByte()..50.toByte() -> {
                        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                            this.powerLeftIcon!!.visibility = View.VISIBLE
                            this.powerLeftIcon!!.setImageResource(R.drawable.icon_power2)
                        } else {
                            this.powerRightIcon!!.visibility = View.VISIBLE
                            this.powerRightIcon!!.setImageResource(R.drawable.icon_power2)
                        }
                    }
                    in 0.toByte()..20.toByte() -> {
                        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
                            this.powerLeftIcon!!.visibility = View.VISIBLE
                            this.powerLeftIcon!!.setImageResource(R.drawable.icon_power1)
                        } else {
                            this.powerRightIcon!!.visibility = View.VISIBLE
                            this.powerRightIcon!!.setImageResource(R.drawable.icon_power1)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "设备数据处理出问题:${e.message}")
        }
    }

    /**
     *把音频片段拆成两半送入左右耳的处理类
     *@param datas ArrayList<ByteArray> 片段列表
     *@param equipBean BleConnectConfig 耳机信息
     */
    override fun onAudioBatch(datas: ArrayList<ByteArray>, equipBean: BleConnectConfig) {
        // Each batch entry is split into two 320-byte halves (bytes 0–319 and 320–639), which are
        // converted to shorts and queued as render frames on both channels. The sending side only
        // changes which channel gets them first. Bytes past 639 are ignored, and an entry shorter
        // than 640 bytes makes sliceArray throw, so the catch logs it and skips the rest of the
        // batch.
        if (equipBean.location == RouteTypes.ChannelSide.LEFT) {
            try {
                for (i1 in datas.indices) {
                    val byteA = datas[i1].sliceArray(IntRange(0, 319))
                    val shortA = ByteShortConverter.toShortArray(byteA)

                    val byteC = datas[i1].sliceArray(IntRange(320, 639))
                    val shortC = ByteShortConverter.toShortArray(byteC)

                    this.rightChannel.addRenderFrame(shortA)
                    this.rightChannel.addRenderFrame(shortC)

                    this.leftChannel.addRenderFrame(shortA)
                    this.leftChannel.addRenderFrame(shortC)
                }
            } catch (e: Exception) {
                LogTag.log(LogTag.tagError, "翻译出问8k?R:${e.message}")
            }
        } else {
            try {
                for (i1 in datas.indices) {
                    val byteA = datas[i1].sliceArray(IntRange(0, 319))
                    val shortA = ByteShortConverter.toShortArray(byteA)

                    val byteC = datas[i1].sliceArray(IntRange(320, 639))
                    val shortC = ByteShortConverter.toShortArray(byteC)

                    this.leftChannel.addRenderFrame(shortA)
                    this.leftChannel.addRenderFrame(shortC)

                    this.rightChannel.addRenderFrame(shortA)
                    this.rightChannel.addRenderFrame(shortC)
                }
            } catch (e: Exception) {
                LogTag.log(LogTag.tagError, "翻译出问8k?L:${e.message}")
            }
        }
    }

    override fun onCountChanged(isLeft: Boolean, major: Int, minor: Int) {
        // Both values are truncated to one byte each for the command. Values outside -128..127
        // wrap, while the stored fields keep the full int. isLeft true targets the left earpiece.
        val cmd = byteArrayOf(major.toByte(), minor.toByte())
        if (isLeft) {
            // The full int values are stored on the earpiece config before the truncated command
            // is sent.
            leftEquip!!.volumeMajor = major
            leftEquip!!.volumeMinor = minor
            talkManager!!.sendCommand(leftEquip!!, cmd)
        } else {
            rightEquip!!.volumeMajor = major
            rightEquip!!.volumeMinor = minor
            talkManager!!.sendCommand(rightEquip!!, cmd)
        }
    }

    //语音识别初始化（两边流监听）
    fun initRecognizer() {
        // The recognizer is created with this screen for both constructor arguments and connected
        // for both earpieces before its callbacks are set.
        speechRecognizer = SpeechTranslateClient(this, this)
        speechRecognizer!!.connect(leftEquip!!, rightEquip!!)
        speechRecognizer!!.setEventListener(object : TranslateCallback {
            override fun onDisconnect(msg: String) {
                addWrongMsg(msg)
            }

            @Throws(IOException::class)
            override fun onResult(index: Long, tranStr: String, duration: Float, equipBean: BleConnectConfig) {
                LogTag.log(LogTag.tagTran, "识别回调" + tranStr)
                if (!TextUtils.isEmpty(tranStr))
                    // The result is added under the earpiece's resultIndex, not the callback's
                    // index. The fourth argument is true for any location other than LEFT, and an
                    // empty result adds a fixed message instead.
                    addTranslation(equipBean.resultIndex, tranStr, duration, equipBean.location != RouteTypes.ChannelSide.LEFT, equipBean.mode!!)
                else addWrongMsg("Said loud")
            }

            // Errors from the recognizer are ignored here; only disconnects produce a visible
            // message.
            override fun onError(index: Long, msg: String) {}
        })
    }

    override fun onDestroy() {
        // The safe call handles a screen destroyed before the posted initRecognizer task ran, when
        // speechRecognizer is still null.
        super.onDestroy()
        speechRecognizer?.close()
    }


    fun showGuide() {
        // The status bar uses the tips color while the guide is open, and the dismiss listener
        // restores main_color. The three steps point in order at the subtitle, the left talk
        // button and the right talk button.
        setStatusBarColorRes(R.color.main_color_tips, this)
        guideHelper = GuideBuilder(this).setTargetView(mView).addStep(findViewById<TextView>(R.id.mTvSubTitle2), R.layout.info_helper_auto, LayoutOffsetBase(0f), GuideArrow()).addStep(
                this.bleLeftText,
                R.layout.info_helper_empty,
                CenterAnchorLayout(0f, 0f),
                GuideArrow()).addStep(this.bleRightText, R.layout.info_helper_empty, CenterAnchorLayout(0f, 0f), GuideArrow()).setOnDismissListener(
                object : GuideView.GuideDismissListener {
                    override fun onDismiss() {
                        setStatusBarColorRes(R.color.main_color, this@TalkConvsAct)
                    }
                })
        guideHelper!!.show()
    }
}
