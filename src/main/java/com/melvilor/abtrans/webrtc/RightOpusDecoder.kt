/*
 * Splits frames as OpusJni.decodeFrames does; it locks on this object, not on OpusJni.
 */
package com.melvilor.abtrans.webrtc

import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * 右耳的 Opus 解码器(与 OpusJni 的解码器互不影响)。
 */
object RightOpusDecoder {
    private val decoder = OpusDecoder(OpusJni.SAMPLE_RATE, 1)

    @Synchronized
    fun opusDecode(data: ByteArray, len: Int): ShortArray = OpusJni.decodeFrames(decoder, data, len)
}
