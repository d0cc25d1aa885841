/*
 * Provides one shared 16 kHz mono Opus encoder and decoder. decodeFrames splits a received buffer
 * into packets and joins their PCM. Both entry points are synchronized on the object because the
 * encoder and decoder keep state from one frame to the next. RightOpusDecoder reuses decodeFrames
 * with a decoder of its own.
 */
package com.melvilor.abtrans.webrtc

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * Opus 编解码(16kHz 单声道)，编码器和左耳解码器。CBR 16kbit/s：每帧 320 个采样编码为 40 字节。
 */
object OpusJni {
    const val SAMPLE_RATE = 16000
    const val FRAME_BYTES = 40

    private val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        bitrate = 16000
        useVBR = false
    }
    private val decoder = OpusDecoder(SAMPLE_RATE, 1)

    @Synchronized
    fun opusEncoder(pcm: ShortArray, frameSize: Int): ByteArray {
        // 1275 bytes is the largest single Opus frame, so the buffer can hold any encoder output;
        // it is trimmed to len.
        val out = ByteArray(1275)
        // frameSize is in samples and must be an Opus frame length. For example, 320 is 20 ms at
        // 16 kHz.
        val len = encoder.encode(pcm, 0, frameSize, out, 0, out.size)
        return out.copyOf(len)
    }

    @Synchronized
    fun opusDecode(data: ByteArray, len: Int): ShortArray = decodeFrames(decoder, data, len)

    /**
     * data 中每 40 字节为一帧，逐帧解码后拼接；长度不是 40 的倍数时按一个包解码。
     */
    internal fun decodeFrames(decoder: OpusDecoder, data: ByteArray, len: Int): ShortArray {
        // For example, len 120 decodes as three 40-byte frames, while len 50 is decoded as one
        // 50-byte packet.
        val step = if (len % FRAME_BYTES == 0) FRAME_BYTES else len
        var pcm = ShortArray(0)
        // 1920 samples, enough for any single packet.
        val frame = ShortArray(SAMPLE_RATE * 120 / 1000) // 一个 Opus 包最长 120ms
        var offset = 0
        while (offset < len) {
            val samples = decoder.decode(data, offset, step, frame, 0, frame.size, false)
            // Each frame's samples are appended into a newly allocated array.
            pcm += frame.copyOf(samples)
            offset += step
        }
        return pcm
    }
}
