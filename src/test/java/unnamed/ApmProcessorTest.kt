/*
 * Checks how ApmProcessor groups captured audio into segments and rates them. Frames of a 500 Hz
 * tone at 16 kHz, either loud, quiet or silent, are passed to processCapture two at a time. Four
 * calls make the eight frames of one segment. A FrameListener collects each segment's speech level
 * or volume total through onSegment and ignores the other callbacks.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ApmProcessorTest {
    /** 160 samples (320 bytes) of tone at the given amplitude. */
    private fun frame(amplitude: Double) = ByteShortConverter.toByteArray(
        ShortArray(160) { (amplitude * sin(2 * PI * 500 * it / 16000)).toInt().toShort() })

    /**
     * The first loudFrames of the 8 frames are loud and the rest quiet. Returns the level of the
     * last segment reported, or null if none was.
     */
    private fun levelOf(loudFrames: Int): ApmProcessor.SpeechLevel? {
        val processor = ApmProcessor()
        processor.initApm()
        var level: ApmProcessor.SpeechLevel? = null
        processor.setListener(object : ApmProcessor.FrameListener {
            override fun onSegment(segment: ApmProcessor.AudioSegment) { level = segment.level }
            override fun onRawCapture(data: ByteArray) {}
            override fun onRawRender(data: ByteArray) {}
            override fun onProcessed(data: ByteArray) {}
        })
        // 8 frames make a segment; -40 dBFS frames are voice, -60 dBFS frames are not (threshold -50)
        for (i in 0 until 4) {
            // Call i carries frames 2i and 2i+1. For example, with loudFrames = 5, call 2 sends
            // frame 4 loud and frame 5 quiet.
            processor.processCapture(frame(if (2 * i < loudFrames) 461.0 else 46.0) + frame(if (2 * i + 1 < loudFrames) 461.0 else 46.0), 40)
        }
        return level
    }

    @Test
    fun aSilentFrameCountsAsTheQuietestLevelInTheSegmentTotal() {
        val processor = ApmProcessor()
        processor.initApm()
        val totals = ArrayList<Int>()
        processor.setListener(object : ApmProcessor.FrameListener {
            override fun onSegment(segment: ApmProcessor.AudioSegment) { totals.add(segment.totalVolume) }
            override fun onRawCapture(data: ByteArray) {}
            override fun onRawRender(data: ByteArray) {}
            override fun onProcessed(data: ByteArray) {}
        })
        // 7 frames at -40 dBFS and one silent frame
        for (i in 0 until 4) processor.processCapture(frame(461.0) + if (i == 0) frame(0.0) else frame(461.0), 40)
        // Exactly one segment is expected from the eight frames, with the total written in the
        // assertion.
        assertEquals(listOf(-99 - 7 * 40 - 99), totals)
    }

    @Test
    fun voiceDecisionPerFrameGivesSegmentLevel() {
        // Eight voiced frames rate Full and five rate Half, while four or none rate Null. The step
        // from Null to Half lies between 4 and 5 voiced frames.
        assertEquals(ApmProcessor.SpeechLevel.Full, levelOf(8))
        assertEquals(ApmProcessor.SpeechLevel.Half, levelOf(5))
        assertEquals(ApmProcessor.SpeechLevel.Null, levelOf(4))
        assertEquals(ApmProcessor.SpeechLevel.Null, levelOf(0))
    }
}
