/*
 * Checks the app's first-run guide overlay in a Robolectric MainActivity, and the margins that two
 * tip layouts compute. Clicking the help subtitle in MainTranFrag should set three help flags in
 * AppSettings, tint the status bar and add a GuideView to the content frame. That view shows one
 * child and one highlighted area on each of seven clicks, then is removed and the colour restored.
 */
package unnamed

import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.frag.MainTranFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Looks only at direct children of the activity's content frame, and gives null once no
     * GuideView is among them.
     */
    private fun overlay(main: MainActivity): GuideView? {
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GuideView>().firstOrNull()
    }

    @Test
    fun helpSubTitleArmsTheFirstRunGuidesAndWalksTheSevenSteps() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tran = main.supportFragmentManager.fragments.filterIsInstance<MainTranFrag>().first()
        tran.requireView().findViewById<View>(R.id.mTvSubTitle2).performClick()
        // Runs the main-thread work the click posts before anything is checked.
        idle()

        assertTrue(AppSettings.getInstance().getBoolean(ExtraKeys.initHelpAuto))
        assertTrue(AppSettings.getInstance().getBoolean(ExtraKeys.initHelpQues))
        assertTrue(AppSettings.getInstance().getBoolean(ExtraKeys.initHelpMeet))
        assertEquals(main.getColor(R.color.main_color_tips), main.window.statusBarColor)
        val guide = overlay(main)!!
        for (step in 1..7) {
            assertEquals(1, guide.childCount)
            assertEquals(1, guide.areas.size)
            guide.performClick()
            idle()
        }
        assertNull(overlay(main))
        assertEquals(main.getColor(R.color.main_color), main.window.statusBarColor)
    }

    @Test
    fun positionsPlaceTheTipAgainstTheHighlightedArea() {
        val area = RectF(100f, 200f, 300f, 260f)
        val centred = GuideBuilder.Bounds()
        CenterAnchorLayout(10f, -20f).layout(80f, 500f, area, centred)
        assertEquals(180f, centred.leftMargin)
        assertEquals(570f, centred.bottomMargin)
        // The centred layout fills only the left and bottom margins; the other two stay NaN.
        assertTrue(centred.topMargin.isNaN() && centred.rightMargin.isNaN())

        val below = GuideBuilder.Bounds()
        LeftAnchorLayout(10f, 5f).layout(80f, 500f, area, below)
        assertEquals(85f, below.rightMargin)
        assertEquals(270f, below.topMargin)
    }
}
