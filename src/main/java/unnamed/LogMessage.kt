/*
 * Holds a tag and a message, which only its constructor can set.
 */
package unnamed

//日志通知
class LogMessage {
    var tag: String
        private set
    var msg: String
        private set

    constructor(tag: String, msg: String) {
        this.tag = tag
        this.msg = msg
    }
}
