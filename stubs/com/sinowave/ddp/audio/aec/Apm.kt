// Stand-in for the WebRTC audio-processing JNI wrapper com.sinowave.ddp.audio.aec.Apm (native library, not served).
// Voice detection is computed per frame: the frame's RMS level (dBFS) against a threshold set by the likelihood.
// Noise suppression and echo cancellation pass the capture through unchanged.
package com.sinowave.ddp.audio.aec

import kotlin.math.log10
import kotlin.math.sqrt

class Apm(
    aecExtendFilter: Boolean, speechIntelligibilityEnhance: Boolean, delayAgnostic: Boolean,
    beamforming: Boolean, nextGenerationAec: Boolean, experimentalNs: Boolean, experimentalAgc: Boolean
) {
    enum class NS_Level { Moderate, VeryHigh }

    /** The threshold (dBFS) a frame's level must exceed to count as voice. */
    enum class VAD_Likelihood(val thresholdDb: Double) {
        VeryLowLikelihood(-50.0), LowLikelihood(-45.0), ModerateLikelihood(-40.0), HighLikelihood(-35.0)
    }

    enum class AEC_SuppressionLevel { HighSuppression }

    private var vadEnabled = false
    private var likelihood = VAD_Likelihood.ModerateLikelihood
    private var hasVoice = false

    fun NS(enable: Boolean) {}
    fun NSSetLevel(level: NS_Level) {}
    fun AEC(enable: Boolean) {}
    fun AECSetSuppressionLevel(level: AEC_SuppressionLevel) {}
    fun setStreamDelay(delayMs: Int) {}
    fun ProcessRenderStream(farEnd: ShortArray, offset: Int) {}

    fun VAD(enable: Boolean) {
        vadEnabled = enable
    }

    fun VADSetLikeHood(level: VAD_Likelihood) {
        likelihood = level
    }

    /** Leaves nearEnd as it is; returns 0 (no error) and updates the voice decision. */
    fun ProcessCaptureStream(nearEnd: ShortArray, offset: Int): Int {
        var sum = 0.0
        for (i in offset until nearEnd.size) {
            val s = nearEnd[i] / 32768.0
            sum += s * s
        }
        val count = nearEnd.size - offset
        hasVoice = vadEnabled && count > 0 && 20 * log10(sqrt(sum / count)) > likelihood.thresholdDb
        return 0
    }

    fun VADHasVoice(): Boolean = hasVoice
}
