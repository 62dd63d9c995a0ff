package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AccountTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE);
    }

    private static Activity signIn(String email, String password) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.type(activity.getWindow().getDecorView(), "邮箱", email);
        Ui.type(activity.getWindow().getDecorView(), "密码", password);
        Ui.tap(activity, "登录");
        return activity;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void signInOpensDashboardAndSyncsCloudData() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("ana@shop.test", "password1");
        account.products.put("6901234567890", new JSONObject().put("product_code", "6901234567890").put("product_name", "Green tea"));
        Activity activity = signIn("ana@shop.test", "password1");
        Ui.waitFor(() -> !prefs().getString("taghub_access_token", "").isEmpty());
        assertTrue(Ui.text(activity).contains("最近任务"));
        assertEquals("ana@shop.test", prefs().getString("taghub_email", ""));
        Ui.waitFor(() -> prefs().getString("products", "").contains("Green tea"));
        Ui.waitFor(() -> prefs().getLong("taghub_last_sync_at", 0) > 0);
    }

    @Test
    public void wrongPasswordShowsTheAppsError() {
        cloud.addAccount("ben@shop.test", "password1");
        Activity activity = signIn("ben@shop.test", "wrong-password");
        Ui.waitFor(() -> dialogMessage().contains("密码"));
        assertTrue(Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        signIn("", "");
        assertEquals("请输入邮箱和密码", dialogMessage());
    }

    @Test
    public void expiredSessionSignsOut() {
        cloud.addAccount("cai@shop.test", "password1");
        prefs().edit().putString("taghub_email", "cai@shop.test").putString("taghub_access_token", "stale")
                .putString("taghub_refresh_token", "stale").commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }
}
