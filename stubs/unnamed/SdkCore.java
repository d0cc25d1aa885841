// Stand-in for the Bugly crash-report/upgrade SDK core (the SDK is not rebuilt): it keeps the registered
// modules and, on init, hands each of them the context and configuration.
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SdkCore {
    public static boolean logEnabled = false;
    public static String appId;
    public static boolean debug;
    private static final List<TableUpgrader> modules = new ArrayList<>();

    public static synchronized void register(TableUpgrader module) {
        if (!modules.contains(module)) {
            modules.add(module);
        }
    }

    public static synchronized void init(Context context, String appId, boolean debug, RequestConfig config) {
        SdkCore.appId = appId;
        SdkCore.debug = debug;
        if (SdkInfo.getInstance().storageDir == null) {
            SdkInfo.getInstance().storageDir = context.getDir("sdk", Context.MODE_PRIVATE).getAbsolutePath();
        }
        for (TableUpgrader module : modules) {
            module.initialize(context, false, config);
        }
    }
}
