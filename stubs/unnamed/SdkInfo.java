// Stand-in for the Bugly SDK's defaults holder (report host, path prefix, storage folder).
package unnamed;

public class SdkInfo {
    private static final SdkInfo instance = new SdkInfo();
    public String host;
    public String pathPrefix;
    public String storageDir;

    public static SdkInfo getInstance() {
        return instance;
    }
}
