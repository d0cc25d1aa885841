package com.melvilor.abtrans.ui.frag

import android.bluetooth.BluetoothAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.clj.fastble.data.BleDevice
import com.melvilor.abtrans.R
import com.melvilor.abtrans.ui.BaseTalkAct
import com.melvilor.abtrans.ui.HistoryListAct
import com.melvilor.abtrans.ui.MainActivity
import com.melvilor.abtrans.ui.TalkConvsAct
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.ClearEvent
import unnamed.DateUtils
import unnamed.ExtraKeys
import unnamed.LanguageRegistry
import unnamed.SpeechTranslator
import unnamed.TalkDbManager
import unnamed.TranslationRecord
import unnamed.TranslationServerStub

@RunWith(RobolectricTestRunner::class)
class MainListFragTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var translation: TranslationServerStub

    @Before
    fun setUp() {
        TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        translation = TranslationServerStub.startLocal()
        LanguageRegistry.manager.initLanguages(app)
    }

    @After
    fun tearDown() = translation.stop()

    /** A conversation screen whose recogniser hands on the given texts: each goes through translation into the store. */
    private fun talkSession(main: MainActivity, vararg texts: String): List<TranslationRecord> {
        val l1 = LanguageRegistry.chinese!!
        val l2 = LanguageRegistry.english!!
        l1.applyFrom(l2)
        l2.applyFrom(l1)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        BaseTalkAct.startConvsAct(main, l1, l2, BleDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), "L", -50, null),
            BleDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), "R", -50, null))
        val act = Robolectric.buildActivity(TalkConvsAct::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val translator = SpeechTranslator(act, act)
        return texts.mapIndexed { i, text ->
            val record = act.speechRecognizer!!.buildMessage(act.leftEquip!!, text, ByteArray(640) { it.toByte() }, i.toLong(), System.currentTimeMillis())
            translator.requestTranslation(record, act.leftEquip!!)
            waitUntil { record.recordId != null }
            Thread.sleep(2)
            record
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun experiment() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = talkSession(main.get(), "hello world", "good morning")
        main.pause().resume()
        val frag = main.get().supportFragmentManager.fragments.filterIsInstance<MainListFrag>().single()
        println(frag.historyItems)
        println(TalkDbManager.getSelected(app))
        println(TalkDbManager.getByGroup(app, s[0].recordId))
    }
}
