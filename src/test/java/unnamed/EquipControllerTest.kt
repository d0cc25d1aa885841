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
        BleManager.getInstance().connect(earpiece.mac, object : BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {}
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                bean.device = bleDevice
            }
            override fun onDisConnected(isActive: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {}
        })
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
        bean.location = RouteTypes.ChannelSide.LEFT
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
}
