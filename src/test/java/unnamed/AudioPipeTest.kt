/*
 * Checks that AudioPipe ends its recording once its data listener throws. Robolectric's shadow
 * recorder is given a source that returns a full buffer every 5 ms. The listener counts each frame
 * and throws, and after 300 ms exactly one frame must have reached it.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioPipeTest {

    @Test
    fun aListenerThatThrowsEndsTheRecording() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {//每 5ms 一帧
            // Returning size reports the whole requested buffer as read.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int = size.also { Thread.sleep(5) }
        })
        val frames = AtomicInteger()
        AudioPipe().apply {
            setOnDataListener(object : AudioPipe.PcmDataListener {
                override fun onData(data: ByteArray) {
                    // The count is atomic because onData runs on the recording thread while the
                    // test thread reads it.
                    frames.incrementAndGet()
                    throw IllegalStateException("encode")
                }
            })
            startRecording()
        }
        // At 5 ms per read, 300 ms would allow dozens of frames, so a count of 1 shows that
        // nothing was delivered after the throw.
        Thread.sleep(300)
        // The source is static shadow state, so it is cleared for later tests.
        ShadowAudioRecord.clearSource()
        assertEquals(1, frames.get())
    }
}
