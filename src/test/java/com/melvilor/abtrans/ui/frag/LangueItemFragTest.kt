/*
 * Checks that a LangueItemFrag row, added to a bare FragmentActivity, shows its language's name
 * and its description in parentheses.
 */
package com.melvilor.abtrans.ui.frag

import android.support.v4.app.FragmentActivity
import android.widget.TextView
import com.melvilor.abtrans.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LanguageRegistry

@RunWith(RobolectricTestRunner::class)
class LangueItemFragTest {

    @Test
    fun rowShowsItsLanguageAndMarksTheCurrentOne() {
        LanguageRegistry.initLanguages(RuntimeEnvironment.getApplication())
        val languages = LanguageRegistry.manager.languageList
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The last argument is the current language's name; both rows get languages[0]'s, so only
        // row 0 is coloured main_color and row 1 text_color_gray.
        val rows = listOf(LangueItemFrag(languages[0], false, 0, languages[0].name), LangueItemFrag(languages[1], false, 1, languages[0].name))
        // commitNow builds each fragment's view at once, so requireView works below.
        rows.forEach { host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }

        for ((i, row) in rows.withIndex()) {
            val name = row.requireView().findViewById<TextView>(R.id.mTvLangues)
            assertEquals(languages[i].name, name.text.toString())
            assertEquals("(" + languages[i].description + ")", row.requireView().findViewById<TextView>(R.id.mTvLangues2).text.toString())
            assertEquals(host.resources.getColor(if (i == 0) R.color.main_color else R.color.text_color_gray), name.currentTextColor)
        }
    }
}
