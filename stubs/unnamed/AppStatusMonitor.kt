// Stand-in for AndroidUtilCode's AppUtils.registerAppStatusChangedListener (renamed AppStatusMonitor):
// counts started activities and tells the listener when the app goes to the background (none
// started) and comes back to the foreground.
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.blankj.utilcode.util.Utils

object AppStatusMonitor {

    fun register(app: Application, listener: Utils.OnAppStatusChangedListener) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            private var wasBackground = false

            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0 && wasBackground) {
                    wasBackground = false
                    listener.onForeground()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // A stop caused by a configuration change (recreate) is not a trip to the background.
                if (--started == 0 && !activity.isChangingConfigurations) {
                    wasBackground = true
                    listener.onBackground()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
