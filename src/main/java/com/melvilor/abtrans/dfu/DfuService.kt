/*
 * Reads a firmware image out of a zip package and writes it to a GATT characteristic of the
 * device, one chunk at a time, reporting each stage to the listeners through DfuHelper.deliver.
 * onStartCommand loads the image and sizes the chunks, then reuses an existing connection or
 * connects, and calls startSending. After that, each completed chunk write sends the next chunk
 * from the sent offset until the image is done. A watchdog Runnable on the main-thread handler is
 * re-armed before every chunk and on every write answer. The running flag, cleared by finish,
 * makes late connect or write callbacks and onDestroy report nothing.
 */
package com.melvilor.abtrans.dfu

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import org.json.JSONObject
import unnamed.DfuHelper
import unnamed.DfuInitiator
import unnamed.LogTag
import java.io.IOException
import java.util.zip.ZipFile

/**
 * 固件升级服务：读取DFU包（zip：manifest.json + 固件），分包写入耳机的DFU特征，按已发送字节回报进度。
 * Started by DfuInitiator; every step reaches the listeners through DfuHelper.
 */
class DfuService : Service() {

    /**
     * Bound to the main looper, so the noAnswer watchdog runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var address: String? = null
    /**
     * Empty until readImage returns; readImage only returns a non-empty image, so reportProgress
     * never divides by zero.
     */
    private var image = ByteArray(0)
    /**
     * Recomputed from the intent's receipt interval before any write.
     */
    private var chunkSize = 20
    /**
     * Offset of the next byte to write, and the numerator of the progress percentage.
     */
    private var sent = 0
    /**
     * Starts at -1 so the first progress report (0% or more) always reaches the listeners.
     */
    private var percent = -1
    private var startTime = 0L
    /**
     * Time and byte count of the last delivered progress, the baseline for the current speed.
     */
    private var lastTime = 0L
    private var lastSent = 0
    /**
     * True from onStartCommand until finish; callbacks that arrive after that return without
     * reporting.
     */
    private var running = false

    /** No answer from the device within ANSWER_TIMEOUT ends the upload in an error. */
    private val noAnswer = Runnable { fail(ERROR_DEVICE_NOT_RESPONDING, ERROR_TYPE_COMMUNICATION, "Device not responding") }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        address = intent?.getStringExtra(DfuInitiator.EXTRA_DEVICE_ADDRESS)
        running = true
        try {
            // Any failure while reading the package, including a missing path, ends the run as
            // ERROR_FILE_INVALID before any connection is tried.
            image = readImage(intent?.getStringExtra(DfuInitiator.EXTRA_FILE_PATH))
        } catch (e: Exception) {
            fail(ERROR_FILE_INVALID, ERROR_TYPE_FILE, "Invalid DFU file: " + e.message)
            return START_NOT_STICKY
        }
        // A receipt (the last packet's write answer) is awaited after every packetsReceiptInterval packets.
        chunkSize = 20 * Math.max(1, intent!!.getIntExtra(DfuInitiator.EXTRA_PACKETS_RECEIPT_INTERVAL, 1))
        val target = BleDevice(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
            intent.getStringExtra(DfuInitiator.EXTRA_DEVICE_NAME), 0, null
        )
        DfuHelper.deliver { it.onDeviceConnecting(address) }
        // An existing connection skips the connect step entirely.
        if (BleManager.getInstance().isConnected(target)) {
            startSending(target)
        } else {
            BleManager.getInstance().connect(target, object : BleGattCallback() {
                override fun onStartConnect() {}

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    // Checking running keeps a connect answer that arrives after the run has ended
                    // from reporting again.
                    if (running) fail(ERROR_CONNECTION, ERROR_TYPE_COMMUNICATION, "Connection failed: " + exception?.description)
                }

                override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                    if (running) startSending(bleDevice)
                }

                // A disconnect is not handled here; during sending it surfaces as a write failure
                // or as the watchdog firing.
                override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {}
            })
        }
        return START_NOT_STICKY
    }

    /** Reads the firmware image the manifest names; a zip without manifest or image is not a DFU package. */
    private fun readImage(path: String?): ByteArray {
        // use closes the zip whether an image is returned or an exception is thrown.
        ZipFile(path).use { zip ->
            val manifest = zip.getEntry("manifest.json") ?: throw IOException("no manifest.json")
            // The manifest object holds one object per part; each part's bin_file names a zip
            // entry.
            val parts = JSONObject(zip.getInputStream(manifest).reader().readText()).getJSONObject("manifest")
            for (key in parts.keys()) {
                // Parts whose bin_file is not in the zip are skipped, and so are empty images; the
                // first non-empty image, in keys() order, is used.
                val entry = zip.getEntry(parts.getJSONObject(key).optString("bin_file")) ?: continue
                val bytes = zip.getInputStream(entry).readBytes()
                if (bytes.isNotEmpty()) return bytes
            }
        }
        // Reached when no part yields an image; onStartCommand turns this into ERROR_FILE_INVALID.
        throw IOException("no firmware image")
    }

    private fun startSending(device: BleDevice) {
        DfuHelper.deliver { it.onDeviceConnected(address) }
        DfuHelper.deliver { it.onDfuProcessStarting(address) }
        // Both speed baselines start here, so the first speed report covers the whole time since
        // sending began.
        startTime = SystemClock.elapsedRealtime()
        lastTime = startTime
        // onDfuProcessStarted is delivered after the first write has been issued, not after it is
        // answered.
        sendChunk(device)
        DfuHelper.deliver { it.onDfuProcessStarted(address) }
    }

    private fun sendChunk(device: BleDevice) {
        // Re-armed for every chunk, so the timeout measures silence since the last answer, not the
        // length of the whole upload.
        handler.removeCallbacks(noAnswer)
        handler.postDelayed(noAnswer, ANSWER_TIMEOUT)
        // The last chunk is shorter. For example, a 50-byte image with 20-byte chunks is sent as
        // 0–20, 20–40 and 40–50.
        val chunk = image.copyOfRange(sent, Math.min(image.size, sent + chunkSize))
        BleManager.getInstance().write(device, DFU_SERVICE_UUID, DFU_PACKET_UUID, chunk, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                if (!running) return
                handler.removeCallbacks(noAnswer)
                handler.postDelayed(noAnswer, ANSWER_TIMEOUT)
                // sent grows with every packet answer, so progress moves within a chunk too.
                sent += justWrite.size
                reportProgress()
                // current and total count the packets of this chunk; only the answer for its last
                // packet moves on, which is the receipt the chunk size is built around.
                if (current < total) return
                if (sent < image.size) {
                    sendChunk(device)
                } else {
                    // finish clears running before onDfuCompleted, so the onDestroy that stopSelf
                    // leads to does not also report an abort.
                    finish()
                    DfuHelper.deliver { it.onDfuCompleted(address) }
                }
            }

            override fun onWriteFailure(exception: BleException) {
                if (running) fail(ERROR_DEVICE_NOT_RESPONDING, ERROR_TYPE_COMMUNICATION, exception.description)
            }
        })
    }

    private fun reportProgress() {
        val now = SystemClock.elapsedRealtime()
        // The Long product keeps sent * 100 from overflowing Int on large images. For example, 512
        // of 2048 bytes gives 25.
        val per = (sent * 100L / image.size).toInt()
        // Reports go out only when the whole percent changes, not on every packet.
        if (per == percent) return
        percent = per
        // Speeds in bytes per millisecond.
        val speed = (sent - lastSent).toFloat() / Math.max(1L, now - lastTime)
        val avgSpeed = sent.toFloat() / Math.max(1L, now - startTime)
        lastTime = now
        lastSent = sent
        DfuHelper.deliver { it.onProgressChanged(address, per, speed, avgSpeed, 1, 1) }
    }

    private fun fail(error: Int, errorType: Int, message: String?) {
        LogTag.log(LogTag.tagDfu, "DFU $address: $message")
        // finish runs before the listeners hear the error, so any callback they trigger sees
        // running already false.
        finish()
        DfuHelper.deliver { it.onError(address, error, errorType, message) }
    }

    private fun finish() {
        running = false
        handler.removeCallbacks(noAnswer)
        // stopSelf leads to onDestroy, which stays silent because running is already false.
        stopSelf()
    }

    /** Stopped from outside while sending: the upload is aborted. */
    override fun onDestroy() {
        // Only a stop while still running, not one from finish, is reported as an abort.
        if (running) {
            finish()
            DfuHelper.deliver { it.onDfuAborted(address) }
        }
        super.onDestroy()
    }

    companion object {
        /** The DFU service (0xFE59) of the earpiece and the characteristic the image packets are written to. */
        const val DFU_SERVICE_UUID = "0000fe59-0000-1000-8000-00805f9b34fb"
        const val DFU_PACKET_UUID = "8ec90002-f315-4f60-9fb8-838830daea50"
        /**
         * Milliseconds of silence allowed between write answers.
         */
        const val ANSWER_TIMEOUT = 10000L

        const val ERROR_FILE_INVALID = 1
        const val ERROR_CONNECTION = 2
        const val ERROR_DEVICE_NOT_RESPONDING = 3
        const val ERROR_TYPE_FILE = 0
        const val ERROR_TYPE_COMMUNICATION = 1
    }
}
