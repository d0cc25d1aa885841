// Stand-in for AndroidUtilCode's ToastUtils/LogUtils (renamed DebugLog, also called Tips): the show*
// members show a Toast, the others write to the Android log.
package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

object DebugLog {
    private const val TAG = "DebugLog"

    fun show(msg: CharSequence?) {
        if (msg == null) return
        val toast = Runnable { Toast.makeText(AppComponents.getInstance().app, msg, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else Handler(Looper.getMainLooper()).post(toast)
    }

    fun showToast(msg: CharSequence?) = show(msg)

    fun showTip(msg: CharSequence?) = show(msg)

    fun showMessage(msg: CharSequence?) = show(msg)

    fun print(msg: String) {
        Log.d(TAG, msg)
    }

    fun printText(msg: CharSequence) = print(msg.toString())

    fun log(msg: String) = print(msg)
}
