/*
 * Runs the Application and its screens under Robolectric. The first test checks the singletons set
 * up at start, the earpiece manager connecting a saved MAC, the Bluetooth-off toast, the splash
 * handing over to MainActivity, the foreground flag, the page buttons, and that no Rx error arises
 * after the main screen is destroyed. The other tests check that the add button opens the pairing
 * dialog, and that a scanned code is stored as the two earpiece MACs.
 */
package com.melvilor.abtrans.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.iflytek.cloud.SpeechUtility
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.frag.MainListFrag
import com.melvilor.abtrans.ui.frag.MainSetFragment
import com.melvilor.abtrans.ui.frag.MainTranFrag
import com.melvilor.basemodel.code.CodeAct
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppComponents
import unnamed.AppSettings
import unnamed.AutoSetDialog
import unnamed.DeviceState
import unnamed.INIT_BLE_1
import unnamed.DefaultModule
import unnamed.ExtraKeys
import unnamed.ExtraModule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 it runs only the
     * tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startRunsEveryStepAndTheSplashOpensTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The Application's start has already run before the test body, so each singleton is
        // expected to hold that Application or a context.
        assertSame(app, SpeechUtility.getUtility()!!.context)
        assertSame(app, AppComponents.getInstance().app)
        assertNotNull(DefaultModule.getInstance().context)
        assertNotNull(ExtraModule.getInstance().context)
        // the earpiece manager runs: a saved earpiece in range gets connected on its next tick
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val earpiece = FakeEarpiece("AA:BB:CC:DD:EE:01", "Earpiece L", true, -50)
        BleManager.getInstance().register(earpiece)
        // Saving the MAC under INIT_BLE_1 makes it the left side's earpiece, which leftDevice is
        // then expected to connect to.
        AppSettings.getInstance().putString(INIT_BLE_1, earpiece.mac)
        // Advances both real time and looper time in 10 ms steps, for up to 8 s, until the left
        // side reports CONNECTED.
        val end = System.currentTimeMillis() + 8000
        while (BaseApplication.bleManager!!.leftDevice.state != DeviceState.CONNECTED && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(10)
        }
        // Unregistered before the assert, so a failing assert does not leave the earpiece
        // registered.
        BleManager.getInstance().unregister(earpiece)
        assertEquals(DeviceState.CONNECTED, BaseApplication.bleManager!!.leftDevice.state)
        // An adapter STATE_OFF broadcast is expected to make the app show the ble_breaked toast.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertEquals(app.getString(R.string.ble_breaked), ShadowToast.getTextOfLatestToast())

        val splash = Robolectric.buildActivity(SplashAct::class.java).setup()
        // Gives the splash 1500 ms of looper time to start its next activity and finish.
        idle(1500)
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.get().isFinishing)

        // Leaving the app (no activity started) clears isForeground, coming back sets it again.
        splash.pause().stop()
        // Stopping the splash with no other activity started counts as leaving the app:
        // isForeground becomes false and win_tips is toasted. Building MainActivity then sets the
        // flag again.
        assertFalse(BaseApplication.isForeground)
        assertEquals(app.getString(R.string.win_tips), ShadowToast.getTextOfLatestToast())
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = mainScreen.get()
        assertTrue(BaseApplication.isForeground)

        // The main screen holds exactly these three page fragments.
        assertEquals(setOf(MainTranFrag::class.java, MainListFrag::class.java, MainSetFragment::class.java),
            main.supportFragmentManager.fragments.map { it.javaClass }.toSet())
        val pager = main.findViewById<ViewPager>(R.id.mViewPager)
        // mBoxSet selects page 2 and mBoxList selects page 1.
        main.findViewById<View>(R.id.mBoxSet).performClick()
        assertEquals(2, pager.currentItem)
        main.findViewById<View>(R.id.mBoxList).performClick()
        assertEquals(1, pager.currentItem)

        // After Back, the manager's ticks (the right side has no saved MAC) reach no destroyed page.
        val thrown = ArrayList<Throwable>()
        // Collects any error Rx cannot deliver, so the test can assert that none came up after
        // destroy.
        RxJavaPlugins.setErrorHandler { thrown.add(it) }
        try {
            mainScreen.pause().stop().destroy()
            // 3.5 s of real and looper time gives the manager room for several ticks after the
            // screen has gone.
            val back = System.currentTimeMillis() + 3500
            while (System.currentTimeMillis() < back) {
                idle(10)
                Thread.sleep(10)
            }
        } finally {
            // Cleared in finally, so later code gets the default handler back even if the loop
            // throws.
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(emptyList<Throwable>(), thrown)
    }

    @Test
    fun startButtonRunsTheConversationPagesStartWhichOffersPairingWithoutEarpieces() {
        val app = RuntimeEnvironment.getApplication()
        // Bluetooth on, GPS on and every permission granted, so that the only missing condition is
        // a paired earpiece.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mBoxSet).performClick()

        main.findViewById<View>(R.id.mIvAdd).performClick()
        idle()
        // The start switches the pager back to the conversation page (0) and shows AutoSetDialog.
        assertEquals(0, main.findViewById<ViewPager>(R.id.mViewPager).currentItem)
        assertTrue((ShadowDialog.getLatestDialog() as AutoSetDialog).isShowing)
    }

    @Test
    fun scannedCodeComesBackThroughTheMainScreenToTheConversationPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showCodeDialog()
        val dialog = ShadowDialog.getLatestDialog() as AutoSetDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.mIvCode).performClick()
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(CodeAct::class.java.name, scan.intent.component!!.className)
        // Request code 1 is the code the scan result must return with for the main screen to take
        // it.
        assertEquals(1, scan.requestCode)

        // codedContent holds two MACs joined by '/'. For "AA:01/BB:02", AA:01 goes to initBle1 and
        // BB:02 goes to initBle2, and the dialog closes.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("codedContent", "AA:01/BB:02"))
        assertEquals("AA:01", AppSettings.getInstance().getString(ExtraKeys.initBle1))
        assertEquals("BB:02", AppSettings.getInstance().getString(ExtraKeys.initBle2))
        assertFalse(dialog.isShowing)
    }
}
