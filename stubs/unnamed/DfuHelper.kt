// Stands in for DfuServiceListenerHelper of the Nordic DFU library (needs AndroidX, not served here):
// keeps the registered progress listeners and hands them the DFU service's events on the main thread.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

object DfuHelper {
    private val listeners = LinkedHashSet<DfuProgressCallback>()

    /** Registers the listener; registering it again changes nothing. */
    @Synchronized
    fun attachListener(context: Context, l: DfuProgressCallback) {
        listeners.add(l)
    }

    fun bindListener(context: Context, l: DfuProgressCallback?) {
        if (l != null) attachListener(context, l)
    }

    @Synchronized
    fun detachListener(context: Context, l: DfuProgressCallback) {
        listeners.remove(l)
    }

    /** Delivers one event of the DFU service to every listener, on the main thread. */
    fun deliver(event: (DfuProgressCallback) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            synchronized(this) { listeners.toList() }.forEach(event)
        }
    }
}
