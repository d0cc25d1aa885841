// Stand-in for the iFlytek MSC speech synthesizer (vendor SDK, not served). It makes 16 kHz mono 16-bit
// PCM whose length follows the text: 0.1 s (1600 samples, five 640-byte chunks) of tone per character,
// its pitch taken from the character and the voice; whitespace is silence.
package com.iflytek.cloud

import kotlin.math.PI
import kotlin.math.sin

object SpeechSynthesizer {
    private const val SAMPLE_RATE = 16000
    private const val SAMPLES_PER_CHAR = 1600

    fun synthesize(text: String, voice: Int): ByteArray {
        val pcm = ByteArray(text.length * SAMPLES_PER_CHAR * 2)
        for (i in 0 until text.length * SAMPLES_PER_CHAR) {
            val c = text[i / SAMPLES_PER_CHAR]
            val freq = 150.0 + c.code % 40 * 10 + voice * 80
            val value = if (c.isWhitespace()) 0 else (8000 * sin(2 * PI * freq * i / SAMPLE_RATE)).toInt()
            pcm[2 * i] = value.toByte()
            pcm[2 * i + 1] = (value shr 8).toByte()
        }
        return pcm
    }
}
