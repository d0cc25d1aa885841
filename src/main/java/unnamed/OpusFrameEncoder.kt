/*
 * Pads raw 16-bit PCM to whole 640-byte pieces, Opus-encodes each piece, and joins the encoded
 * pieces into packets of framesPerPacket pieces, with any remainder forming a shorter last packet.
 */
package unnamed

import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.webrtc.OpusJni
import kotlin.math.ceil

object OpusFrameEncoder {
    private var framesPerPacket: Int = 6 // 6个分段构成一个Opus包

    fun encodeFrames(rawBytes: ByteArray): ArrayList<ByteArray> {

        var data = rawBytes
        // Needs at least three bytes; the two copied bytes end just before the last byte.
        // Repeating them (640 - size % 640) / 2 times pads the input: 1000 bytes gets 140 copies,
        // or 280 bytes, reaching 1280, which is two pieces.
        val tails = rawBytes.copyOfRange(rawBytes.lastIndex - 2, rawBytes.lastIndex)
        if(rawBytes.size % 640 != 0){
            val moreNum = (640 - rawBytes.size % 640)/2
            for (i in 0..<moreNum){
                data = data + tails
            }
        }

        val segmentCount = ceil(data.size / 640.0).toInt() // 按640字节分段
        val rawSegments = ArrayList<ByteArray>()
        val opusPackets = ArrayList<ByteArray>()

        var temp: ByteArray

        temp = ByteArray(0)

        LogTag.log(LogTag.tagSendPage, "tips length:$segmentCount")

        for (i in 0..<segmentCount) {
            val start = (i * 640.0).toInt()
            var end = (start + 640.0).toInt()
            if (end > data.size) end = data.size
            if (end >= data.size) end = data.size

            val segment = data.copyOfRange(start, end) //construction of the segmented data
            rawSegments.add(segment)

            // --- 1. 对每个分段进行 Opus 编码 ---
            val encodedSegment = OpusJni.opusEncoder(ByteShortConverter.toShortArray(segment), BaseApplication.frameSize)

            LogTag.log(LogTag.tagSendPage, "tips opus:" + encodedSegment.size + "/" + i + " : " + segmentCount)
            temp = temp + encodedSegment

            // --- 2. 每 framesPerPacket 个分段打包为一个 Opus 包 ---
            val currentIndex = i + 1
            // A packet closes after every sixth piece and after the last one: 8 pieces give
            // packets of 6 and 2 pieces.
            if (currentIndex % framesPerPacket == 0 || i == segmentCount - 1) {
                LogTag.log(LogTag.tagSendPage, "--------------------添加tips:$i//${temp.size}")
                opusPackets.add(temp)
                temp = ByteArray(0)
            }
        }

        return opusPackets // 返回打包后的 Opus 包
    }
}
