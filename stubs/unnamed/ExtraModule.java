// Stand-in for the Bugly SDK's upgrade module (not rebuilt): like DefaultModule it owns no tables and
// only keeps the context and configuration it was initialised with.
package unnamed;

public class ExtraModule extends DefaultModule {
    private static final ExtraModule instance = new ExtraModule();

    public static ExtraModule getInstance() {
        return instance;
    }
}
