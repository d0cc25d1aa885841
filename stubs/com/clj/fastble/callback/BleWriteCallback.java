// Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback (FastBle is not served).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    /** One packet was written: packet current of total (a split write reports each packet). */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
