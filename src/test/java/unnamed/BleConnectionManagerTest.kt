/*
 * Drives BleConnectionManager against FakeEarpiece devices registered with BleManager. RxJava's
 * computation and io schedulers are swapped for one TestScheduler, and pass() moves it and the
 * main looper on together in 50 ms steps. connectCallback records each report as a side letter
 * plus the state, so a test compares a plain list of strings. The tests save MACs in AppSettings,
 * then check connection order, verification and keep-alive writes, MAC changes, the GPS dialog,
 * failure scans and tips, and recovery from a lost link. tearDown unregisters the fakes, destroys
 * BleManager and resets the plugins.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HexUtil
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleConnectionManagerTest {

    /**
     * All manager timers run on this clock, and none fires until pass() advances it.
     */
    private val clock = TestScheduler()
    private lateinit var app: BaseApplication
    private lateinit var manager: BleConnectionManager
    private val left = FakeEarpiece("AA:BB:CC:DD:EE:01", "Earpiece L", true, -60)
    private val right = FakeEarpiece("AA:BB:CC:DD:EE:02", "Earpiece R", false, -60)
    /**
     * A second left earpiece, used as the target when the left MAC changes.
     */
    private val other = FakeEarpiece("AA:BB:CC:DD:EE:03", "Earpiece L2", true, -70)
    /** What connectCallback saw: side and state, e.g. "L2". */
    private val states = ArrayList<String>()

    @Before
    fun setUp() {
        // The Applications of earlier tests left their real-time timers running: stop them, and run
        // this test's timers on a clock moved by hand.
        Schedulers.shutdown()
        Schedulers.start()
        // The handlers are set before the manager is built and started, so every scheduler it asks
        // for from then on is the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { clock }
        app = RuntimeEnvironment.getApplication() as BaseApplication
        // The adapter is enabled, BLE is reported as supported and the app counts as foreground
        // before the manager starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BaseApplication.isForeground = true
        manager = BleConnectionManager(app)
        // Published on BaseApplication as well, where other code reads the manager from.
        BaseApplication.bleManager = manager
        manager.connectCallback = object : ResultListener {
            override fun onResult(deviceInfo: DeviceInfo, value: String) {
                // The state is appended as its string form after "L" or "R".
                states.add((if (deviceInfo.left) "L" else "R") + deviceInfo.state)
            }
        }
        manager.start()
    }

    @After
    fun tearDown() {
        BleManager.getInstance().unregister(left)
        BleManager.getInstance().unregister(right)
        BleManager.getInstance().unregister(other)
        BleManager.getInstance().destroy()
        RxJavaPlugins.reset()
    }

    /** Moves the timers and the main thread on together, in 50 ms steps. */
    private fun pass(millis: Long) {
        var t = 0L
        // A length that is not a multiple of 50 rounds up to the next step. For example,
        // pass(4000) runs 80 steps.
        while (t < millis) {
            clock.advanceTimeBy(50, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            t += 50
        }
    }

    private fun save(leftMac: String, rightMac: String) {
        AppSettings.getInstance().putString(INIT_BLE_1, leftMac)
        AppSettings.getInstance().putString(INIT_BLE_2, rightMac)
    }

    @Test
    fun savedPairIsConnectedVerifiedAndKeptAlive() {
        BleManager.getInstance().register(left)
        BleManager.getInstance().register(right)
        save(left.mac, right.mac)

        pass(4000)

        // Both saved MACs count as configured, and after 4 s each side is CONNECTED with a device
        // attached.
        assertEquals(2, manager.configuredCount)
        for (info in listOf(manager.leftDevice, manager.rightDevice)) {
            assertEquals(DeviceState.CONNECTED, info.state)
            assertNotNull(info.device)
        }
        val verification = HexUtil.hexStringToBytes(BleUuids.shortCode)
        // Each side gets exactly one verification write on uuidAc51, built from the shortCode hex
        // string, and no uuidAc54 write yet.
        assertArrayEquals(verification, left.writes(BleUuids.uuidAc51).single())
        assertArrayEquals(verification, right.writes(BleUuids.uuidAc51).single())
        assertTrue(left.writes(BleUuids.uuidAc54).isEmpty())

        pass(6000)

        // Six more seconds bring two uuidAc54 writes on the left, and the latest write on the
        // right is a single zero byte.
        assertEquals(2, left.writes(BleUuids.uuidAc54).size)
        assertArrayEquals(byteArrayOf(0), right.writes(BleUuids.uuidAc54).last())
    }

    @Test
    fun workLoopConnectsOneSideAtATimeAndFollowsAChangedMac() {
        BleManager.getInstance().register(left)
        BleManager.getInstance().register(right)
        BleManager.getInstance().register(other)
        save(left.mac, right.mac)

        pass(4000)
        // The left side's two reports both come before the right side's, so only one side is
        // connected at a time.
        assertEquals(listOf("L1", "L2", "R1", "R2"), states)

        states.clear()
        // The new left MAC is given without colons.
        manager.updateMac(DeviceInfo("AABBCCDDEE03", true, null))
        pass(3000)
        // The old left earpiece is let go and the new MAC, saved bare, is connected in its colon form.
        assertEquals(other.mac, manager.leftDevice.device!!.mac)
        assertEquals("AABBCCDDEE03", AppSettings.getInstance().getString(INIT_BLE_1))
        // The old left earpiece is reported first, then the new one connects in the same two steps
        // as before.
        assertEquals(listOf("L3", "L1", "L2"), states)
    }

    @Test
    fun aMacChangedWhileItsSideIsConnectingIsTheOneConnected() {
        BleManager.getInstance().register(left)
        BleManager.getInstance().register(other)
        save(left.mac, "")
        // Advances at most 80 × 50 ms until the left side is CONNECTING, so the MAC change lands
        // in the middle of a connect.
        repeat(80) { if (manager.leftDevice.state != DeviceState.CONNECTING) pass(50) }

        manager.updateMac(DeviceInfo("AABBCCDDEE03", true, null))
        pass(3500)
        assertEquals(other.mac, manager.leftDevice.device!!.mac)
        assertEquals(DeviceState.CONNECTED, manager.leftDevice.state)
    }

    @Test
    fun aSavedMacThatIsNoAddressLeavesTheOtherSideToConnect() {
        BleManager.getInstance().register(right)
        save("not a mac", right.mac)

        // The unusable left MAC must not block the loop, and the right side connects within 3.5 s.
        pass(3500)
        assertEquals(DeviceState.CONNECTED, manager.rightDevice.state)
    }

    @Test
    fun theGpsDialogIsShownOnTheScreenThatAsks() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // With GPS off but location permission granted, checkPermissions refuses and shows the GPS
        // dialog.
        assertFalse(manager.checkPermissions(first.get()))
        ShadowDialog.getLatestDialog().dismiss()
        // The first screen is destroyed, so the next dialog must belong to the second screen, not
        // the dead one.
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(manager.checkPermissions(second))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's context wraps the asking activity itself.
        assertSame(second, (dialog.context as ContextWrapper).baseContext)
    }

    @Test
    fun failedConnectsStartAScanAndEverySecondOneShowsATip() {
        val found = ArrayList<String>()
        manager.setScanCallback(object : DeviceCallback {
            override fun onDevice(device: BleDevice?) {
                found.add(device!!.mac)
            }
        })
        BleManager.getInstance().register(right)
        // Only the left MAC is saved, but only the right earpiece is in range, so every left
        // connect fails.
        save(left.mac, "")

        pass(6500)
        // After one round the left side has no device, the scan found the right earpiece, and no
        // tip has been shown yet.
        assertEquals(listOf("R0", "L1", "L4"), states)
        assertNull(manager.leftDevice.device)
        assertEquals(listOf(right.mac), found)
        assertNull(ShadowToast.getTextOfLatestToast())

        pass(6000)
        assertEquals(listOf("R0", "L1", "L4", "R0", "L1", "L4"), states)
        // The second failing round repeats the same reports and is the first to show the
        // ble_tips_2 toast.
        assertEquals(app.getString(R.string.ble_tips_2), ShadowToast.getTextOfLatestToast())
    }

    /**
     * EventBus calls onEvent for every TypedEvent posted while this listener is registered.
     */
    class BreakListener {
        val events = ArrayList<BleOperationKind>()

        @Subscribe
        fun onEvent(event: TypedEvent) {
            events.add(event.type)
        }
    }

    @Test
    fun lostLinkPostsBleBreakAndTheSideIsReconnected() {
        val listener = BreakListener()
        BleManager.getInstance().register(left)
        save(left.mac, "")
        pass(3500)
        // Registered only after the left side is connected, so only the events caused by the drop
        // are collected.
        EventBus.getDefault().register(listener)
        try {
            states.clear()
            left.dropLink()
            // Idling runs the main-thread callbacks that the dropped link queued.
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(listOf(BleOperationKind.BLE_BREAK), listener.events)
            assertEquals(DeviceState.DISCONNECTED, manager.leftDevice.state)
            assertNull(manager.leftDevice.device)

            pass(3000)
            assertEquals(DeviceState.CONNECTED, manager.leftDevice.state)
            // Within 3 s the side reconnects. The unsaved right side's report appears between the
            // disconnect and the new connect.
            assertEquals(listOf("L3", "R0", "L1", "L2"), states)
        } finally {
            // Unregistered in finally, so a failed assertion does not leave the listener on the
            // shared bus for later tests.
            EventBus.getDefault().unregister(listener)
        }
    }
}
