/*
 * Sets up process-wide services at startup and keeps shared state in the companion object for
 * other code to read. onCreate initializes the speech SDK first, then the component and SDK
 * initializers, and creates and starts the BLE manager. It then registers a Bluetooth adapter
 * state receiver and a foreground/background listener. The receiver asks bleManager to rescan when
 * Bluetooth comes on, and the listener keeps isForeground current. Companion values such as
 * appInstance and bleManager can only be used after onCreate has set them.
 */
package com.melvilor.abtrans

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import com.blankj.utilcode.util.Utils
import com.iflytek.cloud.SpeechUtility
import java.io.File
import unnamed.AppComponents
import unnamed.AppSettings
import unnamed.AppStatusMonitor
import unnamed.BleConnectionManager
import unnamed.DebugLog
import unnamed.SdkInitializer

class BaseApplication : Application() {

    override fun onCreate() {
        //科大讯飞sdk(必须在create前加载)
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID")
        //科大讯飞sdk
        super.onCreate()
        AppComponents.getInstance().init(this)
        // appInstance dereferences baseInstance with !!, so any access before this assignment
        // throws.
        baseInstance = this
        SdkInitializer.init(applicationContext, "YOUR_APP_KEY", false)
        //Blue init
        bleManager = BleConnectionManager(this)
        bleManager!!.start()
        // Registered after bleManager is assigned so that a Bluetooth-on broadcast can reach
        // scanDevices. stateChangeReceiver is a property, so it was already initialized when the
        // object was constructed.
        registerStateReceiver(this)
        //状态监听
        AppStatusMonitor.register(this, object : Utils.OnAppStatusChangedListener {
            override fun onBackground() {
                isForeground = false
                DebugLog.show(getString(R.string.win_tips))
            }

            override fun onForeground() {
                isForeground = true

            }
        })




    }

    companion object {
        var isForeground = true //应用是否在前台
        var designWidth = 320 //音频帧大小
        var designHeight = 160
        /**
         * Evaluated once on first access; later changes to designWidth do not change frameSize.
         */
        val frameSize by lazy { designWidth }
        var baseInstance: Application? = null
        val appInstance: Application get() = baseInstance!!
        var bleManager: BleConnectionManager? = null//ble蓝牙管理
        val isSupported: Boolean
            get() = true
        val isNotSupported: Boolean
            get() = !isSupported

        /**
         * 是否为测试模式
         */
        val isTestMode: Boolean
            get() = AppSettings.getInstance().getBoolean("test")

        /**
         * 得到当前历史记录所在文件夹路径
         */
        val historyDir: String
            get() {
                val path = Environment.getExternalStorageDirectory()
                // Built fresh on every read from the external storage root; the folder is not
                // created here.
                return path.absolutePath + File.separator + "TransHis"
            }
    }

    //蓝牙监听
    private fun registerStateReceiver(appContext: Context) {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        appContext.registerReceiver(stateChangeReceiver, filter)
    }

    private val stateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields 0, which matches none of the adapter states, so
                    // nothing happens. A power-up broadcasts TURNING_ON and then ON, and each one
                    // calls scanDevices.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                            DebugLog.show(getString(R.string.ble_breaked))
                        }
                        BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON ->
                            if (bleManager != null) {
                                bleManager!!.scanDevices()
                            }
                    }
                }
            }
        }
    }
}
