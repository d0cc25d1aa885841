package unnamed

import android.content.Context
import com.google.gson.Gson
import com.iflytek.cloud.SpeechSynthesizer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 翻译识别出的文字并合成语音：结果在主线程交给 listener，翻译记录存入数据库。
 */
class SpeechTranslator(private val context: Context, private val listener: TranslateListener) {

    private val appContext: Context by lazy { context.applicationContext ?: context }

    companion object {
        /**
         * Translation service address; a run or a test can point it at another server.
         */
        var translationUrl = "https://fanyi-api.baidu.com/api/trans/vip/translate"

        /**
         * Key the request signature is made with: md5(appid + q + salt + appSecret).
         */
        var appSecret = "YOUR_APP_SECRET"
    }

    /**
     * Fills trans and transTime (seconds), hands the record to onResult and then stores it, then
     * speaks the translation. A failure only reports its message through onText.
     */
    fun requestTranslation(record: TranslationRecord, bean: BleConnectConfig) {
        val startTime = System.currentTimeMillis()
        Observable.fromCallable { translate(record.content, bean.language!!.localeLanguage) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ text ->
                record.trans = text
                record.transTime = (System.currentTimeMillis() - startTime).toFloat() / 1000
                listener.onResult(record)
                TalkDbManager.insert(appContext, record)
                synthesize(text, bean)
            }, { e ->
                LogTag.log(LogTag.tagTran, "翻译失败 ${e.message}")
                listener.onText(e.message ?: "")
            })
    }

    /**
     * Synthesizes text in the bean's target language and hands the PCM (640-byte chunks) and its
     * Opus packets to onAudioChunks. Empty text gives nothing.
     */
    fun synthesize(text: String?, bean: BleConnectConfig) {
        if (text.isNullOrEmpty()) return
        Observable.fromCallable {
            val pcm = SpeechSynthesizer.synthesize(text, bean.language?.voiceType ?: 0)
            val chunks = ArrayList<ByteArray>()
            for (start in pcm.indices step 640) {
                chunks.add(pcm.copyOfRange(start, start + 640))
            }
            Pair(chunks, OpusFrameEncoder.encodeFrames(pcm))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onAudioChunks(it.first, it.second, bean) }, { e ->
                LogTag.log(LogTag.tagTran, "合成失败 ${e.message}")
                listener.onText(e.message ?: "")
            })
    }

    private fun translate(query: String, to: String): String {
        val request = TranslateRequest().apply {
            this.query = query
            from = "auto"
            this.to = to
        }
        request.sign = Md5Util.md5(request.appId.toString() + query + request.salt + appSecret)
        val form = Gson().toJsonTree(request).asJsonObject.entrySet()
            .joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.asString, "UTF-8") }
        val connection = URL(translationUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val response = Gson().fromJson(body, TranslateResponse::class.java)
            val items = response?.transResult
            if (items.isNullOrEmpty()) throw IOException("翻译失败 $body")
            return items.joinToString("\n") { it.destination }
        } finally {
            connection.disconnect()
        }
    }
}
