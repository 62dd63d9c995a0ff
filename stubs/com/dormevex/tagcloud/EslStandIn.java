/*
 * Stand-in for a Bluetooth LE shelf label, met by the app's BleEslController through Robolectric's
 * Bluetooth shadows. A label advertises its code, PID, firmware version and battery in the layout
 * BleEslController reads, accepts a connection, offers the ESL service, and takes the START, data
 * and END writes. On END it decodes the image (BleLocalImageEncoder's layout) into its panel's
 * pixels and answers done with its battery and firmware, or an error when the image doesn't fit
 * its panel. phone() gives the phone a Bluetooth LE adapter, on or off.
 */
package com.dormevex.tagcloud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowBluetoothGatt;

final class EslStandIn {
    final String code;
    final String address;
    final int width;
    final int height;
    int batteryMillivolts = 2950;
    String firmware = "1.4";
    /** The panel's pixels after the last image it showed, null before any. */
    int[] pixels;
    int refreshes;
    /** False once the label has gone out of reach: it still was seen, but connections fail. */
    boolean inReach = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic control;

    EslStandIn(String code, String address, int width, int height) {
        this.code = code;
        this.address = address;
        this.width = width;
        this.height = height;
    }

    static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Gives the phone Bluetooth LE, switched on or off. */
    static void phone(Context context, boolean bluetoothOn) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(context)).setEnabled(bluetoothOn);
    }

    /** Puts the label within reach: it advertises and answers connections. */
    void placeNearby(Context context) {
        BluetoothDevice device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter(context).getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58, 0L));
    }

    private byte[] advertisement() {
        byte[] name = ("ESL-" + code).getBytes(StandardCharsets.US_ASCII);
        byte[] id = code.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(id.length + 9);
        out.write(0xFF);
        out.write(BleEslController.MANUFACTURER_ID & 0xFF);
        out.write(BleEslController.MANUFACTURER_ID >> 8);
        out.write(0x0A);
        out.write(0x21);
        out.write(1);
        out.write(4);
        out.write(batteryMillivolts >> 8);
        out.write(batteryMillivolts & 0xFF);
        out.write(id, 0, id.length);
        return out.toByteArray();
    }

    private void connected(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        if (!inReach) {
            main.post(() -> shadow.getGattCallback().onConnectionStateChange(connection, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BleEslController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control = new BluetoothGattCharacteristic(BleEslController.CONTROL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                onControl(value);
                return super.setValue(value);
            }
        };
        control.addDescriptor(new BluetoothGattDescriptor(BleEslController.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BleEslController.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.write(value, 0, value.length);
                return super.setValue(value);
            }
        };
        service.addCharacteristic(control);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        main.post(() -> shadow.getGattCallback().onConnectionStateChange(connection, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void onControl(byte[] value) {
        if (value.length > 0 && value[0] == BleEslController.FRAME_START) {
            received.reset();
        } else if (value.length > 0 && value[0] == BleEslController.FRAME_END) {
            byte[] answer = show(received.toByteArray());
            BluetoothGatt connection = gatt;
            main.post(() -> shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, control, answer));
        }
    }

    /** Decodes a payload onto the panel: 0x00, battery and firmware when shown, or 0x01 and why not. */
    private byte[] show(byte[] payload) {
        int w = payload.length < 4 ? 0 : ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        int h = payload.length < 4 ? 0 : ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        int stride = (w + 7) / 8 * 8 / 4;
        if (w != width || h != height || payload.length != 4 + stride * h) {
            return ("\u0001图像尺寸与屏幕不符（" + width + "×" + height + "）").getBytes(StandardCharsets.UTF_8);
        }
        int[] palette = {Color.BLACK, Color.RED, Color.WHITE, Color.YELLOW};
        int[] shown = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bits = payload[4 + y * stride + x / 4] >> (6 - (x % 4) * 2);
                shown[y * w + x] = palette[bits & 3];
            }
        }
        pixels = shown;
        refreshes++;
        byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[3 + version.length];
        answer[1] = (byte) (batteryMillivolts >> 8);
        answer[2] = (byte) batteryMillivolts;
        System.arraycopy(version, 0, answer, 3, version.length);
        return answer;
    }
}
