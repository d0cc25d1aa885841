// Stand-in for FastBle's com.clj.fastble.callback.BleNotifyCallback (FastBle is not served).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    /** The subscription to the characteristic is in place. */
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** The device sent a notification on the characteristic. */
    public abstract void onCharacteristicChanged(byte[] data);
}
