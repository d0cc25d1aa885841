package unnamed

/**
 * 识别 socket 的回调，WebSocketClient 在主线程调用。
 */
interface RecognitionCallback {
    fun onStart()

    fun onResult(bean: RecognitionResult)

    fun onError(code: Int, msg: String)
}
