/*
 * Starts a firmware update for one Bluetooth device from a file path. It first attaches the given
 * progress callback through DfuHelper. It then configures a DfuInitiator for that device and
 * launches DfuService with it.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build

import com.melvilor.abtrans.dfu.DfuService

class DfuUpdater {

    fun upload(
        context: Context,
        mSelectedDevice: BluetoothDevice,
        mFilePath: String,
        mDfuProgressListener: DfuProgressCallback
    ) {
        LogTag.log(LogTag.tagUpgrade, "开始升级 mSelectedDevice: $mSelectedDevice  mFilePath:$mFilePath")
        DfuHelper.attachListener(context, mDfuProgressListener)
        // Forced DFU is switched on only below API level 23 (Android 6.0); newer systems leave it
        // off.
        val forceDfu = Build.VERSION.SDK_INT < 23
        // Receipts are requested every 12 packets.
        val numberOfPackets = 12
        // The initiator targets the device by its address, and its bond is neither kept nor
        // restored after the update.
        val initiator = DfuInitiator(mSelectedDevice.address)
            .setDeviceName(mSelectedDevice.name)
            .setKeepBond(false)
            .setRestoreBond(false)
            .setForceDfu(forceDfu)
            .setPacketsReceiptInterval(numberOfPackets)
            .setDisableNotification(true)
        initiator.setFile(null, mFilePath)
        initiator.start(context, DfuService::class.java)
    }

    /**
     * This goes through DfuHelper.bindListener, not attachListener as upload does, and it accepts
     * a null listener.
     */
    fun registerDfuListener(context: Context, listener: DfuProgressCallback?) {
        DfuHelper.bindListener(context, listener)
    }

}
