/*
 * Checks that, with the "test" setting on and m.md present in the history directory, a line logged
 * through AudioLogger ends up in the backup made by backupAlgorithmFiles. The line has the form
 * "hh:mm:ss:mmm : tag / message", followed by CRLF.
 */
package unnamed

import com.melvilor.abtrans.BaseApplication
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioLoggerTest {

    @Test
    fun testModeLogLinesAreInTheBackedUpLogFile() {
        AppSettings.getInstance().put("test", true)
        File(BaseApplication.historyDir).mkdirs()
        File(BaseApplication.historyDir, "m.md").createNewFile()//m.md 已存在时才写日志
        val logger = AudioLogger()
        logger.openStreams()
        logger.writeLog(LogMessage("net", "ok"))
        logger.backupAlgorithmFiles()
        // The backup is the one file whose name ends in "m.md" but is not m.md itself. single()
        // fails if there is none or more than one.
        val backup = File(BaseApplication.historyDir).listFiles()!!.single { it.name.endsWith("m.md") && it.name != "m.md" }
        val text = backup.readText()
        // The whole text must match, so the file holds exactly that one line.
        assertTrue(text, Regex("\\d\\d:\\d\\d:\\d\\d:\\d{3} : net / ok\r\n").matches(text))
    }
}
