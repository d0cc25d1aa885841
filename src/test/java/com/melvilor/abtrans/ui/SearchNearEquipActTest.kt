/*
 * Drives SearchNearEquipAct on EarpieceRig's clock, which the test moves by hand. open builds the
 * screen from the Intent that SearchNearEquipAct.start sends from a plain activity, in a given
 * mode. The tests then tap switches in the left and right lists and move time with pass. They
 * check the lists, the saved MACs, the toasts, and the Intent for TalkConvsAct or TalkQuesAct that
 * the start button sends.
 */
package com.melvilor.abtrans.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.clj.fastble.FakeEarpiece
import com.clj.fastble.data.BleDevice
import com.melvilor.abtrans.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings
import unnamed.BLE_LEFT
import unnamed.BLE_RIGHT
import unnamed.ExtraKeys
import unnamed.INTENT_LAGUES_1
import unnamed.INTENT_LAGUES_2
import unnamed.INTENT_QUES_LEFT
import unnamed.LanguageItem
import unnamed.LanguageRegistry

@RunWith(RobolectricTestRunner::class)
class SearchNearEquipActTest {

    /**
     * Each test gets its own rig. setUp puts the Rx schedulers on the rig's clock, and tearDown
     * unregisters every earpiece it put in range.
     */
    private val rig = EarpieceRig()
    private val left = rig.left
    private val right = rig.right
    private lateinit var act: SearchNearEquipAct
    private var screen: ActivityController<SearchNearEquipAct>? = null

    @Before
    fun setUp() {
        rig.setUp()
        // Loads the language list, so langues(0) and langues(1) exist for open and for the Intent
        // checks.
        LanguageRegistry.initLanguages(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = rig.tearDown()

    private fun pass(millis: Long) = rig.pass(millis)

    private fun langues(i: Int): LanguageItem = LanguageRegistry.manager.languageList[i]

    /** Opens the search screen the way the conversation page does, in the given mode; closes the last one. */
    private fun open(modType: Int) {
        // Destroys the previous screen, so only one search screen is live when a test opens
        // several.
        screen?.pause()?.stop()?.destroy()
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        SearchNearEquipAct.start(page, langues(0), langues(1), modType)
        // Built from the Intent the page started, so the screen reads the extras that start put
        // there.
        screen = Robolectric.buildActivity(SearchNearEquipAct::class.java, shadowOf(page).nextStartedActivity).setup()
        act = screen!!.get()
        // Gives the first scan 200 ms of timer and looper time before the test reads the lists.
        pass(200)
    }

    /**
     * Measured and laid out by hand at 1000 by 2000 px, so the rows are bound before
     * findViewHolderForAdapterPosition is called.
     */
    private fun list(id: Int): RecyclerView = act.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    private fun row(id: Int): View = list(id).findViewHolderForAdapterPosition(0)!!.itemView

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = row(id).findViewById<View>(R.id.mSwithcView).performClick()

    @Test
    fun scanFilesMarkedAdvertsAsLeftOrRightAndIgnoresTheRest() {
        // A third earpiece is in range too, yet it is expected in neither list.
        rig.inRange(left, right, FakeEarpiece("AA:BB:CC:DD:EE:09", "Secure pad", true, -50))
        open(ExtraKeys.modType1)

        assertEquals(act.getString(R.string.ble_tips_5), ShadowToast.getTextOfLatestToast())
        assertEquals(1, list(R.id.mRecyclerLeft).adapter!!.itemCount)
        assertEquals(1, list(R.id.mRecyclerRight).adapter!!.itemCount)
        assertEquals("Earpiece L", text(row(R.id.mRecyclerLeft), R.id.mTvMsg))
        assertEquals(right.mac, text(row(R.id.mRecyclerRight), R.id.mTvMsg2))

        // An advert without the marker is not listed.
        act.onDeviceScanned(BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:07"),
            "Other", -40, byteArrayOf(2, 1, 6, 3, 3, 0x50, 0xac.toByte())))
        assertEquals(1, list(R.id.mRecyclerLeft).adapter!!.itemCount)
        assertEquals(1, list(R.id.mRecyclerRight).adapter!!.itemCount)

        // A marked advert without a name is listed on its side.
        act.onDeviceScanned(BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"),
            null, -40, FakeEarpiece("AA:BB:CC:DD:EE:03", null, false, -40).scanRecord()))
        // The nameless right-side earpiece becomes the second row of the right list.
        assertEquals(2, list(R.id.mRecyclerRight).adapter!!.itemCount)
    }

    @Test
    fun selectingBothSidesAndStartingOpensTheConversation() {
        rig.inRange(left, right)
        open(ExtraKeys.modType1)

        // Tapping a row's switch saves that earpiece: the left one under initBle1, the right one
        // under initBle2.
        tap(R.id.mRecyclerLeft)
        tap(R.id.mRecyclerRight)
        assertEquals(left.mac, AppSettings.getInstance().getString(ExtraKeys.initBle1))
        assertEquals(right.mac, AppSettings.getInstance().getString(ExtraKeys.initBle2))

        // 3.5 s of clock gives the connections time to finish, after which the left row reads
        // link_1.
        pass(3500)
        assertEquals(act.getString(R.string.link_1), text(row(R.id.mRecyclerLeft), R.id.mTvMsg3))
        act.findViewById<View>(R.id.mIvStartTalk).performClick()

        val talk = shadowOf(act).nextStartedActivity
        assertEquals(TalkConvsAct::class.java.name, talk.component!!.className)
        assertEquals(left.mac, talk.getStringExtra(BLE_LEFT))
        assertEquals(right.mac, talk.getStringExtra(BLE_RIGHT))
        assertEquals(langues(0).name, (talk.getSerializableExtra(INTENT_LAGUES_1) as LanguageItem).name)
        assertEquals(langues(1).name, (talk.getSerializableExtra(INTENT_LAGUES_2) as LanguageItem).name)
    }

    @Test
    fun questionModeKeepsOneSideAndStartsWithIt() {
        rig.inRange(left, right)
        open(ExtraKeys.modType2)

        tap(R.id.mRecyclerLeft)
        tap(R.id.mRecyclerRight)
        // Selecting the right earpiece unselected the left one.
        assertEquals(act.getString(R.string.link_6), text(row(R.id.mRecyclerLeft), R.id.mTvMsg3))
        // In question mode the earpiece kept reads link_5, while the dropped one reads link_6, the
        // text of an unset state.
        assertEquals(act.getString(R.string.link_5), text(row(R.id.mRecyclerRight), R.id.mTvMsg3))

        pass(3500)
        act.findViewById<View>(R.id.mIvStartTalk).performClick()

        val talk = shadowOf(act).nextStartedActivity
        assertEquals(TalkQuesAct::class.java.name, talk.component!!.className)
        // The single chosen earpiece travels under BLE_LEFT whatever its side, and
        // INTENT_QUES_LEFT being false says it is the right one.
        assertEquals(right.mac, talk.getStringExtra(BLE_LEFT))
        assertFalse(talk.getBooleanExtra(INTENT_QUES_LEFT, true))
    }

    @Test
    fun startIsRefusedWithoutASelectionOrAReadyEarpiece() {
        // With nothing in range and nothing selected, start toasts str_near_2.
        open(ExtraKeys.modType2)
        act.findViewById<View>(R.id.mIvStartTalk).performClick()
        assertEquals(act.getString(R.string.str_near_2), ShadowToast.getTextOfLatestToast())

        rig.inRange(left)
        // In mode 3, with only the left earpiece in range, start toasts str_near_4.
        open(ExtraKeys.modType3)
        act.findViewById<View>(R.id.mIvStartTalk).performClick()
        assertEquals(act.getString(R.string.str_near_4), ShadowToast.getTextOfLatestToast())

        // Selected, but not connected yet.
        open(ExtraKeys.modType2)
        tap(R.id.mRecyclerLeft)
        // Tapped but given no clock time, the earpiece is not READY yet, so start toasts
        // str_near_3 and opens nothing.
        act.findViewById<View>(R.id.mIvStartTalk).performClick()
        assertEquals(act.getString(R.string.str_near_3), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
