// Stand-in for the translator earpiece itself (a Bluetooth device, not rebuilt). The BleManager stand-in scans,
// connects to and talks to the earpieces registered with it (BleManager.register) by the start and by tests.
// An earpiece advertises the app's marker 0c791490 and its side, has the GATT table the app uses (service 0xAC50,
// characteristics 0xAC51..0xAC58), accepts and records writes, answers reads with the values its caller set, and
// sends only the notifications its caller pushes (audio, button, battery, cache status): no script of its own.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FakeEarpiece {

    public static final String SERVICE = uuid(0x50);
    /** The DFU service (0xFE59) and its packet characteristic: firmware uploads are written there. */
    public static final String DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb";
    public static final String DFU_PACKET = "8ec90002-f315-4f60-9fb8-838830daea50";

    private final String mac;
    private final String name;
    private final boolean left;
    private final int rssi;
    private final Map<String, byte[]> values = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> writes = new ConcurrentHashMap<>();
    private final Map<String, Integer> reads = new ConcurrentHashMap<>();

    /** mac as Android writes it ("AA:BB:CC:DD:EE:01"); left selects the side digit of the advert. */
    public FakeEarpiece(String mac, String name, boolean left, int rssi) {
        this.mac = mac.toUpperCase(Locale.ROOT);
        this.name = name;
        this.left = left;
        this.rssi = rssi;
    }

    /** The 128-bit form of a 16-bit Bluetooth UUID 0xACxx. */
    static String uuid(int shortUuid) {
        return String.format(Locale.ROOT, "0000ac%02x-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public boolean isLeft() {
        return left;
    }

    /**
     * The advert: flags, the 16-bit service 0xAC50, then manufacturer data holding the marker 0c 79 14 90, the six
     * MAC bytes, two reserved bytes and the side byte (0 left, 1 right) twelve bytes after the marker's start.
     */
    public byte[] scanRecord() {
        byte[] record = new byte[3 + 4 + 15];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;
        record[i++] = 3; record[i++] = 0x03; record[i++] = 0x50; record[i++] = (byte) 0xac;
        record[i++] = 14; record[i++] = (byte) 0xff;
        record[i++] = 0x0c; record[i++] = 0x79; record[i++] = 0x14; record[i++] = (byte) 0x90;
        for (String part : mac.split(":")) {
            record[i++] = (byte) Integer.parseInt(part, 16);
        }
        i += 2;
        record[i] = (byte) (left ? 0 : 1);
        return record;
    }

    /** The value a read of the characteristic answers; without one a read gets no answer. */
    public void setValue(String uuid, byte[] value) {
        values.put(key(uuid), value);
    }

    /** Every packet written to the characteristic so far, oldest first. */
    public List<byte[]> writes(String uuid) {
        List<byte[]> list = writes.get(key(uuid));
        return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
    }

    /** How many reads of the characteristic the earpiece got so far. */
    public int reads(String uuid) {
        Integer count = reads.get(key(uuid));
        return count == null ? 0 : count;
    }

    /** Sends a notification on the characteristic; false when the app has not subscribed to it (or no link). */
    public boolean notify(String uuid, byte[] data) {
        return BleManager.getInstance().deliver(this, key(uuid), data);
    }

    /** The earpiece goes out of range: a connected app sees the link drop. */
    public void dropLink() {
        BleManager.getInstance().linkLost(this);
    }

    boolean hasCharacteristic(String service, String uuid) {
        if (service != null && uuid != null && DFU_SERVICE.equals(key(service)) && DFU_PACKET.equals(key(uuid))) {
            return true;
        }
        if (service == null || uuid == null || !SERVICE.equals(key(service))) {
            return false;
        }
        for (int c = 0x51; c <= 0x58; c++) {
            if (uuid(c).equals(key(uuid))) {
                return true;
            }
        }
        return false;
    }

    byte[] value(String uuid) {
        reads.merge(key(uuid), 1, Integer::sum);
        byte[] value = values.get(key(uuid));
        return value == null ? null : value.clone();
    }

    void received(String uuid, byte[] packet) {
        List<byte[]> list = writes.get(key(uuid));
        if (list == null) {
            list = java.util.Collections.synchronizedList(new ArrayList<byte[]>());
            writes.put(key(uuid), list);
        }
        list.add(packet);
    }

    BleDevice toBleDevice() {
        return new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), name, rssi, scanRecord());
    }

    static String key(String uuid) {
        return uuid.toLowerCase(Locale.ROOT);
    }
}
