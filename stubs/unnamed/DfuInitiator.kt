// Stands in for DfuServiceInitiator of the Nordic DFU library (needs AndroidX, not served here):
// collects the device, the firmware file and the options, and starts the given DFU service with them.
package unnamed

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class DfuInitiator(deviceAddress: String) {
    private val extras = Bundle()

    init {
        extras.putString(EXTRA_DEVICE_ADDRESS, deviceAddress)
    }

    fun setDeviceName(name: String?): DfuInitiator {
        extras.putString(EXTRA_DEVICE_NAME, name)
        return this
    }

    fun setKeepBond(keep: Boolean): DfuInitiator {
        extras.putBoolean(EXTRA_KEEP_BOND, keep)
        return this
    }

    fun setRestoreBond(restore: Boolean): DfuInitiator {
        extras.putBoolean(EXTRA_RESTORE_BOND, restore)
        return this
    }

    fun setForceDfu(force: Boolean): DfuInitiator {
        extras.putBoolean(EXTRA_FORCE_DFU, force)
        return this
    }

    /** A receipt is awaited from the device after every [n] packets. */
    fun setPacketsReceiptInterval(n: Int): DfuInitiator {
        extras.putInt(EXTRA_PACKETS_RECEIPT_INTERVAL, n)
        return this
    }

    fun setDisableNotification(disable: Boolean): DfuInitiator {
        extras.putBoolean(EXTRA_DISABLE_NOTIFICATION, disable)
        return this
    }

    /** The zip is read from [path]; a file URI is used when no path is given. */
    fun setFile(uri: Uri?, path: String?): DfuInitiator {
        extras.putString(EXTRA_FILE_PATH, path ?: uri?.path)
        return this
    }

    fun start(context: Context, service: Class<out Service>) {
        context.startService(Intent(context, service).putExtras(extras))
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "unnamed.dfu.DEVICE_ADDRESS"
        const val EXTRA_DEVICE_NAME = "unnamed.dfu.DEVICE_NAME"
        const val EXTRA_KEEP_BOND = "unnamed.dfu.KEEP_BOND"
        const val EXTRA_RESTORE_BOND = "unnamed.dfu.RESTORE_BOND"
        const val EXTRA_FORCE_DFU = "unnamed.dfu.FORCE_DFU"
        const val EXTRA_PACKETS_RECEIPT_INTERVAL = "unnamed.dfu.PACKETS_RECEIPT_INTERVAL"
        const val EXTRA_DISABLE_NOTIFICATION = "unnamed.dfu.DISABLE_NOTIFICATION"
        const val EXTRA_FILE_PATH = "unnamed.dfu.FILE_PATH"
    }
}
