/*
 * A first-in, first-out queue of byte arrays whose methods synchronize on the instance, so one
 * thread can append while another removes from the head.
 */
package unnamed

import java.util.LinkedList

/**
 * 分段 队列
 * 每段数据是由很多段40字节
 */
open class ByteChunkQueue {

    private val queue: LinkedList<ByteArray> = LinkedList()

    var isEnabled = true//按下时先写入开始提示音


    //尾部添加
    @Synchronized
    fun addAll(datas: ArrayList<ByteArray>) {
        val length = datas.size
        for (i in 0 until length) {
            queue.add(datas[i])
        }
    }

    //移除头
    @Synchronized
    fun poll(): ByteArray {
        // Throws NoSuchElementException when the queue is empty, so check isEmpty first.
        return queue.removeFirst()
    }

    @Synchronized
    fun isEmpty(): Boolean {
        return queue.isEmpty()
    }


    @Synchronized
    fun sizeAt(i: Int): Int {
        // Counts whole 40-byte segments by integer division: 100 bytes gives 2.
        return queue[i].size / 40
    }

    @Synchronized
    fun clear(){
        queue.clear()
    }

    @Synchronized
    fun size():Int{
        return queue.size
    }

}
