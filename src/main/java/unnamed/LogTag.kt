/*
 * Gates log messages on the isEnabled flag and the "log" setting from AppSettings, then posts each
 * tag and message as a LogMessage on the default EventBus.
 */
package unnamed

import org.greenrobot.eventbus.EventBus

class LogTag {

    companion object {
        val isEnabled = true
        private const val tagNet = "#TAG_NET#"
        val tagCs1 = "#CS1#"
        val tagTran = "#Tran#"
        /**
         * Same text as tagCs1, so subscribers that filter by tag cannot tell the two apart.
         */
        val tagCs1Alt = "#CS1#"
        val tagQue = "#Que#"
        val tagBleError = "#BleError#"
        val tagError = "#Erro#"
        val tagHeart = "#Heart#"
        val tagDfu = "#TAG_Dfu#"
        val tagVad = "#TAG_VAD#"
        val tagSendPage = "#TAG_Send_Page#"
        val tagUpgrade = "#TAG_Upgrade#"
        val tagVolume = "#TAG_Volume#"
        val tag = "#TAG#"

        @JvmStatic
        fun log(tag: String, msg: String) {
            // Both checks must pass; if either is off, the message is dropped silently.
            if (!isEnabled) return
            if (!AppSettings.getInstance().isEnabled("log")) return
            EventBus.getDefault().post(LogMessage(tag, msg))
        }

    }


}
