// Stand-in for AndroidUtilCode's SizeUtils.dp2px (renamed DisplayUtil, also DimenUtils/DensityUtil).
package unnamed

import android.content.res.Resources

object DisplayUtil {

    /** dp to pixels at the screen density, rounded to the nearest pixel. */
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
