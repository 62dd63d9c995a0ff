package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();
    private TagHubStandIn.Account account;
    private final Application app = RuntimeEnvironment.getApplication();

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE);
    }

    @Before
    public void signedInPhoneWithBluetooth() throws Exception {
        account = cloud.addAccount("ble" + System.nanoTime() + "@shop.test", "password1");
        prefs().edit().putString("taghub_email", account.email).putString("taghub_access_token", cloud.accessToken(account)).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        EslStandIn.phone(app, true);
    }

    private Activity start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> prefs().getLong("taghub_last_sync_at", 0) > 0);
        return activity;
    }

    @Test
    public void scanSavesEachNearbyLabelOnceAndPostsIt() {
        new EslStandIn("A7901F16", "AA:BB:CC:00:00:01", 296, 128).placeNearby(app);
        new EslStandIn("B2C3D4E5", "AA:BB:CC:00:00:02", 400, 300).placeNearby(app);
        Activity activity = start();
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        ShadowLooper.idleMainLooper();
        String dialog = Ui.dialogText();
        assertTrue(dialog, dialog.contains("A7901F16") && dialog.contains("B2C3D4E5"));
        Ui.waitFor(() -> account.devices.containsKey("A7901F16") && account.devices.containsKey("B2C3D4E5"));
        assertEquals("0A21", account.devices.get("A7901F16").optJSONObject("data").optString("advertisedPid"));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(Ui.dialogText().contains("共发现 2 台"));
    }

    private EslStandIn boundLabel(Activity[] started) throws Exception {
        EslStandIn label = new EslStandIn("A7901F16", "AA:BB:CC:00:00:01", 296, 128);
        label.placeNearby(app);
        account.products.put("6901", new org.json.JSONObject().put("product_code", "6901").put("product_name", "Oolong")
                .put("product_price", "12.50"));
        Activity activity = start();
        started[0] = activity;
        Ui.tap(activity, "开始扫描附近 ESL");
        Ui.tap(activity, "扫描并保存附近 ESL");
        Ui.tapInDialog("已保存  A7901F16 · RSSI -58");
        Ui.tap(activity, "请选择本地商品");
        Ui.chooseItem("6901");
        Ui.tap(activity, "750-4M-BLE…");
        Ui.chooseItem("Standard 2.9");
        Ui.tap(activity, "只绑定");
        return label;
    }

    @Test
    public void bindOnlyCreatesTheBindingAndTaskInTheCloud() throws Exception {
        Activity[] activity = new Activity[1];
        boundLabel(activity);
        Ui.waitFor(() -> account.tasks.values().stream().anyMatch(t -> t.optString("esl_code").equals("A7901F16")));
        assertEquals("6901", account.devices.get("A7901F16").optString("product_code"));
        assertTrue(Ui.text(activity[0]).contains("本地刷新任务"));
        assertTrue(Ui.text(activity[0]).contains("A7901F16"));
    }

    @Test
    public void startRefreshWritesTheRenderedTemplateAndCompletesTheTask() throws Exception {
        Activity[] activity = new Activity[1];
        EslStandIn label = boundLabel(activity);
        Ui.waitFor(() -> !account.tasks.isEmpty());
        Ui.tap(activity[0], "开始刷新");
        Ui.waitFor(() -> label.refreshes == 1);
        assertTrue(java.util.Arrays.stream(label.pixels).anyMatch(p -> p == android.graphics.Color.RED));
        assertTrue(java.util.Arrays.stream(label.pixels).anyMatch(p -> p == android.graphics.Color.BLACK));
        Ui.waitFor(() -> prefs().getString("ble_devices", "").contains("已完成"));
        Ui.waitFor(() -> account.tasks.values().iterator().next().optString("status").equals("completed"));
    }
}
