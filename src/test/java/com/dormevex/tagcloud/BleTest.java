/*
 * Robolectric tests of MainActivity's Bluetooth label (ESL) flows: scanning and saving nearby
 * labels, binding one to a product and template, refreshing one label or a batch, the status page,
 * unbinding, and the Bluetooth-off and refused-permission paths. Before each test a fresh
 * signed-in account is created and Bluetooth with its permissions is made available. Labels are
 * EslStandIn objects placed nearby; tests read their refresh count and pixels, the 'ble_devices'
 * and 'unbound_codes' preferences, and the account's devices and tasks. cloudBound seeds a bound
 * label and a pending task straight into the account, so those tests skip the binding screens.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class BleTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();
    private TagHubStandIn.Account account;
    private final Application app = RuntimeEnvironment.getApplication();

    private static SharedPreferences prefs() {
        return Ui.prefs();
    }

    @Before
    public void signedInPhoneWithBluetooth() throws Exception {
        // A nanoTime-based email gives every test its own account, so devices and tasks counted
        // below belong to this test alone.
        account = cloud.addAccount("ble" + System.nanoTime() + "@shop.test", "password1");
        Ui.storeSession(cloud, account);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // True here; bluetoothOffAsksToTurnItOn calls this again with false and then expects the
        // app to ask to enable Bluetooth.
        EslStandIn.phone(app, true);
    }

    private Activity start() {
        return Ui.startSynced();
    }

    @Test
    public void scanSavesEachNearbyLabelOnceAndPostsIt() {
        new EslStandIn("A7901F16", "AA:BB:CC:00:00:01", 296, 128).placeNearby(app);
        new EslStandIn("B2C3D4E5", "AA:BB:CC:00:00:02", 400, 300).placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        // Runs the main-thread work queued by the scan so the scan dialog already lists both
        // codes.
        ShadowLooper.idleMainLooper();
        String dialog = Ui.dialogText();
        assertTrue(dialog, dialog.contains("A7901F16") && dialog.contains("B2C3D4E5"));
        Ui.waitFor(() -> account.devices.containsKey("A7901F16") && account.devices.containsKey("B2C3D4E5"));
        // The advertised id must be stored under the device's 'data' object for the 296×128 label
        // A7901F16.
        assertEquals("0A21", account.devices.get("A7901F16").optJSONObject("data").optString("advertisedPid"));
        // Moves the main looper 11 seconds ahead; after that the dialog must report two labels
        // found, as noLabelNearbyShowsTheHint relies on the same 11 seconds.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(Ui.dialogText().contains("共发现 2 台"));
        // After the neutral button the dialog must show a scan in progress with 2 already found,
        // while the account still holds exactly 2 devices, so seeing a label again does not save
        // it twice.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Ui.dialogText().contains("正在扫描附近 ESL…已发现 2 台"));
        assertEquals(2, account.devices.size());
    }

    /**
     * Places label A7901F16 (296×128), adds product 6901 priced 12.50, starts the app and binds
     * through the screens. The activity goes back through the one-element array because the return
     * value is already the label.
     */
    private EslStandIn boundLabel(Activity[] started, String template) throws Exception {
        EslStandIn label = new EslStandIn("A7901F16", "AA:BB:CC:00:00:01", 296, 128);
        label.placeNearby(app);
        account.products.put("6901", new org.json.JSONObject().put("product_code", "6901").put("product_name", "Oolong")
                .put("product_price", "12.50"));
        Activity activity = start();
        started[0] = activity;
        bind(activity, template);
        return label;
    }

    /** From the dashboard, scans the label and binds it to product 6901 and the template with 只绑定. */
    private static void bind(Activity activity, String template) {
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        // The saved row is matched by its whole text, including the code and 'RSSI -58', so a
        // change in that text breaks this tap.
        Ui.tapInDialog("已保存  A7901F16 · RSSI -58");
        Ui.tap(activity, "请选择本地商品");
        Ui.chooseItem("6901");
        // '750-4M-BLE…' is the text of the template picker before a template is chosen; chooseItem
        // then picks the template by its listed name.
        Ui.tap(activity, "750-4M-BLE…");
        Ui.chooseItem(template);
        Ui.tap(activity, "只绑定");
    }

    @Test
    public void bindOnlyCreatesTheBindingAndTaskInTheCloud() throws Exception {
        Activity[] activity = new Activity[1];
        boundLabel(activity, "Standard 2.9");
        // Binding alone must create a task in the cloud for A7901F16 and set product 6901 on the
        // device.
        Ui.waitFor(() -> account.tasks.values().stream().anyMatch(t -> t.optString("esl_code").equals("A7901F16")));
        assertEquals("6901", account.devices.get("A7901F16").optString("product_code"));
        assertTrue(Ui.text(activity[0]).contains("本地刷新任务"));
        assertTrue(Ui.text(activity[0]).contains("A7901F16"));
    }

    @Test
    public void aDeletedTaskShowsAgainWhenTheLabelIsBoundAgain() throws Exception {
        Activity[] started = new Activity[1];
        boundLabel(started, "Standard 2.9");
        Activity activity = started[0];
        // Deleting the task and confirming removes 'ESL A7901F16' from the screen; binding the
        // same label again from '工作台' asks for one more confirmation and must list it again.
        Ui.tap(activity, "删除任务");
        Ui.confirmDialog();
        assertTrue(!Ui.text(activity).contains("ESL A7901F16"));
        Ui.tap(activity, "工作台");
        bind(activity, "Standard 2.9");
        Ui.confirmDialog();
        assertTrue(Ui.text(activity).contains("ESL A7901F16"));
    }

    @Test
    public void startRefreshWritesTheRenderedTemplateAndCompletesTheTask() throws Exception {
        Activity[] activity = new Activity[1];
        EslStandIn label = boundLabel(activity, "Standard 2.9");
        Ui.waitFor(() -> !account.tasks.isEmpty());
        Ui.tap(activity[0], "开始刷新");
        // The refresh counts one write to the label; its pixels must hold both red and black, so
        // the two-colour template was rendered.
        Ui.waitFor(() -> label.refreshes == 1);
        assertTrue(java.util.Arrays.stream(label.pixels).anyMatch(p -> p == android.graphics.Color.RED));
        assertTrue(java.util.Arrays.stream(label.pixels).anyMatch(p -> p == android.graphics.Color.BLACK));
        Ui.waitFor(() -> prefs().getString("ble_devices", "").contains("已完成"));
        // The account has a single task here, so its first value is the task of this label.
        Ui.waitFor(() -> account.tasks.values().iterator().next().optString("status").equals("completed"));
    }

    @Test
    public void builtInTemplatesStayListedAfterALabelIsBoundToThe800x480Variant() throws Exception {
        Activity[] started = new Activity[1];
        boundLabel(started, "800×480");
        Activity activity = started[0];
        Ui.waitFor(() -> !account.tasks.isEmpty());
        // Two syncs in a row must keep the device on the 800×480 built-in variant and still list
        // every built-in template.
        Ui.syncNow(activity);
        Ui.syncNow(activity);
        assertEquals(TagHubBuiltinTemplates.VARIANT_750_800X480_ID, account.devices.get("A7901F16").optString("template_id"));
        Ui.assertBuiltInsListed(activity);
    }

    /** A label bound in the cloud, with a pending task, as another phone left it. */
    private EslStandIn cloudBound(String code, String address, int width, int height, String template) throws Exception {
        account.products.put("6901", new org.json.JSONObject().put("product_code", "6901").put("product_name", "Oolong"));
        account.devices.put(code, new org.json.JSONObject().put("id", "d-" + code).put("esl_code", code)
                .put("ble_address", address).put("pixel_width", width).put("pixel_height", height)
                .put("product_code", "6901").put("template_id", template).put("bound", true).put("status", "pending"));
        account.tasks.put("t-" + code, new org.json.JSONObject().put("id", "t-" + code).put("esl_code", code)
                .put("product_code", "6901").put("template_id", template).put("status", "pending"));
        return new EslStandIn(code, address, width, height);
    }

    /**
     * Opens the tasks page through '功能' and '刷新任务' after a synced start.
     */
    private Activity openTasks() {
        Activity activity = start();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "刷新任务");
        return activity;
    }

    @Test
    public void refreshAllPendingRefreshesEveryBoundLabel() throws Exception {
        EslStandIn small = cloudBound("A1000001", "AA:BB:CC:00:01:01", 296, 128, "system-ble-std-290");
        EslStandIn large = cloudBound("A1000002", "AA:BB:CC:00:01:02", 400, 300, "system-ble-std-420");
        small.placeNearby(app);
        large.placeNearby(app);
        Activity activity = openTasks();
        // The button text carries the count of pending tasks, here the two seeded by cloudBound.
        Ui.tap(activity, "一键刷新全部待刷新任务（2）");
        Ui.waitFor(() -> small.refreshes == 1 && large.refreshes == 1);
        Ui.waitFor(() -> account.tasks.values().stream().allMatch(t -> t.optString("status").equals("completed")));
        // After a sync has brought the cloud's "completed" back, nothing is pending any more.
        Ui.prefs().edit().remove("taghub_last_sync_at").commit();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "刷新任务");
        // The sync stamp coming back is the sign that a new sync ran; only after it must the count
        // read 0.
        Ui.waitFor(() -> Ui.prefs().getLong("taghub_last_sync_at", 0) > 0);
        Ui.waitFor(() -> Ui.text(activity).contains("一键刷新全部待刷新任务（0）"));
    }

    @Test
    public void batchPickerRefreshesOnlyTheChosenLabels() throws Exception {
        EslStandIn first = cloudBound("A2000001", "AA:BB:CC:00:02:01", 296, 128, "system-ble-std-290");
        EslStandIn second = cloudBound("A2000002", "AA:BB:CC:00:02:02", 296, 128, "system-ble-std-290");
        first.placeNearby(app);
        second.placeNearby(app);
        Activity activity = openTasks();
        Ui.tap(activity, "扫描附近并开始刷新");
        // Only A2000002 is chosen in the picker, so A2000001 must keep 0 refreshes and a pending
        // task.
        Ui.chooseItem("A2000002");
        Ui.confirmDialog();
        Ui.waitFor(() -> second.refreshes == 1);
        assertEquals(0, first.refreshes);
        Ui.waitFor(() -> account.tasks.get("t-A2000002").optString("status").equals("completed"));
        assertEquals("pending", account.tasks.get("t-A2000001").optString("status"));
    }

    @Test
    public void batchRefreshFailsALabelWhoseTemplateIsGoneAndClosesItsDialog() throws Exception {
        // 'gone-template' names no template the app has, so that label must fail without a refresh
        // while the other label in the same batch still refreshes.
        EslStandIn orphan = cloudBound("A2100001", "AA:BB:CC:00:21:01", 296, 128, "gone-template");
        EslStandIn label = cloudBound("A2100002", "AA:BB:CC:00:21:02", 296, 128, "system-ble-std-290");
        orphan.placeNearby(app);
        label.placeNearby(app);
        Activity activity = openTasks();
        Ui.tap(activity, "一键刷新全部待刷新任务（2）");
        Ui.waitFor(() -> label.refreshes == 1);
        Ui.waitFor(() -> account.tasks.get("t-A2100001").optString("status").equals("failed"));
        assertEquals(0, orphan.refreshes);
        // Every dialog shown during the run is checked: one still showing must not carry the
        // missing-product-or-template message, while dismissed ones may.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertTrue(!dialog.isShowing() || !Ui.text(dialog).contains("本地商品或模板已不存在"));
        }
    }

    @Test
    public void labelOutOfReachEndsInFailure() throws Exception {
        EslStandIn label = cloudBound("A3000001", "AA:BB:CC:00:03:01", 296, 128, "system-ble-std-290");
        label.placeNearby(app);
        // A label out of reach must never be written: the task fails, 'ble_devices' notes '刷新失败'
        // and the refresh count stays 0.
        label.inReach = false;
        Activity activity = openTasks();
        Ui.tap(activity, "开始刷新");
        Ui.waitFor(() -> prefs().getString("ble_devices", "").contains("刷新失败"));
        Ui.waitFor(() -> account.tasks.get("t-A3000001").optString("status").equals("failed"));
        assertEquals(0, label.refreshes);
    }

    @Test
    public void statusPageShowsTheSavedLabel() {
        new EslStandIn("C4000001", "AA:BB:CC:00:04:01", 296, 128).placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        Ui.waitFor(() -> prefs().getString("ble_devices", "").contains("C4000001"));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The same activity is reused after dismissing the scan dialog; the status page must show
        // the saved code together with the literal texts '0A21' and '2950'.
        Activity current = activity;
        Ui.tap(current, "功能");
        Ui.tap(current, "ESL 设备");
        Ui.tap(current, "ESL 状态");
        String text = Ui.text(current);
        assertTrue(text, text.contains("C4000001") && text.contains("0A21") && text.contains("2950"));
    }

    @Test
    public void noLabelNearbyShowsTheHint() {
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // With no label placed, once the 11 seconds pass the dialog must show the no-label hint.
        assertTrue(Ui.dialogText().contains("未扫描到附近 ESL"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        EslStandIn.phone(app, false);
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        // With Bluetooth off, the scan tap must start the system ACTION_REQUEST_ENABLE screen for
        // a result with request code 1002 instead of scanning.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1002, asked.requestCode);
    }

    @Test
    public void refusedPermissionPointsToAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        // The scan tap requests permissions under code 1001; the result is then delivered by hand
        // with one entry per requested permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        // The app must answer with its permission dialog, and confirming it must open this app's
        // details page in the system settings.
        assertTrue(Ui.dialogText().contains("TagHub 需要该权限扫描和连接蓝牙价签。"));
        Ui.confirmDialog();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Unbinding writes the label once: one refresh with black pixels, its code in 'unbound_codes'
     * and '已解绑' in 'ble_devices'.
     */
    private void assertUnbound(EslStandIn label) {
        Ui.waitFor(() -> label.refreshes == 1);
        Ui.waitFor(() -> prefs().getString("unbound_codes", "").contains(label.code));
        assertTrue(java.util.Arrays.stream(label.pixels).anyMatch(p -> p == android.graphics.Color.BLACK));
        assertTrue(prefs().getString("ble_devices", "").contains("已解绑"));
    }

    @Test
    public void unbindFromTheStatusPageIsSyncedToTheCloud() throws Exception {
        EslStandIn label = cloudBound("D5000001", "AA:BB:CC:00:05:01", 296, 128, "system-ble-std-290");
        label.placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "ESL 设备");
        Ui.tap(activity, "ESL 状态");
        Ui.tap(activity, "清屏并解除绑定");
        Ui.confirmDialog();
        assertUnbound(label);
        // The unbind is kept locally until '立即同步'; after that sync the cloud device must be
        // unbound and have no product_code or template_id.
        Ui.tap(activity, "我的");
        Ui.tap(activity, "立即同步");
        org.json.JSONObject device = account.devices.get("D5000001");
        Ui.waitFor(() -> !device.optBoolean("bound"));
        assertTrue(!device.has("product_code") && !device.has("template_id"));
    }

    @Test
    public void devicePageListsTheScannedLabelsOnceTheScanCloses() {
        new EslStandIn("C3000001", "AA:BB:CC:00:03:01", 296, 128).placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "ESL 设备");
        Ui.tap(activity, "扫描并保存附近 ESL");
        Ui.waitFor(() -> Ui.dialogText().contains("C3000001"));
        // The label must be on the device page once the scan dialog is closed with '关闭'.
        Ui.tapInDialog("关闭");
        assertTrue(Ui.text(activity).contains("C3000001"));
    }

    @Test
    public void unbindByTypedId() throws Exception {
        EslStandIn label = cloudBound("D6000001", "AA:BB:CC:00:06:01", 296, 128, "system-ble-std-290");
        label.placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "解绑");
        Ui.tap(activity, "条码扫描");
        // The id is typed in lower case, 'd6000001', yet assertUnbound looks for 'D6000001' in
        // 'unbound_codes', so the typed id is matched and saved in upper case.
        Ui.type(activity.getWindow().getDecorView(), "或手动输入价签 ID，如 A7901F16", "d6000001");
        Ui.tap(activity, "使用");
        Ui.tap(activity, "恢复出厂画面并解绑");
        Ui.confirmDialog();
        assertUnbound(label);
    }

    @Test
    public void unbindByNearbyScan() throws Exception {
        EslStandIn label = cloudBound("D7000001", "AA:BB:CC:00:07:01", 296, 128, "system-ble-std-290");
        label.placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "解绑");
        Ui.tap(activity, "附近扫描");
        // The nearby scan lists D7000001, and tapping that code selects it for the same unbind as
        // the typed id.
        Ui.tap(activity, "扫描附近");
        Ui.tap(activity, "D7000001");
        Ui.tap(activity, "恢复出厂画面并解绑");
        Ui.confirmDialog();
        assertUnbound(label);
    }
}
