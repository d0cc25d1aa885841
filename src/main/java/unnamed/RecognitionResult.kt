package unnamed

/**
 * 识别结果：服务返回的 JSON {"text": ..., "isFinal": ...}，tag 是收到它的 socket 的标识。
 */
class RecognitionResult {
    var text: String = ""
    var isFinal: Boolean = false
    var tag: String = ""
}
