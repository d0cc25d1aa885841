/*
 * Builds a dialog from the dialog_auto_set layout with an editable content field, two buttons and
 * a code icon, and configures it through setters that return the dialog for chaining. The
 * companion's create stores the Activity that later launches CodeAct with request code 1, so the
 * result comes back to that Activity's onActivityResult. The two buttons react only after
 * setSelectListener has been called.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.melvilor.abtrans.R
import com.melvilor.basemodel.code.CodeAct

/**
 * 自定义弹窗
 *
 */
class AutoSetDialog constructor(context: Context) : Dialog(context, R.style.CommDialogStyle) {

    private var contentEdit: EditText? = null
    private var sureView: TextView? = null
    private var cancelView: TextView? = null
    private var titleView: TextView? = null
    private var selectListener: SelectListener? = null

    /**
     * Launches through the Activity kept in the companion, not through the dialog's own context,
     * so nothing starts if setActivity was last given null.
     */
    private fun startCodeActivity() {
        activity?.let { act ->
            val intent = Intent(act, CodeAct::class.java)
            act.startActivityForResult(intent, 1)
        }
    }

    /**
     * Shows this dialog and returns it.
     */
    fun showAndGet(): AutoSetDialog? {
        show()
        return this
    }

    /**
     * 设置内容
     * @param content
     */
    fun setContent(content: String): AutoSetDialog? = contentEdit?.run {
        // Runs only when the EditText was found; otherwise the whole call yields null, so any
        // chained ?. call after it is skipped.
        setText(content)
        this@AutoSetDialog
    }

    fun setCancelText(str: String): AutoSetDialog? = cancelView?.run {
        text = str
        this@AutoSetDialog
    }

    /**
     * Until this runs, the sure and cancel buttons have no click handlers; each handler runs its
     * callback before dismissing.
     */
    fun setSelectListener(mSelDialog: SelectListener): AutoSetDialog? {
        selectListener = mSelDialog
        cancelView!!.setOnClickListener {
            mSelDialog.onSearchNearby()
            if (isShowing) dismiss()
        }
        // On confirm the order is callback, then dismiss, then CodeAct launch, so the listener
        // runs before the scan screen opens.
        sureView!!.setOnClickListener {
            mSelDialog.onScanCode()
            if (isShowing) dismiss()
            startCodeActivity()
        }
        return this
    }

    interface SelectListener {
        fun onSearchNearby()
        fun onScanCode()
    }

    companion object {

        private var activity: Activity? = null
        private var instance: AutoSetDialog? = null

        fun setActivity(activity: Activity?) {
            AutoSetDialog.activity = activity
        }

        /**
         * Each call replaces the stored Activity, so the latest create decides which Activity
         * receives the CodeAct result.
         */
        fun create(activity: Activity): AutoSetDialog {
            setActivity(activity)
            instance = AutoSetDialog(activity)
            return instance!!
        }
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_auto_set, null)
        setContentView(view)
        contentEdit = findViewById(R.id.mTvContent2)
        sureView = findViewById<View>(R.id.mTvSure) as TextView
        cancelView = findViewById<View>(R.id.mTvCancel) as TextView
        titleView = findViewById<View>(R.id.mTvTitle) as TextView
        // The code icon starts CodeAct directly, without a listener callback and without
        // dismissing the dialog.
        findViewById<View>(R.id.mIvCode).setOnClickListener {
            startCodeActivity()
        }
        // Dialog 弹窗的宽度
        val dialogWindow = window!!
        val lp = dialogWindow.attributes
        // The window width is whatever DisplayUtil.dpToPx returns for 320f, assigned back through
        // attributes so the window applies it.
        lp.width = DisplayUtil.dpToPx(320f)
        dialogWindow.attributes = lp
    }
}
