/*
 * Shared base for translate clients that holds the SpeechTranslator, an optional
 * TranslateCallback, and network-state tracking. A subclass's sendAudio is expected to check
 * isNetworkAvailable first, then turn recognized text into a TranslationRecord with buildMessage
 * before passing it to socketManager. The connected flag makes onDisconnect fire once per loss of
 * network and re-arms when a later check finds the network again.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager

abstract class TranslateClientBase(mContext: Context, listner:TranslateListener) {

    protected val socketManager : SpeechTranslator
    private var eventListener:TranslateCallback? = null
    /**
     * Starts true, so the first failed check reports a disconnect.
     */
    private var connected = true

    fun getEventListener(): TranslateCallback? {
        return eventListener
    }
    init{
        socketManager = SpeechTranslator(mContext,listner)
    }

    /**
     * Builds an untranslated record (trans empty) from recognized text, the utterance audio and
     * the side's config.
     */
    fun buildMessage(equipBean: BleConnectConfig, content:String, datas:ByteArray, index:Long, startTime:Long): TranslationRecord {
        val ra = TranslationRecord().apply {
            isQues = false
            data = System.currentTimeMillis()

            if(equipBean.mode == RouteTypes.ConversationMode.QUES){
                // In QUES mode every location except PHONE counts as self; otherwise only RIGHT
                // does.
                mySelf = equipBean.location != RouteTypes.ChannelSide.PHONE
            }else{
                mySelf = equipBean.location == RouteTypes.ChannelSide.RIGHT
            }


            this.content = content
            languages = equipBean.language!!.languages
            remark = equipBean.language!!.selectedLanguage
            trans = ""
            original = datas
            // The Long index is narrowed to Int, so values beyond the Int range wrap.
            this.index = index.toInt()
            // Seconds since startTime; with startTime 0 this is the whole epoch time.
            recogTime = (System.currentTimeMillis() - startTime).toFloat() / 1000
        }
        return ra
    }

    abstract fun sendAudio(datas: ByteChunk, equipBean: BleConnectConfig,type: Int)


    /**
     * Returns true only when an active network exists and reports itself available.
     */
    fun isNetworkAvailable(context:Context): Boolean {
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.let { connectManager ->
            val activeNetwork = connectManager.activeNetworkInfo
            return activeNetwork?.takeIf { it.isAvailable }?.let {
                connected = true
                true
            }?: run {
                // A repeated failed check stays silent until a successful check sets connected
                // back to true.
                if(eventListener != null && connected){
                    connected = false
                    eventListener!!.onDisconnect("Internet disconnect")
                }
                false
            }
        } ?: return false
    }


    fun setEventListener(event:TranslateCallback){
        eventListener = event
    }

}
