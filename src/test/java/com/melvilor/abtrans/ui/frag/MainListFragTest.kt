/*
 * Robolectric tests for the history list page, MainListFrag, in MainActivity. They record
 * conversations through real TalkConvsAct screens and a SpeechTranslator backed by local server
 * stubs, then check the page's rows. setUp resets the RxJava hooks and schedulers and clears the
 * TalkDbManager singleton so the store starts empty. It then opens MainActivity and taps mBoxList
 * to show the list page, which the tests keep hold of. Before each check of the list, backToMain
 * pauses and resumes the main activity. Clearing is driven either from the settings fragment or
 * from the list page's own title.
 */
package com.melvilor.abtrans.ui.frag

import android.bluetooth.BluetoothAdapter
import io.reactivex.schedulers.Schedulers
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.clj.fastble.data.BleDevice
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.BaseTalkAct
import com.melvilor.abtrans.ui.HistoryListAct
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.TalkConvsAct
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import unnamed.DateUtils
import unnamed.ExtraKeys
import unnamed.LanguageRegistry
import unnamed.SpeechTranslator
import unnamed.TalkDbManager
import unnamed.TranslationRecord
import unnamed.RecognitionServerStub
import unnamed.TranslationServerStub

@RunWith(RobolectricTestRunner::class)
class MainListFragTest {
    private lateinit var translation: TranslationServerStub
    private lateinit var recognition: RecognitionServerStub
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var frag: MainListFrag

    @Before
    fun setUp() {
        RxJavaPlugins.reset()
        // The timers that earlier tests' Applications left running stop
        Schedulers.shutdown()
        Schedulers.start()
        TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        translation = TranslationServerStub.startLocal()
        recognition = RecognitionServerStub.startLocal()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tapping mBoxList shows the list page; single() fails unless exactly one is present.
        main.get().findViewById<View>(R.id.mBoxList).performClick()
        frag = main.get().supportFragmentManager.fragments.filterIsInstance<MainListFrag>().single()
    }

    @After
    fun tearDown() {
        translation.stop()
        recognition.stop()
    }

    @Test
    fun talkSessionsShowOneRowEachNewestFirstAndARowOpensItsSession() {
        val first = talkSession("hello world", "good morning")
        val second = talkSession("see you")
        backToMain()
        // One row per session, newest first, each showing its first text.
        assertEquals(listOf("see you", "hello world"), frag.historyItems.map { it.content })
        // Position 1 is the older session, the one holding two texts.
        val row = recycler().findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(DateUtils.format(first[0].data), row.findViewById<TextView>(R.id.mTvDate).text.toString())
        row.findViewById<View>(R.id.mRlItem).performClick()

        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(HistoryListAct::class.java.name, intent.component!!.className)
        // The row passes its session's first recordId as intentHis.
        assertEquals(first[0].recordId, intent.getLongExtra(ExtraKeys.intentHis, -1))
        val detail = Robolectric.buildActivity(HistoryListAct::class.java, intent).setup().get()
        // The detail screen lists every record of that session, in order.
        assertEquals(first.map { it.recordId }, detail.data.map { it.recordId })
        assertEquals(DateUtils.format(first[0].data), detail.findViewById<TextView>(R.id.mTvSubTitle).text.toString())
        // Only each session's first record is flagged isFirst.
        assertTrue(second[0].isFirst && !first[1].isFirst)
    }

    @Test
    fun clearingFromSettingsOrTheTitleEmptiesAndHidesTheList() {
        talkSession("hello world")
        backToMain()
        assertEquals(View.VISIBLE, recycler().visibility)
        val settings = main.get().supportFragmentManager.fragments.filterIsInstance<MainSetFragment>().single()
        settings.requireView().findViewById<View>(R.id.mLLClear3).performClick()//clear cache posts ClearEvent
        assertEquals(0, frag.historyItems.size)
        assertEquals(View.GONE, recycler().visibility)

        talkSession("see you")
        backToMain()
        assertEquals(1, frag.historyItems.size)
        frag.requireView().findViewById<View>(R.id.mTvSubTitle2).performClick()
        // The title's clear empties both the page and the store.
        assertEquals(0, frag.historyItems.size + TalkDbManager.getSelected(main.get()).size)
        assertEquals(View.GONE, recycler().visibility)

        // The page's view built again still shows the records and follows the clearing.
        TalkDbManager.insert(main.get(), TranslationRecord().apply { isFirst = true; original = ByteArray(0) })
        // Detaching and attaching destroys and recreates the page's view; the new view must still
        // list the record and still follow a clear.
        main.get().supportFragmentManager.beginTransaction().detach(frag).commitNow()
        main.get().supportFragmentManager.beginTransaction().attach(frag).commitNow()
        assertEquals(View.VISIBLE, recycler().visibility)
        settings.requireView().findViewById<View>(R.id.mLLClear3).performClick()
        assertEquals(View.GONE, recycler().visibility)
    }

    private fun recycler() = frag.requireView().findViewById<RecyclerView>(R.id.mRecycler)

    private fun backToMain() {
        main.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    /** A conversation screen opened from the main screen; its recogniser's texts go through translation into the store. */
    private fun talkSession(vararg texts: String): List<TranslationRecord> {
        val l1 = LanguageRegistry.chinese!!
        val l2 = LanguageRegistry.english!!
        l1.applyFrom(l2)
        l2.applyFrom(l1)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        BaseTalkAct.startConvsAct(main.get(), l1, l2, BleDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), "L", -50, null),
            BleDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), "R", -50, null))
        Thread.sleep(2)//each screen is its own session
        val act = Robolectric.buildActivity(TalkConvsAct::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val translator = SpeechTranslator(act, act)
        return texts.mapIndexed { i, text ->
            val record = act.speechRecognizer!!.buildMessage(act.leftEquip!!, text, ByteArray(640), i.toLong(), System.currentTimeMillis())
            translator.requestTranslation(record, act.leftEquip!!)
            val end = System.currentTimeMillis() + 8000
            // The loop waits until the record gets its recordId, failing after 8 s.
            while (record.recordId == null) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                Thread.sleep(5)
            }
            record
        }
    }
}
