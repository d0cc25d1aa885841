// Stand-in for AndroidUtilCode's SPUtils (renamed AppSettings): a key/value store in the app's
// SharedPreferences.
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Every call fetches the private SharedPreferences file "app_settings" of the app held by
 * AppComponents, so AppComponents.init must run first; writes use apply().
 */
class AppSettings private constructor() {

    private val prefs: SharedPreferences
        get() = AppComponents.getInstance().app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun isEnabled(key: String): Boolean = getBoolean(key)

    fun getInt(key: String, def: Int = 0): Int = prefs.getInt(key, def)

    fun getString(key: String, def: String = ""): String = prefs.getString(key, def) ?: def

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun put(key: String, value: Boolean) = putBoolean(key, value)

    fun put(key: String, value: String) = putString(key, value)

    companion object {
        @get:JvmName("instance")
        val instance = AppSettings()

        @JvmStatic
        fun getInstance(): AppSettings = instance
    }
}
