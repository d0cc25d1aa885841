package com.melvilor.abtrans.webrtc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ByteShortConverter
import unnamed.OpusFrameEncoder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusJniTest {
    private fun tone(samples: Int) = ShortArray(samples) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }

    private fun rms(pcm: ShortArray, from: Int) = sqrt(pcm.drop(from).sumOf { it.toDouble() * it } / (pcm.size - from))

    @Test
    fun frameRoundTripKeepsLengthAndLevel() {
        val pcm = tone(320 * 10)
        var decoded = ShortArray(0)
        for (start in pcm.indices step 320) {
            val frame = OpusJni.opusEncoder(pcm.copyOfRange(start, start + 320), 320)
            assertEquals(40, frame.size)
            decoded += OpusJni2.opusDecode(frame, frame.size)
        }
        assertEquals(pcm.size, decoded.size)
        // past the codec delay the level comes back within 30 %
        assertEquals(rms(pcm, 640), rms(decoded, 640), rms(pcm, 640) * 0.3)
    }

    @Test
    fun encoderPacksSixFramesPerPacketAndDecoderSplitsThem() {
        // 14 frames of 320 samples: packets of 6, 6 and 2 frames of 40 bytes
        val packets = OpusFrameEncoder.encodeFrames(ByteShortConverter.toByteArray(tone(320 * 14)))
        assertEquals(listOf(240, 240, 80), packets.map { it.size })
        val decoded = packets.map { OpusJni.opusDecode(it, it.size).size }
        assertEquals(listOf(1920, 1920, 640), decoded)
        // a short input is padded up to whole frames
        assertEquals(80, OpusFrameEncoder.encodeFrames(ByteArray(1000)).single().size)
    }
}
