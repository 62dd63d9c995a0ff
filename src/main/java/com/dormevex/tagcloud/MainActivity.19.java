/*
 * Keeps the phone's products, templates and tasks in step with a cloud service and drives
 * Bluetooth scanning of nearby ESL devices. A sync fires three independent downloads whose
 * callbacks merge server lists into the in-memory lists, save them locally and report to a shared
 * SyncState; the third one to report ends the sync. BLE work is gated by an availability check, a
 * runtime permission request (with the pending action kept in afterPermissionGranted) and a
 * Bluetooth-enable request. Activity results carry scanned barcodes back to a stored consumer and
 * picked images into the open template editor.
 */
package com.dormevex.tagcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Gray used for secondary text, such as the scan status line in the BLE picker dialog.
     */
    private final int muted = Color.rgb(87, 87, 87);

    private SharedPreferences preferences;
    /**
     * Name of the screen on display; finishSyncPart only redraws when this equals "dashboard".
     */
    private String currentScreen = "login";
    private String uiLanguage = "zh";
    private MobileApiClient api;
    private BleEslController ble;
    private MobileApiClient.Session session;
    private BleEslController.DeviceInfo selectedDevice;
    private CloudTemplateDocument cloudTemplateDocument;
    private NativeTemplateEditorView nativeTemplateEditor;
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();
    /**
     * Set while a sync is running and cleared by finishSyncPart once all three downloads have
     * reported.
     */
    private boolean syncing;
    private interface BarcodeValueConsumer {
        void onBarcode(String value);
    }
    /**
     * Consumer waiting for the barcode scanner result; set just before the scanner starts and
     * cleared when request 7302 returns, whatever the outcome.
     */
    private BarcodeValueConsumer pendingBarcodeConsumer;

    /**
     * Counters shared by the three download callbacks of a single sync; a separate instance per
     * sync keeps results from different runs apart.
     */
    private static final class SyncState {
        final boolean userInitiated;
        int finishedDownloads;
        int uploadedProducts;
        int failures;
        String firstError = "";

        SyncState(boolean userInitiated) {
            this.userInitiated = userInitiated;
        }

        /**
         * Every failure is counted, but only the first message is kept so the summary dialog shows
         * one concrete cause.
         */
        void fail(String message) {
            failures++;
            if (firstError.isBlank()) firstError = message;
        }
    }

    /**
     * The three requests run at once and each callback calls finishSyncPart exactly once, on
     * success or on error, so the counter always reaches three.
     */
    private void downloadCloudData(SyncState state) {
        api.getProducts(session, null, new MobileApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array != null) {
                    Map<String, Product> serverProducts = new LinkedHashMap<>();
                    Map<String, Product> existingProducts = new LinkedHashMap<>();
                    // Local products that are dirty or never confirmed by the server win over the
                    // server copy; every existing product is also indexed so that fields the
                    // server omits can be carried over.
                    for (Product product : products) {
                        existingProducts.put(product.code, product);
                        if (product.dirty || !product.serverKnown) serverProducts.put(product.code, product);
                    }
                    products.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        Product product = Product.fromServer(item);
                        // Removing the match from serverProducts means whatever remains afterwards
                        // are local-only edits the server did not return. For example, if local A
                        // is dirty and the server sends A and B, the list becomes the local A
                        // followed by the server B.
                        Product localProduct = serverProducts.remove(product.code);
                        if (localProduct == null) {
                            product.keepUnavailableFields(existingProducts.get(product.code));
                            products.add(product);
                        } else {
                            products.add(localProduct);
                        }
                    }
                    // Unsent local products go to the front. Clean local products that the server
                    // no longer lists are dropped, because the list was cleared above.
                    products.addAll(0, serverProducts.values());
                    saveLocalData();
                }
                finishSyncPart(state);
            }
            @Override public void onError(String message) { state.fail("下载商品：" + message); finishSyncPart(state); }
        });
        api.getTemplates(session, new MobileApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array != null) {
                    // Locally designed templates survive every sync, while cloud templates are
                    // rebuilt from scratch each time.
                    List<TemplateModel> localTemplates = new ArrayList<>();
                    for (TemplateModel template : templates) {
                        if (template.localDesign) localTemplates.add(template);
                    }
                    List<TemplateModel> cloudTemplates = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject template = array.optJSONObject(i);
                        if (template == null) continue;
                        TemplateModel model = new TemplateModel();
                        // The local id is prefixed so it cannot collide with local design ids;
                        // cloud id 12 becomes "cloud-12".
                        model.id = "cloud-" + template.optInt("id");
                        model.cloudTemplateId = template.optInt("id");
                        model.cloudTemplateCode = template.optString("code");
                        model.templateName = template.optString("name", "Cloud template");
                        model.typeCode = template.optString("type_code", "ESL-35BWRY");
                        model.sizeLabel = sizeFromType(model.typeCode);
                        model.orientation = template.optInt("orientation", 0);
                        model.applyTypeResolution();
                        model.localDesign = false;
                        cloudTemplates.add(model);
                    }
                    // Link local designs to cloud templates before merging, so each local design
                    // carries the cloud id and code it will use.
                    linkLocalTemplates(localTemplates, cloudTemplates);
                    // Local designs stay ahead of cloud templates in the saved list.
                    localTemplates.addAll(cloudTemplates);
                    templates.clear();
                    templates.addAll(localTemplates);
                    saveLocalData();
                }
                finishSyncPart(state);
            }
            @Override public void onError(String message) { state.fail("下载模板：" + message); finishSyncPart(state); }
        });
        // The task refresh is the third part; it reports through the Runnable and may record
        // failures in the same state.
        refreshCloudTasks(() -> finishSyncPart(state), state);
    }

    private void finishSyncPart(SyncState state) {
        state.finishedDownloads++;
        // Only the third report continues, so results from all three downloads are in place before
        // the UI updates.
        if (state.finishedDownloads < 3) return;
        syncing = false;
        if ("dashboard".equals(currentScreen)) showDashboard();
        // Background syncs finish silently; only user-started syncs get a toast or an error
        // summary.
        if (!state.userInitiated) return;
        if (state.failures == 0) {
            toast(state.uploadedProducts > 0 ? "同步完成，已上传 " + state.uploadedProducts + " 个商品" : "同步完成，手机与服务器数据已更新");
        } else {
            showError("部分同步失败", "已上传 " + state.uploadedProducts + " 个商品；" + state.failures + " 项失败。\n" + state.firstError);
        }
    }

    /**
     * For each local design, an exact type-code match (ignoring case) ends the search. Otherwise
     * the first cloud template with the same size label is kept. With no match the link is reset
     * to id 0 and an empty code.
     */
    private void linkLocalTemplates(List<TemplateModel> localTemplates, List<TemplateModel> cloudTemplates) {
        for (TemplateModel local : localTemplates) {
            TemplateModel chosen = null;
            for (TemplateModel cloud : cloudTemplates) {
                if (cloud.typeCode.equalsIgnoreCase(local.typeCode)) {
                    chosen = cloud;
                    break;
                }
                if (chosen == null && cloud.sizeLabel.equals(local.sizeLabel)) chosen = cloud;
            }
            local.cloudTemplateId = chosen == null ? 0 : chosen.cloudTemplateId;
            local.cloudTemplateCode = chosen == null ? "" : chosen.cloudTemplateCode;
        }
    }

    /**
     * Returns the template itself when it is already linked. Otherwise it searches cloud
     * templates, returning a type-code match at once and falling back to the first size match. It
     * returns null when neither exists.
     */
    private TemplateModel resolveCloudTemplate(TemplateModel selected) {
        if (selected == null) return null;
        if (selected.cloudTemplateId > 0) return selected;
        TemplateModel sizeMatch = null;
        for (TemplateModel candidate : templates) {
            // Local designs and unlinked entries cannot serve as a cloud target.
            if (candidate.cloudTemplateId <= 0 || candidate.localDesign) continue;
            if (candidate.typeCode.equalsIgnoreCase(selected.typeCode)) return candidate;
            if (sizeMatch == null && candidate.sizeLabel.equals(selected.sizeLabel)) sizeMatch = candidate;
        }
        return sizeMatch;
    }

    /**
     * At most one task is kept per ESL code, compared ignoring case. The loop runs backwards so
     * removals do not shift indexes still to be visited, and the newest task goes to the front.
     */
    private void upsertTask(TaskItem task) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (task.eslCode.equalsIgnoreCase(tasks.get(i).eslCode)) tasks.remove(i);
        }
        tasks.add(0, task);
    }

    // ESL 控制

    private void scanForBinding(EditText codeInput) {
        // When Bluetooth is merely switched off, this asks the system to enable it and returns;
        // the user has to start the scan again afterwards.
        if (!ble.isBluetoothAvailable()) { showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。"); return; }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
            return;
        }
        LinearLayout body = vertical();
        TextView status = text("正在扫描附近 ESL…", 13, muted, 0);
        body.addView(status, match(dp(40)));
        LinearLayout list = vertical();
        body.addView(list, matchWrap());
        // The dialog is built before scanning starts because the device buttons dismiss it. Both
        // the close button and dismissal stop the scan.
        AlertDialog dialog = dialogBuilder().setTitle("附近的 BLE ESL").setView(dialogWrap(body)).setNegativeButton("关闭",
                (item, id) -> ble.stopScan()).create();
        // Devices can be reported repeatedly during one scan, so entries are de-duplicated by
        // address.
        List<String> seen = new ArrayList<>();
        ble.startScan(new BleEslController.ScanListener() {
            @Override public void onScanState(boolean scanning) {
                if (!scanning && seen.isEmpty()) status.setText("未发现 ESL，请靠近设备后重试。");
            }
            @Override public void onDevice(BleEslController.DeviceInfo device) {
                if (seen.contains(device.address)) return;
                seen.add(device.address);
                Button item = pickerButton(device.code + "  ·  RSSI " + device.rssi);
                // Picking a device stores it in selectedDevice, copies its code into the given
                // field and ends the scan.
                item.setOnClickListener(v -> { selectedDevice = device; codeInput.setText(device.code); ble.stopScan(); dialog.dismiss(); });
                list.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
            }
            @Override public void onError(String message) { status.setText(message); }
        });
        dialog.setOnDismissListener(item -> ble.stopScan());
        dialog.show();
    }

    private void showScanDialogWithPermission() {
        // Creates a new field with an empty initial value to receive the picked code; the device
        // itself ends up in selectedDevice.
        withBlePermissions(() -> scanForBinding(field("设备编码", "")));
    }

    private void startBarcodeScan(BarcodeValueConsumer consumer) {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showError("相机不可用", "这台手机没有可用相机，无法扫描 ESL 条码。");
            return;
        }
        // Stored before launching so onActivityResult can hand the scanned value to the caller.
        pendingBarcodeConsumer = consumer;
        startActivityForResult(new Intent(this, BarcodeScanActivity.class)
                .putExtra("title", ui("将条码放入框内", "Place the barcode inside the frame"))
                .putExtra("com.dormevex.tagcloud.extra.UI_LANGUAGE", uiLanguage), 7302);
    }

    private LocalEslDevice findLocalDevice(String code) {
        if (code == null || code.isBlank()) return null;
        for (LocalEslDevice device : localEslDevices) {
            // Matches on either the device code or its Bluetooth address, ignoring case.
            if (code.equalsIgnoreCase(device.code) || code.equalsIgnoreCase(device.address)) return device;
        }
        return null;
    }

    /**
     * Trims the value, upper-cases it with a fixed locale and strips a leading "WL". For example,
     * " wl00a1 " becomes "00A1". A bare "WL" is kept as is, and null becomes an empty string.
     */
    private static String normalizeEslCode(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US);
        if (normalized.startsWith("WL") && normalized.length() > 2) return normalized.substring(2);
        return normalized;
    }

    private Product productByCode(String code) {
        if (code == null) return null;
        for (Product product : products) {
            if (code.equalsIgnoreCase(product.code)) return product;
        }
        return null;
    }

    private TemplateModel templateById(String templateId) {
        if (templateId == null || templateId.isBlank()) return null;
        for (TemplateModel template : templates) {
            if (templateId.equals(template.id)) return template;
        }
        return null;
    }

    /**
     * Reports enabled whenever the answer is unavailable (no manager or an exception), so callers
     * then show the general hint instead of the location-specific one.
     */
    private boolean isLocationServiceEnabled() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager == null) return true;
            // Android P and later have a single switch; earlier versions count as enabled if
            // either the GPS or the network provider is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * The wording depends on whether location services are on, since they are checked first.
     */
    private String bleEmptyScanMessage() {
        if (!isLocationServiceEnabled()) {
            return ui(
                    "未扫描到附近 ESL，请在手机快捷开关中开启“定位/位置服务”及蓝牙后靠近价签重试。",
                    "No ESL found nearby. Turn on Location services and Bluetooth, move closer, and try again."
            );
        }
        return ui("未扫描到附近 ESL，请确认蓝牙和定位权限已开启并靠近价签后重试。", "No ESL found nearby. Verify Bluetooth and location access are enabled, move closer, and try again.");
    }

    /**
     * Checks permissions before the enabled state. If Bluetooth is off, this requests enabling and
     * drops onReady, so the user repeats the action.
     */
    private void ensureBluetoothReady(Runnable onReady) {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        withBlePermissions(() -> {
            if (!ble.isBluetoothEnabled()) {
                requestEnableBluetooth();
                return;
            }
            onReady.run();
        });
    }

    private void requestEnableBluetooth() {
        try {
            startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
        } catch (SecurityException error) {
            showError("需要附近设备权限", "请允许蓝牙权限后，再打开蓝牙。");
        }
    }

    private Runnable afterPermissionGranted;

    /**
     * Android S and later need the scan and connect permissions, with fine location also
     * requested; older versions need only fine location.
     */
    private void withBlePermissions(Runnable action) {
        String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : required) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) { action.run(); return; }
        // On S and later, once scan and connect are granted and location has been asked for
        // before, the action runs anyway. A refused location permission therefore does not block
        // BLE on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && preferences.getBoolean("ble_location_prompted", false)) {
            action.run();
            return;
        }
        // The flag is recorded before the dialog appears, so the fallback above applies from the
        // next call onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) preferences.edit().putBoolean("ble_location_prompted", true).apply();
        // Only one pending action is held; a second request before the result arrives replaces the
        // first.
        afterPermissionGranted = action;
        requestPermissions(missing.toArray(new String[0]), 1001);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) return;
        boolean granted;
        // On S and later, success is judged by the current scan and connect grants, ignoring the
        // location result. Older versions need every requested permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // An empty result array, as when the request is interrupted, counts as a denial.
            granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && afterPermissionGranted != null) {
            // The field is cleared before running, so an action that asks for permissions again
            // can store a new one.
            Runnable action = afterPermissionGranted;
            afterPermissionGranted = null;
            action.run();
        } else {
            // On denial, the pending action is discarded and the user is pointed to the app's
            // settings page.
            afterPermissionGranted = null;
            dialogBuilder().setTitle("需要附近设备权限")
                    .setMessage("TagHub 需要该权限扫描和连接蓝牙价签。")
                    .setPositiveButton("应用设置", (item, id) -> {
                        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settings.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(settings);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Barcode result: the consumer is taken and cleared first, so a cancelled or failed scan
        // never leaves a stale consumer behind.
        if (requestCode == 7302) {
            BarcodeValueConsumer consumer = pendingBarcodeConsumer;
            pendingBarcodeConsumer = null;
            String value = data == null ? null : data.getStringExtra("barcode_value");
            if (resultCode == RESULT_OK && consumer != null) {
                if (value == null || value.trim().isBlank()) toast("未识别到有效条码");
                else consumer.onBarcode(value.trim());
            }
            return;
        }
        // Any other request is handled only as an image pick (1003) while a template document and
        // editor are both open.
        if (requestCode != 1003 || resultCode != RESULT_OK || data == null || data.getData() == null
                || cloudTemplateDocument == null || nativeTemplateEditor == null) return;
        Uri uri = data.getData();
        try {
            try {
                // A persistable grant is taken only when the returned intent offers read
                // permission.
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException ignored) {
                // Reading continues without a persisted grant.
            }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                Bitmap source = BitmapFactory.decodeStream(input);
                if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
                    showError("图片导入失败", "无法读取所选图片。");
                    return;
                }
                // The image is converted to the template's width and height, giving both a
                // dithered and a source data URL.
                TagHubImageCodec.Result raw = TagHubImageCodec.process(
                        source, cloudTemplateDocument.width, cloudTemplateDocument.height);
                CloudTemplateDocument.Element selected = nativeTemplateEditor.selected();
                // A selected image element is replaced in place; otherwise a new image element is
                // added.
                CloudTemplateDocument.Element element = selected != null && "image".equals(selected.type())
                        ? selected : cloudTemplateDocument.addImage(raw.ditherDataUrl, raw.pixelWidth, raw.pixelHeight);
                element.setImageAsset("", raw.ditherDataUrl, raw.sourceDataUrl,
                        raw.pixelWidth, raw.pixelHeight);
                nativeTemplateEditor.select(element);
                nativeTemplateEditor.invalidate();
                renderCloudTemplateTools();
                // The picked image is uploaded after the element has been updated and redrawn.
                uploadImageAssetToCloud(uri, raw, element);
                toast("图片已按模板尺寸转码并插入");
                source.recycle();
            }
        } catch (Exception error) {
            showError("图片导入失败", error.getMessage());
        }
    }

}
