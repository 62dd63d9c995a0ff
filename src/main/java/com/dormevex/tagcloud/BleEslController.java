/*
 * Finds electronic shelf labels over Bluetooth LE and writes label images to them. A label
 * advertises manufacturer data under MANUFACTURER_ID: PID (2 bytes), firmware major and minor
 * (1 byte each), battery in mV (2 bytes) and then its code in ASCII, all big-endian. A transfer
 * connects, asks for a larger MTU, finds SERVICE_UUID and turns on notifications of its control
 * characteristic, then writes START (0x01 and the payload length, 4 bytes) to the control
 * characteristic, the payload in MTU-sized chunks to the data characteristic and END (0x02) to the
 * control characteristic. The label answers with one notification: 0x00, battery in mV (2 bytes)
 * and its firmware version in ASCII when the image is shown, or 0x01 and a UTF-8 message. Every
 * listener call runs on the main thread.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Holds at most one scan and one transfer at a time. Bluetooth callbacks arrive off the main
 * thread and are re-posted to it before they touch this state.
 */
final class BleEslController {
    static final int MANUFACTURER_ID = 0xFFFF;
    static final UUID SERVICE_UUID = UUID.fromString("7e510001-9c3a-4f5b-8d2e-6a1b0c4d3e2f");
    static final UUID CONTROL_UUID = UUID.fromString("7e510002-9c3a-4f5b-8d2e-6a1b0c4d3e2f");
    static final UUID DATA_UUID = UUID.fromString("7e510003-9c3a-4f5b-8d2e-6a1b0c4d3e2f");
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on
     * notifications of the control characteristic.
     */
    static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte FRAME_START = 0x01;
    static final byte FRAME_END = 0x02;
    /**
     * A scan stops itself after 10 s. The 60 s transfer limit covers everything from connect to
     * the label's answer.
     */
    static final long SCAN_MILLIS = 10000L;
    static final long TRANSFER_MILLIS = 60000L;

    /**
     * Filled by parse; address identifies a label for scan deduplication and for connecting.
     */
    static final class DeviceInfo {
        String address = "";
        String code = "";
        String advertisedName = "";
        String advertisedPid = "";
        String advertisedVersion = "";
        int rssi;
        int advertisedBatteryMillivolts;
    }

    interface ScanListener {
        void onScanState(boolean scanning);

        void onDevice(DeviceInfo info);

        void onError(String message);
    }

    interface TransferListener {
        void onStage(String stage, int percent);

        /**
         * firmwareVersion is what the label reports after showing the image; it may be blank.
         */
        void onComplete(int batteryMillivolts, String firmwareVersion);

        void onError(String message);
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private ScanListener scanListener;
    /**
     * The identity of the current callback marks the current scan; posted work from an older
     * callback compares against it and does nothing.
     */
    private ScanCallback scanCallback;
    /**
     * Non-null while a transfer runs; start refuses a second one and finish clears it.
     */
    private Transfer transfer;

    BleEslController(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter is null when there is no Bluetooth service, and both availability checks then
        // return false.
        adapter = manager == null ? null : manager.getAdapter();
    }

    boolean isBluetoothAvailable() {
        return adapter != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    boolean isBluetoothEnabled() {
        // Without the Bluetooth permission isEnabled throws SecurityException, which is reported
        // as disabled.
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException denied) {
            return false;
        }
    }

    /**
     * Replaces any running scan without telling its listener, reports each label once, and ends
     * with onScanState(false) after SCAN_MILLIS, or with onError.
     */
    void startScan(ScanListener listener) {
        endScan();
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            // Errors are posted rather than called directly, so the listener always runs later on
            // the main thread.
            main.post(() -> listener.onError("蓝牙未开启"));
            return;
        }
        // A fresh set per scan, so the same label is reported once per scan and again in the next
        // one.
        Set<String> seen = new HashSet<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // parse runs on the scan thread; an advertisement that is not a label gives null
                // and is dropped there.
                DeviceInfo info = parse(result);
                if (info == null) return;
                main.post(() -> {
                    if (scanCallback == this && seen.add(info.address)) listener.onDevice(info);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                main.post(() -> {
                    if (scanCallback != this) return;
                    endScan();
                    listener.onError("蓝牙扫描失败（" + errorCode + "）");
                });
            }
        };
        scanListener = listener;
        scanCallback = callback;
        try {
            // No filter is passed, so every advertisement arrives and parse does the filtering.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
        } catch (SecurityException denied) {
            endScan();
            main.post(() -> listener.onError("缺少蓝牙权限"));
            return;
        }
        // Skipped if the scan was stopped or replaced before this runs.
        main.post(() -> {
            if (scanCallback == callback) listener.onScanState(true);
        });
        // The timer is tied to this callback, so the timer of a replaced scan finds another
        // callback and does nothing.
        main.postDelayed(() -> {
            if (scanCallback == callback) stopScan();
        }, SCAN_MILLIS);
    }

    /**
     * Stops a running scan and tells its listener onScanState(false); does nothing otherwise.
     */
    void stopScan() {
        ScanListener listener = scanListener;
        // The listener is read before endScan clears it.
        if (endScan() && listener != null) listener.onScanState(false);
    }

    private boolean endScan() {
        ScanCallback callback = scanCallback;
        scanCallback = null;
        scanListener = null;
        // Returns false when nothing was running, which keeps stopScan silent.
        if (callback == null) return false;
        try {
            // adapter is non-null here, because a callback is stored only after isBluetoothEnabled
            // returned true.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(callback);
        } catch (SecurityException | IllegalStateException ignored) {
            // The adapter is off or the permission is gone, so the scan is over anyway.
        }
        return true;
    }

    /**
     * Example: data 12 34 01 05 0B B8 41 42 gives PID "1234", version "1.5", battery 0x0BB8 = 3000
     * mV and code "AB". At least 7 bytes are needed, leaving at least one byte of code, and a code
     * that is blank after trim is rejected.
     */
    static DeviceInfo parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data == null || data.length < 7) return null;
        DeviceInfo info = new DeviceInfo();
        info.address = result.getDevice().getAddress();
        info.advertisedPid = String.format(Locale.ROOT, "%04X", ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        info.advertisedVersion = (data[2] & 0xFF) + "." + (data[3] & 0xFF);
        info.advertisedBatteryMillivolts = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        info.code = new String(data, 6, data.length - 6, StandardCharsets.US_ASCII).trim();
        String name = record.getDeviceName();
        info.advertisedName = name == null ? "" : name;
        info.rssi = result.getRssi();
        return info.code.isEmpty() ? null : info;
    }

    /**
     * Writes a server-built command: its base64 value goes to the data characteristic of the
     * command's service.
     */
    void transfer(DeviceInfo device, CloudApiClient.Command command, TransferListener listener) {
        byte[] payload;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is reported
            // as bad image data.
            payload = Base64.decode(command.value, Base64.DEFAULT);
        } catch (IllegalArgumentException badValue) {
            main.post(() -> listener.onError("刷新图像数据无效"));
            return;
        }
        start(device, UUID.fromString(command.serviceUuid), payload, listener);
    }

    void transferLocal(DeviceInfo device, byte[] payload, TransferListener listener) {
        start(device, SERVICE_UUID, payload, listener);
    }

    /**
     * Ends the scan without onScanState(false) and fails any running transfer; its listener gets
     * the error posted.
     */
    void close() {
        endScan();
        if (transfer != null) transfer.finish(null, 0, "蓝牙已关闭");
    }

    private void start(DeviceInfo device, UUID service, byte[] payload, TransferListener listener) {
        if (transfer != null) {
            main.post(() -> listener.onError("另一台价签正在传输"));
            return;
        }
        // transfer is set before connect, so that connect's own failures and every later callback
        // pass the transfer == this checks.
        transfer = new Transfer(service, payload, listener);
        transfer.connect(device.address);
    }

    /**
     * One connection and its write sequence. finish closes the connection before it reports, so
     * the next scan or transfer can start from the listener.
     */
    private final class Transfer extends BluetoothGattCallback {
        final UUID service;
        final byte[] payload;
        final TransferListener listener;
        /**
         * Posted by connect and removed by finish, so it fires only when the label never answers
         * within TRANSFER_MILLIS.
         */
        final Runnable timeout = () -> finish(null, 0, "价签无响应，传输超时");
        BluetoothGatt gatt;
        BluetoothGattCharacteristic control;
        BluetoothGattCharacteristic data;
        /**
         * 20 is the default 23-byte ATT MTU minus its 3-byte header and is used until onMtuChanged
         * reports a larger MTU.
         */
        int chunk = 20;
        /**
         * -1 means START has not been acknowledged yet; afterwards offset is the number of payload
         * bytes already written.
         */
        int offset = -1;
        boolean ended;

        Transfer(UUID service, byte[] payload, TransferListener listener) {
            this.service = service;
            this.payload = payload;
            this.listener = listener;
        }

        void connect(String address) {
            main.postDelayed(timeout, TRANSFER_MILLIS);
            stage("正在连接…", 5);
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                // autoConnect false makes a direct connection attempt over the LE transport.
                gatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) finish(null, 0, "无法连接价签");
            } catch (SecurityException | IllegalArgumentException | NullPointerException failed) {
                finish(null, 0, "无法连接价签");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (transfer != this) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    stage("正在准备传输…", 10);
                    // If the MTU request cannot be issued, discovery starts at once with 20-byte
                    // chunks; otherwise onMtuChanged starts it.
                    if (!call(() -> gatt.requestMtu(247))) call(() -> gatt.discoverServices());
                } else {
                    finish(null, 0, "价签连接已断开");
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> {
                if (transfer != this) return;
                // A failed MTU exchange keeps 20. For example, mtu 247 gives 244-byte chunks.
                if (status == BluetoothGatt.GATT_SUCCESS) chunk = Math.max(20, mtu - 3);
                if (!call(() -> gatt.discoverServices())) finish(null, 0, "无法读取价签服务");
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (transfer != this) return;
                // The service UUID may come from the server command, but the control and data
                // characteristics are always looked up by the fixed UUIDs.
                BluetoothGattService found = gatt.getService(service);
                control = found == null ? null : found.getCharacteristic(CONTROL_UUID);
                data = found == null ? null : found.getCharacteristic(DATA_UUID);
                BluetoothGattDescriptor notify = control == null ? null : control.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
                if (data == null || notify == null || !call(() -> gatt.setCharacteristicNotification(control, true))) {
                    finish(null, 0, "该设备不是受支持的 ESL 价签");
                    return;
                }
                byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                // From API 33 writeDescriptor takes the value and returns a status code; before
                // that the value is set on the descriptor and a boolean is returned.
                if (!call(() -> Build.VERSION.SDK_INT >= 33
                        ? gatt.writeDescriptor(notify, enable) == BluetoothGatt.GATT_SUCCESS
                        : notify.setValue(enable) && gatt.writeDescriptor(notify))) {
                    finish(null, 0, "无法订阅价签通知");
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                // Writing the descriptor is the last setup step, so its callback sends START.
                // Example: a 48004-byte payload gives 01 00 00 BB 84.
                if (transfer != this) return;
                stage("正在传输图像…", 15);
                int length = payload.length;
                write(control, new byte[]{FRAME_START, (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
            });
        }

        /**
         * Each acknowledged write triggers the next one: START, then each chunk, then END; the
         * acknowledgement of END does nothing and the label's notification ends the transfer.
         * Example: 600 bytes in 244-byte chunks report 45, 76 and 90 percent.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                if (transfer != this) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(null, 0, "写入价签失败（" + status + "）");
                } else if (offset < 0 || offset < payload.length) {
                    offset = Math.max(offset, 0);
                    int end = Math.min(payload.length, offset + chunk);
                    byte[] part = Arrays.copyOfRange(payload, offset, end);
                    offset = end;
                    stage("正在传输图像…", 15 + 75 * offset / Math.max(1, payload.length));
                    write(data, part);
                } else if (!ended) {
                    ended = true;
                    stage("等待价签刷新…", 95);
                    write(control, new byte[]{FRAME_END});
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            main.post(() -> answered(value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // On API 33 and later the overload that carries the value handles answers, so acting
            // only below 33 keeps an answer from being handled twice. The value is read before
            // posting, so the task keeps these bytes.
            if (Build.VERSION.SDK_INT < 33) {
                byte[] value = characteristic.getValue();
                main.post(() -> answered(value));
            }
        }

        private void answered(byte[] value) {
            if (transfer != this || value == null || value.length == 0) return;
            // Example: 00 0E 10 32 2E 31 gives 3600 mV and firmware "2.1". A status 0 shorter than
            // 3 bytes falls into the error branch.
            if (value[0] == 0 && value.length >= 3) {
                int battery = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
                stage("刷新完成", 100);
                finish(new String(value, 3, value.length - 3, StandardCharsets.US_ASCII).trim(), battery, null);
            } else {
                String message = new String(value, 1, value.length - 1, StandardCharsets.UTF_8).trim();
                finish(null, 0, message.isEmpty() ? "价签拒绝了图像" : message);
            }
        }

        @SuppressWarnings("deprecation")
        private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
            boolean sent = call(() -> Build.VERSION.SDK_INT >= 33
                    ? gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                    : characteristic.setValue(value) && gatt.writeCharacteristic(characteristic));
            // A write that cannot be queued ends the transfer, because no write callback would
            // follow to continue it.
            if (!sent) finish(null, 0, "写入价签失败");
        }

        private void stage(String text, int percent) {
            listener.onStage(text, percent);
        }

        /**
         * Ends the transfer once: closes the connection, then reports completion when error is
         * null, or the error.
         */
        void finish(String firmware, int battery, String error) {
            // Runs once: the timeout, stale callbacks and close all find transfer != this
            // afterwards.
            if (transfer != this) return;
            transfer = null;
            main.removeCallbacks(timeout);
            if (gatt != null) {
                call(() -> {
                    gatt.disconnect();
                    gatt.close();
                    return true;
                });
            }
            // Posting means the listener never runs inside the callback or method that ended the
            // transfer.
            main.post(() -> {
                if (error == null) listener.onComplete(battery, firmware);
                else listener.onError(error);
            });
        }
    }

    private interface GattCall {
        boolean run();
    }

    /**
     * Turns a SecurityException from a missing Bluetooth permission into false, so each step's own
     * failure branch handles it.
     */
    private static boolean call(GattCall action) {
        try {
            return action.run();
        } catch (SecurityException denied) {
            return false;
        }
    }
}
