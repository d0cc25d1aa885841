/*
 * Pairs a DeviceInfo with an enabled flag that starts false.
 */
package unnamed;

public class WrappedItem {
    public boolean enabled = false;
    public DeviceInfo delegate;
    public WrappedItem(DeviceInfo delegate) {
        this.delegate = delegate;
    }
}
