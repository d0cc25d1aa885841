package unnamed

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AudioPipe {

    private var player: AudioTrack
    private val que = arrayListOf<ByteArray>()
    @Volatile private var recording = false
    var dataListener:PcmDataListener? = null
        private set
    var pcmListener:PcmShortListener? = null
        private set

    /**
     * One AudioRecord and one read buffer are shared by every AudioPipe instance. They are created
     * when the class is first loaded.
     */
    companion object{
        private  var sampleRate = 16000
        private  var channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO // 单通道
        private var audioFormat = AudioFormat.ENCODING_PCM_16BIT   //量化位数
        /**
         * 320 samples at 16000 Hz mono is 20 ms of audio per read. The recorder's own buffer is the
         * device's minimum, or one read (640 bytes) if that is larger.
         */
        val bufferSize = 320
        val recorder: AudioRecord
        val buffer = ShortArray(bufferSize)

        init {
            //声明一个AudioRecord对象
            recorder = AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate,channelConfig,
                audioFormat,
                maxOf(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), bufferSize * 2))
        }

    }

    
    init {
        // 播放语音
        val streamType = AudioManager.STREAM_MUSIC
        val channelOut = AudioFormat.CHANNEL_OUT_MONO
        // 640 bytes is 320 16-bit samples, which is one recorder frame.
        player = AudioTrack(streamType,sampleRate,channelOut,
            audioFormat,
            640,
            AudioTrack.MODE_STREAM)
    }

    fun startRecording(){
        recording = true
        Observable.create(object :ObservableOnSubscribe<String>{
            override fun subscribe(it: ObservableEmitter<String>) {
                recorder.startRecording()
                // The loop ends only when recording becomes false: stopRecording, or a listener that throws.
                while (recording){
                    val status = recorder.read(buffer,0, bufferSize)
                    // Negative results are AudioRecord error codes, and those reads are skipped.
                    if (status >= 0) {
                        try {
                            dataListener?.onData(ByteShortConverter.toByteArray(buffer))
                            // The listener receives the shared buffer itself, which the next read
                            // overwrites. Copy it if it has to be kept.
                            pcmListener?.onPcm(buffer)

                        }catch (e:Exception){
                            LogTag.log(LogTag.tagError,"编码错误${e.message}")
                            recording = false
                            try {

                                recorder.stop()
                            }catch (e:Exception){
                            }
                        }
                    }

                }
                recorder.stop()
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(EmptyObserver())
    }

    fun stopRecording() {
        recording = false
    }



    /**
     * Only the call that finds the queue empty plays. It drains everything and then stops. Calls
     * from other threads wait for a drain to finish, so each of them finds the queue empty.
     */
    @Synchronized
    fun enqueueAll(datas:ArrayList<ByteArray>){
        val needStart = que.size == 0

        que.addAll(datas)

        if (needStart) {
            startPlayback()
            while (que.size!=0){
                writeToTrack(que.removeAt(0))
            }

            stopPlayback()
        }


    }


    /**
     * This follows the same rule as enqueueAll. Only the caller that started from an empty queue
     * drains it and stops the player.
     */
    @Synchronized
    fun enqueue(data: ByteArray) {

        val needStart = que.size == 0

        que.add(data)

        if (needStart) {
            startPlayback()
            while (que.size!=0){
                writeToTrack(que.removeAt(0))
            }
            // In stream mode, stop lets the data already written finish playing.
            stopPlayback()
        }
    }

    private fun startPlayback() {
        player.play()
    }

    private fun stopPlayback() {
        player.stop()
    }

    /**
     * Synchronized so that writes coming from different threads do not interleave on the player.
     */
    @Synchronized
    fun writeToTrack(decodeData: ByteArray){
        player.write(decodeData, 0, decodeData.size)
    }

    fun setOnDataListener(event: PcmDataListener) {
        dataListener = event
    }

    fun setOnPcmListener(event: PcmShortListener) {
        pcmListener = event
    }

    /**
     * recorded pcm data as bytes
     */
    interface PcmDataListener{
        fun onData(data:ByteArray)
    }

    /**
     * return pcm data
     */
    interface PcmShortListener{
        fun onPcm(pcm:ShortArray)
    }




}
