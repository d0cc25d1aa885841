// Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback (FastBle is not served).
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** A device matching the scan rule, reported once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /** Every advert received, before onScanning; callers override it when they want the raw adverts. */
    public void onLeScan(BleDevice bleDevice) {
    }
}
