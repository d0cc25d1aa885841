/*
 * A dialog button listener that opens the system location settings from the given activity. It
 * asks for a result under MainTranFrag.gpsRequestCode so the activity can react on return.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import com.melvilor.abtrans.ui.frag.MainTranFrag

class OpenLocationSettingsClick(val activity: Activity) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        val intent = Intent(
            Settings.ACTION_LOCATION_SOURCE_SETTINGS
        )
        activity.startActivityForResult(intent, MainTranFrag.gpsRequestCode)

    }

}
