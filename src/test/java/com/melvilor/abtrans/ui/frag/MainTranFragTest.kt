/*
 * Tests the conversation page of the main screen against fake earpieces from EarpieceRig. open()
 * puts the chosen earpieces in range and saves their MACs, or empty strings for the absent sides.
 * It then builds MainActivity and lets 4 s pass so the connection work runs before anything is
 * checked. Tests read the status lines, press the start button (mIvAdd) and check what follows:
 * the next started screen with permission requests skipped, the AutoSetDialog, or a refusal toast.
 * The rig is set up and torn down around every test.
 */
package com.melvilor.abtrans.ui.frag

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.FakeEarpiece
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.EarpieceRig
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.SearchNearEquipAct
import com.melvilor.abtrans.ui.TalkConvsAct
import com.melvilor.basemodel.code.CodeAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings
import unnamed.AutoSetDialog
import unnamed.BLE_LEFT
import unnamed.BLE_RIGHT
import unnamed.DeviceInfo
import unnamed.DeviceState
import unnamed.ExtraKeys
import unnamed.INTENT_LAGUES_1
import unnamed.INTENT_LAGUES_2
import unnamed.LanguageItem

@RunWith(RobolectricTestRunner::class)
class MainTranFragTest {

    /**
     * A new rig comes with each test instance. left and right are its two fake earpieces.
     */
    private val rig = EarpieceRig()
    private val left = rig.left
    private val right = rig.right
    private lateinit var main: MainActivity
    private lateinit var frag: MainTranFrag

    @Before
    fun setUp() {
        rig.setUp()
    }

    @After
    fun tearDown() = rig.tearDown()

    private fun pass(millis: Long) = rig.pass(millis)

    /** Earpieces in range and their MACs saved, then the main screen with the conversation page. */
    private fun open(vararg saved: FakeEarpiece) {
        rig.inRange(*saved)
        // A side that is not passed gets an empty saved MAC and is treated as not configured.
        AppSettings.getInstance().putString(ExtraKeys.initBle1, if (left in saved) left.mac else "")
        AppSettings.getInstance().putString(ExtraKeys.initBle2, if (right in saved) right.mac else "")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frag = main.supportFragmentManager.fragments.filterIsInstance<MainTranFrag>().first()
        // The 4000 ms are moved through the rig's clock, so the timers and main-thread work of the
        // connection happen here.
        pass(4000)
    }

    /**
     * Throws if the fragment's view is gone.
     */
    private fun text(id: Int) = frag.view!!.findViewById<TextView>(id).text.toString()

    /**
     * Joins the strings with no separator. For example, the left label followed by the success
     * word gives the full status line.
     */
    private fun str(vararg ids: Int) = ids.joinToString("") { main.getText(it).toString() }

    private fun start() = main.findViewById<View>(R.id.mIvAdd).performClick()

    /** The next screen opened, past the permission requests of the permission check. */
    private fun next(): Intent? {
        // Starts are consumed in the order they happened. Permission-request intents are skipped,
        // and null is returned once none remain.
        while (true) {
            val intent = shadowOf(main).nextStartedActivity ?: return null
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    @Test
    fun configuredPairIsShownAndStartOpensTheTalkScreenDirectly() {
        open(left, right)
        assertEquals(str(R.string.str_step3_sta_left, R.string.str_step3_sta_suc), text(R.id.mTvLeft))
        assertEquals(str(R.string.str_step3_sta_right, R.string.str_step3_sta_suc), text(R.id.mTvRight))
        // Unticking the left voice box stores it and changes that side's voice.
        frag.view!!.findViewById<View>(R.id.mBoxVoide1).performClick()
        // initSex1 is read with flagZero as the default, so flagOne proves the click stored a
        // value.
        assertEquals(ExtraKeys.flagOne, AppSettings.getInstance().getInt(ExtraKeys.initSex1, ExtraKeys.flagZero))

        start()

        // With both sides connected, start opens TalkConvsAct directly, with no dialog.
        val talk = next()!!
        assertEquals(TalkConvsAct::class.java.name, talk.component!!.className)
        // The extras carry both MACs and the languages at positions 0 and 1 of langList. The left
        // voice type is flagOne from the box clicked above, and the right side stays at flagZero.
        assertEquals(left.mac, talk.getStringExtra(BLE_LEFT))
        assertEquals(right.mac, talk.getStringExtra(BLE_RIGHT))
        assertEquals(frag.langList[0].name, (talk.getSerializableExtra(INTENT_LAGUES_1) as LanguageItem).name)
        assertEquals(frag.langList[1].name, (talk.getSerializableExtra(INTENT_LAGUES_2) as LanguageItem).name)
        assertEquals(ExtraKeys.flagOne, (talk.getSerializableExtra(INTENT_LAGUES_1) as LanguageItem).voiceType)
        assertEquals(ExtraKeys.flagZero, (talk.getSerializableExtra(INTENT_LAGUES_2) as LanguageItem).voiceType)
    }

    @Test
    fun withoutEarpiecesTheAutoSetDialogOffersTheSearchOrThePairingCode() {
        open()
        // With no saved MACs, the left line shows the "none" state.
        assertEquals(str(R.string.str_step3_sta_left, R.string.str_step3_sta_none), text(R.id.mTvLeft))
        start()
        // The cast fails if the latest dialog is anything other than AutoSetDialog.
        val dialog = ShadowDialog.getLatestDialog() as AutoSetDialog
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.mTvCancel).performClick()
        val opened = generateSequence { next() }.toList()
        // Cancel starts two things, the search screen and the system Bluetooth settings, and shows
        // the system tip toast.
        assertEquals(2, opened.size)
        // Only the search screen has a component. The Bluetooth settings intent is identified by
        // its action alone.
        val search = opened.single { it.component != null }
        assertEquals(SearchNearEquipAct::class.java.name, search.component!!.className)
        // The search screen is opened in modType1; 0 is the default used if the extra were
        // missing.
        assertEquals(ExtraKeys.modType1, search.getIntExtra(ExtraKeys.intentModType, 0))
        assertTrue(opened.any { it.action == Settings.ACTION_BLUETOOTH_SETTINGS })
        assertEquals(str(R.string.tips_system), ShadowToast.getTextOfLatestToast())

        start()
        dialog.findViewById<View>(R.id.mTvSure).performClick()
        // generateSequence stops at the first null, so first() throws if CodeAct was never started
        // for a result.
        val code = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == CodeAct::class.java.name }
        // The same request code 1 is used below when the result is handed back directly.
        assertEquals(1, code.requestCode)

        // A code without the "/" between the two MACs is ignored.
        frag.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("codedContent", left.mac))
        // The left MAC stays empty because the code had no "/".
        assertEquals("", AppSettings.getInstance().getString(ExtraKeys.initBle1))

        // The pairing code's result saves both MACs and opens the Bluetooth settings.
        start()
        // The result is delivered through the activity for the recorded intent, as it would be
        // after a real scan.
        shadowOf(main).receiveResult(code.intent, Activity.RESULT_OK, Intent().putExtra("codedContent", "${left.mac}/${right.mac}"))
        assertEquals(left.mac, AppSettings.getInstance().getString(ExtraKeys.initBle1))
        assertEquals(right.mac, AppSettings.getInstance().getString(ExtraKeys.initBle2))
        // A valid code also closes the dialog.
        assertFalse(dialog.isShowing)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next()!!.action)
    }

    @Test
    fun equalLanguagesAndAMissingSideAreRefused() {
        // Putting the second language at index 0 makes both sides equal here, which the refusal
        // toast below expects.
        AppSettings.getInstance().putInt(ExtraKeys.initLangues2, 0)
        open(left)

        // The hand button is refused in the same way as start, and no screen opens.
        frag.view!!.findViewById<View>(R.id.mTvHand).performClick()
        assertEquals(str(R.string.str_new_cant), ShadowToast.getTextOfLatestToast())
        assertNull(next())

        start()
        assertEquals(str(R.string.str_new_cant), ShadowToast.getTextOfLatestToast())
        assertNull(next())

        // With different languages the missing right earpiece is named, in a conversation and in a meeting.
        AppSettings.getInstance().putInt(ExtraKeys.initLangues2, 1)
        // mBoxTalk1 and mBoxTalk3 select the conversation and meeting modes. The toast is reset
        // each round, so the assertion sees only that round's toast.
        for (mode in listOf(R.id.mBoxTalk1, R.id.mBoxTalk3)) {
            frag.view!!.findViewById<View>(mode).performClick()
            ShadowToast.reset()
            start()
            // The refusal names the right side and the "break" state, because only the left
            // earpiece was saved.
            assertEquals(str(R.string.right, R.string.str_step3_sta_break), ShadowToast.getTextOfLatestToast())
            assertNull(next())
        }
    }

    @Test
    fun statusLinesFollowEachConnectState() {
        open()
        // The page's status callback on the shared manager. Calling it directly sets each state
        // without a real link.
        val report = BaseApplication.bleManager!!.connectCallback!!
        val expected = mapOf(
            DeviceState.CONNECTING to (R.string.str_step3_sta_ing to R.drawable.icon_phone_left_ing_big),
            DeviceState.CONNECTED to (R.string.str_step3_sta_suc to R.drawable.icon_phone_left_big),
            DeviceState.DISCONNECTED to (R.string.str_step3_sta_break to R.drawable.icon_phone_left_x_big),
            DeviceState.CONNECT_FAILED to (R.string.str_step3_sta_fail to R.drawable.icon_phone_left_x_big),
            DeviceState.UNSET to (R.string.str_step3_sta_none to R.drawable.icon_phone_left_x_big))
        for ((state, shown) in expected) {
            // Each state is reported for the left MAC. The text and the drawable resource id must
            // match the map entry; createdFromResId comes from Robolectric's drawable shadow.
            report.onResult(DeviceInfo(left.mac, true, null).apply { this.state = state }, "")
            assertEquals(str(R.string.str_step3_sta_left, shown.first), text(R.id.mTvLeft))
            assertEquals(shown.second, shadowOf(frag.view!!.findViewById<ImageView>(R.id.mIvLeft).drawable).createdFromResId)
        }
        // A right-side report (left = false) updates the right line, which must be visible.
        report.onResult(DeviceInfo(right.mac, false, null).apply { state = DeviceState.CONNECT_FAILED }, "")
        assertEquals(str(R.string.str_step3_sta_right, R.string.str_step3_sta_fail), text(R.id.mTvRight))
        assertTrue(frag.view!!.findViewById<View>(R.id.mTvRight).isShown)
    }
}
