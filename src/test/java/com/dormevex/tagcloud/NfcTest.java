/*
 * Drives the NFC refresh screen end to end, with NfcLabelStandIn shadowing the phone's NFC and a
 * label tapped from code. openNfcWrite signs a fresh account into TagHubStandIn.shared(), turns
 * the phone's NFC on or off, and picks the 2.9 inch NFC template, the Oolong product and a PIN. It
 * then starts the write. Each test taps a label of a given size and PIN, then checks the dialog
 * text and what reached the label's pixels.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = NfcLabelStandIn.class)
public class NfcTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity openNfcWrite(boolean nfcOn, String pin) throws Exception {
        // The nanoTime suffix gives each call its own account in the cloud object that all tests
        // share.
        TagHubStandIn.Account account = cloud.addAccount("nfc" + System.nanoTime() + "@shop.test", "password1");
        account.products.put("6901", new JSONObject().put("product_code", "6901").put("product_name", "Oolong").put("product_price", "12.50"));
        Ui.storeSession(cloud, account);
        NfcLabelStandIn.phone(app, nfcOn);
        Activity activity = Ui.startSynced();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "NFC 刷新");
        Ui.tap(activity, "2.13\" NFC 本地模板…");
        Ui.chooseItem("2.9\" NFC");
        Ui.tap(activity, "选择本地商品（可选）");
        Ui.chooseItem("Oolong");
        Ui.type(activity.getWindow().getDecorView(), "PIN（如设备要求）", pin);
        Ui.tap(activity, "开始并贴近 NFC 价签");
        return activity;
    }

    @Test
    public void writesTheRenderedTemplateToTheLabel() throws Exception {
        Activity activity = openNfcWrite(true, "1234");
        // A 128 by 296 label that requires PIN 1234, matching both the chosen template's size and
        // the PIN typed in.
        NfcLabelStandIn.Label label = new NfcLabelStandIn.Label(128, 296, "1234");
        NfcLabelStandIn.tap(app, label);
        Ui.waitFor(() -> Ui.dialogText().contains("价签刷新完成 · 128 × 296"));
        assertTrue(Ui.text(activity).contains("已识别 128 × 296 · 黑 / 白 / 红"));
        // The label's pixels hold both red and black, so the rendered template was written to it.
        assertTrue(Arrays.stream(label.pixels).anyMatch(p -> p == Color.RED));
        assertTrue(Arrays.stream(label.pixels).anyMatch(p -> p == Color.BLACK));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        openNfcWrite(true, "9999");
        NfcLabelStandIn.tap(app, new NfcLabelStandIn.Label(128, 296, "1234"));
        Ui.waitFor(() -> Ui.dialogText().contains("NFC 价签拒绝了该 PIN。"));
    }

    @Test
    public void templateOfAnotherSizeIsRefused() throws Exception {
        openNfcWrite(true, "");
        NfcLabelStandIn.Label label = new NfcLabelStandIn.Label(400, 300, null);
        NfcLabelStandIn.tap(app, label);
        Ui.waitFor(() -> Ui.dialogText().contains("模板 128 × 296 与价签 400 × 300 不匹配。"));
        // On a size mismatch, nothing is written to the label.
        assertEquals(null, label.pixels);
    }

    @Test
    public void nfcOffOpensTheSettings() throws Exception {
        Activity activity = openNfcWrite(false, "");
        assertTrue(Ui.dialogText().contains("请先在系统设置中开启 NFC，然后返回重试。"));
        Ui.confirmDialog();
        // Confirming the dialog starts the system NFC settings.
        assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
