/*
 * A dialog button listener that does nothing; clicking it only closes the dialog.
 */
package unnamed

import android.content.DialogInterface

object IgnoreDialogClick : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

}
