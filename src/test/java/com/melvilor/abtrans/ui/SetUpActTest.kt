/*
 * Robolectric tests for the firmware-upload screen SetUpAct. Each test puts zip packages in the
 * ble_dfu folder on external storage, opens the screen, picks an earpiece in the left list and
 * taps a start button in the zip list. It then starts the DfuService by hand from the intent the
 * screen asked for. The fake earpieces come from an EarpieceRig whose clock moves only in pass(),
 * so the manager's connection ticks happen when a test calls for them. Upload progress is driven
 * by stepping the main looper one task at a time in runUntil. Results are read from toasts, row
 * visibility and the screen's zipFiles, uploadPosition and isBusy.
 */
package com.melvilor.abtrans.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.github.lzyzsd.circleprogress.DonutProgress
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.dfu.DfuService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings
import unnamed.DeviceState
import unnamed.INIT_BLE_1
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SetUpActTest {

    private lateinit var app: BaseApplication
    private lateinit var dfuDir: File
    /**
     * Null until launch(), so tearDown uses safe calls and skips the lifecycle for tests that
     * never open the screen.
     */
    private var controller: ActivityController<SetUpAct>? = null
    private val rig = EarpieceRig()
    /**
     * Taken once at construction, so every helper and assertion refers to the same fake device.
     */
    private val left = rig.left
    /**
     * 1000 bytes of (i*7) cut to a byte: byte 3 is 21, and byte 40 is 280, kept as 24. The varied
     * pattern lets the upload test compare the received packets byte for byte.
     */
    private val image = ByteArray(1000) { (it * 7).toByte() }

    @Before
    fun setUp() {
        // This screen gets a manager whose timers run on the rig's clock.
        rig.setUp()
        app = RuntimeEnvironment.getApplication() as BaseApplication
        // Granted before any screen opens, so the activity starts with the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        dfuDir = File(Environment.getExternalStorageDirectory(), "ble_dfu")
        // Wiped before and after each test, so packages from another test never show up as rows.
        dfuDir.deleteRecursively()
    }

    @After
    fun tearDown() {
        // Unwinds the activity's lifecycle before the rig is torn down.
        controller?.pause()?.stop()?.destroy()
        rig.tearDown()
        dfuDir.deleteRecursively()
    }

    /**
     * Writes one zip entry per map key, in the map's order; mkdirs lets tests build packages
     * before the screen has made the folder.
     */
    private fun zip(name: String, entries: Map<String, ByteArray>) {
        dfuDir.mkdirs()
        ZipOutputStream(File(dfuDir, name).outputStream()).use { out ->
            for ((entry, bytes) in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(bytes)
                out.closeEntry()
            }
        }
    }

    /**
     * A package whose manifest names app.bin and app.dat: a 14-byte init packet, and the test
     * image as firmware.
     */
    private fun dfuPackage(name: String) = zip(
        name, mapOf(
            "manifest.json" to """{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray(),
            "app.dat" to ByteArray(14), "app.bin" to image
        )
    )

    private fun launch(): SetUpAct {
        controller = Robolectric.buildActivity(SetUpAct::class.java).setup()
        // setup() runs create, start and resume; idling then runs what the screen posted while
        // starting, so callers see a settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        return controller!!.get()
    }

    /** Runs the main thread one task at a time (its clock jumping to each task) until done() holds. */
    private fun runUntil(done: () -> Boolean) {
        var steps = 0
        // Capped at 20000 steps, so a condition that never holds fails the assertion below instead
        // of looping forever.
        while (!done() && steps++ < 20000) {
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertTrue(done())
    }

    /** The bound row at position of a list, after laying the list out. */
    private fun row(act: SetUpAct, listId: Int, position: Int): View {
        val list = act.findViewById<RecyclerView>(listId)
        // The list is measured and laid out at 480×800 so its view holders are bound; a position
        // with no bound holder makes the !! fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tap(act: SetUpAct, listId: Int, position: Int, viewId: Int) {
        row(act, listId, position).findViewById<View>(viewId).performClick()
        // Runs whatever the click posted, so callers can assert on its effects at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the screen with the left earpiece in range, selects it, lets the manager connect it on its next tick
     * and taps the first file's start button.
     */
    private fun startUploadToLeft(): SetUpAct {
        rig.inRange(left)
        val act = launch()
        tap(act, R.id.mRecyclerLeft, 0, R.id.mSwithcView)
        // Selecting the row must store the earpiece's MAC under INIT_BLE_1.
        assertEquals("AA:BB:CC:DD:EE:01", AppSettings.getInstance().getString(INIT_BLE_1))
        // Five seconds on the rig's clock cover the manager's next tick, after which the selected
        // earpiece must be connected.
        rig.pass(5000)
        assertEquals("AA:BB:CC:DD:EE:01", act.findSelectedDevice(true)!!.delegate.mac)
        assertEquals(DeviceState.CONNECTED, act.findSelectedDevice(true)!!.delegate.state)
        tap(act, R.id.mRecyclerZip, 0, R.id.mTvStart)
        return act
    }

    /** Plays the system: starts the DFU service the screen asked for, its steps left queued on the main thread. */
    private fun runStartedService() {
        // Robolectric records startService without running it, so the intent is taken from the
        // shadow and checked to target DfuService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DfuService::class.java.name, intent.component!!.className)
        // Start id 1 runs the service once; its steps stay queued for runUntil to step through.
        Robolectric.buildService(DfuService::class.java, intent).create().get().onStartCommand(intent, 0, 1)
    }

    @Test
    fun zipPlacedInTheFolderIsListed() {
        val act = launch()
        // Opening the screen creates the folder; with no packages the empty notice shows.
        assertTrue(dfuDir.isDirectory)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.mTvFileEmpty).visibility)

        dfuPackage("earpiece_v2.zip")
        // A file that is not a zip in the same folder must not be listed.
        File(dfuDir, "readme.txt").writeText("not firmware")
        // Depth-first search of the view tree for the TextView whose text is the lay_files string;
        // it returns the first match or null.
        fun header(v: View): View? = if (v is TextView && v.text == act.getString(R.string.lay_files)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { header(g.getChildAt(it)) } }
        header(act.window.decorView)!!.performClick()//the reload header calls onInto

        assertEquals(listOf("earpiece_v2.zip"), act.zipFiles.map { it.file!!.name })
        assertEquals(View.GONE, act.findViewById<View>(R.id.mTvFileEmpty).visibility)
        // The toast is str_up_6 with the number of listed packages appended, here 1.
        assertEquals(act.getString(R.string.str_up_6) + 1, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadShowsProgressAndEndsResetWithCompletionMessage() {
        dfuPackage("earpiece_v2.zip")
        val act = startUploadToLeft()
        assertEquals(act.getString(R.string.str_up_2), ShadowToast.getTextOfLatestToast())
        runStartedService()

        // Stops partway, with progress from 50 to 99, to check the row while the upload runs.
        runUntil { act.zipFiles[0].progress in 50..99 }
        // During the upload mTvBleAdd shows the earpiece's name; afterwards it shows str_up_5.
        assertEquals(left.name, act.findViewById<TextView>(R.id.mTvBleAdd).text.toString())
        val running = row(act, R.id.mRecyclerZip, 0)
        assertEquals(View.VISIBLE, running.findViewById<DonutProgress>(R.id.mProgress).visibility)
        assertEquals(View.GONE, running.findViewById<View>(R.id.mTvStart).visibility)
        assertTrue(act.isBusy)

        // uploadPosition returns to -1 once no row is uploading.
        runUntil { act.uploadPosition == -1 }
        assertEquals(act.getString(R.string.str_up_state_3), ShadowToast.getTextOfLatestToast())
        assertEquals(act.getString(R.string.str_up_5), act.findViewById<TextView>(R.id.mTvBleAdd).text.toString())
        assertFalse(act.isBusy)
        assertFalse(act.zipFiles[0].started)
        val done = row(act, R.id.mRecyclerZip, 0)
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.mTvStart).visibility)
        assertEquals(View.GONE, done.findViewById<DonutProgress>(R.id.mProgress).visibility)
        // All packets written to the left earpiece, joined in order, must rebuild the 1000-byte
        // image exactly: none lost, repeated or reordered.
        val received = ByteArrayOutputStream()
        left.writes(DfuService.DFU_PACKET_UUID).forEach { received.write(it) }
        assertArrayEquals(image, received.toByteArray())
    }

    @Test
    fun invalidPackageOrSilentDeviceEndsInTheErrorPath() {
        // Not a zip, a zip without manifest, a manifest naming no image, and a device that does not answer.
        dfuDir.mkdirs()
        File(dfuDir, "a_garbage.zip").writeBytes(image)
        zip("b_no_manifest.zip", mapOf("app.bin" to image))
        zip("c_no_image.zip", mapOf("manifest.json" to """{"manifest":{"application":{"bin_file":"x.bin"}}}""".toByteArray()))
        dfuPackage("d_valid.zip")
        // Registered with BleManager directly, not through the rig, so unregistering it before the
        // last row leaves the device silent.
        BleManager.getInstance().register(left)
        val act = launch()
        // The names sort as a, b, c, d, so after sorting, rows 0–3 match the entries of expected.
        act.zipFiles.sortBy { it.file!!.name }
        tap(act, R.id.mRecyclerLeft, 0, R.id.mSwithcView)

        // The three broken packages fail while being read; only the valid one gets as far as the
        // device, which no longer answers.
        val expected = listOf("Invalid DFU file", "Invalid DFU file", "Invalid DFU file", "Connection failed")
        for (position in 0..3) {
            if (position == 3) BleManager.getInstance().unregister(left)
            tap(act, R.id.mRecyclerZip, position, R.id.mTvStart)
            assertTrue(act.isBusy)
            runStartedService()
            runUntil { !act.isBusy }
            // Only the prefix is checked, so any detail after it is allowed.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(expected[position]))
            assertEquals(-1, act.uploadPosition)
            assertFalse(act.zipFiles[position].started)
        }
        // None of the four attempts sent firmware bytes to the packet characteristic.
        assertTrue(left.writes(DfuService.DFU_PACKET_UUID).isEmpty())
    }

    @Test
    fun startOnARowWhoseEarpieceWasLostFreesTheScreen() {
        // The earpiece is connected before the screen opens, and drops during an upload: its row stays, without a device.
        dfuPackage("earpiece_v2.zip")
        rig.inRange(left)
        // Saving the MAC before launch stands for a selection from an earlier session; the rig's
        // five seconds let the manager connect it first.
        AppSettings.getInstance().putString(INIT_BLE_1, left.mac)
        rig.pass(5000)
        val act = launch()
        tap(act, R.id.mRecyclerZip, 0, R.id.mTvStart)
        // Dropped after the tap but before the service runs, so the first upload fails.
        BleManager.getInstance().unregister(left)
        runStartedService()
        runUntil { !act.isBusy }
        // Clears the failure toast, so the null check below sees only what the second tap shows.
        ShadowToast.reset()

        // The row is still there but has no device behind it; the tap must leave the screen idle
        // and show nothing.
        tap(act, R.id.mRecyclerZip, 0, R.id.mTvStart)
        assertFalse(act.isBusy)
        assertEquals(-1, act.uploadPosition)
        assertFalse(act.zipFiles[0].started)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun markedAdvertWithoutANameIsListed() {
        val act = launch()
        // An advert with a null name and the earpiece's scan record is fed straight in; the row
        // must then show the MAC.
        act.handleScanResult(BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(left.mac), null, -40, left.scanRecord()))
        assertEquals(left.mac, row(act, R.id.mRecyclerLeft, 0).findViewById<TextView>(R.id.mTvMsg2).text.toString())
    }

    @Test
    fun startWithoutSelectedEarpieceGivesItsMessage() {
        dfuPackage("earpiece_v2.zip")
        val act = launch()
        tap(act, R.id.mRecyclerZip, 0, R.id.mTvStart)

        // With no earpiece selected, the tap shows str_near_2, starts no service and leaves the
        // row unstarted.
        assertEquals(act.getString(R.string.str_near_2), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(act.isBusy)
        assertFalse(act.zipFiles[0].started)
    }

    @Test
    fun tapsWhileBusyAreRefused() {
        dfuPackage("earpiece_v2.zip")
        val act = startUploadToLeft()
        // The refusal toast expected from every control while an upload is pending.
        val busy = act.getString(R.string.str_up_state_1)

        act.findViewById<View>(R.id.mTvTitleBack).performClick()
        assertEquals(busy, ShadowToast.getTextOfLatestToast())
        // Back is refused, and the activity keeps running.
        assertFalse(act.isFinishing)
        ShadowToast.reset()
        act.findViewById<View>(R.id.mTvSubTitle2).performClick()
        assertEquals(busy, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        tap(act, R.id.mRecyclerLeft, 0, R.id.mSwithcView)
        assertEquals(busy, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        tap(act, R.id.mRecyclerZip, 0, R.id.mTvStart)
        assertEquals(busy, ShadowToast.getTextOfLatestToast())

        runStartedService()
        // Only the first tap started a service; the refused taps queued none.
        assertNull(shadowOf(app).nextStartedService)
        runUntil { !act.isBusy }
        // Once idle, back is accepted and the screen finishes.
        act.findViewById<View>(R.id.mTvTitleBack).performClick()
        assertTrue(act.isFinishing)
    }
}
