// Stand-in for the speech recognition service (wss://api.open.newtranx.com/speech-api/v3/recognize), which can't
// be had here. Each connection is one side: binary frames (16 kHz mono 16-bit PCM) are collected, and the empty
// end frame is answered with a final result {"text", "isFinal": true} whose text is computed from that audio:
// the number of voiced 20 ms frames (RMS above -50 dBFS) and their mean level; no voiced frame gives "".
package unnamed

import com.google.gson.JsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlin.math.log10
import kotlin.math.sqrt

class RecognitionServerStub(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val started = CountDownLatch(1)

    val url: String
        get() = "ws://127.0.0.1:$port/speech-api/v3/recognize?"

    companion object {
        /** Starts on a free local port and points SpeechTranslateClient.recognitionUrl at it. */
        fun startLocal(): RecognitionServerStub {
            val server = RecognitionServerStub().startAndWait()
            SpeechTranslateClient.recognitionUrl = server.url
            return server
        }

        /** The text answered for one utterance of PCM. */
        fun recognize(pcm: ByteArray): String {
            val samples = ByteShortConverter.toShortArray(pcm)
            var voiced = 0
            var levelSum = 0.0
            for (start in 0 until samples.size - 319 step 320) {
                var sum = 0.0
                for (i in start until start + 320) sum += (samples[i] / 32768.0) * (samples[i] / 32768.0)
                val db = 20 * log10(sqrt(sum / 320))
                if (db > -50) {
                    voiced++
                    levelSum += db
                }
            }
            return if (voiced == 0) "" else "speech of ${voiced * 20} ms at ${Math.round(levelSum / voiced)} dB"
        }
    }

    /** Starts the server and returns once it listens. */
    fun startAndWait(): RecognitionServerStub {
        isReuseAddr = true
        start()
        started.await()
        return this
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        conn.setAttachment(ByteArrayOutputStream())
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val audio = conn.getAttachment<ByteArrayOutputStream>()
        if (message.hasRemaining()) {
            val bytes = ByteArray(message.remaining())
            message.get(bytes)
            audio.write(bytes)
            return
        }
        val result = JsonObject()
        result.addProperty("text", recognize(audio.toByteArray()))
        result.addProperty("isFinal", true)
        audio.reset()
        conn.send(result.toString())
    }

    override fun onMessage(conn: WebSocket, message: String) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        started.countDown()
    }
}
