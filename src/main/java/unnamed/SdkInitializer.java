/*
 * Starts the SDK once per process. It converts the context to an application context, then
 * registers the DefaultModule and ExtraModule singletons with SdkCore. Next it copies logEnabled,
 * so that flag must be set before init. Finally it calls SdkCore.init.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * 初始化
 */
public class SdkInitializer {
    //log
    public static boolean logEnabled = true;
    //AppContext
    public static Context appContext;
    //是否初始化过
    private static boolean initialized = false;

    /**
     * Passes null as the config.
     */
    public static void init(Context context, String appId, boolean debug) {
        init(context, appId, debug, null);
    }

    /**
     * 初始化，只执行一次。
     * @param context Context
     * @param appId 应用id
     * @param debug debug
     * @param config 配置
     */
    public static synchronized void init(Context context, String appId, boolean debug, RequestConfig config) {
        if (initialized) {
            return;
        }
        // The flag is set before the context check. So a call whose context converts to null still
        // marks the SDK as started, logs an error, and later calls return at once.
        initialized = true;

        appContext = ContextUtils.toAppContext(context);
        if (appContext == null) {
            Log.e(SdkLog.TAG, "init arg 'context' should not be null!");
            return;
        }

        // 注册模块
        SdkCore.register(DefaultModule.getInstance());
        SdkCore.register(ExtraModule.getInstance());

        // 日志开关
        SdkCore.logEnabled = logEnabled;

        SdkCore.init(appContext,appId, debug, config);
    }
}
