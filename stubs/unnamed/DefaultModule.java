// Stand-in for the Bugly SDK's crash-report module (not rebuilt): it owns no tables and only keeps the
// context and configuration it was initialised with.
package unnamed;

import android.content.Context;

public class DefaultModule extends TableUpgrader {
    private static final DefaultModule instance = new DefaultModule();
    public Context context;
    public RequestConfig config;

    public static DefaultModule getInstance() {
        return instance;
    }

    @Override
    public String[] getTableNames() {
        return null;
    }

    @Override
    public void initialize(Context context, boolean isUpgrade, RequestConfig config) {
        this.context = context;
        this.config = config;
    }
}
