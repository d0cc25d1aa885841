/*
 * Builds a generic confirm dialog from the dialog_comm layout with title, content, cancel and sure
 * views, set through methods that return the dialog, or null when a view was not found. Cancel is
 * wired in init to run any stored cancel listener and then dismiss, so setCancelListener only has
 * to store the callback. The sure button gets a handler only once setSureListener is called. Each
 * call to create builds a new dialog.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.melvilor.abtrans.R

/**
 * 普通弹窗
 *
 */
class CommDialog constructor(context: Context) : Dialog(context, R.style.CommDialogStyle) {

    private var view: View? = null
    private var contentText: TextView? = null
    private var sureView: TextView? = null
    private var cancelView: TextView? = null
    private var titleView: TextView? = null
    private var sureListener: OnSureListener? = null
    private var cancelListener: OnCancelListener? = null

    /**
     * Shows this dialog and returns it.
     */
    fun showAndGet(): CommDialog? {
        show()
        return this
    }

    /**
     * 设置标题
     * @param title
     */
    fun setTitleText(title: String): CommDialog? {
        // Like the other setters, this returns this dialog, so a chain keeps acting on it.
        titleView ?: return null
        titleView!!.text = title
        return this
    }

    /**
     * 设置内容
     *
     * @param content
     */
    fun setContent(content: String): CommDialog? {
        // Returning null instead of throwing lets a caller chain with ?. so the rest of the chain
        // is skipped when the view is missing.
        contentText ?: return null
        contentText!!.text = content
        return this
    }

    /**
     * 设置取消显示内容
     *
     * @param cancel
     */
    fun setCancelText(cancel: String): CommDialog? {
        cancelView ?: return null
        cancelView!!.text = cancel
        return this
    }

    /**
     * 设置确实显示内容
     *
     * @param sureText
     */
    fun setSureText(sureText: String): CommDialog? {
        sureView ?: return null
        sureView!!.text = sureText
        return this
    }

    /**
     * 设置选择监听
     *
     * @param listener
     */
    fun setSureListener(listener: OnSureListener?): CommDialog? {
        sureListener = listener
        // A null listener still installs a handler, so tapping sure then only dismisses; calling
        // this again replaces the earlier handler.
        sureView!!.setOnClickListener {
            listener?.onSure()
            if (isShowing) dismiss()
        }
        return this
    }

    /**
     * 设置选择监听
     *
     * @param mEvent
     */
    fun setCancelListener(mEvent: OnCancelListener): CommDialog? {
        // Only stored here; the handler set in init reads this field at click time, so it may be
        // set before or after show.
        cancelListener = mEvent
        return this
    }

    interface OnSureListener {
        fun onSure()
    }

    interface OnCancelListener {
        fun onCancel()
    }

    companion object {
        private var instance: CommDialog? = null

        fun create(context: Context): CommDialog {
            instance = CommDialog(context)
            return instance!!
        }
    }

    init {
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_comm, null)
        setContentView(inflate)
        view = findViewById(R.id.mView)
        contentText = findViewById<View>(R.id.mTvContent) as TextView
        sureView = findViewById<View>(R.id.mTvSure) as TextView
        titleView = findViewById<View>(R.id.mTvTitle) as TextView
        cancelView = findViewById<View>(R.id.mTvCancel) as TextView
        // Dismisses without checking isShowing, unlike the sure handler.
        cancelView!!.setOnClickListener {
            cancelListener?.onCancel()
            dismiss()
        }
        // Dialog 弹窗的宽度
        val dialogWindow = window!!
        val lp = dialogWindow.attributes
        // Width is the value DisplayUtil.dpToPx returns for 300f, written back through attributes.
        lp.width = DisplayUtil.dpToPx(300f)
        dialogWindow.attributes = lp
    }
}
