/*
 * Wraps one java_websocket client per side. connect opens it with an appKey header, sendBinary
 * holds audio in a queue until the socket is open, and onOpen sends that queue before telling the
 * callback the socket has started. Each text reply is parsed as a RecognitionResult, given this
 * socket's tag and posted to the main thread.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

/**
 * 一侧的识别 socket：发送二进制音频，收到的结果带上 tag 在主线程交给回调。连接打开前发送的数据先排队。
 */
class WebSocketClient {
    private var socket: org.java_websocket.client.WebSocketClient? = null
    /**
     * Holds audio sent before the socket opened. While anything is in it, new data joins the queue
     * rather than being sent, so the server gets the bytes in the order they were sent.
     */
    private val pending = ArrayList<ByteArray>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun connect(url: String, tag: String, appKey: String, cb: RecognitionCallback) {
        // A second connect closes the earlier socket before replacing it.
        socket?.close()
        socket = object : org.java_websocket.client.WebSocketClient(URI(url), mapOf("appKey" to appKey)) {
            override fun onOpen(handshake: ServerHandshake) {
                flush()
                mainHandler.post { cb.onStart() }
            }

            override fun onMessage(message: String) {
                val result = Gson().fromJson(message, RecognitionResult::class.java)
                result.tag = tag
                mainHandler.post { cb.onResult(result) }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                // Only an abnormal close reaches onError; a normal close (code 1000) stays silent.
                if (code != CloseFrame.NORMAL) {
                    mainHandler.post { cb.onError(code, reason ?: "") }
                }
            }

            override fun onError(ex: Exception) {
                LogTag.log(LogTag.tagTran, "socket $tag: $ex")
            }
        }
        socket!!.connect()
    }

    @Synchronized
    fun sendBinary(data: ByteArray) {
        val s = socket
        if (s != null && s.isOpen && pending.isEmpty()) s.send(data) else pending.add(data)
    }

    fun close() {
        socket?.close()
    }

    @Synchronized
    private fun flush() {
        for (data in pending) socket!!.send(data)
        pending.clear()
    }
}
