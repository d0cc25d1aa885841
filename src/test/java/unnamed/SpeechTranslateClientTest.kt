/*
 * Runs SpeechTranslateClient and SpeechTranslator end to end against recognition and translation
 * servers started locally for each test. Audio goes in as 640-byte chunks closed by an empty
 * frame. The client's TranslateCallback collects recognized texts, and the TranslateListener
 * collects texts, finished records and the audio to be played. The first test follows one spoken
 * utterance through recognition, translation, storage by TalkDbManager and speech. The second
 * checks that meeting mode gives recognition but no record or audio, and that a wrong app secret
 * yields only a text.
 */
package unnamed

import android.os.Looper
import com.iflytek.cloud.SpeechSynthesizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeechTranslateClientTest {
    private lateinit var recognition: RecognitionServerStub
    private lateinit var translation: TranslationServerStub
    private val context get() = RuntimeEnvironment.getApplication()
    private val texts = ArrayList<String>()
    private val records = ArrayList<TranslationRecord>()
    private val audio = ArrayList<Pair<ArrayList<ByteArray>, ArrayList<ByteArray>>>()
    private val recognized = ArrayList<String>()

    private val listener = object : TranslateListener {
        override fun onText(c: String) { texts.add(c) }
        override fun onAudioChunks(pcmChunks: ArrayList<ByteArray>, opusPackets: ArrayList<ByteArray>, equipBean: BleConnectConfig) {
            audio.add(Pair(pcmChunks, opusPackets))
        }
        override fun onResult(record: TranslationRecord) {
            record.hisData = 7L
            record.isFirst = true
            records.add(record)
        }
    }

    private fun bean(mode: RouteTypes.ConversationMode) = BleConnectConfig().apply {
        location = RouteTypes.ChannelSide.LEFT
        this.mode = mode
        language = LanguageItem("cn", LanguageCodes.cnCode, "", 0).apply { applyFrom(LanguageItem("en", LanguageCodes.enCode, "", 0)) }
    }

    private fun client(left: BleConnectConfig) = SpeechTranslateClient(context, listener).apply {
        setEventListener(object : TranslateCallback {
            override fun onResult(index: Long, recognizedText: String, duration: Float, equipBean: BleConnectConfig) {
                recognized.add(recognizedText)
            }
            override fun onError(index: Long, error: String) {}
            override fun onDisconnect(error: String) {}
        })
        connect(left, left)
    }

    /** One utterance in 640-byte chunks, closed by the empty end frame. */
    private fun say(client: SpeechTranslateClient, bean: BleConnectConfig, pcm: ByteArray) {
        // Each step copies 640 bytes, so the PCM length has to be a multiple of 640, or the last
        // copyOfRange runs past the end and throws. For example, 6400 bytes of silence go as ten
        // chunks.
        for (start in pcm.indices step 640) {
            client.sendAudio(ByteChunk(pcm.copyOfRange(start, start + 640), 3, 0), bean, ExtraKeys.MEET_TYPE_2)
        }
        // The empty chunk, sent with MAX_COUNT instead of MEET_TYPE_2, closes the utterance.
        client.sendAudio(ByteChunk(ByteArray(0), 3, 0), bean, ExtraKeys.MAX_COUNT)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Before
    fun start() {
        recognition = RecognitionServerStub.startLocal()
        translation = TranslationServerStub.startLocal()
    }

    @After
    fun stop() {
        recognition.stop()
        translation.stop()
        // appSecret is static, so the wrong value the second test sets is put back here before the
        // next test runs.
        SpeechTranslator.appSecret = "YOUR_APP_SECRET"
    }

    @Test
    fun utteranceIsRecognizedTranslatedStoredAndSpoken() {
        val left = bean(RouteTypes.ConversationMode.CONVS_HAND)
        val client = client(left)
        // a silent utterance gives no result; then 0.4 s of tone (4 synthesized characters)
        say(client, left, ByteArray(6400))
        // Waiting for the client's buffer to empty lets the silent utterance finish before the
        // spoken one starts.
        waitFor { client.getAudioData().isEmpty() }
        say(client, left, SpeechSynthesizer.synthesize("abcd", 0))
        waitFor { audio.isNotEmpty() }

        assertEquals(listOf("speech of 400 ms at -15 dB"), recognized)
        val record = records.single()
        // The translation server's answer is the recognized words in reverse order, tagged with
        // the target language.
        assertEquals("[en] dB -15 at ms 400 of speech", record.trans)
        val stored = TalkDbManager.getByGroup(context, record.recordId).single()
        assertEquals(record.trans, stored.trans)
        // the utterance's audio is kept as the record's original, without the silent one before it
        assertEquals(SpeechSynthesizer.synthesize("abcd", 0).size, stored.original.size)
        // its speech: 640-byte PCM chunks and their Opus packets (40 bytes a frame)
        val frames = SpeechSynthesizer.synthesize(record.trans, 0).size / 640
        assertEquals(frames, audio.single().first.size)
        assertEquals(frames * 40, audio.single().second.sumOf { it.size })
    }

    @Test
    fun meetingAsksNoTranslationAndBadSignatureStoresNothing() {
        val meet = bean(RouteTypes.ConversationMode.MEET)
        say(client(meet), meet, SpeechSynthesizer.synthesize("ab", 0))
        waitFor { recognized.isNotEmpty() }

        SpeechTranslator.appSecret = "wrong"
        SpeechTranslator(context, listener).requestTranslation(TranslationRecord().apply { content = "ni hao" }, bean(RouteTypes.ConversationMode.CONVS_HAND))
        waitFor { texts.isNotEmpty() }
        assertTrue(texts.single().contains("Invalid Sign"))
        // Checked after both parts, so neither the meeting utterance nor the rejected request may
        // have produced a record or audio.
        assertTrue(records.isEmpty() && audio.isEmpty())
    }
}
