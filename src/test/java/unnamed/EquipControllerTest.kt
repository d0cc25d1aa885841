package unnamed

import android.bluetooth.BluetoothAdapter
import io.reactivex.schedulers.Schedulers
import android.bluetooth.BluetoothGatt
import android.os.Looper
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EquipControllerTest {

    private val earpiece = FakeEarpiece("AA:BB:CC:DD:EE:11", "Earpiece L", true, -60)
    private val bean = BleConnectConfig()

    @Before
    fun setUp() {
        // The timers that earlier tests' Applications left running stop
        Schedulers.shutdown()
        Schedulers.start()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BleManager.getInstance().register(earpiece)
        connect()
        bean.location = RouteTypes.ChannelSide.LEFT
    }

    private fun connect() {
        BleManager.getInstance().connect(earpiece.mac, object : BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {}
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                bean.device = bleDevice
            }
            override fun onDisConnected(isActive: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {}
        })
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
    }

    @After
    fun tearDown() {
        BleManager.getInstance().unregister(earpiece)
    }

    /** Runs the main thread while the request queue's threads work, until the condition holds. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    /** Runs the main thread and the request queue's threads for about the given time. */
    private fun run(millis: Long) = repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }

    /** A chunk of Opus frames of 40 bytes, each filled with its own number. */
    private fun chunk(vararg frames: Int): ByteArray =
        frames.map { n -> ByteArray(40) { n.toByte() } }.reduce { a, b -> a + b }

    @Test
    fun audioChunksWaitUntilTheEarpieceReportsRoomForThem() {
        // Cache status 03 xx: room for xx more frames.
        earpiece.setValue(BleUuids.uuidAc58, byteArrayOf(3, 1))
        EquipController().writeAudioData(bean, arrayListOf(chunk(1, 2), chunk(3, 4)))

        await { earpiece.reads(BleUuids.uuidAc58) >= 3 }
        assertTrue(earpiece.writes(BleUuids.uuidAc56).isEmpty())

        // Room for one two-frame chunk per status read: each chunk is written after its own read.
        earpiece.setValue(BleUuids.uuidAc58, byteArrayOf(3, 2))
        await { earpiece.writes(BleUuids.uuidAc56).size == 4 }
        await { bean.options.isEmpty() && bean.enabled }
        val packets = earpiece.writes(BleUuids.uuidAc56).map { it[0].toInt() }
        assertEquals(listOf(1, 2, 3, 4), packets)
        assertArrayEquals(ByteArray(40) { 4 }, earpiece.writes(BleUuids.uuidAc56).last())
    }

    @Test
    fun audioQueuedWhileAChunkIsSentWaitsForRoomTheEarpieceReportsAfterIt() {
        earpiece.setValue(BleUuids.uuidAc58, byteArrayOf(3, 2))
        val controller = EquipController()
        controller.writeAudioData(bean, arrayListOf(chunk(1, 2)))
        controller.writeAudioData(bean, arrayListOf(chunk(3, 4)))
        // Both status reads answer room for one chunk; from then on the earpiece is full.
        val looper = shadowOf(Looper.getMainLooper())
        while (earpiece.reads(BleUuids.uuidAc58) < 2) if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
        earpiece.setValue(BleUuids.uuidAc58, byteArrayOf(3, 0))

        await { earpiece.reads(BleUuids.uuidAc58) >= 4 }
        // One chunk goes as two 40-byte packets.
        assertEquals(listOf(1, 2), earpiece.writes(BleUuids.uuidAc56).map { it[0].toInt() })
        earpiece.setValue(BleUuids.uuidAc58, byteArrayOf(3, 2))
        await { earpiece.writes(BleUuids.uuidAc56).size == 4 }
    }

    @Test
    fun aVoiceEnableThatFailsWithItsEarpieceGoneIsNotRepeatedNorBlocksTheQueue() {
        val controller = EquipController()
        earpiece.dropLink()
        controller.setVoiceEnable(bean, true)
        run(300)
        connect()
        run(300)
        assertTrue(earpiece.writes(BleUuids.uuidAc53).isEmpty())

        // The same with the config's device cleared meanwhile: the next write still goes.
        earpiece.dropLink()
        controller.setVoiceEnable(bean, true)
        bean.device = null
        run(300)
        connect()
        controller.sendHeartbeat(bean)
        await { earpiece.writes(BleUuids.uuidAc54).size == 1 }
    }
}
