/*
 * Records a listening session into files under BaseApplication.historyDir. Text passed to
 * writeText goes to a per-ear file, and a copy with an "L:" or "R:" prefix goes to a shared mixed
 * file. PCM chunks passed to writePcm are routed by tag to one of several raw streams, and
 * writeLog appends timestamped lines to m.md. openStreams must run before any write reaches disk;
 * it truncates the files and opens the extra streams only in test mode. The backup methods rename
 * the current files to minute-stamped names through FileMover, so they belong before the next
 * openStreams.
 */
package unnamed

import com.melvilor.abtrans.BaseApplication
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 音频记录写入工具
 * 封装对文本文件和PCM音频流的管理；
 *
 * 输出内容：txt文本；pcm文件
 * */
class AudioLogger {
    /**
     * Every stream stays null until openStreams runs and again after close, and writes aimed at a
     * null stream are dropped without error, so data written before opening or after closing is lost.
     */
    private var tempLStream: FileOutputStream? = null
    private var tempRStream: FileOutputStream? = null
    private var alnaStream: FileOutputStream? = null
    private var alnsStream: FileOutputStream? = null
    private var alsStream: FileOutputStream? = null
    private var arnaStream: FileOutputStream? = null
    private var arnsStream: FileOutputStream? = null
    private var arsStream: FileOutputStream? = null
    private var ahlStream: FileOutputStream? = null
    private var ahrStream: FileOutputStream? = null
    private var hhStream: FileOutputStream? = null
    private var mdWriter: FileWriter? = null
    private var leftPcmStream: FileOutputStream? = null
    private var rightPcmStream: FileOutputStream? = null
    private var mixedStream: FileOutputStream? = null
    private var leftStream: FileOutputStream? = null
    private var rightStream: FileOutputStream? = null
    private val mixedFileName = "混合记录.txt"
    /**
     * The public name constants also serve as the tag values that writeText and writePcm compare
     * against. Callers must pass these exact strings; a tag that matches nothing is ignored
     * without error.
     */
    val leftFileName = "左耳记录.txt"
    val rightFileName = "右耳记录.txt"
    val leftPcmName = "左耳录音.pcm"
    val rightPcmName = "右耳录音.pcm"
    /**
     * These two names are private, but writePcm still matches them, so a caller reaches these
     * streams only by passing the same literal text.
     */
    private val tempLPcmName = "TempL.pcm"
    private val tempRPcmName = "TempR.pcm"
    val alnaPcmName = "ALNa.pcm"
    val alnsPcmName = "ALNs.pcm"
    val alsPcmName = "ALS.pcm"
    val arnaPcmName = "ARNa.pcm"
    val arnsPcmName = "ARNs.pcm"
    val arsPcmName = "ARS.pcm"
    val ahlPcmName = "AHL.pcm"
    val ahrPcmName = "AHR.pcm"
    val hhPcmName = "HH.pcm"
    private val mdFileName = "m.md"
    /**
     * Every path is built once, when the instance is constructed. If historyDir changes later,
     * this instance keeps writing to and moving the old paths, while the mkdir in openStreams uses
     * the current historyDir.
     */
    private var leftPcmPath =  BaseApplication.historyDir + File.separator + leftPcmName
    private var rightPcmPath = BaseApplication.historyDir + File.separator + rightPcmName
    private var mixedPath = BaseApplication.historyDir + File.separator + mixedFileName
    private var leftPath = BaseApplication.historyDir + File.separator + leftFileName
    private var rightPath = BaseApplication.historyDir + File.separator + rightFileName
    private var tempLPath = BaseApplication.historyDir + File.separator + tempLPcmName
    private var tempRPath = BaseApplication.historyDir + File.separator + tempRPcmName
    private var alnaPath = BaseApplication.historyDir + File.separator + alnaPcmName
    private var alnsPath = BaseApplication.historyDir + File.separator + alnsPcmName
    private var alsPath = BaseApplication.historyDir + File.separator + alsPcmName
    private var arnaPath = BaseApplication.historyDir + File.separator + arnaPcmName
    private var arnsPath = BaseApplication.historyDir + File.separator + arnsPcmName
    private var arsPath = BaseApplication.historyDir + File.separator + arsPcmName
    private var ahlPath = BaseApplication.historyDir + File.separator + ahlPcmName
    private var ahrPath = BaseApplication.historyDir + File.separator + ahrPcmName
    private var hhPath = BaseApplication.historyDir + File.separator + hhPcmName
    private var mdPath = BaseApplication.historyDir + File.separator + mdFileName

    /**
     * FileMover is given a canceller that never reports cancellation, so each backup move here
     * runs to completion.
     */
    private var cancelCheck = NeverCancelled()

    @Synchronized
    fun writeText(tag: String, str: String) {
        // Only leftFileName and rightFileName are handled; any other tag writes nothing and logs
        // nothing. The per-ear file gets str as UTF-8 with no separator added, while the mixed
        // copy gets a prefix and a newline. For example, writeText(leftFileName, "hi") appends
        // "hi" to the left file and "L:hi\n" to the mixed file.
        when (tag) {
            leftFileName -> {

                if (leftStream != null) {
                    leftStream!!.write(str.toByteArray(Charsets.UTF_8))
                }
                // This log line runs even when leftStream is null, so it prints null before
                // openStreams or after close.
                LogTag.log("测试V", "写入左耳 - - $leftStream")
                if (mixedStream != null) {
                    val s = "L:$str\n"
                    mixedStream!!.write(s.toByteArray(Charsets.UTF_8))
                }
            }
            rightFileName -> {
                if (rightStream != null) {
                    rightStream!!.write(str.toByteArray(Charsets.UTF_8))
                }
                LogTag.log("测试V", "写入右耳 - - $rightStream")
                if (mixedStream != null) {
                    val s = "R:$str\n"
                    mixedStream!!.write(s.toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    @Synchronized
    fun writePcm(tag: String, data: ByteArray) {
        // Tags are compared in this order and the first match wins. Each chunk is written raw,
        // with no header or length prefix, so the file is plain concatenated PCM. Outside test
        // mode, the algorithm and temp streams are null and their chunks are dropped.
        if (tag == leftPcmName) {
            if (leftPcmStream != null) {
                leftPcmStream!!.write(data)
            }
        }else if(tag == rightPcmName){
            if (rightPcmStream != null) {
                rightPcmStream!!.write(data)
            }
        } else if (tag == alnaPcmName) {
            if (alnaStream != null) {
                alnaStream!!.write(data)
            }
        } else if (tag == alnsPcmName) {
            if (alnsStream != null) {
                alnsStream!!.write(data)
            }
        } else if (tag == alsPcmName) {
            if (alsStream != null) {
                alsStream!!.write(data)
            }
        } else if (tag == arnaPcmName) {
            if (arnaStream != null) {
                arnaStream!!.write(data)
            }
        } else if (tag == arnsPcmName) {
            if (arnsStream != null) {
                arnsStream!!.write(data)
            }
        } else if (tag == arsPcmName) {
            if (arsStream != null) {
                arsStream!!.write(data)
            }
        } else if (tag == ahlPcmName) {
            if (ahlStream != null) {
                ahlStream!!.write(data)
            }
        } else if (tag == ahrPcmName) {
            if (ahrStream != null) {
                ahrStream!!.write(data)
            }
        }  else if (tag == hhPcmName) {
            if (hhStream != null) {
                hhStream!!.write(data)
            }
        }else if (tag == tempLPcmName) {
            if (tempLStream != null) {
                tempLStream!!.write(data)
            }
        } else if (tag == tempRPcmName) {
            if (tempRStream != null) {
                tempRStream!!.write(data)
            }
        }
    }

    /**
     * FileOutputStream is opened without append, so each call truncates existing files. Run the
     * backups first to keep earlier contents. mkdir creates only the final directory level, so the
     * parent of historyDir must already exist. Streams of an earlier call are closed first.
     */
    fun openStreams() {
        // Closing first releases the streams of any earlier session before the fields are
        // reassigned.
        close()
        val dir = File(BaseApplication.historyDir)
        // The result of mkdir is not checked. If the directory still does not exist, the
        // createNewFile call below throws an IOException.
        if (!dir.exists()) {
            dir.mkdir()
        }
        var fileOutputStream: FileOutputStream
        val mixedFile = File(mixedPath)
        if (!mixedFile.exists()) {
            mixedFile.createNewFile()
        }
        // If any open in this sequence throws, the streams already assigned stay open in their
        // fields until the next close.
        fileOutputStream = FileOutputStream(mixedFile)
        mixedStream = fileOutputStream
        val leftFile = File(leftPath)
        if (!leftFile.exists()) {
            leftFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(leftFile)
        leftStream = fileOutputStream
        val rightFile = File(rightPath)
        if (!rightFile.exists()) {
            rightFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(rightFile)
        rightStream = fileOutputStream

        val leftPcmFile = File(leftPcmPath)
        if (!leftPcmFile.exists()) {
            leftPcmFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(leftPcmFile)
        leftPcmStream = fileOutputStream
        val rightPcmFile = File(rightPcmPath)
        if (!rightPcmFile.exists()) {
            rightPcmFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(rightPcmFile)
        rightPcmStream = fileOutputStream

        // In normal mode, only the three text files and the two ear PCM files are opened. The temp
        // and algorithm streams and mdWriter stay null, so writes to them and every writeLog call
        // are dropped.
        if (!BaseApplication.isTestMode) {
            return
        }

        val tempLFile = File(tempLPath)
        if (!tempLFile.exists()) {
            tempLFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(tempLFile)
        tempLStream = fileOutputStream

        val tempRFile = File(tempRPath)
        if (!tempRFile.exists()) {
            tempRFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(tempRFile)
        tempRStream = fileOutputStream

        val alnaFile = File(alnaPath)
        if (!alnaFile.exists()) {
            alnaFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(alnaFile)
        alnaStream = fileOutputStream
        val alnsFile = File(alnsPath)
        if (!alnsFile.exists()) {
            alnsFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(alnsFile)
        alnsStream = fileOutputStream
        val alsFile = File(alsPath)
        if (!alsFile.exists()) {
            alsFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(alsFile)
        alsStream = fileOutputStream
        val arnaFile = File(arnaPath)
        if (!arnaFile.exists()) {
            arnaFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(arnaFile)
        arnaStream = fileOutputStream
        val arnsFile = File(arnsPath)
        if (!arnsFile.exists()) {
            arnsFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(arnsFile)
        arnsStream = fileOutputStream
        val arsFile = File(arsPath)
        if (!arsFile.exists()) {
            arsFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(arsFile)
        arsStream = fileOutputStream
        val ahlFile = File(ahlPath)
        if (!ahlFile.exists()) {
            ahlFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(ahlFile)
        ahlStream = fileOutputStream
        val ahrFile = File(ahrPath)
        if (!ahrFile.exists()) {
            ahrFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(ahrFile)
        ahrStream = fileOutputStream

        val hhFile = File(hhPath)
        if (!hhFile.exists()) {
            hhFile.createNewFile()
        }
        fileOutputStream = FileOutputStream(hhFile)
        hhStream = fileOutputStream

        val mdFile = File(mdPath)
        // m.md is opened only if it already exists, and openStreams never creates it. It is also
        // the only file opened in append mode, so its log builds up across sessions instead of
        // being truncated.
        if (mdFile.exists()) {
            val FileWriter = FileWriter(mdFile, true)
            mdWriter = FileWriter
        }
    }

    /**
     * Closes every stream and the m.md writer, which flushes it.
     */
    @Synchronized
    fun close() {
        // The streams are snapshotted and the fields cleared before anything is closed. Even if
        // one close throws partway through, every field is already null, so later writes are
        // dropped instead of reaching a closed stream.
        val all = listOf(tempLStream, tempRStream, alnaStream, alnsStream, alsStream, arnaStream, arnsStream, arsStream, ahlStream,
            ahrStream, hhStream, mdWriter, leftPcmStream, rightPcmStream, mixedStream, leftStream, rightStream)
        tempLStream = null
        tempRStream = null
        alnaStream = null
        alnsStream = null
        alsStream = null
        arnaStream = null
        arnsStream = null
        arsStream = null
        ahlStream = null
        ahrStream = null
        hhStream = null
        mdWriter = null
        leftPcmStream = null
        rightPcmStream = null
        mixedStream = null
        leftStream = null
        rightStream = null
        all.forEach { it?.close() }
    }

    /**
     * The stamp puts month, day, hour and minute before the file name. A backup made at 14:05 on 7
     * March moves the left file to "03-07 14-05左耳记录.txt". Two backups in the same minute produce
     * the same target names. The mixed file is moved whatever the two flags are.
     */
    fun backupRecords(backupLeft: Boolean, backupRight: Boolean) {
        val timeL = DateUtils.format(System.currentTimeMillis(), SimpleDateFormat("MM-dd HH-mm", Locale.getDefault()))
        if (backupLeft) {
            FileMover.move(leftPath, BaseApplication.historyDir + File.separator + timeL + leftFileName, cancelCheck)
        }
        if (backupRight) {
            FileMover.move(rightPath, BaseApplication.historyDir + File.separator + timeL + rightFileName, cancelCheck)
        }
        FileMover.move(mixedPath, BaseApplication.historyDir + File.separator + timeL + mixedFileName, cancelCheck)
    }
    /**
     * Uses the same minute stamp as backupRecords, so PCM and text backups made in the same minute
     * share a prefix. The flags choose which ear files move; nothing else is moved here.
     */
    fun backupPcm(backupLeft: Boolean, backupRight: Boolean) {
        val timeL = DateUtils.format(System.currentTimeMillis(), SimpleDateFormat("MM-dd HH-mm", Locale.getDefault()))
        if (backupLeft) {
            FileMover.move(leftPcmPath, BaseApplication.historyDir + File.separator + timeL + leftPcmName, cancelCheck)
        }
        if (backupRight) {
            FileMover.move(rightPcmPath, BaseApplication.historyDir + File.separator + timeL + rightPcmName, cancelCheck)
        }
    }

    /**
     * All nine algorithm files are moved whether or not test mode was on when openStreams ran.
     */
    fun backupAlgorithmFiles() {
        val timeL = DateUtils.format(System.currentTimeMillis(), SimpleDateFormat("MM-dd HH-mm", Locale.getDefault()))
        FileMover.move(alnaPath, BaseApplication.historyDir + File.separator + timeL + alnaPcmName, cancelCheck)
        FileMover.move(alnsPath, BaseApplication.historyDir + File.separator + timeL + alnsPcmName, cancelCheck)
        FileMover.move(alsPath, BaseApplication.historyDir + File.separator + timeL + alsPcmName, cancelCheck)
        FileMover.move(arnaPath, BaseApplication.historyDir + File.separator + timeL + arnaPcmName, cancelCheck)
        FileMover.move(arnsPath, BaseApplication.historyDir + File.separator + timeL + arnsPcmName, cancelCheck)
        FileMover.move(arsPath, BaseApplication.historyDir + File.separator + timeL + arsPcmName, cancelCheck)
        FileMover.move(ahlPath, BaseApplication.historyDir + File.separator + timeL + ahlPcmName, cancelCheck)
        FileMover.move(ahrPath, BaseApplication.historyDir + File.separator + timeL + ahrPcmName, cancelCheck)
        FileMover.move(hhPath, BaseApplication.historyDir + File.separator + timeL + hhPcmName, cancelCheck)
        // mdWriter is non-null only when m.md existed at the time openStreams ran, until close.
        if (mdWriter != null) {
            FileMover.move(mdPath, BaseApplication.historyDir + File.separator + timeL + mdFileName, cancelCheck)
        }
    }

    @Synchronized
    fun writeLog(bean: LogMessage) {
        // Returns silently unless m.md existed when openStreams last ran in test mode and close
        // has not run since.
        if (mdWriter == null) {
            return
        }
        // Each entry is one CRLF-terminated line such as "14:05:09:123 : tag / msg".
        val time = DateUtils.format(System.currentTimeMillis(), SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()))
        val itemLog = time + " : " + bean.tag + " / " + bean.msg + "\r\n"
        mdWriter!!.write(itemLog)
        // Flushing after every entry puts each line on disk before the next write, without waiting
        // for close.
        mdWriter!!.flush()
    }
}
