/*
 * Given to SpeechTranslator at construction; it receives text, PCM and Opus chunk lists with their
 * config, and records.
 */
package unnamed

import java.util.ArrayList

interface TranslateListener {
    fun onText(c:String)
    fun onAudioChunks(pcmChunks: ArrayList<ByteArray>, opusPackets: ArrayList<ByteArray>,equipBean: BleConnectConfig)
    fun onResult(record: TranslationRecord)
}
