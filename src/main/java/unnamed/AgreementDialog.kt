/*
 * A fixed-width confirmation dialog that won't confirm until the user ticks its agreement check
 * box, while Cancel always calls the cancel listener and closes. create() builds a dialog and
 * records it in the shared companion instance. showDialog, setSureListener and setCancelListener
 * all return that shared instance rather than this, so a chain started from create() acts on the
 * most recently created dialog. The confirm button has no click handler until setSureListener is
 * called.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.melvilor.abtrans.R

class AgreementDialog(context: Context) : Dialog(context, R.style.CommDialogStyle) {

    private var contentView: View?
    lateinit  var agreeBox: CheckBox
        /**
         * Callers can read the check box, but it is only assigned in init.
         */
        private set
    private var sureView: TextView
    private var cancelView: TextView



    companion object{
        /**
         * Each create() call overwrites this, but a dialog built with the constructor alone leaves
         * it unchanged.
         */
        var instance:AgreementDialog? = null
        fun create(context: Context): AgreementDialog {
            AgreementDialog(context).apply {
                instance = this
                return this
            }
        }
    }


    init {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_agreement, null))
        contentView = findViewById(R.id.mView)
        agreeBox = findViewById(R.id.mBox)
        sureView = findViewById(R.id.mTvSure)
        cancelView = findViewById(R.id.mTvCancel)
        cancelView.setOnClickListener {
            // The listener field is read at click time, so setCancelListener may be called after
            // construction.
            cancelListener?.onCancel()
            dismiss()
        }
        val params: WindowManager.LayoutParams = window!!.attributes
        params.width = DisplayUtil.dpToPx(300f)
        window!!.attributes = params
    }

    // shows the last instance created through create()
    fun showDialog(): AgreementDialog? {
        // Null only when create() was never called; then nothing is shown and null is returned.
        if (instance != null) {
            instance!!.show()
            return instance
        }
        return instance
    }

    private var sureListener: OnSureListener? = null
    private var cancelListener: OnCancelListener? = null

    interface OnSureListener {
        fun onSure()
    }

    interface OnCancelListener {
        fun onCancel()
    }


    fun setSureListener(listener: OnSureListener?): AgreementDialog? {
        sureListener = listener
        // The passed listener is captured here. While the box is unticked, a click only logs
        // dialog_agreement_after and the dialog stays open.
        sureView.setOnClickListener {
            if (!agreeBox.isChecked) {
                DebugLog.printText(context.getText(R.string.dialog_agreement_after))
                return@setOnClickListener
            }
            listener?.onSure()
            if (isShowing) {
                dismiss()
            }
        }

        return instance
    }

    /**
     * Stores the listener that the cancel click handler set up in init reads.
     */
    fun setCancelListener(mEvent: OnCancelListener): AgreementDialog? {
        cancelListener = mEvent
        return instance
    }


}
