/*
 * Drives DualChannelRouter with hand-made left and right segments and checks what reaches its
 * ResultListener. Each test queues every pair as one task on the router's executor. It collects
 * the callbacks from that thread in a synchronized list and polls the list for up to five seconds.
 * The first test expects the louder left side to be chosen, its audio forwarded and the stream
 * ended after silence. The second expects audio buffered before a silent reset to be dropped.
 */
package unnamed

import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DualChannelRouterTest {

    @Test
    fun routerDecidesTheLouderSideForwardsItsAudioAndEndsAfterFiveSilentPairs() {
        val events = Collections.synchronizedList(ArrayList<String>())
        val router = DualChannelRouter()
        router.setListener(object : DualChannelRouter.ResultListener {
            override fun onSideDecided(side: RouteTypes.ChannelSide) {
                events.add("$side")
            }

            override fun onLeftData(data: ByteArray, time: Long, code: Int) {
                // Each left callback becomes its byte count, whether its time is zero, and its
                // code, so a whole run compares as one list of strings.
                events.add("L${data.size}/${time == 0L}/$code")
            }

            override fun onRightData(data: ByteArray, time: Long, code: Int) {
                events.add("R${data.size}/${time == 0L}/$code")
            }
        })
        fun pair(left: Int, right: Int, level: ApmProcessor.SpeechLevel) {
            router.addLeft(segment(left, level))
            router.addRight(segment(right, level))
        }
        router.executor.execute {//在路由自己的线程上送入，配对处理在其后进行
            pair(-20, -30, ApmProcessor.SpeechLevel.Full)
            pair(-25, -25, ApmProcessor.SpeechLevel.Full)//不分胜负：两边都记分
            repeat(3) { pair(-20, -30, ApmProcessor.SpeechLevel.Half) }
            repeat(6) { pair(-60, -60, ApmProcessor.SpeechLevel.Null) }
        }
        // Eleven pairs give ten LEFT events. The first block is 24 bytes, six 4-byte left
        // segments, and each later silent pair forwards its own 4 bytes. The last comes with time
        // 0 and END_CODE, and then the side is PHONE.
        val expected = listOf("LEFT", "LEFT", "LEFT", "LEFT", "LEFT",
                "L24/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}",
                "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}",
                "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/true/${DualChannelRouter.END_CODE}", "PHONE")
        val end = System.currentTimeMillis() + 5000
        while (events.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(expected, events.toList())
        // The codes on ResultListener's companion are shared state, so they are read once the run
        // is over.
        assertEquals(DualChannelRouter.ResultListener.pendingCode, DualChannelRouter.END_CODE)
        assertEquals(DualChannelRouter.ResultListener.rightTriggerCode, DualChannelRouter.LEFT_START_CODE)
    }

    @Test
    fun resetAfterFiveSilentPairsWithoutALeaderDropsTheAudioBufferedSoFar() {
        val sent = Collections.synchronizedList(ArrayList<Int>())
        val router = DualChannelRouter()
        router.setListener(object : DualChannelRouter.ResultListener {
            override fun onSideDecided(side: RouteTypes.ChannelSide) {}
            override fun onLeftData(data: ByteArray, time: Long, code: Int) { sent.add(data.size) }
            override fun onRightData(data: ByteArray, time: Long, code: Int) { sent.add(-data.size) }
        })
        fun pair(left: Int, right: Int, level: ApmProcessor.SpeechLevel) {
            router.addLeft(segment(left, level))
            router.addRight(segment(right, level))
        }
        router.executor.execute {
            repeat(2) { pair(-25, -25, ApmProcessor.SpeechLevel.Full) }//两边都记分，没有领先
            repeat(6) { pair(-60, -60, ApmProcessor.SpeechLevel.Null) }//第 6 对静音：声道重置
            repeat(3) { pair(-20, -30, ApmProcessor.SpeechLevel.Full) }
            pair(-60, -60, ApmProcessor.SpeechLevel.Null)
        }
        val end = System.currentTimeMillis() + 5000
        // The one block expected is 16 bytes: three speech segments and the silent pair after
        // them, at 4 bytes each, with nothing from before the reset.
        while (sent.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals("only the new speech and its silent pair", listOf(16), sent.toList())
    }

    private fun segment(volume: Int, speech: ApmProcessor.SpeechLevel) = ApmProcessor.AudioSegment().apply {
        level = speech
        totalVolume = volume
        maxVolume = volume
        data = ByteArray(4)
    }
}
