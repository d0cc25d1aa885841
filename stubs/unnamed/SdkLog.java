// Stand-in for the Bugly SDK's internal log helper.
package unnamed;

import android.util.Log;

public class SdkLog {
    public static final String TAG = "SdkCore";

    /** Logs the error when the SDK log is on; true when it was logged here. */
    public static boolean error(Throwable t) {
        if (!SdkCore.logEnabled) {
            return false;
        }
        Log.e(TAG, "error", t);
        return true;
    }
}
