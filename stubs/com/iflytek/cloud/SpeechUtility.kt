// Stand-in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechUtility (vendor speech SDK, not rebuilt):
// it only records that the SDK was initialised and with which parameters.
package com.iflytek.cloud

import android.content.Context

class SpeechUtility private constructor(val context: Context, val params: String) {

    companion object {
        private var utility: SpeechUtility? = null

        @JvmStatic
        fun createUtility(context: Context, params: String): SpeechUtility {
            utility = SpeechUtility(context, params)
            return utility!!
        }

        /** The utility made by createUtility, or null while the SDK is not initialised. */
        @JvmStatic
        fun getUtility(): SpeechUtility? = utility
    }
}
