/*
 * Pairs AudioSegments from a left and a right stream and scores them to decide which side is
 * speaking. addLeft and addRight queue a segment under the object lock and start processQueues on
 * the single-thread executor when no pass is running. While speech lasts, each pair updates the
 * scores and per-side byte buffers. Once both sides fall silent, the leading side's buffer is sent
 * to the listener, and the sixth silent pair in a row resets everything. After every pair the
 * listener is told which side currently leads.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 比较左右两路语音段，判断说话所在的声道并输出该声道累积的数据。
 */
class DualChannelRouter() {

    /**
     * The getters read the fields on each access, so changes to the var codes show through them;
     * outside this class the private codes are reachable only through waitCode, switchCode and
     * resetCode.
     */
    companion object {

        val noneCode get() = NONE_CODE
        val leftCode get() = LEFT_CODE
        val rightCode get() = RIGHT_CODE
        val phoneCode get() = PHONE_CODE
        val waitCode get() = WAIT_CODE
        val switchCode get() = SWITCH_CODE
        val resetCode get() = RESET_CODE

        val NONE_CODE = 0
        var LEFT_CODE = 1
        var RIGHT_CODE = 2
        var PHONE_CODE = 3
        private var WAIT_CODE = 4
        private var SWITCH_CODE = 5
        private var RESET_CODE = 6

        /**
         * Codes passed with the forwarded data: a left or right speech frame opens that side's
         * session, the reset frame (time 0) ends it.
         */
        val LEFT_START_CODE get() = LEFT_CODE
        val RIGHT_START_CODE get() = RIGHT_CODE
        val END_CODE get() = NONE_CODE
    }

    /**
     * Pairs judged for each side since the last reset; a lead of 3 or more picks the buffer to
     * send.
     */
    private var leftScore = 0
    private var rightScore = 0
    private var running = false
    /**
     * Consecutive silent pairs since the last speech; the silent pair that arrives while it is 5
     * triggers the reset.
     */
    private var streak = 0
    private var lastSide = 0
    private var lastTime = 0L
    private var listener: ResultListener? = null
    private val leftQueue = mutableListOf<ApmProcessor.AudioSegment>()
    private val rightQueue = mutableListOf<ApmProcessor.AudioSegment>()
    /**
     * Bytes gathered for each side since the last send or reset.
     */
    private var leftBuffer = ByteArray(0)
    private var rightBuffer = ByteArray(0)
    /**
     * Passes started by scheduleProcessing run one at a time, in order, on this single thread.
     */
    val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    @Synchronized
    fun addLeft(data: ApmProcessor.AudioSegment) {
        leftQueue.add(data)
        if (!running) {
            running = true
            scheduleProcessing()
        }
    }

    @Synchronized
    fun addRight(data: ApmProcessor.AudioSegment) {
        rightQueue.add(data)
        if (!running) {
            running = true
            scheduleProcessing()
        }
    }

    fun scheduleProcessing() {
        executor.execute { processQueues() }
    }

    /**
     * Consumes pairs only while both queues are non-empty. A segment without a partner waits for
     * the next call. The queues and running are read and changed under the lock that addLeft and
     * addRight hold.
     */
    fun processQueues() {

        while (running) {
            val pair = synchronized(this) {
                // Clearing running lets the next addLeft or addRight schedule a new pass.
                if (leftQueue.size > 0 && rightQueue.size > 0) Pair(leftQueue.removeAt(0), rightQueue.removeAt(0))
                else null.also { running = false }
            }
            if (pair != null) {

                // Scores, streak and buffers are changed only here, outside the lock.
                val (left, right) = pair

                // When both sides are silent, nothing happens until some side has scored.
                if (left.level == ApmProcessor.SpeechLevel.Null && right.level == ApmProcessor.SpeechLevel.Null) {
                    if (leftScore == 0 && rightScore == 0) {
                        LogTag.log("测试E", "两边没声音")
                    } else if (streak == 5) {

                        // Sixth silent pair in a row: with leftScore 4 and rightScore 1 the gap is
                        // 3, so the left side's current segment is sent with time 0 and noneCode.
                        // With a gap under 3 nothing is sent, but the reset below still happens.
                        if (leftScore > rightScore && leftScore - rightScore >= 3) {
                            LogTag.log("测试A", "声道重置 左")
                            LogTag.log("测试E", "声道重置 左")
                            listener!!.onLeftData(left.data, 0, noneCode)
                        } else if (rightScore > leftScore && rightScore - leftScore >= 3) {
                            LogTag.log("测试A", "声道重置 右")
                            LogTag.log("测试E", "声道重置 右")
                            listener!!.onRightData(right.data, 0, noneCode)
                        }
                        // Zeroing both scores sends later silent pairs back to the branch where
                        // nobody has scored.
                        streak = 0
                        rightScore = 0
                        leftScore = 0
                        leftBuffer = ByteArray(0)
                        rightBuffer = ByteArray(0)
                        LogTag.log(LogTag.tagVad, "声道重置")

                    } else {
                        // Silent pairs before the reset still add both sides' data. Whenever one
                        // side leads by 3, its whole buffer is sent with the current time and that
                        // side's code, and both buffers start over, so one silent run can send up
                        // to five times.
                        streak++
                        leftBuffer = leftBuffer + left.data
                        rightBuffer = rightBuffer + right.data

                        if (leftScore > rightScore && leftScore - rightScore >= 3) {//左声道
                            LogTag.log("测试E", "左")
                            listener!!.onLeftData(leftBuffer, System.currentTimeMillis(), leftCode)
                            LogTag.log(
                                LogTag.tagVad,
                                "左声道  L:${leftBuffer.size}   R:${rightBuffer.size} // $leftScore $rightScore"
                            )
                            leftBuffer = ByteArray(0)
                            rightBuffer = ByteArray(0)
                        } else if (rightScore > leftScore && rightScore - leftScore >= 3) {//右声道
                            LogTag.log("测试E", "右")
                            listener!!.onRightData(rightBuffer, System.currentTimeMillis(), rightCode)
                            LogTag.log(
                                LogTag.tagVad,
                                "右声道  L:${leftBuffer.size}   R:${rightBuffer.size} // $leftScore $rightScore"
                            )
                            leftBuffer = ByteArray(0)
                            rightBuffer = ByteArray(0)
                        }
                    }

                } else {

                    // Any speech ends the silent run, so the countdown to the reset starts again.
                    lastTime = 0

                    streak = 0

                    // Past 10 points a side is locked in: only its buffer grows and no score
                    // changes until the reset; left is checked first.
                    if (leftScore > 10) {
                        leftBuffer = leftBuffer + left.data
                        lastSide = 1
                    } else if (rightScore > 10) {
                        rightBuffer = rightBuffer + right.data
                        lastSide = 2
                    } else {//比大小

                        // A side wins the pair only if both its summed and its peak level are
                        // higher. Left -300/-20 against right -350/-25 goes left, while -300/-30
                        // against -350/-25 is a draw that scores and buffers both sides.
                        if (left.totalVolume > right.totalVolume && left.maxVolume > right.maxVolume) {
                            LogTag.log(LogTag.tagVad, "左耳 判断 ${left.totalVolume} ? ${right.totalVolume}")
                            leftBuffer = leftBuffer + left.data
                            leftScore++
                        } else if (left.totalVolume < right.totalVolume && left.maxVolume < right.maxVolume) {
                            LogTag.log(LogTag.tagVad, "右耳 判断 ${left.totalVolume} ? ${right.totalVolume}")
                            rightBuffer = rightBuffer + right.data
                            rightScore++
                        } else {
                            leftScore++
                            rightScore++
                            leftBuffer = leftBuffer + left.data
                            rightBuffer = rightBuffer + right.data
                        }
                    }
                }

                // Reported after every pair, silent ones included; equal scores, 0 to 0 as well,
                // report PHONE.
                if (leftScore > rightScore) {//左声道
                    listener!!.onSideDecided(RouteTypes.ChannelSide.LEFT)
                } else if (leftScore < rightScore) {
                    listener!!.onSideDecided(RouteTypes.ChannelSide.RIGHT)
                } else {
                    listener!!.onSideDecided(RouteTypes.ChannelSide.PHONE)
                }
            }
        }
    }

    interface ResultListener {

        /**
         * The hold states and frame codes read through the listener: left speech frames carry
         * rightTriggerCode, right ones leftTriggerCode, and the reset frame pendingCode.
         */
        companion object {
            val noneCode get() = NONE_CODE
            val leftCode get() = LEFT_CODE
            val rightCode get() = RIGHT_CODE
            val phoneCode get() = PHONE_CODE
            val pendingCode get() = NONE_CODE
            val rightTriggerCode get() = LEFT_CODE
            val leftTriggerCode get() = RIGHT_CODE
        }

        fun onSideDecided(side: RouteTypes.ChannelSide)
        /**
         * data is either the side's gathered buffer sent with the current time in milliseconds, or
         * one segment sent with time 0 at the reset.
         */
        fun onLeftData(data: ByteArray, time: Long, code: Int)
        fun onRightData(data: ByteArray, time: Long, code: Int)
    }

    /**
     * Must be set before the first pair is processed, since processQueues calls the listener
     * through !!.
     */
    fun setListener(event: ResultListener) {
        listener = event
    }
}
