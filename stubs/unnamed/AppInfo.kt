// Stand-in for AndroidUtilCode's AppUtils.getAppVersionName (renamed AppInfo).
package unnamed

object AppInfo {

    /** The versionName of this app's package, "" when it has none. */
    fun getVersionName(): String {
        val app = AppComponents.getInstance().app
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }
}
