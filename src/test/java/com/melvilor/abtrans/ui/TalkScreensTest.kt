/*
 * Robolectric tests for the conversation, question and meeting talk screens, run against two
 * FakeEarpiece devices registered in BleManager and local recognition and translation server
 * stubs. Each test opens a screen from a blank host activity through a BaseTalkAct start helper.
 * It waits until the left earpiece accepts a button notification, then feeds button reports and
 * Opus-encoded tone frames as notifications. It then checks the message list, the stored records,
 * writes back to the earpieces and view state. Work runs on real threads beside the main looper,
 * so the waiting helpers alternate looper idling with short sleeps under a wall-clock timeout.
 * setUp restarts the RxJava schedulers and clears the TalkDbManager singleton, and tearDown stops
 * phone recording before unregistering the devices and stopping the stubs.
 */
package com.melvilor.abtrans.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.melvilor.abtrans.BaseApplication
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.TalkListAdapter
import com.melvilor.abtrans.webrtc.OpusJni
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.AudioPipe
import unnamed.BleUuids
import unnamed.CounterDialog
import unnamed.LanguageItem
import unnamed.LanguageRegistry
import unnamed.RecognitionServerStub
import unnamed.RouteTypes
import unnamed.TalkDbManager
import unnamed.TranslationServerStub

@RunWith(RobolectricTestRunner::class)
class TalkScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The two fakes differ in MAC, name and the boolean flag; the left one is the earpiece every
     * open() waits on.
     */
    private val left = FakeEarpiece("AA:BB:CC:DD:EE:01", "TransL", true, -40)
    private val right = FakeEarpiece("AA:BB:CC:DD:EE:02", "TransR", false, -40)
    private lateinit var recognition: RecognitionServerStub
    private lateinit var translation: TranslationServerStub
    /**
     * As these tests use them, audio frames arrive on uuidAc55, button and battery reports on
     * uuidAc57, and the screens write to uuidAc56.
     */
    private val audio = BleUuids.accessor.uuidAc55
    private val button = BleUuids.accessor.uuidAc57
    private val speech = BleUuids.accessor.uuidAc56
    /**
     * Controller of the screen opened last by open(); tests destroy through it to check cleanup.
     */
    private var screen: ActivityController<out Activity>? = null

    @Before
    fun setUp() {
        // The timers that earlier tests' Applications left running stop
        Schedulers.shutdown()
        Schedulers.start()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BleManager.getInstance().init(app)
        // Clearing the private static instance by reflection gives each test a fresh store, so
        // lookups see only this test's records.
        TalkDbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        recognition = RecognitionServerStub.startLocal()
        translation = TranslationServerStub.startLocal()
        for (e in listOf(left, right)) {
            BleManager.getInstance().register(e)
            e.setValue(BleUuids.accessor.uuidAc58, byteArrayOf(3, 64))//耳机缓存可收 64 帧
        }
        LanguageRegistry.manager.initLanguages(app)
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {//结束手机录音线程
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int = throw IllegalStateException()
        })
        // The pause gives the recording thread time to hit the throwing source before the devices
        // and servers go away.
        Thread.sleep(50)
        listOf(left, right).forEach { BleManager.getInstance().unregister(it) }
        recognition.stop()
        translation.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun conversationHeldEarpiecePressListsStoresAndSpeaksTranslation() {
        val act = open<TalkConvsAct> { host, l1, l2 -> BaseTalkAct.startConvsAct(host, l1, l2, connect(left), connect(right)) }
        // In these tests [1, 1, 1] is a press and [1, 1, 0] a release.
        left.notify(button, byteArrayOf(1, 1, 1))
        idle()
        // The held-speech dialog shows while the button is down.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.mLLDialog).visibility)
        waitUntil { left.writes(speech).isNotEmpty() }//start cue written to the speaking earpiece
        speak(left, 10, 8000)
        left.notify(button, byteArrayOf(1, 1, 0))
        speak(left, 5, 8000)//松开后 301ms 内仍送识别
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        speak(left, 1, 0)//窗口结束后的下一帧发出结束帧
        waitUntil { act.messageList.any { !it.trans.isNullOrEmpty() } }

        val row = act.messageList.single()
        // 10 frames before the release and 5 after, at 20 ms each, make 300 ms, the length the
        // recognition stub reports back.
        assertTrue(row.content, row.content.startsWith("speech of 300 ms"))
        assertFalse("own side right, the left speaker left", row.mySelf)
        assertTrue(row.trans, row.trans.startsWith("[en] "))//into the other side's language
        // The stored record with the same content carries the same translation.
        assertEquals(row.trans, TalkDbManager.getSelected(app).single { it.content == row.content }.trans)
        // The translation goes to the other earpiece, and the dialog closes.
        waitUntil { right.writes(speech).isNotEmpty() }
        assertEquals(View.GONE, act.findViewById<View>(R.id.mLLDialog).visibility)
    }

    @Test
    fun questionPhoneSideIsRecordedByThePhoneAndSpokenOnTheEarpiece() {
        // Shared with the recording thread; 0 makes silent frames.
        val amplitude = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {//手机麦克风：每 20ms 一帧
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until size) data[offset + i] = tone(amplitude.get(), i)
                return size
            }
        })
        val act = open<TalkQuesAct> { host, l1, l2 -> BaseTalkAct.startQuesAct(host, l1, l2, connect(left), true) }
        val phone = act.findViewById<View>(R.id.mIvPhones)
        // The phone button is held for about 400 ms of wall-clock time with tone, then released
        // over silence.
        phone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        amplitude.set(8000)
        pump(400)
        amplitude.set(0)
        phone.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        waitUntil { act.messageList.any { !it.trans.isNullOrEmpty() } }

        val row = act.messageList.single()
        // Only the prefix is checked, since the length of phone speech depends on real timing.
        assertTrue(row.content, row.content.startsWith("speech of"))
        assertFalse("the phone side is listed left", row.mySelf)
        assertEquals(row.trans, TalkDbManager.getSelected(app).single { it.content == row.content }.trans)
        waitUntil { left.writes(speech).isNotEmpty() }

        //耳机一侧说话，译文在手机上播放
        var played = 0
        // Counts the bytes the screen writes to any AudioTrack, showing the translation plays on
        // the phone.
        val player = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> played += data.size }
        ShadowAudioTrack.addAudioDataListener(player)
        left.notify(button, byteArrayOf(1, 1, 1))
        speak(left, 10, 8000)
        left.notify(button, byteArrayOf(1, 1, 0))
        speak(left, 2, 8000)//松开后 100ms 内仍送识别
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        speak(left, 1, 0)
        // Both rows must be translated and at least one byte played.
        waitUntil { act.messageList.count { !it.trans.isNullOrEmpty() } == 2 && played > 0 }
        ShadowAudioTrack.removeAudioDataListener(player)
        assertTrue("the earpiece side is listed right", act.messageList.last().mySelf)
    }

    @Test
    fun meetingEarpieceButtonSwitchesBoxesAndEndsTheOtherSession() {
        val act = open<TalkMeetAct> { host, l1, l2 -> BaseTalkAct.startMeetAct(host, l1, l2, connect(left), connect(right)) }
        val boxLeft = act.findViewById<CheckBox>(R.id.mBoxLeft)
        val boxRight = act.findViewById<CheckBox>(R.id.mBoxRight)
        // Only the left box is checked when listening starts.
        boxLeft.isChecked = true
        boxRight.isChecked = false
        act.findViewById<View>(R.id.mIvAuto).performClick()//开始收听
        speak(left, 10, 8000)
        left.notify(button, byteArrayOf(1, 1, 1))
        idle()
        // A press on the left earpiece swaps which box is checked.
        assertFalse(boxLeft.isChecked)
        assertTrue(boxRight.isChecked)
        // 10 frames of 20 ms give the stub's 200 ms text.
        waitUntil { act.messageList.any { it.content?.startsWith("speech of 200 ms") == true } }
        assertTrue("meeting asks for no translation", act.messageList.all { it.trans.isNullOrEmpty() })
    }

    @Test
    fun releaseWithoutResultRemovesTheRowWithNoticeOnlyAfterSpeechAndPressesAreDebounced() {
        val act = open<TalkConvsAct> { host, l1, l2 -> BaseTalkAct.startConvsAct(host, l1, l2, connect(left), connect(right)) }
        // A release counts at once, and a 60 s press interval makes the third notification below a
        // press that is ignored.
        act.minReleaseWait = 0
        act.minPressInterval = 60000
        left.notify(button, byteArrayOf(1, 1, 1))
        left.notify(button, byteArrayOf(1, 1, 0))
        left.notify(button, byteArrayOf(1, 1, 1))//minPressInterval 内再按无效
        idle()
        // Only the first press made a row, so messageSeq is 1.
        assertEquals(1L, act.messageSeq)
        assertEquals(1, act.messageList.size)
        // After releaseDelay, the row with no speech is dropped.
        ShadowLooper.idleMainLooper(act.releaseDelay, TimeUnit.MILLISECONDS)
        assertTrue("nothing said: the row goes without a notice", act.messageList.isEmpty())

        act.minPressInterval = 0
        left.notify(button, byteArrayOf(1, 1, 1))
        speak(left, 20, 8000)//5 段有声，但没有识别结果
        left.notify(button, byteArrayOf(1, 1, 0))
        idle()
        ShadowLooper.idleMainLooper(act.releaseDelay, TimeUnit.MILLISECONDS)
        // With speech but no result, one row remains: the error row with errorRecordId and
        // str_conve_5 as its text.
        assertEquals(listOf(TalkListAdapter.errorRecordId), act.messageList.map { it.recordId })
        assertEquals(act.getString(R.string.str_conve_5), act.messageList[0].content)
    }

    @Test
    fun titleOffersTheCounterDialogBesideTheModeSwitch() {
        val act = open<TalkConvsAct> { host, l1, l2 -> BaseTalkAct.startConvsAct(host, l1, l2, connect(left), connect(right)) }
        // The title's right button opens a CounterDialog, and the subtitle switches the left
        // equipment to CONVS_AUTO.
        act.findViewById<View>(R.id.mTvTitleRight).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is CounterDialog && ShadowDialog.getLatestDialog().isShowing)
        act.findViewById<View>(R.id.mTvSubTitle2).performClick()
        assertEquals(RouteTypes.ConversationMode.CONVS_AUTO, act.leftEquip!!.mode)
    }

    @Test
    fun batteryReportsSetThePowerIconByRange() {
        val act = open<TalkConvsAct> { host, l1, l2 -> BaseTalkAct.startConvsAct(host, l1, l2, connect(left), connect(right)) }
        val icon = act.findViewById<ImageView>(R.id.mIvPowerRight)
        // The pairs mark the edges: 70 is the lowest level for power4, 69 and 50 give power3, 20
        // gives power2, and 19 and 0 give power1.
        for ((level, res) in listOf(100 to R.drawable.icon_power4, 200 to R.drawable.icon_power4, 70 to R.drawable.icon_power4,
                69 to R.drawable.icon_power3, 50 to R.drawable.icon_power3, 20 to R.drawable.icon_power2, 19 to R.drawable.icon_power1,
                0 to R.drawable.icon_power1)) {
            // A battery report is [2, level]; 200.toByte() sends -56 (0xC8), and it must still
            // give power4.
            right.notify(button, byteArrayOf(2, level.toByte()))
            idle()
            assertEquals("level $level", res, shadowOf(icon.drawable).createdFromResId)
        }
        assertEquals(View.VISIBLE, icon.visibility)
    }

    @Test
    fun leavingMeetingAndQuestionScreensClosesTheirConnectionsRecordFilesAndPhoneRecording() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // A silent source that answers every 20 ms, so phone recording runs without making
            // speech.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int = size.also { Thread.sleep(20) }
        })
        // Counts open descriptors in /proc/self/fd whose resolved path lies under historyDir;
        // runCatching skips any that cannot be resolved.
        val records = { File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath.startsWith(BaseApplication.historyDir) }.getOrDefault(false) } }
        val before = records()
        val meet = open<TalkMeetAct> { host, l1, l2 -> BaseTalkAct.startMeetAct(host, l1, l2, connect(left), connect(right)) }
        val boxes = { listOf(meet.findViewById<CheckBox>(R.id.mBoxLeft).isChecked, meet.findViewById<CheckBox>(R.id.mBoxRight).isChecked) }
        // While the meeting runs, both recognition connections are open and at least one record
        // file has been opened.
        waitUntil { recognition.connections.size == 2 }
        assertTrue(records() > before)
        screen!!.destroy()
        val checked = boxes()
        left.notify(button, byteArrayOf(1, 1, 1))//离开后按耳机键，已关闭的页面不再响应
        idle()
        assertEquals(checked, boxes())
        // After leaving, both connections close and the descriptor count returns to its starting
        // value.
        waitUntil { recognition.connections.isEmpty() && records() == before }

        open<TalkQuesAct> { host, l1, l2 -> BaseTalkAct.startQuesAct(host, l1, l2, connect(left), true) }
        // The question screen also records on the phone, seen as AudioPipe's recorder in the
        // recording state.
        waitUntil { recognition.connections.size == 2 && AudioPipe.recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING }
        screen!!.destroy()
        waitUntil { recognition.connections.isEmpty() && records() == before && AudioPipe.recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED }
    }

    /**
     * Pairs Chinese and English with each other, runs the start helper from a blank host, and
     * builds the screen from the intent the host recorded.
     */
    private inline fun <reified T : Activity> open(start: (Activity, LanguageItem, LanguageItem) -> Unit): T {
        val l1 = LanguageRegistry.chinese!!
        val l2 = LanguageRegistry.english!!
        l1.applyFrom(l2)
        l2.applyFrom(l1)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host, l1, l2)
        val act = Robolectric.buildActivity(T::class.java, shadowOf(host).nextStartedActivity).also { screen = it }.setup().get()
        waitUntil { left.notify(button, byteArrayOf(4, 0)) }//耳机的订阅已建立
        // A further 300 ms of real time lets the screen's start-up work on other threads settle.
        pump(300)
        return act
    }

    /**
     * Connects through BleManager and waits until onConnectSuccess hands back the device; the
     * failure callbacks are empty, so a failed connect shows up as the 8 s timeout.
     */
    private fun connect(e: FakeEarpiece): BleDevice {
        var device: BleDevice? = null
        BleManager.getInstance().connect(e.mac, object : BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {}
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                device = bleDevice
            }

            override fun onDisConnected(active: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {}
        })
        waitUntil { device != null }
        return device!!
    }

    /**
     * A 440 Hz sine sampled at 16 kHz: at amplitude 8000 and i = 9 the angle is about 1.555 rad,
     * giving about 7999; amplitude 0 gives silence.
     */
    private fun tone(amplitude: Int, i: Int) = (amplitude * sin(2 * PI * 440 * i / 16000)).toInt().toShort()

    //每帧 20ms（320 个采样）编码为 Opus 从耳机发出
    private fun speak(e: FakeEarpiece, frames: Int, amplitude: Int) {
        // Each frame is encoded and sent as its own notification, and idling then lets the main
        // thread handle them.
        repeat(frames) { e.notify(audio, OpusJni.opusEncoder(ShortArray(320) { tone(amplitude, it) }, 320)) }
        idle()
    }

    private fun touch(action: Int) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0)

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Lets ms of wall-clock time pass, moving the looper on 10 ms per round and sleeping 5 ms so
     * background threads progress.
     */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Polls until condition holds and fails with "timed out" after ms wall-clock milliseconds;
     * each round moves the main looper on 10 ms.
     */
    private fun waitUntil(ms: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
