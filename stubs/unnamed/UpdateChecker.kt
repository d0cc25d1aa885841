// Stand-in for the Bugly upgrade SDK's Beta.checkUpgrade (renamed UpdateChecker): the upgrade server is
// not rebuilt, so every check finds no newer version, which a manual, non-silent check tells the user.
package unnamed

import com.melvilor.abtrans.R

object UpdateChecker {

    fun check(isManual: Boolean, isSilence: Boolean) {
        if (isManual && !isSilence) {
            DebugLog.show(AppComponents.getInstance().app.getString(R.string.str_set_no_update))
        }
    }
}
