// Stand-in for AndroidUtilCode's Utils.init (renamed AppComponents): holds the Application that the
// other utilcode stand-ins (AppSettings, DebugLog, AppInfo) work with.
package unnamed

import android.app.Application

class AppComponents private constructor() {

    lateinit var app: Application
        private set

    fun init(app: Application) {
        this.app = app
    }

    companion object {
        private val instance = AppComponents()

        @JvmStatic
        fun getInstance(): AppComponents = instance
    }
}
