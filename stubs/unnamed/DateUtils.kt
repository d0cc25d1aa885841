// Stand-in for AndroidUtilCode's TimeUtils.millis2String (renamed DateUtils): milliseconds to text.
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /** "yyyy-MM-dd HH:mm:ss" in the default time zone; "" for null. */
    fun format(millis: Long?): String =
        if (millis == null) "" else format(millis, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))

    fun format(millis: Long, format: SimpleDateFormat): String = format.format(Date(millis))
}
