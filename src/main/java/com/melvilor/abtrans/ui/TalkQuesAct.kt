/*
 * Runs the question-mode talk screen, where a phone user holds an on-screen image and an earphone
 * user holds the earphone button or an on-screen label, and each side's speech is streamed to a
 * SpeechTranslateClient whose results become chat messages. A single State value decides which
 * side may stream, so only one side talks at a time. While idle, incoming audio from both sides is
 * cached, and an accepted press flushes that cache before live frames are sent. Earphone audio
 * arrives decoded through talkManager and passes through an ApmProcessor, and the processor's
 * output is what gets sent. After a release, a short wait flag lets trailing frames through before
 * an end chunk with timestamp -1 closes the message.
 */
package com.melvilor.abtrans.ui

import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.R
import unnamed.AppSettings
import unnamed.ApmProcessor
import unnamed.BleConnectConfig
import unnamed.ByteChunk
import unnamed.ByteShortConverter
import unnamed.CenterAnchorLayout
import unnamed.CounterDialog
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
import java.util.ArrayList

class TalkQuesAct() : BaseTalkAct() {
    override fun getBottomLayoutId(): Int =
        R.layout.act_inject_ques
    /**
     * Guide built and shown by showTipOverlay; kept so the overlay object stays referenced while
     * shown.
     */
    private var tipWindow: GuideBuilder? = null
    var mView: View? = null
    private var mTvPhones: TextView? = null
    private var mLLPhones: LinearLayout? = null
    private var mTvBles: TextView? = null
    /**
     * Created in initTransClient and closed in onDestroy; every send path dereferences it with !!,
     * so it must exist before any pressed-state audio arrives.
     */
    var mTransClient: SpeechTranslateClient? = null
    /**
     * Set while trailing processed frames are forwarded after an earphone release; the first
     * processed frame after the wait window ends sends the end chunk and clears it.
     */
    var bleEndPending = false
    /**
     * Reset to 0 on each accepted phone press and compared with 5 by the delayed release check to
     * decide whether to add the str_conve_5 message.
     */
    var phoneClick = 0
    var bleClick = 0
    /**
     * Earpiece audio processor: decoded earphone audio goes in as capture frames, onAudioBatch
     * data goes in as render frames, and its onProcessed output is what is streamed for the right
     * side.
     */
    var bleProcessor: ApmProcessor = ApmProcessor()
    /**
     * Does nothing for a null view; rightEquip and leftEquip with their languages must already be
     * set, since they are read with !!.
     */
    override fun initBottomLayout(view: View?) {
        view?.let {
            mView = it
            mTvPhones = it.findViewById(R.id.mTvPhones)
            mLLPhones = it.findViewById(R.id.mLLPhones)
            mTvBles = it.findViewById(R.id.mTvBles)
            mPower = it.findViewById(R.id.mIvPower)

            it.findViewById<ImageView>(R.id.mIvBleTags)
                .setImageResource(
                    if (RouteTypes.ChannelSide.LEFT == rightEquip!!.location)
                        R.drawable.icon_phone_left else R.drawable.icon_phone_right
                )

            // setCompoundDrawables draws with the bounds already set on the drawable, so setBounds
            // must come first or the bottom icon would not appear at its natural size.
            if (rightEquip!!.location == RouteTypes.ChannelSide.LEFT) {
                val drawable: Drawable = resources.getDrawable(R.drawable.press_talk_left)
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                mTvBles!!.setCompoundDrawables(null, null, null, drawable)
            } else {
                val drawable: Drawable = resources.getDrawable(R.drawable.press_talk_right)
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                mTvBles!!.setCompoundDrawables(null, null, null, drawable)
            }
            // Order matters: initSwipe dereferences mTvBles, which is assigned above, and
            // bindEquipment starts the earphone stream before initBleProcessor and initTransClient
            // run.
            initSwipe()
            bindEquipment()
            initBleProcessor()
            initTransClient()
            mTvPhones!!.text = leftEquip!!.language!!.displayName
            mTvBles!!.text = rightEquip!!.language!!.displayName
            // The dialog reports volume changes back through onCountChanged because this activity
            // is its listener.
            counterDialog = CounterDialog.create(this)
            counterDialog!!.listener = this

            setRightText(
                this.getString(R.string.str_conve_sub2),
                View.OnClickListener {
                    // Ignores clicks before the dialog exists and while it is already showing, so
                    // the dialog is never shown twice.
                    if (counterDialog == null || counterDialog!!.isShowing) {
                        return@OnClickListener
                    }
                    counterDialog!!.setSingle(rightEquip)
                    counterDialog!!.show()
                }
            )
            // First-run help: the flag is cleared before the guide is shown, so the overlay
            // appears at most once; it is posted 50 ms later on the current thread's looper.
            if (AppSettings.getInstance().getBoolean(ExtraKeys.initHelpQues)) {
                Handler().postDelayed({
                    AppSettings.getInstance().putBoolean(ExtraKeys.initHelpQues, false)
                    showTipOverlay()
                }, 50)
            }
        }
    }

    /**
     * Registers the equipment listener and then starts audio streaming for rightEquip only; any
     * equipment error closes the activity.
     */
    fun bindEquipment() {
        talkManager!!.setListener(object : EquipListener {
            override fun onStateChanged(equipBean: BleConnectConfig) {
                if (counterDialog != null) {
                    counterDialog!!.setSingle(equipBean)
                }
            }

            override fun onError(msg: String) {
                finish()
            }

            override fun onDataReceived(data: ByteArray, equipBean: BleConnectConfig) {
                onEquipData(data, equipBean)
            }

            // Switches to the UI thread, so capture processing and the onProcessed callbacks run
            // on the same thread as the touch handlers that change state.
            override fun onAudioDecoded(decodeData: ShortArray, equipBean: BleConnectConfig) {
                runOnUiThread {
                    val bytes: ByteArray = ByteShortConverter.toByteArray(decodeData)
                    bleProcessor.processCapture(bytes, 40)
                }
            }
        })
        talkManager!!.startAudioStream(rightEquip!!)
    }

    /**
     * isLeft is ignored: every change is stored on and sent to rightEquip.
     */
    override fun onCountChanged(isLeft: Boolean, major: Int, minor: Int) {
        rightEquip!!.volumeMajor = major
        rightEquip!!.volumeMinor = minor
        // Each value is sent as a single byte. Values outside 0..255 keep only their low 8 bits,
        // for example 300 is sent as 44.
        val cmd = byteArrayOf(major.toByte(), minor.toByte())
        talkManager!!.sendCommand(rightEquip!!, cmd)
    }

    /**
     * initApm runs before the listener is attached, so the processor is set up before any output
     * is delivered.
     */
    private fun initBleProcessor() {
        bleProcessor.initApm()
        bleProcessor.setListener(object : ApmProcessor.FrameListener {
            override fun onRawCapture(data: ByteArray) {
            }

            override fun onRawRender(data: ByteArray) {

            }

            // In NONE every processed frame is cached; in QUES mode a frame is then either
            // streamed live (BLE), forwarded as a trailing frame (NONE inside the wait window), or
            // replaced by the end chunk once the window has closed.
            override fun onProcessed(data: ByteArray) {
                if (state == State.NONE) {
                    addRightPcm(data)
                }
                if (rightEquip!!.mode == RouteTypes.ConversationMode.QUES) {
                    if (state == State.BLE) {
                        try {
                            // Flush the audio buffered before the press, oldest first
                            if (rightPcmCache.size != 0) {
                                // The first iteration (i equals the last index) sends an empty
                                // MEET_TYPE_1 chunk before any cached audio; for example, with 3
                                // cached frames the order is empty TYPE_1, then indices 2, 1, 0 as
                                // TYPE_2, then the current frame.
                                for (i in rightPcmCache.size - 1 downTo 0) {
                                    if (i == rightPcmCache.size - 1) {
                                        val newChunk = ByteChunk(
                                            ByteArray(0),
                                            messageSeq,
                                            System.currentTimeMillis()
                                        )
                                        mTransClient!!.sendAudio(newChunk, rightEquip!!, ExtraKeys.MEET_TYPE_1)
                                    }
                                    val newChunk = ByteChunk(
                                        rightPcmCache[i],
                                        messageSeq,
                                        System.currentTimeMillis()
                                    )
                                    logger!!.writePcm(logger!!.ahrPcmName, newChunk.data)
                                    mTransClient!!.sendAudio(newChunk, rightEquip!!, ExtraKeys.MEET_TYPE_2)
                                }
                                // Cleared so later frames of the same press do not resend the
                                // cache; any exception in the flush is swallowed and the current
                                // frame is still sent below.
                                rightPcmCache.clear()
                            }
                        } catch (e: Exception) {
                        }
                        val newChunk = ByteChunk(data, messageSeq, System.currentTimeMillis())
                        logger!!.writePcm(logger!!.hhPcmName, newChunk.data)
                        mTransClient!!.sendAudio(newChunk, rightEquip!!, ExtraKeys.MEET_TYPE_2)
                    } else if (state == State.NONE && bleReleaseWait) {
                        bleEndPending = true
                        val newChunk = ByteChunk(data, messageSeq, System.currentTimeMillis())
                        logger!!.writePcm(logger!!.hhPcmName, newChunk.data)
                        mTransClient!!.sendAudio(newChunk, rightEquip!!, ExtraKeys.MEET_TYPE_2)
                    } else if (bleEndPending && !bleReleaseWait) {
                        // The end chunk carries audioDatas rather than the current frame, with
                        // timestamp -1 and type MAX_COUNT; the current frame itself is only
                        // cached.
                        val newChunk = ByteChunk(audioDatas, messageSeq, -1)
                        mTransClient!!.sendAudio(newChunk, rightEquip!!, ExtraKeys.MAX_COUNT)
                        logger!!.writePcm(logger!!.hhPcmName, split)
                        bleEndPending = false
                    }
                }
            }

            override fun onSegment(data: ApmProcessor.AudioSegment) {
            }

        })
    }

    /**
     * True for 100 ms after a phone release; onAudioReceived uses it to arm phoneEndPending.
     */
    var phoneReleaseWait = false

    override fun onAudioData(datas: ByteArray) {
        // Earphone audio for playback is queued to the player in arrival order.
        audioPlayer.enqueue(datas)
    }

    /**
     * Each entry is cut into two 320-byte halves and both go in as render frames; an entry shorter
     * than 640 bytes throws, is logged, and stops the loop, leaving earlier entries already added.
     */
    override fun onAudioBatch(datas: ArrayList<ByteArray>, equipBean: BleConnectConfig) {
        try {
            LogTag.log("回声", "耳机音频")
            for (i in 0 until datas.size) {
                val a = ByteShortConverter.toShortArray(datas[i].sliceArray(IntRange(0, 319)))
                val b = ByteShortConverter.toShortArray(datas[i].sliceArray(IntRange(320, 639)))
                bleProcessor.addRenderFrame(a)
                bleProcessor.addRenderFrame(b)
            }
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "翻译出错8k?R:" + e.message)
        }
    }

    /**
     * Matches the whole payload by its hex string, so a press or release code with extra bytes
     * falls through to the battery check on the first byte.
     */
    fun onEquipData(data: ByteArray, equipBean: BleConnectConfig) {
        // Earphone button pressed
        if ("010101" == HexUtil.formatHexString(data)) {
            // Presses during an ongoing phone or earphone message are ignored entirely.
            if (state == State.NONE) {
                val curMillis = System.currentTimeMillis()
                // Presses that come within minPressInterval of the previous press are ignored and the
                // state stays NONE. The touch path logs these; the device path drops them
                // silently.
                if (curMillis - rightPressMillis > minPressInterval) {
                    // Long.MAX_VALUE makes any pending release check from an earlier press compute
                    // a negative elapsed time, which stays below minReleaseWait, so that check does
                    // nothing once a new press has started.
                    rightReleaseMillis = Long.MAX_VALUE
                    updateMessageSide(true)
                    rightPressMillis = curMillis
                    bleClick = 0
                    // When the earphone's options are enabled, the encoded tag_start frames are
                    // written to it before streaming starts.
                    if (equipBean.options.isEnabled) {
                        val list = OpusFrameEncoder.encodeFrames(tag_start)
                        talkManager!!.writeAudioData(equipBean, list)
                    }
                    state = State.BLE
                    bleReleaseWait = false
                    showEquipTip(equipBean)
                }
            }
        // Earphone button released
        } else if ("010100" == HexUtil.formatHexString(data)) {
            if (state == State.BLE) {
                rightReleaseMillis = System.currentTimeMillis()
                // Uses the same delayed check as the touch release, so a device release and an
                // on-screen release end a message the same way.
                Handler().postDelayed({
                    // This only acts if no newer message has begun (markedSeq still equals
                    // messageSeq) and the right side is still marked as speaking. It acts once
                    // releaseDelay has passed since the release, with at least minReleaseWait since
                    // the last release time.
                    if (markedSeq == messageSeq && rightSpeaking) {
                        val curMillis = System.currentTimeMillis()
                        if (curMillis - rightReleaseMillis >= minReleaseWait) {
                            removeEmptyItem()
                            if (bleClick >= 5) {
                                addWrongMsg(this.getString(R.string.str_conve_5))
                            }
                        }
                    }
                }, releaseDelay)
                hideDialog()
                // The device release keeps bleReleaseWait for 100 ms, while the on-screen release
                // keeps it for 301 ms, so the trailing window differs by path.
                bleReleaseWait = true
                Handler().postDelayed({
                    bleReleaseWait = false
                }, 100)
                state = State.NONE
            } else {
                // A release without a matching press only hides the dialog if its icon is hidden.
                hideDialogIfIconHidden()
            }
        } else if ("0300" == HexUtil.formatHexString(data)) {
            LogTag.log("回声", " ==============  收到 0300 事件 " + equipBean.location)
            // A 0300 event from either earphone switches noise suppression on in the earpiece
            // processor.
            bleProcessor.setNoiseSuppression(true)
        } else if (data[0].toInt() == 0x02) {
            // Battery level report
            powerReceived = true
            // data[1] is a signed byte, so the reading goes from -128 to 127; overlapping bounds
            // go to the first match, for example 70 gives icon_power4 and 50 gives icon_power3,
            // while negative values or values over 100 leave the icon unchanged even though
            // powerReceived is set.
            val level = data[1].toInt()
            when (level) {
                in 70..100 -> {
                    mPower!!.visibility = View.VISIBLE
                    mPower!!.setImageResource(R.drawable.icon_power4)
                }
                in 50..70 -> {
                    mPower!!.visibility = View.VISIBLE
                    mPower!!.setImageResource(R.drawable.icon_power3)
                }
                in 20..50 -> {
                    mPower!!.visibility = View.VISIBLE
                    mPower!!.setImageResource(R.drawable.icon_power2)
                }
                in 0..20 -> {
                    mPower!!.visibility = View.VISIBLE
                    mPower!!.setImageResource(R.drawable.icon_power1)
                }
            }
        }
    }

    private var mPower: ImageView? = null
    private var powerReceived = false
    private var phoneEndPending = false
    /**
     * Phone microphone path: it mirrors the earphone path but without the ApmProcessor, and in the
     * trailing window it only arms phoneEndPending without sending the frame.
     */
    override fun onAudioReceived(audioData: ByteArray) {
        if (state == State.NONE) {
            addLeftPcm(audioData)
        }
        if (state == State.PHONE) {
            try {
                // Flush the audio buffered before the press, oldest first
                if (leftPcmCache.size != 0) {
                    // Same flush as the earphone side: an empty MEET_TYPE_1 chunk first, then
                    // cached entries from the last index down, each logged and sent as
                    // MEET_TYPE_2.
                    for (i in leftPcmCache.size - 1 downTo 0) {
                        if (i == leftPcmCache.size - 1) {
                            val newChunk = ByteChunk(
                                ByteArray(0),
                                messageSeq,
                                System.currentTimeMillis()
                            )
                            mTransClient!!.sendAudio(newChunk, leftEquip!!, ExtraKeys.MEET_TYPE_1)
                        }
                        val newChunk = ByteChunk(
                            leftPcmCache[i],
                            messageSeq,
                            System.currentTimeMillis()
                        )
                        logger!!.writePcm(logger!!.ahlPcmName, newChunk.data)
                        mTransClient!!.sendAudio(newChunk, leftEquip!!, ExtraKeys.MEET_TYPE_2)
                    }
                    leftPcmCache.clear()
                }
            } catch (e: Exception) {
            }
            val newChunk = ByteChunk(audioData, messageSeq, System.currentTimeMillis())
            mTransClient!!.sendAudio(newChunk, leftEquip!!, ExtraKeys.MEET_TYPE_2)
        } else if (state != State.PHONE && phoneReleaseWait) {
            phoneEndPending = true
        } else if (phoneEndPending && !phoneReleaseWait) {
            // Closes the phone message with audioDatas, timestamp -1 and type MAX_COUNT; the frame
            // that triggers it is not sent.
            val newChunk = ByteChunk(audioDatas, messageSeq, -1)
            mTransClient!!.sendAudio(newChunk, leftEquip!!, ExtraKeys.MAX_COUNT)
            phoneEndPending = false
        }
    }

    /**
     * Connects with both equipments; results are placed by equipBean.resultIndex rather than the
     * index parameter, and a result counts as the earphone side whenever its location is not
     * PHONE.
     */
    fun initTransClient() {
        mTransClient = SpeechTranslateClient(this, this)
        mTransClient!!.connect(leftEquip!!, rightEquip!!)
        mTransClient!!.setEventListener(object : TranslateCallback {
            override fun onResult(index: Long, tranStr: String, duration: Float, equipBean: BleConnectConfig) {
                if (!TextUtils.isEmpty(tranStr)) {
                    LogTag.log(LogTag.tagTran, "翻译结果：" + tranStr)
                    addTranslation(
                        equipBean.resultIndex, tranStr, duration, equipBean.location != RouteTypes.ChannelSide.PHONE,
                        equipBean.mode!!
                    )
                } else {
                    // An empty transcript is shown as an error message instead of a translation.
                    addWrongMsg("Said loud")
                }
            }

            // Translation errors are ignored; only disconnects reach the user.
            override fun onError(index: Long, msg: String) {
            }

            override fun onDisconnect(msg: String) {
                addWrongMsg(msg)
            }

        })
    }

    /**
     * Starts the audio player's recording, which onDestroy stops, and attaches press and release
     * handling to the phone image and to the earphone label.
     */
    private fun initSwipe() {
        audioPlayer.startRecording()
        SwipeGestureDetector().attachGestureListener(findViewById<ImageView>(R.id.mIvPhones)!!,
            object : SwipeGestureDetector.GestureListener {
                override fun onDown() {
                    if (state == State.NONE) {
                        // The message side is updated before the interval check, so even a press
                        // that is then ignored switches the side; the device path updates it only
                        // for accepted presses.
                        updateMessageSide(false)
                        val curMillis = System.currentTimeMillis()
                        if (curMillis - leftPressMillis > minPressInterval) {
                            phoneClick = 0
                            leftReleaseMillis = Long.MAX_VALUE
                            leftPressMillis = curMillis
                            state = State.PHONE
                            showEquipTip(leftEquip!!)
                            phoneReleaseWait = false
                        } else {
                            LogTag.log(
                                LogTag.tagCs1,
                                "频繁 " + leftEquip!!.options.size() + " / " + rightEquip!!.options.size()
                            )
                        }
                    }
                }

                override fun onRelease(moved: Boolean) {
                    // Only a release that ends a phone press does anything here; others just hide
                    // the dialog if its icon is hidden.
                    if (state == State.PHONE) {
                        state = State.NONE
                        phoneReleaseWait = true
                        // phoneReleaseWait stays true for 100 ms after release, and onAudioReceived
                        // uses this to detect the trailing frames of the message.
                        Handler().postDelayed({
                            phoneReleaseWait = false
                        }, 100)
                        hideDialog()
                        leftReleaseMillis = System.currentTimeMillis()
                        Handler().postDelayed({
                            // Acts only if no newer message began (markedSeq still equals
                            // messageSeq) and the left side still speaks, and only when at least
                            // minReleaseWait has passed since leftReleaseMillis.
                            if (markedSeq == messageSeq && leftSpeaking) {
                                val curMillis = System.currentTimeMillis()
                                if (curMillis - leftReleaseMillis >= minReleaseWait) {
                                    LogTag.log(LogTag.tagTran, "L 操作：" + phoneClick)
                                    removeEmptyItem()
                                    if (phoneClick >= 5) {
                                        addWrongMsg(
                                            getString(R.string.str_conve_5)
                                        )
                                    }
                                }
                            }
                        }, releaseDelay)
                    } else {
                        hideDialogIfIconHidden()
                    }
                }

                override fun onMove(moved: Boolean) {
                }
            })
        SwipeGestureDetector().attachGestureListener(mTvBles!!,
            object : SwipeGestureDetector.GestureListener {
                // On-screen twin of the earphone button press in onEquipData, with the same
                // interval check and tag_start write.
                override fun onDown() {
                    if (state == State.NONE) {
                        updateMessageSide(true)
                        val curMillis = System.currentTimeMillis()
                        if (curMillis - rightPressMillis > minPressInterval) {
                            rightReleaseMillis = Long.MAX_VALUE
                            bleClick = 0
                            rightPressMillis = curMillis
                            if (rightEquip!!.options.isEnabled) {
                                val list = OpusFrameEncoder.encodeFrames(tag_start)
                                talkManager!!.writeAudioData(rightEquip!!, list)
                            }
                            state = State.BLE
                            showEquipTip(rightEquip!!)
                            bleReleaseWait = false
                        } else {
                            LogTag.log(
                                LogTag.tagCs1,
                                "频繁 " + leftEquip!!.options.size() + " / " + rightEquip!!.options.size()
                            )
                        }
                    }
                }

                override fun onRelease(moved: Boolean) {
                    // The order is state, then wait flag, then dialog, then release time; the
                    // delayed check reads rightReleaseMillis, so a newer press that sets it to
                    // Long.MAX_VALUE cancels this check.
                    if (state == State.BLE) {
                        state = State.NONE
                        bleReleaseWait = true
                        Handler().postDelayed({
                            bleReleaseWait = false
                        }, 301)
                        hideDialog()
                        rightReleaseMillis = System.currentTimeMillis()
                        Handler().postDelayed({
                            if (markedSeq == messageSeq && rightSpeaking) {
                                val curMillis = System.currentTimeMillis()
                                if (curMillis - rightReleaseMillis >= minReleaseWait) {
                                    LogTag.log(LogTag.tagTran, "R 操作：" + bleClick)
                                    removeEmptyItem()
                                    if (bleClick >= 5) {
                                        addWrongMsg(
                                            getString(R.string.str_conve_5)
                                        )
                                    }
                                }
                            }
                        }, releaseDelay)
                    } else {
                        hideDialogIfIconHidden()
                    }
                }

                override fun onMove(moved: Boolean) {
                }
            })
    }

    /**
     * PHONE means the phone side is streaming, BLE means the earphone side is streaming, and NONE
     * means idle, when both sides cache their audio.
     */
    enum class State {
        PHONE,
        BLE,
        NONE
    }

    var bleReleaseWait = false
    /**
     * Starts as NONE; every press handler accepts a press only from NONE, and every release
     * handler returns it to NONE.
     */
    var state = State.NONE

    /**
     * The safe call on mTransClient covers a screen destroyed before initBottomLayout created the
     * client.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTransClient?.close()
        audioPlayer.stopRecording()
    }

    /**
     * The status bar takes the tip color while the two-step guide shows (phone area offset 260 up,
     * then the earphone label), and the dismiss listener restores main_color.
     */
    fun showTipOverlay() {
        setStatusBarColor(R.color.main_color_tips, this)
        tipWindow = (GuideBuilder(this)
            .setTargetView(mView)
            .addStep(
                mLLPhones, R.layout.info_helper_ques,
                LayoutOffsetBase(0f, -260f),
                GuideArrow()
            )
            .addStep(
                findViewById<TextView>(R.id.mTvBles), R.layout.info_helper_empty,
                LayoutOffsetBase(0f, 0f),
                GuideArrow()
            )
            .setOnDismissListener(object : GuideView.GuideDismissListener {
                override fun onDismiss() {
                    setStatusBarColor(R.color.main_color, this@TalkQuesAct)
                }
            }))
        tipWindow!!.show()
    }
}
