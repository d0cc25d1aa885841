// Stand-in for AndroidUtilCode's com.blankj.utilcode.util.Utils (only its app-status listener, in the
// older form with no-argument callbacks that BaseApplication overrides). Driven by unnamed.AppStatusMonitor.
package com.blankj.utilcode.util

class Utils private constructor() {

    interface OnAppStatusChangedListener {
        fun onForeground()
        fun onBackground()
    }
}
