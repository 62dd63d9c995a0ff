/*
 * Robolectric tests of barcode scanning on the Bluetooth binding ('蓝牙绑定') and unbinding ('解绑')
 * screens, with CameraStandIn installed as a shadow. Before each test a fresh signed-in account is
 * given two unbound devices and one product, and camera, Bluetooth and location permissions are
 * granted. Each test opens a tile from '功能', starts a scan, passes one decoded text and format to
 * CameraStandIn.scan, and checks what the screen or the latest dialog then shows.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = CameraStandIn.class)
public class BarcodeTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();
    private final Application app = RuntimeEnvironment.getApplication();
    private TagHubStandIn.Account account;

    @Before
    public void signedInPhoneWithCamera() throws Exception {
        // System.nanoTime() in the email gives every test its own account on the shared
        // TagHubStandIn.
        account = cloud.addAccount("cam" + System.nanoTime() + "@shop.test", "password1");
        for (String code : new String[]{"A7901F16", "B2C3D4E5"}) {
            account.devices.put(code, new JSONObject().put("id", "d-" + code).put("esl_code", code).put("bound", false));
        }
        account.products.put("6901234567892", new JSONObject().put("product_code", "6901234567892").put("product_name", "Green tea"));
        Ui.storeSession(cloud, account);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraStandIn.phone(app);
        EslStandIn.phone(app, true);
    }

    /**
     * Starts the app through Ui.startSynced, then opens the '功能' page and the given tile.
     */
    private Activity open(String tile) {
        Activity activity = Ui.startSynced();
        Ui.tap(activity, "功能");
        Ui.tap(activity, tile);
        return activity;
    }

    @Test
    public void scannedLabelCodeSelectsTheSavedLabel() {
        Activity activity = open("蓝牙绑定");
        Ui.tap(activity, "扫描条码");
        // The scanned text 'WLB2C3D4E5' carries 'WL' ahead of the saved code, and the screen must
        // name B2C3D4E5, so the prefix is removed before the saved labels are searched.
        CameraStandIn.scan(activity, "WLB2C3D4E5", BarcodeFormat.CODE_128);
        assertTrue(Ui.text(activity).contains("已识别 B2C3D4E5，请扫描附近设备确认 BLE 连接。"));
    }

    @Test
    public void scannedProductBarcodeSelectsTheProduct() {
        Activity activity = open("蓝牙绑定");
        Ui.tap(activity, "扫描商品条码");
        CameraStandIn.scan(activity, "6901234567892", BarcodeFormat.EAN_13);
        assertTrue(Ui.text(activity).contains("6901234567892 · Green tea"));
    }

    @Test
    public void unknownLabelCodeIsReported() {
        Activity activity = open("蓝牙绑定");
        Ui.tap(activity, "扫描条码");
        CameraStandIn.scan(activity, "ZZ999999", BarcodeFormat.QR_CODE);
        // ZZ999999 is not among the account's two devices, so the dialog must tell the user to
        // scan nearby labels first.
        assertTrue(Ui.dialogText().contains("条码 ZZ999999 尚未通过 BLE 扫描保存身份，请先扫描附近价签。"));
    }

    @Test
    public void unbindTakesTheScannedId() {
        Activity activity = open("解绑");
        Ui.tap(activity, "条码扫描");
        Ui.tap(activity, "扫描条码");
        // The same 'WL' prefix is removed here: 'WLD6000001' must select ESL D6000001 for
        // unbinding.
        CameraStandIn.scan(activity, "WLD6000001", BarcodeFormat.CODE_128);
        assertTrue(Ui.text(activity).contains("ESL D6000001"));
    }

    @Test
    public void cancelledScanLeavesTheScreenAsItWas() {
        Activity activity = open("蓝牙绑定");
        String before = Ui.text(activity);
        Ui.tap(activity, "扫描条码");
        // A null text and format stand for a scan with no result; the screen text must then equal
        // the text captured before the scan.
        CameraStandIn.scan(activity, null, null);
        assertEquals(before, Ui.text(activity));
    }
}
