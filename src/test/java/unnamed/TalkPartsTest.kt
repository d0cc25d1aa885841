package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.melvilor.abtrans.webrtc.OpusJni2
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TalkPartsTest {

    @Test
    fun routerDecidesTheLouderSideForwardsItsAudioAndEndsAfterFiveSilentPairs() {
        val events = Collections.synchronizedList(ArrayList<String>())
        val router = DualChannelRouter()
        router.setListener(object : DualChannelRouter.ResultListener {
            override fun onSideDecided(side: RouteTypes.ChannelSide) {
                events.add("$side")
            }

            override fun onLeftData(data: ByteArray, time: Long, code: Int) {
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
        val expected = listOf("LEFT", "LEFT", "LEFT", "LEFT", "LEFT",
                "L24/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}",
                "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}",
                "LEFT", "L4/false/${DualChannelRouter.LEFT_START_CODE}", "LEFT", "L4/true/${DualChannelRouter.END_CODE}", "PHONE")
        val end = System.currentTimeMillis() + 5000
        while (events.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(expected, events.toList())
        assertEquals(DualChannelRouter.ResultListener.pendingCode, DualChannelRouter.END_CODE)
        assertEquals(DualChannelRouter.ResultListener.rightTriggerCode, DualChannelRouter.LEFT_START_CODE)
    }

    @Test
    fun opusFramesRoundTripAndPacketsHoldSixFrames() {
        val pcm = ShortArray(320 * 12) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
        val packets = OpusFrameEncoder.encodeFrames(ByteShortConverter.toByteArray(pcm))
        assertEquals(listOf(240, 240), packets.map { it.size })
        val decoded = OpusJni2.opusDecode(packets[1], packets[1].size)
        assertEquals(320 * 6, decoded.size)
        val rms = Math.sqrt(decoded.map { it * it.toDouble() }.average())
        assertTrue("decoded level $rms", rms > 4000 && rms < 7500)
    }

    @Test
    fun equipControllerWritesChunksOnlyWithinTheEarpieceBudget() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BleManager.getInstance().init(RuntimeEnvironment.getApplication())
        val earpiece = FakeEarpiece("AA:BB:CC:DD:EE:09", "TransL", true, -40)
        BleManager.getInstance().register(earpiece)
        var device: BleDevice? = null
        BleManager.getInstance().connect(earpiece.mac, object : BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {}
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                device = bleDevice
            }

            override fun onDisConnected(active: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {}
        })
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val bean = BleConnectConfig().apply {
            location = RouteTypes.ChannelSide.LEFT
            this.device = device
        }
        earpiece.setValue(BleUuids.accessor.uuidAc58, byteArrayOf(3, 1))//只剩 1 帧的空间
        EquipController().writeAudioData(bean, arrayListOf(ByteArray(80) { 1 }, ByteArray(80) { 2 }))//每块 2 帧
        pump(300)//空间不够时一直重读状态，不写
        assertTrue(earpiece.writes(BleUuids.accessor.uuidAc56).isEmpty())
        assertEquals(2, bean.options.size())

        earpiece.setValue(BleUuids.accessor.uuidAc58, byteArrayOf(3, 3))
        pump(300)
        val written = earpiece.writes(BleUuids.accessor.uuidAc56).flatMap { it.toList() }
        assertEquals(List<Byte>(80) { 1 } + List<Byte>(80) { 2 }, written)
        assertEquals(0, bean.options.size())
        BleManager.getInstance().unregister(earpiece)
    }

    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(2)
        }
    }

    private fun segment(volume: Int, speech: ApmProcessor.SpeechLevel) = ApmProcessor.AudioSegment().apply {
        level = speech
        totalVolume = volume
        maxVolume = volume
        data = ByteArray(4)
    }
}
