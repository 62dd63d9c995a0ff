/*
 * Checks the two-way sync between the phone and TagHubStandIn.shared(). Cloud products, devices
 * and tasks come down into the tagcloud_v1 preferences; the phone's NFC starter templates go up;
 * built-in templates stay local. Sync also runs on demand from the profile and on a 30-second
 * timer. start stores a session for the account and starts the app after its first sync.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SyncTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();

    private static SharedPreferences prefs() {
        return Ui.prefs();
    }

    private Activity start(TagHubStandIn.Account account) throws Exception {
        Ui.storeSession(cloud, account);
        return Ui.startSynced();
    }

    @Test
    public void syncBringsCloudDataInAndSendsPhoneDataUp() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("nia@shop.test", "password1");
        account.products.put("6901", new JSONObject().put("product_code", "6901").put("product_name", "Oolong"));
        // One bound device and one pending task in the cloud, both for label A7901F16 and product
        // 6901.
        account.devices.put("A7901F16", new JSONObject().put("id", "d-1").put("esl_code", "A7901F16")
                .put("ble_address", "AA:BB:CC:00:00:01").put("model_code", "ESL-29BWRY").put("size_label", "2.9\"")
                .put("pixel_width", 296).put("pixel_height", 128).put("product_code", "6901")
                .put("template_id", "system-ble-std-290").put("bound", true).put("status", "pending"));
        account.tasks.put("t-1", new JSONObject().put("id", "t-1").put("esl_code", "A7901F16").put("product_code", "6901")
                .put("template_id", "system-ble-std-290").put("template_name", "Standard 2.9\"").put("status", "pending"));
        Activity activity = start(account);
        assertTrue(prefs().getString("products", "").contains("Oolong"));
        assertTrue(prefs().getString("ble_devices", "").contains("A7901F16"));
        // The phone's own NFC starter templates went up; the built-in templates stay local.
        Ui.waitFor(() -> account.templates.values().stream().anyMatch(t -> t.optString("transport").equals("NFC")));
        // Built-in template ids of the form system-ble-std-N never appear in the cloud.
        assertTrue(account.templates.keySet().stream().noneMatch(id -> id.matches("system-ble-std-\\d+")));
        // The sync neither duplicates the device nor changes the task's status.
        assertEquals(1, account.devices.size());
        assertEquals("pending", account.tasks.get("t-1").getString("status"));
        // The dashboard shows the task that came from the cloud.
        assertTrue(Ui.text(activity).contains("A7901F16"));
    }

    @Test
    public void syncNowOnProfileReportsSuccess() throws Exception {
        Activity activity = start(cloud.addAccount("oli@shop.test", "password1"));
        Ui.syncNow(activity);
        // The success toast matches the zh translation of this English key.
        assertEquals(UiStrings.translate("TagHub cloud data refreshed", "zh"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickerSyncsEveryThirtySeconds() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("pia@shop.test", "password1");
        start(account);
        // The product is added after the first sync, so only a later sync can bring it down.
        account.products.put("6903", new JSONObject().put("product_code", "6903").put("product_name", "Puer"));
        // Moving the main looper's clock forward 30 seconds fires the periodic sync.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Ui.waitFor(() -> prefs().getString("products", "").contains("Puer"));
    }

    @Test
    public void builtInTemplatesStayListedAfterASecondSync() throws Exception {
        TagHubStandIn.Account account = cloud.addAccount("qia@shop.test", "password1");
        Activity activity = start(account);
        Ui.syncNow(activity);
        // Across two syncs, no id starting with system- is uploaded, and the built-ins are still
        // listed on the phone.
        assertTrue(account.templates.keySet().toString(), account.templates.keySet().stream().noneMatch(id -> id.startsWith("system-")));
        Ui.assertBuiltInsListed(activity);
    }

    @Test
    public void replyThatArrivesAfterTheActivityIsRecreatedIsDropped() throws Exception {
        Ui.storeSession(cloud, cloud.addAccount("ria@shop.test", "password1"));
        org.robolectric.android.controller.ActivityController<MainActivity> app =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // The phone turns while the first reply of the start's sync waits on the main thread.
        while (org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        app.recreate();
        // The test passes once a sync time is recorded, with no failure from the reply aimed at
        // the replaced activity.
        Ui.waitFor(() -> prefs().getLong("taghub_last_sync_at", 0) > 0);
    }
}
