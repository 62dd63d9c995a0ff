/*
 * Exercises the product screen against TagHubStandIn.shared(): creating, searching and editing
 * products on the phone, then syncing them. start stores a session for the account, starts the app
 * after its first sync, and opens the product list from the functions screen.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ProductTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();

    private static SharedPreferences prefs() {
        return Ui.prefs();
    }

    private Activity start(TagHubStandIn.Account account) throws Exception {
        Ui.storeSession(cloud, account);
        Activity activity = Ui.startSynced();
        Ui.tap(activity, "功能");
        Ui.tap(activity, "商品资料");
        return activity;
    }

    @Test
    public void createSearchAndSyncAProduct() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("pam@shop.test", "password1");
        account.products.put("6901", new JSONObject().put("product_code", "6901").put("product_name", "Oolong"));
        Activity activity = start(account);
        Ui.tap(activity, "新增商品");
        java.util.List<android.widget.EditText> fields = Ui.fields(activity);
        // Form fields are addressed by position: 0 is the code, 1 the name and 6 the price.
        fields.get(0).setText("6902");
        fields.get(1).setText("Jasmine tea");
        fields.get(6).setText("8.80");
        Ui.tap(activity, "创建商品");
        assertTrue(Ui.text(activity).contains("Jasmine tea") && Ui.text(activity).contains("Oolong"));
        // The search field is the first field on the list screen; the lower-case query still finds
        // Jasmine tea and hides Oolong.
        Ui.fields(activity).get(0).setText("jasmine");
        Ui.tap(activity, "搜索");
        assertFalse(Ui.text(activity).contains("Oolong"));
        Ui.syncNow(activity);
        // The new product reaches the cloud only through the sync, so the test waits for it to
        // appear there.
        Ui.waitFor(() -> account.products.containsKey("6902"));
        assertEquals("8.80", account.products.get("6902").optString("product_price"));
    }

    @Test
    public void anEditSurvivesTheNextSyncAndReachesTheCloud() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("quin@shop.test", "password1");
        account.products.put("6901", new JSONObject().put("product_code", "6901").put("product_name", "Oolong")
                .put("product_price", "12.50"));
        Activity activity = start(account);
        Ui.tap(activity, "Oolong");
        Ui.fields(activity).get(6).setText("9.90");
        Ui.tap(activity, "保存修改");
        Ui.syncNow(activity);
        // The local price of 9.90 wins over the cloud's 12.50 during the sync, and it ends up both
        // in the cloud and in the stored product list.
        assertEquals("9.90", account.products.get("6901").optString("product_price"));
        assertTrue(prefs().getString("products", "").contains("9.90"));
    }
}
