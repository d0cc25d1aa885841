// Stand-in for AndroidUtilCode's FileUtils (renamed FileMover): listFilesInDir, deleteAllInDir (clearDir)
// and move with a cancel check.
package unnamed

import java.io.File

object FileMover {

    interface Canceller {
        fun isCancelled(): Boolean
    }

    /** The files and folders directly in dir; empty when dir is not a folder. */
    fun listFilesInDir(dir: String): List<File> = File(dir).listFiles()?.toList() ?: emptyList()

    /** Deletes everything inside dir and keeps dir itself; true when all of it is gone. */
    fun clearDir(dir: String): Boolean {
        val files = File(dir).listFiles() ?: return File(dir).isDirectory || !File(dir).exists()
        return files.map { it.deleteRecursively() }.all { it }
    }

    /**
     * Moves the file or folder src to dest (replacing what is there), copying and then deleting when a
     * rename is not possible. Stops before changing anything once the canceller says so. True on success.
     */
    fun move(src: String, dest: String, canceller: Canceller): Boolean {
        val from = File(src)
        val to = File(dest)
        if (!from.exists() || from.absolutePath == to.absolutePath || canceller.isCancelled()) return false
        to.parentFile?.mkdirs()
        if (to.exists() && !to.deleteRecursively()) return false
        if (from.renameTo(to)) return true
        return from.copyRecursively(to, true) && from.deleteRecursively()
    }
}
