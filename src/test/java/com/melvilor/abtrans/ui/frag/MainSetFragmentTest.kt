/*
 * Tests the settings page of the main screen under Robolectric. Each test builds MainActivity and
 * clicks the settings box so the settings fragment is shown. It then clicks or long-clicks one of
 * the fragment's rows and checks the stored settings, the history database and directory, toasts,
 * dialogs or the next started activity. Rows are looked up through the fragment manager on every
 * call, so lookups still work after the activity is paused and resumed. ClearEvent posts are
 * counted only in the test that registers this object on the default EventBus.
 */
package com.melvilor.abtrans.ui.frag

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.SetUpAct
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings
import unnamed.AutoSetDialog
import unnamed.ClearEvent
import unnamed.ExtraKeys
import unnamed.TalkDbManager
import unnamed.TranslationRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainSetFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * Starts at zero in every test, because JUnit makes a new instance of the class for each test
     * method.
     */
    private var clearEvents = 0

    /**
     * EventBus's default thread mode delivers the event on the posting thread, so the count is
     * already raised when the click that posted it returns.
     */
    @Subscribe
    fun onClear(event: ClearEvent) {
        clearEvents++
    }

    @Before
    fun openSettings() {
        // The field is static, so the reflective set takes a null receiver.
        TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) // no database left by an earlier test
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        // Clicking mBoxSet switches to the settings page. Idling the main looper runs the queued
        // fragment work, so the fragment's view exists before row() is used.
        main.findViewById<View>(R.id.mBoxSet).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * first() throws if no MainSetFragment is attached, and requireView() throws if its view has
     * not been created.
     */
    private fun row(id: Int): View = main.supportFragmentManager.fragments.filterIsInstance<MainSetFragment>().first().requireView().findViewById(id)

    @Test
    fun versionRowShowsTheAppVersion() {
        assertEquals("1.0", (row(R.id.mTvVersion) as TextView).text.toString())
    }

    @Test
    fun clearCacheResetsSettingsEmptiesHistoryAndTellsTheList() {
        // Registering only here keeps the other tests from counting ClearEvent posts.
        EventBus.getDefault().register(this)
        AppSettings.getInstance().putBoolean("test", true)
        val record = TranslationRecord()
        record.isFirst = true
        // A record with isFirst set and an empty original is enough to be returned by getSelected,
        // as the next assertion requires.
        record.original = ByteArray(0)
        TalkDbManager.insert(main, record)
        assertEquals(1, TalkDbManager.getSelected(main).size)
        val dir = File(BaseApplication.historyDir)
        dir.mkdirs()
        // A file inside the history directory checks that clearing empties the directory while the
        // directory itself stays.
        File(dir, "a.pcm").writeText("x")

        // The click must do all its work synchronously: reset settings, delete records, empty the
        // directory, show the toast and post exactly one ClearEvent.
        row(R.id.mLLClear3).performClick()

        assertFalse(AppSettings.getInstance().getBoolean("test"))
        assertTrue(TalkDbManager.getSelected(main).isEmpty())
        assertTrue(dir.isDirectory && dir.list()!!.isEmpty())
        assertEquals(main.getString(R.string.str_set_clear), ShadowToast.getTextOfLatestToast())
        assertEquals(1, clearEvents)
    }

    @Test
    fun languageChoiceIsStoredAndApplied() {
        row(R.id.mLLTran2).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // single() fails unless the language dialog holds exactly one NumberPicker.
        val wheel = findAll(dialog.window!!.decorView).filterIsInstance<NumberPicker>().single()
        assertEquals(listOf("中文-Chinese", "英文-English"), wheel.displayedValues.toList())
        // Index 0 is the first displayed entry, "中文-Chinese". The OK button is found by its text,
        // not by an id.
        wheel.value = 0
        findAll(dialog.window!!.decorView).filterIsInstance<TextView>()
            .first { it.text == main.getString(android.R.string.ok) }.performClick()

        assertEquals(ExtraKeys.getSelLanguage1(), AppSettings.getInstance().getInt(ExtraKeys.getInitSelLangues()))
        // Choosing Chinese must also switch the app's resource locale to "zh".
        assertEquals("zh", main.resources.configuration.locale.language)
    }

    @Test
    fun testSwitchNeedsTheUpdateRowThenTheFirmwareRowAndLastsUntilResume() {
        // A long-click on the update row alone must not turn on the test setting.
        row(R.id.mLLUp1).performLongClick()
        assertFalse(AppSettings.getInstance().getBoolean("test"))

        row(R.id.mLLUpdate7).performLongClick()
        // Pausing and resuming after the firmware row's long-click must clear that arming, so the
        // next update-row long-click again does nothing.
        controller.pause().resume()
        row(R.id.mLLUp1).performLongClick()
        assertFalse(AppSettings.getInstance().getBoolean("test"))

        row(R.id.mLLUpdate7).performLongClick()
        row(R.id.mLLUp1).performLongClick()
        // Firmware row first, then update row, with no pause between them, turns on the "test"
        // setting.
        assertTrue(AppSettings.getInstance().getBoolean("test"))
    }

    @Test
    fun otherRowsRateShareUpdateFirmwareAndPairingCode() {
        row(R.id.mTvStar4).performClick()
        // The rating row opens the market page of this app's own package name.
        assertEquals("market://details?id=" + main.packageName, shadowOf(main).nextStartedActivity.dataString)

        row(R.id.mLLShare6).performClick()
        // The share row starts a chooser whose EXTRA_INTENT wraps an ACTION_SEND intent carrying a
        // stream.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM))

        row(R.id.mLLUpdate7).performClick()
        assertEquals(main.getString(R.string.str_set_no_update), ShadowToast.getTextOfLatestToast())

        row(R.id.mLLUp1).performClick()
        // The update row's plain click opens SetUpAct, while its long-click serves the test
        // switch.
        assertEquals(SetUpAct::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        row(R.id.mLLAuto).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is AutoSetDialog)
    }

    /**
     * Depth first, listing each parent before its children, with v itself as the first element.
     */
    private fun findAll(v: View): List<View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else listOf(v)
}
