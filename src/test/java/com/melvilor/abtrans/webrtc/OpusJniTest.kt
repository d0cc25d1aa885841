package com.melvilor.abtrans.webrtc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusJniTest {
    private fun rms(pcm: ShortArray, from: Int) = sqrt(pcm.drop(from).sumOf { it.toDouble() * it } / (pcm.size - from))

    /** The earpiece path: one 40-byte frame per 320 samples, decoded back to 320 samples by the side's decoder. */
    @Test
    fun frameRoundTripKeepsLengthAndLevel() {
        val pcm = ShortArray(320 * 50) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
        var decoded = ShortArray(0)
        for (start in pcm.indices step 320) {
            val frame = OpusJni.opusEncoder(pcm.copyOfRange(start, start + 320), 320)
            assertEquals(40, frame.size)
            decoded += RightOpusDecoder.opusDecode(frame, frame.size)
        }
        assertEquals(pcm.size, decoded.size)
        // once the decoder has settled (second half) the level comes back within 30 %
        assertEquals(rms(pcm, pcm.size / 2), rms(decoded, pcm.size / 2), rms(pcm, pcm.size / 2) * 0.3)
    }
}
