/*
 * Runs each captured PCM buffer through an Apm instance for echo cancellation, noise suppression
 * and voice detection, then groups the results. initApm must succeed before setNoiseSuppression or
 * processCapture, because both use apm!!. In processCapture, render frames queued by
 * addRenderFrame are paired one-for-one with capture frames, with the render stream fed before the
 * capture stream. Each processed frame is measured and buffered, and every groupSize-th frame
 * turns the buffer into an AudioSegment for the listener's onSegment.
 */
package unnamed

import com.sinowave.ddp.audio.aec.Apm
import com.melvilor.abtrans.BaseApplication
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 用 Apm 做回声消除、降噪和语音检测，每 8 帧合成一个 [AudioSegment] 回调出去。
 */
class ApmProcessor(private val tag: String = "") {

    /**
     * Full when every frame of a segment had voice, Half when more than half did, Null otherwise.
     */
    enum class SpeechLevel {
        Half,
        Null,
        Full
    }

    /**
     * Cleared by processCapture whenever render data is not used, so setRenderActive(true) has to
     * be called again before queued render frames are taken.
     */
    private var renderActive = false
    private var apm: Apm? = null
    private var listener: FrameListener? = null
    private val captureQueue = mutableListOf<ByteArray>()
    /**
     * Drained one entry per capture frame, oldest first; entries not yet used carry over to later
     * calls.
     */
    private val renderQueue = mutableListOf<ShortArray?>()
    private val frames = mutableListOf<AudioFrame?>()
    private val frameHistory = mutableListOf<AudioFrame?>()
    /**
     * Counts from 1, so the group closes on the frame where it equals groupSize, the 8th with the
     * default.
     */
    private var frameCounter = 1
    private var groupSize = 8
    private val slotFlags = IntArray(groupSize)

    /**
     * Sets the level to Moderate, replacing the VeryHigh level chosen in initApm.
     */
    fun setNoiseSuppression(complete: Boolean) {
        apm!!.NS(complete)
        apm!!.NSSetLevel(Apm.NS_Level.Moderate)
    }

    /**
     * Returns false if building or configuring Apm throws; apm may then be set but only partly
     * configured.
     */
    fun initApm(): Boolean {
        try {
            apm = Apm(false, false, false, false, false, false, false)
            apm!!.VAD(true)
            apm!!.VADSetLikeHood(Apm.VAD_Likelihood.VeryLowLikelihood)
            apm!!.NS(true)
            apm!!.NSSetLevel(Apm.NS_Level.VeryHigh)
            apm!!.AEC(true)
            apm!!.AECSetSuppressionLevel(Apm.AEC_SuppressionLevel.HighSuppression)
            var k = 0
            while (k < slotFlags.size) {
                slotFlags[k] = 0
                k++
            }
            return true
        } catch (exception: Exception) {
            return false
        }
    }

    fun addRenderFrame(shortArrays: ShortArray) {
        renderQueue.add(shortArrays)
    }

    /**
     * code is given to Apm as the stream delay for every frame handled in this call.
     */
    @Synchronized
    fun processCapture(data: ByteArray, code: Int) {
        var i: Int

        // A buffer of at least 2 × frameSize bytes is split into the first frameSize bytes and
        // everything after them. Any excess goes into the second piece.
        if (data.size >= BaseApplication.frameSize * 2) {
            captureQueue.add(data.sliceArray(0..(BaseApplication.frameSize - 1)))
            captureQueue.add(
                data.sliceArray(
                    BaseApplication.frameSize..data.size - 1
                )
            )
        } else {
            captureQueue.add(data)
        }

        // 只处理进入循环前已排队的数据段
        val size = captureQueue.size
        i = 0
        while (i < size) {
            val segment = captureQueue.removeAt(0)

            val frame = AudioFrame()
            frame.label = i.toString()

            val samples = ByteShortConverter.toShortArray(segment)

            apm!!.setStreamDelay(code)
            // A queued render frame is used only while renderActive is set; otherwise 160 zero
            // samples are fed as the render input and renderActive is cleared.
            if (renderQueue.size > 0 && renderActive) {
                var renderSegment = renderQueue.removeAt(0)
                listener?.onRawCapture(segment)

                // Render data must be exactly 160 samples; any other length is replaced by 160
                // zeros.
                if (renderSegment == null || renderSegment.size != 160) {
                    LogTag.log(LogTag.tagTran, "s1空 " + renderSegment!!.size)
                    renderSegment = ShortArray(160)
                }

                apm!!.ProcessRenderStream(renderSegment, 0)

                listener?.onRawRender(ByteShortConverter.toByteArray(renderSegment))
            } else {
                listener?.onRawCapture(segment)
                listener?.onRawRender(segment)
                apm!!.ProcessRenderStream(ShortArray(160), 0)
                renderActive = false
            }

            frame.count = apm!!.ProcessCaptureStream(samples, 0)

            listener?.onProcessed(ByteShortConverter.toByteArray(samples))

            frame.voiceActive = apm!!.VADHasVoice()
            val processedBytes = ByteShortConverter.toByteArray(samples)
            frame.data = processedBytes
            // The level is measured on the bytes taken after ProcessCaptureStream, the same bytes
            // stored in the frame.
            frame.volume = computeLevelDb(ByteShortConverter.toShortArray(processedBytes))
            frameHistory.add(frame)
            frames.add(frame)

            if (frameCounter == groupSize) {
                val pass = AudioSegment()
                frameCounter = 1
                frameHistory.clear()

                var speechFrames = 0

                // snapshot is the same list as frames, not a copy, so removing from it empties
                // frames for the next group.
                val snapshot = frames
                val total = snapshot.size

                for (idx in 0 until total) {
                    val current = snapshot.removeAt(0)!!
                    pass.data = pass.data + current.data!!
                    // computeLevelDb returns Int.MIN_VALUE for an all-zero frame, so each frame's
                    // level is floored at -99 before summing.
                    pass.totalVolume += maxOf(current.volume, -99)
                    if (current.volume > pass.maxVolume) {
                        pass.maxVolume = current.volume
                    }
                    if (current.voiceActive) {
                        speechFrames++
                    }
                }

                // With 8 frames: 8 voiced gives Full, 5 to 7 give Half since 8 / 2 is 4, and 4 or
                // fewer give Null.
                if (speechFrames == total) {
                    pass.level = SpeechLevel.Full
                } else if (speechFrames > total / 2) {
                    pass.level = SpeechLevel.Half
                } else {
                    pass.level = SpeechLevel.Null
                }

                listener?.onSegment(pass)
            } else {
                ++frameCounter
            }
            ++i
        }
    }

    fun setRenderActive(flag: Boolean) {
        renderActive = flag
    }

    fun setListener(listener: FrameListener) {
        this.listener = listener
    }

    /**
     * Returns the RMS level in dB relative to full scale, truncated toward zero: a constant 16384
     * buffer gives rms 0.5 and 20·log10(0.5) ≈ -6.02, so -6. An all-zero buffer gives -Infinity,
     * which becomes Int.MIN_VALUE; an empty one gives NaN, which becomes 0.
     */
    fun computeLevelDb(buffer: ShortArray): Int {
        var sum = 0.0

        for (sample in buffer) {
            val normalized = sample.toDouble() / 32768.0
            sum += normalized * normalized
        }

        val rms = sqrt(sum / buffer.size)

        return (20 * log10(rms)).toInt()
    }

    /**
     * For each capture frame it receives onRawCapture, onRawRender and onProcessed in that order;
     * onSegment follows once a group closes.
     */
    interface FrameListener {
        fun onSegment(segment: AudioSegment)
        fun onRawCapture(data: ByteArray)
        fun onRawRender(data: ByteArray)
        fun onProcessed(data: ByteArray)
    }

    open class AudioSegment {
        var level: SpeechLevel = SpeechLevel.Null
        var data: ByteArray = ByteArray(0)
        /**
         * Both start at -99, so totalVolume is the frame sum offset by -99; a frame quieter than
         * -99, a silent one included, adds -99. maxVolume stays -99 if every frame is quieter than that.
         */
        var totalVolume: Int = -99
        var maxVolume: Int = -99
        override fun toString(): String {
            return "\n###数据### VAD:$level 声强总:$totalVolume 长度：${data.size}"
        }
    }

    open class AudioFrame {
        var voiceActive = false
        var volume = 0
        var data: ByteArray? = null
        var label = ""
        var count = 0
        override fun toString(): String {
            return "\n###WebRtc### VAD:$voiceActive 声强:$volume 长度：${data!!.size}   第几个：$label"
        }
    }
}
