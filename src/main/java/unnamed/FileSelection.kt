package unnamed

import java.io.File

/**@description 文件选择*/
class FileSelection {
    /**
     * Starts with no file at index 0, and ready is false.
     */
    var file: File? = null
    var index = 0
    var ready = false // false 未选择状态、 True 选择状态
}
