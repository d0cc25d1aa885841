package com.melvilor.abtrans.ui

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.melvilor.abtrans.BaseApplication
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BleConnectionManager
import java.util.concurrent.TimeUnit

/** The screens' test bench: Bluetooth on, a left and a right earpiece, and the app's timers on a clock moved by hand. */
class EarpieceRig {
    private val clock = TestScheduler()
    val left = FakeEarpiece("AA:BB:CC:DD:EE:01", "Earpiece L", true, -60)
    val right = FakeEarpiece("AA:BB:CC:DD:EE:02", "Earpiece R", false, -80)
    private val registered = ArrayList<FakeEarpiece>()

    fun setUp() {
        // Timers of earlier tests' Applications stop; the connection manager is started again on the test clock.
        Schedulers.shutdown()
        Schedulers.start()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { clock }
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BaseApplication.bleManager = BleConnectionManager(app).apply { start() }
    }

    fun tearDown() {
        (registered + left + right).forEach { BleManager.getInstance().unregister(it) }
        BleManager.getInstance().destroy()
        RxJavaPlugins.reset()
    }

    fun inRange(vararg earpieces: FakeEarpiece) = earpieces.forEach { registered.add(it); BleManager.getInstance().register(it) }

    /** Moves the timers and the main thread on together, in 50 ms steps. */
    fun pass(millis: Long) {
        for (t in 0 until millis step 50) {
            clock.advanceTimeBy(50, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }
    }
}
