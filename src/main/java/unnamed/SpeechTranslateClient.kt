/*
 * Streams audio from two channel sides to two recognition websockets and turns each final
 * recognition result into a translation request and a result callback. sendAudio picks the left or
 * right socket from the chunk's mode and location, forwards the bytes, appends them to audioData,
 * and records the chunk offset and that side's config. connect opens both sockets with their side
 * tags and the same resultListener, so a result is matched back to leftBean or rightBean by its
 * tag. Text, audio and start time are shared by both sides and are reset after each final result.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import java.io.IOException

class SpeechTranslateClient(context: Context,listner:TranslateListener) : TranslateClientBase(context,listner) {
    /**
     * Built in init by initListener, so it exists before connect hands it to both sockets.
     */
    private lateinit var resultListener:RecognitionCallback
    private val appContext : Context
    /**
     * Each tag is sent with its socket in connect and compared with RecognitionResult.tag in
     * onResult to find the side.
     */
    private var leftSideTag = "mSideL"
    private var rightSideTag = "mSideR"
    /**
     * Copied from recognitionUrl at construction, so later changes to recognitionUrl only affect
     * clients built afterwards.
     */
    private var baseUrl = recognitionUrl
    private var appKey = "YOUR_APP_KEY"
    private var leftSocket : WebSocketClient? = null
    private var rightSocket : WebSocketClient? = null
    private var leftBean: BleConnectConfig? = null
    private var rightBean: BleConnectConfig? = null
    private var recognizedText = ""
    /**
     * Offset of the last chunk handled by sendAudio; -1 until the first one.
     */
    private var index:Long = -1L
    private var audioData = byteArrayOf()
    /**
     * Zero means unset; onResult then uses the current time, which gives a duration near zero.
     */
    private var startTime:Long = 0
    /**
     * Set true by onError and false by onStart or setStopped.
     */
    private var stopped = false

    init {
        appContext = context

        initListener()
    }

    fun setStopped(stop:Boolean){
        stopped = stop
    }
    override fun sendAudio(datas: ByteChunk, equipBean: BleConnectConfig,type: Int) {
        // The chunk is dropped before index or the beans change; the check may also fire
        // onDisconnect once.
        if(!isNetworkAvailable(appContext)){
            LogTag.log(LogTag.tagTran,"无网络")
            return
        }
        LogTag.log("测试B"," --- "+equipBean.location+" / "+type+" / "+datas.data.size)
        // In QUES mode the phone side uses the left socket, otherwise the ear side decides
        val h : WebSocketClient = if(equipBean.mode != RouteTypes.ConversationMode.QUES){
            if(equipBean.location == RouteTypes.ChannelSide.LEFT){
                // Sockets are created lazily and reused; creating one here does not connect it,
                // only connect does.
                leftSocket?: WebSocketClient().also { leftSocket = it }
            }else{
                rightSocket?:WebSocketClient().also { rightSocket = it }
            }
        }else{
            if(equipBean.location == RouteTypes.ChannelSide.PHONE){
                leftSocket?: WebSocketClient().also { leftSocket = it }
            }else{
                rightSocket?:WebSocketClient().also { rightSocket = it }
            }
        }
        // Both special types skip the normal payload: MAX_COUNT sends an empty frame, MEET_TYPE_1
        // sends nothing. Both still update index and the stored bean.
        if(type == ExtraKeys.MAX_COUNT){
            LogTag.log("测试A","发送空白")
            h.sendBinary(byteArrayOf())
        }else if(type != ExtraKeys.MEET_TYPE_1){
            h.sendBinary(datas.data)
            // The utterance's audio, stored with its record as the original
            audioData += datas.data
        }

        LogTag.log(LogTag.tagTran,"更换Index ${datas.offset}")
        // Updated for every type, including MEET_TYPE_1, which sends nothing.
        index = datas.offset
        // Uses the same side mapping as the socket choice, so the stored bean matches the tag its
        // results come back with.
        if(equipBean.mode != RouteTypes.ConversationMode.QUES){
            if(equipBean.location == RouteTypes.ChannelSide.LEFT){
                leftBean = equipBean
            }else{
                rightBean = equipBean
            }
        }else{
            if(equipBean.location == RouteTypes.ChannelSide.PHONE){
                leftBean = equipBean
            }else{
                rightBean = equipBean
            }
        }
        // A chunk whose length is zero or negative leaves startTime as it was.
        if(datas.length > 0){
            startTime = datas.length
        }

    }

    fun createResultListener(): RecognitionCallback {
        return object: RecognitionCallback {
            override fun onStart() {
                stopped = false
            }

            @Throws(IOException::class)
            override fun onResult(bean:RecognitionResult) {
                LogTag.log(LogTag.tagTran,"新译 : ${bean.text} ${bean.isFinal}")
                // Partial results are ignored; only final ones extend the accumulated text.
                if(bean.isFinal){
                    recognizedText += bean.text
                    // An empty final result with nothing accumulated discards the buffered audio
                    // and sends nothing on.
                    if(TextUtils.isEmpty(recognizedText)){
                        startTime = 0
                        audioData = byteArrayOf()
                        return
                    }
                    // Any tag other than leftSideTag selects rightBean; the !! throws if that side
                    // has not yet gone through sendAudio.
                    val beans = if(TextUtils.equals(bean.tag,leftSideTag)){
                        leftBean!!
                    }else rightBean!!
                    if (startTime == 0L){
                        startTime = System.currentTimeMillis()
                    }

                    if(!TextUtils.isEmpty(recognizedText)){
                        // Stamps the config with the offset of the last chunk sent, whichever side
                        // sent it.
                        beans.resultIndex = index
                        // MEET mode skips the translation request but still reports the text
                        // through onResult.
                        if(beans.mode != RouteTypes.ConversationMode.MEET){
                            LogTag.log(LogTag.tagTran,"开始翻译 index $index")
                            socketManager.requestTranslation(buildMessage(beans,recognizedText,audioData,index,startTime),beans)
                        }
                        // Seconds since startTime; for example, a startTime 2500 ms ago gives 2.5.
                        val time:Float = (System.currentTimeMillis() - startTime).toFloat() / 1000
                        getEventListener()?.onResult(index,recognizedText = recognizedText, duration = time, equipBean = beans)
                    }else{
                        LogTag.log("测试A","没有识别内容")
                    }
                    // Reset after every final result, so the next utterance starts with empty text
                    // and audio.
                    recognizedText = ""
                    startTime = 0
                    audioData = byteArrayOf()
                }
            }

            override fun onError(code:Int,msg:String) {
                LogTag.log(LogTag.tagTran,"错误 新译 $code - $msg")
                // Only the text is cleared; audioData and startTime carry over to the next result.
                recognizedText = ""
                stopped = true
                getEventListener()?.onError(index,code.toString()+msg)
            }
        }
    }
    fun initListener() {
        resultListener = createResultListener()
    }

    fun getAudioData() :ByteArray{
        return audioData
    }
    fun getLeftSideTag():String{
        return leftSideTag
    }

    fun getLeftBean():BleConnectConfig?{
        return leftBean
    }

    fun getRightBean():BleConnectConfig?{
        return rightBean
    }
    fun getIndex():Long{
        return index
    }
    fun setRecognizedText(str:String){
        recognizedText = str
    }
    fun getRecognizedText():String{
        return recognizedText
    }
    fun setStartTime(time:Long){
        startTime = time
    }
    fun getStartTime():Long{
        return startTime
    }

    /**
     * Both sockets are created if missing and opened with "from=" and each side's localeTag
     * appended to baseUrl; a null language throws.
     */
    fun connect(left:BleConnectConfig,right:BleConnectConfig){
        val h : WebSocketClient = leftSocket?: WebSocketClient().also { leftSocket = it }
        val hh : WebSocketClient = rightSocket?: WebSocketClient().also { rightSocket = it }
        h.connect(baseUrl+"from="+left.language!!.localeTag,leftSideTag, appKey, resultListener)
        hh.connect(baseUrl+"from="+right.language!!.localeTag,rightSideTag, appKey, resultListener)
    }

    /**
     * Closes both sides' sockets; a screen calls this when it is destroyed.
     */
    fun close() {
        leftSocket?.close()
        rightSocket?.close()
    }

    companion object{
        /**
         * Recognition service address, read when a client is built; a run or a test can point it at
         * another server.
         */
        var recognitionUrl = "wss://api.open.newtranx.com/speech-api/v3/recognize?"

        /**
         * Gives code holding a client access to its protected socketManager.
         */
        fun getSocketManager(key:SpeechTranslateClient):SpeechTranslator{
            return key.socketManager
        }
    }
}
