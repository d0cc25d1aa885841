/*
 * Stores a record through TalkDbManager, opens HistoryListAct on its id, and collects every byte
 * written to any AudioTrack through a ShadowAudioTrack listener. A tap should play synthesized
 * speech, and a long press should play the record's stored audio exactly. Opening with no id, or
 * with an id that has no records, should finish the screen.
 */
package com.melvilor.abtrans.ui

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.support.v7.widget.RecyclerView
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import io.reactivex.plugins.RxJavaPlugins
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import unnamed.ExtraKeys
import unnamed.TalkDbManager
import unnamed.TranslationRecord

@RunWith(RobolectricTestRunner::class)
class HistoryListActTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val played = ByteArrayOutputStream()
    /**
     * Both the listener and waitFor lock on played, because audio may be written on a thread other
     * than the test's.
     */
    private val player = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> synchronized(played) { played.write(data) } }

    @Before
    fun setUp() {
        RxJavaPlugins.reset()
        // Empties TalkDbManager's cached instance by reflection, so the next call builds one for
        // this test's Application.
        TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ShadowAudioTrack.addAudioDataListener(player)
        BaseApplication.isForeground = true
    }

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(player)

    private fun open(id: Long?) = Robolectric.buildActivity(HistoryListAct::class.java,
        Intent(app, HistoryListAct::class.java).apply { id?.let { putExtra(ExtraKeys.intentHis, it) } }).setup().get()

    @Test
    fun tapSpeaksTheTranslationAndLongPressPlaysTheOriginalAudio() {
        val original = ByteArray(1280) { it.toByte() }
        val record = TranslationRecord(null, true, 5L, 5L, false, true, false, "cn", "en", "ni hao", "hello", original, 0f, 0f, 0, 0)
        TalkDbManager.insert(app, record)
        val act = open(record.recordId)
        val row = act.findViewById<RecyclerView>(R.id.mRecycler).findViewHolderForAdapterPosition(0)!!.itemView

        row.performClick()
        // 5 × 640 × 5 letters = 16000 bytes. The buffer is then emptied, so only the long press's
        // audio is compared with the original.
        waitFor(5 * 640 * "hello".length)//the stand-in synthesizer: 0.1 s of PCM per character
        played.reset()
        row.performLongClick()
        waitFor(original.size)
        assertArrayEquals(original, played.toByteArray())
    }

    @Test
    fun aMissingOrEmptyGroupClosesTheScreen() {
        assertTrue(open(null).isFinishing)
        assertTrue(open(42L).isFinishing)
    }

    /**
     * Polls for up to 8 s of real time, running the main looper in 10 ms steps, until played holds
     * bytes. It then lets late writes land and requires the exact total, so extra audio fails the
     * test as well.
     */
    private fun waitFor(bytes: Int) {
        val end = System.currentTimeMillis() + 8000
        while (synchronized(played) { played.size() } < bytes) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
        assertEquals(bytes, played.size())
    }
}
