package unnamed

import java.io.File

/**@description 文件选择*/
class FileSelection {
    /**
     * Starts with no file at progress 0, and started is false.
     */
    var file: File? = null
    var progress = 0//升级进度（百分比）
    var started = false // 是否已开始升级
}
