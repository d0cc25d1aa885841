// Stand-in for FastBle's com.clj.fastble.data.BleDevice (FastBle is not served): a remote device as a scan or a
// connection reports it.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        // This stub returns the name passed in, falling back to the device's; FastBle's BleDevice
        // takes the name from the device only.
        return name != null ? name : device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return "BleDevice { mac=" + getMac() + ", name=" + name + ", rssi=" + rssi + "}";
    }
}
