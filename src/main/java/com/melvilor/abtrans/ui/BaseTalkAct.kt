/*
 * Base for the conversation screens. It builds the two sides (BleConnectConfig) from the intent
 * and keeps the TranslationRecord list shown in the RecyclerView, the speaking tip, and the
 * key-timing fields, PCM caches and tones used by subclasses, which supply the bottom layout and
 * the audio sinks. A sentence starts with showEquipTip, which appends an empty speaking row with a
 * new sequence number. addTranslation fills that row, or appends a new one, and onResult attaches
 * the translation to the matching row. onAudioChunks sends synthesized audio to the side that
 * listens: phone playback through onAudioData, or an earpiece through EquipController. EventBus
 * registration spans initView to onDestroy, and LogMessage events go to the AudioLogger.
 */
package com.melvilor.abtrans.ui

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.data.BleDevice
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.TalkListAdapter
import com.melvilor.basemodel.ui.BaseAct
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.AudioLogger
import unnamed.AudioPipe
import unnamed.BLE_LEFT
import unnamed.BLE_RIGHT
import unnamed.BleConnectConfig
import unnamed.CounterDialog
import unnamed.EquipController
import unnamed.INTENT_LAGUES_1
import unnamed.INTENT_LAGUES_2
import unnamed.INTENT_MOD_TYPE
import unnamed.INTENT_QUES_LEFT
import unnamed.LanguageItem
import unnamed.LogMessage
import unnamed.LogTag
import unnamed.RouteTypes
import unnamed.TranslateListener
import unnamed.TranslationRecord

/**
 * 对话页面基类：消息列表、说话提示、按键计时、耳机与手机音频、识别翻译结果
 */
abstract class BaseTalkAct : BaseAct(), TranslateListener, CounterDialog.OnCountChangeListener {

    /**
     * Intents carry only MAC strings, so the BleDevice objects wait in this map, keyed by MAC, for
     * initView to look them up. A later start with the same MAC replaces the entry.
     */
    companion object navigator {
        private val devices = HashMap<String, BleDevice>()//按地址传给页面的耳机

        fun startConvsAct(context: Context, langues1: LanguageItem, langues2: LanguageItem, left: BleDevice, right: BleDevice) =
            start(context, TalkConvsAct::class.java, RouteTypes.ConversationMode.CONVS_HAND, langues1, langues2, left, right, false)

        /**
         * Question mode has a single earpiece; it is passed as left, right stays null, and isLeft
         * tells initView which ear it is.
         */
        fun startQuesAct(context: Context, langues1: LanguageItem, langues2: LanguageItem, device: BleDevice, isLeft: Boolean) =
            start(context, TalkQuesAct::class.java, RouteTypes.ConversationMode.QUES, langues1, langues2, device, null, isLeft)

        fun startMeetAct(context: Context, langues1: LanguageItem, langues2: LanguageItem, left: BleDevice, right: BleDevice) =
            start(context, TalkMeetAct::class.java, RouteTypes.ConversationMode.MEET, langues1, langues2, left, right, false)

        private fun start(context: Context, cls: Class<*>, mode: RouteTypes.ConversationMode, langues1: LanguageItem, langues2: LanguageItem,
                          left: BleDevice, right: BleDevice?, quesLeft: Boolean) {
            // Filled before startActivity so the new screen finds the devices in initView.
            devices[left.mac] = left
            right?.let { devices[it.mac] = it }
            context.startActivity(Intent(context, cls).putExtra(INTENT_MOD_TYPE, mode)
                    .putExtra(INTENT_LAGUES_1, langues1).putExtra(INTENT_LAGUES_2, langues2)
                    .putExtra(BLE_LEFT, left.mac).putExtra(BLE_RIGHT, right?.mac).putExtra(INTENT_QUES_LEFT, quesLeft))
        }

        //16kHz 16位单声道正弦提示音
        private fun tone(hz: Int, ms: Int): ByteArray {
            // At 16 kHz there are 16 samples per millisecond, each 2 bytes. For example,
            // tone(1000, 120) gives 1920 samples, or 3840 bytes.
            val pcm = ByteArray(ms * 16 * 2)
            for (i in 0 until ms * 16) {
                // The amplitude is 8000 of the 16-bit range; one 1000 Hz period spans 16 samples.
                val v = (Math.sin(2 * Math.PI * hz * i / 16000.0) * 8000).toInt()
                // Low byte first: little-endian 16-bit PCM.
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            return pcm
        }
    }

    var leftEquip: BleConnectConfig? = null//左耳（问答模式为手机）
    var rightEquip: BleConnectConfig? = null//右耳（问答模式为耳机）
    var talkManager: EquipController? = null
    var logger: AudioLogger? = null
    var counterDialog: CounterDialog? = null

    //按键计时（左/手机、右/耳机）：按下时间、松开时间
    var leftPressMillis = 0L
    var rightPressMillis = 0L
    var leftReleaseMillis = 0L
    var rightReleaseMillis = 0L
    var minPressInterval = 500L//两次按下的最小间隔
    var minReleaseWait = 2500L//松开后等待识别的最短时间
    var releaseDelay = 3000L//松开后检查空消息的延时
    var messageSeq = 0L//当前语句序号（随音频发送）
    var leftChunkSeq = 0L
    var rightChunkSeq = 0L

    //提示音与标记数据
    val audioDatas = ByteArray(0)
    /**
     * 120 ms at 1000 Hz, 3840 bytes; the three split tones are 40 ms (1280 bytes) at 500, 1500 and
     * 2500 Hz.
     */
    val tag_start = tone(1000, 120)
    val split = tone(500, 40)
    val split2 = tone(1500, 40)
    val split3 = tone(2500, 40)

    //按下前的音频缓存（最新在前）
    val leftPcmCache = ArrayList<ByteArray>()
    val rightPcmCache = ArrayList<ByteArray>()
    private val pcmCacheSize = 20

    //手机录音与播放
    val audioPlayer: AudioPipe by lazy {
        // Created on first access; its data callback comes back on the UI thread before reaching
        // onAudioReceived.
        AudioPipe().also {
            it.setOnDataListener(object : AudioPipe.PcmDataListener {
                override fun onData(data: ByteArray) {
                    runOnUiThread { onAudioReceived(data) }
                }
            })
        }
    }

    val messageList = ArrayList<TranslationRecord>()
    private val talkAdapter = TalkListAdapter(messageList)
    private var recycler: RecyclerView? = null
    /**
     * At most one row at a time; while non-null it is in messageList with empty content.
     */
    private var speakingRow: TranslationRecord? = null//正在说话的空消息
    /**
     * Kept even when no row exists, so the next showEquipTip puts its row on this side.
     */
    private var speakingRight = false
    private var tipLayout: View? = null
    private var tipIcon: ImageView? = null
    private var tipText: TextView? = null
    /**
     * Given to every record of this screen as hisData, which groups them into one session.
     */
    private val sessionStart = System.currentTimeMillis()
    /**
     * Only the first onResult of the screen marks its record isFirst.
     */
    private var firstStored = true

    /**
     * With no speaking row, leftSpeaking and rightSpeaking are both false and markedSeq is -1.
     */
    val leftSpeaking: Boolean get() = speakingRow?.mySelf == false
    val rightSpeaking: Boolean get() = speakingRow?.mySelf == true
    val markedSeq: Long get() = speakingRow?.index?.toLong() ?: -1L

    abstract fun getBottomLayoutId(): Int
    abstract fun initBottomLayout(view: View?)
    abstract fun onAudioData(datas: ByteArray)
    /**
     * Receives the synthesized PCM chunks before they are routed; onAudioData gets them joined
     * into one buffer when the phone plays them.
     */
    abstract fun onAudioBatch(datas: ArrayList<ByteArray>, equipBean: BleConnectConfig)
    open fun onAudioReceived(audioData: ByteArray) {}

    override fun getLayoutId(): Int = R.layout.act_base_talk

    override fun initView() {
        super.initView()
        val mode = intent.getSerializableExtra(INTENT_MOD_TYPE) as RouteTypes.ConversationMode
        val langues1 = intent.getSerializableExtra(INTENT_LAGUES_1) as LanguageItem
        val langues2 = intent.getSerializableExtra(INTENT_LAGUES_2) as LanguageItem
        // Null when the map has no device for that MAC.
        val left = devices[intent.getStringExtra(BLE_LEFT)]
        if (mode == RouteTypes.ConversationMode.QUES) {//手机在左，耳机在右
            val quesLeft = intent.getBooleanExtra(INTENT_QUES_LEFT, false)
            // In question mode the phone side takes langues2 and the earpiece takes langues1, with
            // LEFT or RIGHT chosen by quesLeft.
            leftEquip = equip(langues2, mode, RouteTypes.ChannelSide.PHONE, null)
            rightEquip = equip(langues1, mode, if (quesLeft) RouteTypes.ChannelSide.LEFT else RouteTypes.ChannelSide.RIGHT, left)
        } else {
            leftEquip = equip(langues1, mode, RouteTypes.ChannelSide.LEFT, left)
            rightEquip = equip(langues2, mode, RouteTypes.ChannelSide.RIGHT, devices[intent.getStringExtra(BLE_RIGHT)])
        }
        talkManager = EquipController()
        logger = AudioLogger()
        // A failed open is only logged; logger stays set and later writes still go to it.
        try {
            logger!!.openStreams()
        } catch (e: Exception) {
            LogTag.log(LogTag.tagError, "记录文件打开失败：${e.message}")
        }
        // Registered after the logger exists, so onLogMessage always has a logger to write to.
        EventBus.getDefault().register(this)

        recycler = findViewById(R.id.mRecycler)
        recycler!!.layoutManager = LinearLayoutManager(this)
        recycler!!.adapter = talkAdapter
        tipLayout = findViewById(R.id.mLLDialog)
        tipIcon = findViewById(R.id.mIvType)
        tipText = findViewById(R.id.mTvTips)

        val container = findViewById<ViewGroup>(R.id.mLLContent)
        // Inflated without attaching, then added, so the container supplies the layout params
        // before initBottomLayout sees the view.
        val bottom = LayoutInflater.from(this).inflate(getBottomLayoutId(), container, false)
        container.addView(bottom)
        initBottomLayout(bottom)
    }

    private fun equip(language: LanguageItem, mode: RouteTypes.ConversationMode, side: RouteTypes.ChannelSide, device: BleDevice?) =
        BleConnectConfig().also {
            it.language = language
            it.mode = mode
            it.location = side
            it.device = device
        }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        //耳机事件不再交给已关闭的页面，记录文件关闭
        talkManager?.setListener(null)
        logger?.close()
        super.onDestroy()
    }

    @Subscribe
    fun onLogMessage(bean: LogMessage) {
        logger?.writeLog(bean)
    }

    fun addLeftPcm(data: ByteArray) = addPcm(leftPcmCache, data)

    fun addRightPcm(data: ByteArray) = addPcm(rightPcmCache, data)

    private fun addPcm(cache: ArrayList<ByteArray>, data: ByteArray) {
        // Newest first. Since one buffer is added at a time, removing a single buffer at the end
        // keeps the size at pcmCacheSize, dropping the oldest.
        cache.add(0, data)
        if (cache.size > pcmCacheSize) cache.removeAt(cache.size - 1)
    }

    //region 消息列表
    private fun refreshList() {
        talkAdapter.notifyDataSetChanged()
        // Always scrolls to the last row so the newest message stays in view.
        if (messageList.isNotEmpty()) recycler?.scrollToPosition(messageList.size - 1)
    }

    /**
     * 设置说话方（true 为右侧/自己），正在说话的空消息随之换边
     */
    fun updateMessageSide(isRight: Boolean) {
        speakingRight = isRight
        speakingRow?.let {
            it.mySelf = isRight
            refreshList()
        }
    }

    /**
     * 开始一句新的话：序号加一，列表末尾放一条正在说话的空消息，显示说话提示
     */
    fun showEquipTip(equipBean: BleConnectConfig) {
        // An earlier row still waiting for text is dropped first. For example, with row 3 pending,
        // a new tip removes it and adds row 4.
        removeEmptyItem()
        messageSeq++
        speakingRow = TranslationRecord().also {
            it.data = System.currentTimeMillis()
            it.mySelf = speakingRight
            it.index = messageSeq.toInt()
            it.content = ""
            messageList.add(it)
        }
        refreshList()
        // language must be set; an icon of 0 hides the icon and shows the language name only.
        val iconRes = equipBean.language!!.iconRes
        if (iconRes != 0) tipIcon!!.setImageResource(iconRes)
        tipIcon!!.visibility = if (iconRes != 0) View.VISIBLE else View.GONE
        tipText!!.text = equipBean.language!!.name
        tipLayout!!.visibility = View.VISIBLE
    }

    fun hideDialog() {
        tipLayout!!.visibility = View.GONE
    }

    /**
     * Hides the tip only when it shows no icon.
     */
    fun hideDialogIfIconHidden() {
        if (tipIcon!!.visibility != View.VISIBLE) hideDialog()
    }

    /**
     * 去掉还没有识别内容的说话消息
     */
    fun removeEmptyItem() {
        speakingRow?.let {
            messageList.remove(it)
            speakingRow = null
            refreshList()
        }
    }

    /**
     * 识别结果：填入该序号正在说话的消息，否则新加一条
     */
    fun addTranslation(seq: Long, text: String, duration: Float, isRight: Boolean, mode: RouteTypes.ConversationMode) {
        // Reuses the speaking row only when its index equals seq. For example, with row 5 pending,
        // a result for 4 is appended as a new row and row 5 keeps waiting.
        val row = speakingRow?.takeIf { it.index.toLong() == seq } ?: TranslationRecord().also {
            it.data = System.currentTimeMillis()
            messageList.add(it)
        }
        // Clearing speakingRow keeps removeEmptyItem from deleting a row that now has text.
        if (row === speakingRow) speakingRow = null
        row.content = text
        row.recogTime = duration
        row.mySelf = isRight
        row.index = seq.toInt()
        row.modeType = mode.ordinal
        // The text goes to the right or left log file by the side that spoke.
        logger?.writeText(if (isRight) logger!!.rightFileName else logger!!.leftFileName, text)
        refreshList()
    }

    fun addWrongMsg(msg: String) = addWrongMsg(msg, TalkListAdapter.errorRecordId)

    fun addWrongMsg(msg: String, recordId: Long) {
        // A row with a recordId never takes a translation, because onResult matches only rows
        // whose recordId is null.
        messageList.add(TranslationRecord().also {
            it.recordId = recordId
            it.data = System.currentTimeMillis()
            it.content = msg
        })
        refreshList()
    }
    //endregion

    //region 翻译回调
    override fun onText(c: String) {
        addWrongMsg(c)
    }

    /**
     * 翻译完成（保存前）：归入本次会话，并把译文填到列表里对应的消息
     */
    override fun onResult(record: TranslationRecord) {
        // The record is changed in place, so these session fields travel with it after the call.
        record.hisData = sessionStart
        record.isFirst = firstStored
        firstStored = false
        // Matches the newest row with the same index and text. Without a match, the list is left
        // as it is.
        messageList.lastOrNull { it.index == record.index && it.content == record.content && it.recordId == null }?.let {
            it.trans = record.trans
            it.transTime = record.transTime
            refreshList()
        }
    }

    /**
     * 合成的语音：PCM 作为回放帧交给回声消除，Opus 包发给收听的耳机（问答模式手机侧用手机播放）
     */
    override fun onAudioChunks(pcmChunks: ArrayList<ByteArray>, opusPackets: ArrayList<ByteArray>, equipBean: BleConnectConfig) {
        onAudioBatch(pcmChunks, equipBean)
        // Audio plays on the other side: speech from leftEquip goes to rightEquip, and any other
        // equipBean goes to leftEquip.
        val listener = if (equipBean === leftEquip) rightEquip!! else leftEquip!!
        if (listener.location == RouteTypes.ChannelSide.PHONE) {
            // The chunks are joined into one buffer and played on RxJava's single thread, off the
            // UI thread.
            val pcm = ByteArrayOutputStream().apply { pcmChunks.forEach { write(it) } }.toByteArray()
            Schedulers.single().scheduleDirect { onAudioData(pcm) }
        } else {
            // An earpiece gets the Opus packets, not the PCM.
            talkManager!!.writeAudioData(listener, opusPackets)
        }
    }
    //endregion
}
