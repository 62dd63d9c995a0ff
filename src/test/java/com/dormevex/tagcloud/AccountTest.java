/*
 * Robolectric tests of MainActivity's account flows under a simplified-Chinese locale: sign-in and
 * its errors, an expired session, registration with a mailed code, a password-reset mail, Google
 * sign-in and linking, sign-out and account deletion. Each test puts accounts into the shared
 * TagHubStandIn, drives the screens through Ui helpers that find views by their visible Chinese
 * text, and then checks the app's shared preferences (access token, email, products, last sync
 * time) and the TagHubStandIn's accounts and mails. Most results arrive later, so tests wait on a
 * condition with Ui.waitFor instead of asserting at once.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AccountTest {
    /**
     * Every test here uses an email of its own, so accounts added by one test cannot collide with
     * those of another on this shared instance.
     */
    private final TagHubStandIn cloud = TagHubStandIn.shared();

    private static SharedPreferences prefs() {
        return Ui.prefs();
    }

    /**
     * Builds and sets up a new MainActivity, types into the fields labelled '邮箱' and '密码' and taps
     * '登录'. It returns without waiting, so each caller waits for the result it expects.
     */
    private static Activity signIn(String email, String password) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.type(activity.getWindow().getDecorView(), "邮箱", email);
        Ui.type(activity.getWindow().getDecorView(), "密码", password);
        Ui.tap(activity, "登录");
        return activity;
    }

    /**
     * Gives "" instead of null while no dialog has been shown yet, so the waitFor conditions that
     * compare it with equals can be checked before the dialog appears.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void signInOpensDashboardAndSyncsCloudData() throws Exception {
        // The product is stored in the account before sign-in, so seeing 'Green tea' in the local
        // 'products' preference later shows that the sync after sign-in fetched it.
        TagHubStandIn.Account account = cloud.addAccount("ana@shop.test", "password1");
        account.products.put("6901234567890", new JSONObject().put("product_code", "6901234567890").put("product_name", "Green tea"));
        Activity activity = signIn("ana@shop.test", "password1");
        // The token is stored later than the tap, so this wait has to come before the check for
        // the dashboard text '最近任务'.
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
        // A refused sign-in must show the app's own message, keep the '登录 TagHub' screen and store
        // no access token.
        Ui.waitFor(() -> dialogMessage().equals("邮箱或密码错误"));
        assertTrue(Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        signIn("", "");
        // Checked at once, with no wait: with both fields empty the message must be shown during
        // the tap itself.
        assertEquals("请输入邮箱和密码", dialogMessage());
    }

    @Test
    public void expiredSessionSignsOut() {
        cloud.addAccount("cai@shop.test", "password1");
        // Stale tokens are stored with commit before the activity is built, so the app reads them
        // on launch; it must then clear the access token and show the sign-in screen.
        prefs().edit().putString("taghub_email", "cai@shop.test").putString("taghub_access_token", "stale")
                .putString("taghub_refresh_token", "stale").commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }

    @Test
    public void unverifiedEmailIsAskedToVerify() {
        cloud.addAccount("fay@shop.test", "password1").verified = false;
        signIn("fay@shop.test", "password1");
        Ui.waitFor(() -> dialogMessage().equals("请先完成邮箱验证"));
    }

    /** Fills in the registration form from the sign-in screen and sends it. */
    private static void register(String email, String password) {
        Ui.tap(Robolectric.buildActivity(MainActivity.class).setup().get(), "注册 TagHub 账号");
        java.util.List<android.widget.EditText> fields = Ui.dialogFields();
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        fields.get(2).setText(password);
        Ui.confirmDialog();
    }

    @Test
    public void registerActivatesWithTheMailedCodeAndSignsIn() {
        register("gus@shop.test", "password1");
        // The activation mail is found by its opening text in cloud.mails(); the last six
        // characters of that mail are then typed in as the code.
        Ui.waitFor(() -> cloud.mails().stream().anyMatch(m -> m.startsWith("mail to gus@shop.test: TagHub activation code")));
        // A dialog with exactly one field is the code entry that follows the registration form.
        Ui.waitFor(() -> Ui.dialogFields().size() == 1);
        String mail = cloud.mails().stream().filter(m -> m.startsWith("mail to gus@shop.test")).findFirst().get();
        Ui.dialogFields().get(0).setText(mail.substring(mail.length() - 6));
        Ui.confirmDialog();
        Ui.waitFor(() -> !prefs().getString("taghub_access_token", "").isEmpty());
        assertTrue(cloud.account("gus@shop.test").verified);
    }

    @Test
    public void registeringAnExistingEmailIsRefused() {
        cloud.addAccount("hal@shop.test", "password1");
        register("hal@shop.test", "password2");
        Ui.waitFor(() -> dialogMessage().equals("该邮箱已注册"));
        // The password still being password1 shows the second registration did not overwrite the
        // account.
        assertEquals("password1", cloud.account("hal@shop.test").password);
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        cloud.addAccount("ida@shop.test", "password1");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.type(activity.getWindow().getDecorView(), "邮箱", "ida@shop.test");
        Ui.tap(activity, "忘记密码？");
        // The reset dialog's first field must already hold the email typed on the sign-in screen
        // before '忘记密码？' was tapped.
        assertEquals("ida@shop.test", Ui.dialogFields().get(0).getText().toString());
        Ui.confirmDialog();
        Ui.waitFor(() -> cloud.mails().stream().anyMatch(m -> m.startsWith("mail to ida@shop.test: TagHub password reset")));
    }

    @Test
    public void googleSignInMakesAPasswordlessAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button text starts with 'G' and two spaces; the tap matches it exactly.
        Ui.tap(activity, "G  通过 Google 登录");
        TagHubStandIn.browseGoogleSignIn(activity, "jo@gmail.test");
        Ui.waitFor(() -> !prefs().getString("taghub_access_token", "").isEmpty());
        assertEquals("jo@gmail.test", prefs().getString("taghub_email", ""));
        // The Google email must become both the stored session email and an account with a
        // 'google' entry in its identities.
        assertTrue(cloud.account("jo@gmail.test").identities.containsKey("google"));
        assertTrue(Ui.text(activity).contains("最近任务"));
    }

    /**
     * Stores the session with Ui.storeSession before the activity is built, so launch skips the
     * sign-in screen, then opens the '我的' tab where the profile actions are.
     */
    private Activity signedIn(String email) throws Exception {
        Ui.storeSession(cloud, cloud.addAccount(email, "password1"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "我的");
        return activity;
    }

    @Test
    public void linkAndUnlinkGoogleOnProfile() throws Exception {
        Activity activity = signedIn("kim@shop.test");
        Ui.waitFor(() -> Ui.find(activity.getWindow().getDecorView(), "绑定") != null);
        Ui.tap(activity, "绑定");
        TagHubStandIn.browseGoogleSignIn(activity, "kim@gmail.test");
        Ui.waitFor(() -> cloud.account("kim@shop.test").identities.containsKey("google"));
        // After linking, the profile must show the account's own email, not the Google one, and
        // offer '解绑'.
        Ui.waitFor(() -> Ui.text(activity).contains("kim@shop.test") && Ui.find(activity.getWindow().getDecorView(), "解绑") != null);
        Ui.tap(activity, "解绑");
        Ui.waitFor(() -> cloud.account("kim@shop.test").identities.isEmpty());
    }

    @Test
    public void signOutReturnsToSignIn() throws Exception {
        Activity activity = signedIn("lea@shop.test");
        Ui.tap(activity, "退出登录");
        // Sign-out is asserted without waiting: the sign-in screen and the cleared token must both
        // be in place right after the tap.
        assertTrue(Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }

    @Test
    public void deleteAccountNeedsThePassword() throws Exception {
        Activity activity = signedIn("max@shop.test");
        Ui.tap(activity, "删除云端账号");
        Ui.dialogFields().get(0).setText("wrong-password");
        Ui.confirmDialog();
        // The wrong password must leave the account in the cloud, and the second attempt types
        // into the dialog fields again without reopening '删除云端账号'.
        Ui.waitFor(AccountTest::errorShown);
        assertTrue(cloud.account("max@shop.test") != null);
        Ui.dialogFields().get(0).setText("password1");
        Ui.confirmDialog();
        Ui.waitFor(() -> cloud.account("max@shop.test") == null);
        Ui.waitFor(() -> Ui.text(activity).contains("登录 TagHub"));
        assertEquals("", prefs().getString("taghub_access_token", ""));
    }

    /**
     * Searches the view tree of the latest dialog for the error text rather than reading its
     * message; it needs a dialog to have been shown, since getWindow() on a null dialog throws.
     */
    private static boolean errorShown() {
        return Ui.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "邮箱或密码错误") != null;
    }
}
