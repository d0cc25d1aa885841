// Stand-in for the text translation service (form fields q, from, to, appid, salt, sign; JSON answer with
// trans_result[].dst), which can't be had here. It checks sign = md5(appid + q + salt + secret) and answers a
// text computed from the query and the target language: "[to] " + the words of q in reverse order.
package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class TranslationServerStub(port: Int = 0, private val secret: String = SpeechTranslator.appSecret) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/trans/vip/translate"

    init {
        server.createContext("/api/trans/vip/translate") { exchange ->
            val form = exchange.requestBody.bufferedReader().use { it.readText() }.split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val q = form["q"] ?: ""
            val to = form["to"] ?: ""
            val answer = JsonObject()
            if (form["sign"] != Md5Util.md5((form["appid"] ?: "") + q + (form["salt"] ?: "") + secret)) {
                answer.addProperty("error_code", "54001")
                answer.addProperty("error_msg", "Invalid Sign")
            } else {
                val item = JsonObject()
                item.addProperty("src", q)
                item.addProperty("dst", "[$to] " + q.split(" ").reversed().joinToString(" "))
                answer.addProperty("from", form["from"])
                answer.addProperty("to", to)
                answer.add("trans_result", JsonArray().apply { add(item) })
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): TranslationServerStub {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    companion object {
        /** Starts on a free local port and points SpeechTranslator.translationUrl at it. */
        fun startLocal(): TranslationServerStub {
            val stub = TranslationServerStub().start()
            SpeechTranslator.translationUrl = stub.url
            return stub
        }
    }
}
