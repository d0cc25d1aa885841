/*
 * Shows the saved translation records of one history group as a list and plays them back on
 * request. initData reads the group id from the launch intent, loads that group's records from
 * TalkDbManager into data, sets the title and the first record's date, then builds the list. A tap
 * sends the record's translated text to SpeechTranslator for synthesis, and the audio chunks it
 * returns through onAudioChunks are queued on the shared AudioPipe. A long press, registered only
 * when the app is in the foreground, queues the record's original on the same pipe from an io
 * thread.
 */
package com.melvilor.abtrans.ui

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.TalkListAdapter
import com.melvilor.basemodel.ui.BaseAct
import kotlinx.android.synthetic.main.act_base_talk.*
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import unnamed.AudioPipe
import unnamed.BleConnectConfig
import unnamed.DebugLog
import unnamed.ExtraKeys
import unnamed.LanguageItem
import unnamed.RouteTypes
import unnamed.TalkDbManager
import unnamed.DateUtils
import unnamed.SpeechTranslator
import unnamed.TranslateListener
import unnamed.TranslationRecord

/**
 * 翻译历史列表
 */
class HistoryListAct : BaseAct(), TranslateListener {


    /**
     * 翻译列表
     */
    val data = ArrayList<TranslationRecord>()
    private var adapter: TalkListAdapter? = null
    val presenter = SpeechTranslator(this, this)

    val processor: AudioPipe by lazy { AudioPipe() }


    companion object {
        /**
         * Callers pass the group id under ExtraKeys.intentHis, the same key initData reads back.
         */
        fun start(context: Context, hisId: Long) {
            val intent = Intent(context, HistoryListAct::class.java)
            intent.putExtra(ExtraKeys.intentHis, hisId)
            context.startActivity(intent)
        }
    }


    override fun initData() {
        // A missing extra yields 0, which is passed to getByGroup like any other id.
        val historyId = intent.getLongExtra(ExtraKeys.intentHis, 0)

        try {
            val talkHisList = TalkDbManager.getByGroup(this, historyId)
            data.addAll(talkHisList)
            initTitle(v = View.OnClickListener {
               finish()
            })

            // An empty group makes index 0 throw, and the catch then finishes the activity;
            // setupRecycler below still runs with whatever data holds.
            val realTime = talkHisList[0].date
            val time = DateUtils.format(realTime)
            setCurrentTime(time)

        } catch (e: Exception) {
            finish()
        }

        setupRecycler()

    }

    private fun setupRecycler() {
        mRecycler.setHasFixedSize(true)
        adapter = TalkListAdapter(data)
        val layoutManager = LinearLayoutManager(this)
        mRecycler.layoutManager = layoutManager
        mRecycler.adapter = adapter
        adapter!!.setOnItemClickListener { i ->
            try {
                val connectBean = BleConnectConfig()
                // Synthesis gets a config with no channel side and the record's remark as its
                // selected language.
                connectBean.location = RouteTypes.ChannelSide.NONE
                connectBean.language = LanguageItem("", "", "", 0)
                connectBean.language!!.selectedLanguage = data[i].remark
                presenter.synthesize(data[i].trans, connectBean)
            } catch (e: Exception) {
            }

        }

        // isForeground is read once, when the list is built, so long press stays unregistered for
        // this activity if it was false at that moment.
        if (BaseApplication.isForeground)
            adapter!!.setOnItemLongClickListener { i ->
                if (data[i].original != null && data[i].original!!.isNotEmpty()) {//数据为空不处理
                    val original = data[i].original

                    // The emitter never emits anything; subscribing only runs enqueue on the io
                    // scheduler, off the UI thread.
                    Observable.create<Any> { processor.enqueue(original) }
                        .subscribeOn(Schedulers.io())
                        .subscribe()
                }
            }
    }

    override fun onText(msg: String) {
        // Posts the message to the UI thread, where MessageRunnable logs it.
        runOnUiThread(MessageRunnable(msg))
    }

    override fun getLayoutId(): Int {
        return R.layout.act_base_talk
    }


    /**
     * Only the raw chunks are queued; the encoded chunks and the config are not used.
     */
    override fun onAudioChunks(datas: ArrayList<ByteArray>, encodeDatas: ArrayList<ByteArray>, equipBean: BleConnectConfig) {
        sendData(datas)
    }

    fun sendData(datas:ArrayList<ByteArray>){
        processor.enqueueAll(datas)
    }

    override fun onResult(tranBean: TranslationRecord) {

    }


    private class MessageRunnable(private val msg: String) : Runnable {

        override fun run() {
            DebugLog.log(msg)
        }
    }
}
