// Stand-in for FastBle's com.clj.fastble.BleManager (FastBle is not served), with FastBle's readable names.
// Bluetooth support and on/off go to Android's BluetoothAdapter. There is no radio here, so the devices are the
// earpieces registered with register(FakeEarpiece): scans find them (by the scan rule, for the rule's time), connects
// reach them (an unknown MAC times out), and writes, reads and notifications go to their characteristics.
// Every callback is delivered on the main thread, as FastBle does.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final String TAG = "FastBle";
    /** How long a registered earpiece takes to answer a connect. */
    private static final long ANSWER_MILLIS = 100;

    private static final BleManager INSTANCE = new BleManager();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** One GATT link to an earpiece. */
    private static class Link {
        final BleDevice device;
        final BluetoothGatt gatt;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifies = new ConcurrentHashMap<>();

        Link(BleDevice device, BluetoothGatt gatt, BleGattCallback callback) {
            this.device = device;
            this.gatt = gatt;
            this.callback = callback;
        }
    }

    private Application context;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private int splitWriteNum = 20;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private final Map<String, FakeEarpiece> earpieces = new ConcurrentHashMap<>();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /**
     * Kept as FastBle keeps it: FastBle retries a connect only after a GATT error, which the stand-in earpieces never
     * give (an earpiece that is not there times out, and a timeout is not retried).
     */
    public BleManager setReConnectCount(int count, long interval) {
        // FastBle also caps the count at 10 and raises a negative interval to 0; this stub stores
        // both as given.
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        // FastBle turns a zero or negative time into 100 ms; this stub keeps it, so an unanswered
        // connect then fails almost at once.
        connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    /** Bytes per packet of a split write. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    // ---------------------------------------------------------------- the adapter

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isSupportBle() {
        return context != null && adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    // ---------------------------------------------------------------- the earpieces in range

    public void register(FakeEarpiece earpiece) {
        earpieces.put(earpiece.getMac(), earpiece);
        final BleScanCallback callback = scanCallback;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    report(callback, earpiece);
                }
            });
        }
    }

    /** The earpiece leaves: its link, if any, drops. */
    public void unregister(FakeEarpiece earpiece) {
        linkLost(earpiece);
        earpieces.remove(earpiece.getMac());
    }

    private FakeEarpiece find(String mac) {
        return mac == null ? null : earpieces.get(mac.toUpperCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- scan

    public void scan(final BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        if (!isBlueEnable() || scanCallback != null) {
            log("scan refused: Bluetooth off or already scanning");
            // Both refusals are posted here, while FastBle calls onScanStarted(false) straight
            // away on the caller's thread.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
                for (FakeEarpiece earpiece : earpieces.values()) {
                    report(callback, earpiece);
                }
            }
        });
        handler().postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback != null) {
            handler().removeCallbacks(scanTimeout);
            finishScan();
        }
    }

    private void finishScan() {
        final BleScanCallback callback = scanCallback;
        final List<BleDevice> results = scanResults;
        scanCallback = null;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanFinished(results);
                }
            });
        }
    }

    /** An advert of a free (not connected) earpiece reaches the scan if the scan rule lets it through. */
    private void report(BleScanCallback callback, FakeEarpiece earpiece) {
        if (callback != scanCallback || links.containsKey(earpiece.getMac()) || !matches(earpiece)) {
            return;
        }
        BleDevice device = earpiece.toBleDevice();
        callback.onLeScan(device);
        for (BleDevice found : scanResults) {
            if (found.getMac().equals(device.getMac())) {
                return;
            }
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    private boolean matches(FakeEarpiece earpiece) {
        UUID[] services = scanRule.getServiceUuids();
        if (services != null && services.length > 0
                && !Arrays.asList(services).contains(UUID.fromString(FakeEarpiece.SERVICE))) {
            return false;
        }
        String mac = scanRule.getDeviceMac();
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(earpiece.getMac())) {
            return false;
        }
        String[] names = scanRule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        String name = earpiece.getName() == null ? "" : earpiece.getName();
        for (String wanted : names) {
            if (wanted != null && (scanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- connection

    public BleDevice connect(String mac, BleGattCallback callback) {
        // The MAC is upper-cased here before getRemoteDevice. FastBle passes it as given, and
        // Android's getRemoteDevice rejects a lowercase address.
        return connect(new BleDevice(adapter().getRemoteDevice(mac.toUpperCase(Locale.ROOT)), null, 0, null), callback);
    }

    /**
     * FastBle's connect returns the BluetoothGatt it opens and reports a null device through
     * onConnectFail. This stub returns the BleDevice and has no null check, so a null device
     * throws once Bluetooth is on.
     */
    public BleDevice connect(final BleDevice device, final BleGattCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        if (!isBlueEnable()) {
            // Posted here, while FastBle calls onConnectFail at once on the caller's thread.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
                }
            });
            return null;
        }
        callback.onStartConnect();
        final boolean answering = find(device.getMac()) != null;
        log("connect " + device.getMac() + (answering ? "" : ": no answer"));
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FakeEarpiece earpiece = find(device.getMac());
                if (answering && earpiece != null) {
                    BleDevice connected = earpiece.toBleDevice();
                    BluetoothGatt gatt = connected.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
                    });
                    links.put(earpiece.getMac(), new Link(connected, gatt, callback));
                    callback.onConnectSuccess(connected, gatt, BluetoothGatt.GATT_SUCCESS);
                } else {
                    callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }
        }, answering ? ANSWER_MILLIS : connectOverTime);
        return device;
    }

    public boolean isConnected(BleDevice device) {
        return link(device) != null;
    }

    /** The app ends the link; its callback hears onDisConnected(true, ...). */
    public void disconnect(BleDevice device) {
        final Link link = device == null ? null : links.remove(device.getMac());
        if (link != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    link.callback.onDisConnected(true, link.device, link.gatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
        }
    }

    /** Ends the scan and drops every link; each link's callback hears of it, as on disconnect. */
    public void destroy() {
        cancelScan();
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    void linkLost(FakeEarpiece earpiece) {
        final Link link = links.remove(earpiece.getMac());
        if (link != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    link.callback.onDisConnected(false, link.device, link.gatt, 8);
                }
            });
        }
    }

    private Link link(BleDevice device) {
        return device == null ? null : links.get(device.getMac());
    }

    // ---------------------------------------------------------------- characteristics

    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        write(device, serviceUuid, writeUuid, data, true, callback);
    }

    /** split: data longer than the split size goes as several packets, each reported by onWriteSuccess. */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, boolean split,
                      final BleWriteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleWriteCallback can not be Null!");
        }
        BleException error = data == null ? other("the data to be written is empty") : check(device, serviceUuid, writeUuid);
        if (error != null) {
            failWrite(callback, error);
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        int size = split ? splitWriteNum : Math.max(data.length, 1);
        for (int from = 0; from < data.length || packets.isEmpty(); from += size) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        writePacket(device, serviceUuid, writeUuid, packets, 0, callback);
    }

    private void writePacket(final BleDevice device, final String serviceUuid, final String writeUuid,
                             final List<byte[]> packets, final int index, final BleWriteCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                BleException error = check(device, serviceUuid, writeUuid);
                if (error != null) {
                    callback.onWriteFailure(error);
                    return;
                }
                byte[] packet = packets.get(index);
                find(device.getMac()).received(writeUuid, packet);
                callback.onWriteSuccess(index + 1, packets.size(), packet);
                if (index + 1 < packets.size()) {
                    writePacket(device, serviceUuid, writeUuid, packets, index + 1, callback);
                }
            }
        });
    }

    private void failWrite(final BleWriteCallback callback, final BleException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(error);
            }
        });
    }

    /** A characteristic without a value gets no answer: the read fails after the operate timeout. */
    public void read(final BleDevice device, String serviceUuid, String readUuid, final BleReadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleReadCallback can not be Null!");
        }
        final BleException error = check(device, serviceUuid, readUuid);
        final byte[] value = error == null ? find(device.getMac()).value(readUuid) : null;
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onReadFailure(error);
                } else if (value == null) {
                    callback.onReadFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                } else {
                    callback.onReadSuccess(value);
                }
            }
        }, error == null && value == null ? operateTimeout : 0);
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleNotifyCallback can not be Null!");
        }
        final BleException error = check(device, serviceUuid, notifyUuid);
        Link link = link(device);
        if (error == null && link != null) {
            link.notifies.put(FakeEarpiece.key(notifyUuid), callback);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onNotifyFailure(error);
                } else {
                    callback.onNotifySuccess();
                }
            }
        });
    }

    boolean deliver(FakeEarpiece earpiece, String uuid, final byte[] data) {
        Link link = links.get(earpiece.getMac());
        final BleNotifyCallback callback = link == null ? null : link.notifies.get(uuid);
        if (callback == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onCharacteristicChanged(data);
            }
        });
        return true;
    }

    /** Why an operation on the device's characteristic cannot be done, or null. */
    private BleException check(BleDevice device, String serviceUuid, String uuid) {
        FakeEarpiece earpiece = device == null ? null : find(device.getMac());
        if (link(device) == null || earpiece == null) {
            return other("This device not connect!");
        }
        if (!earpiece.hasCharacteristic(serviceUuid, uuid)) {
            return other("this characteristic not support " + uuid);
        }
        return null;
    }

    private static BleException other(String description) {
        return new BleException(BleException.ERROR_CODE_OTHER, description);
    }

    // ---------------------------------------------------------------- main thread

    private Handler mainHandler;

    private synchronized Handler handler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void post(Runnable runnable) {
        handler().post(runnable);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
