// Stand-in for the Bugly SDK's context helper.
package unnamed;

import android.content.Context;

public class ContextUtils {

    /** The application context of context; context itself if it has none; null for null. */
    public static Context toAppContext(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }
}
