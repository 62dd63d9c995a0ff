/*
 * Builds the account ("profile") screen and the TagHub cloud sign-up, email verification and
 * sign-in dialogs on top of one SharedPreferences store. Registration leads to verification, which
 * calls completeTagHubLogin with the same email and password; a direct login calls it too.
 * completeTagHubLogin writes the email and tokens, redraws a screen, starts a sync, starts
 * periodic sync and refreshes the linked identities. Signed-in state is never cached: every check
 * reads the stored access token again. The profile screen is rebuilt from scratch on each call, so
 * callbacks pass showProfile to redraw it.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Each show* method replaces the whole visible screen and records its name in currentScreen; the
 * login callback reads that name to choose where to land afterwards.
 */
public final class MainActivity extends Activity {
    private static final int TH_GOLD = Color.rgb(240, 173, 13);
    private static final int TH_GOLD_LIGHT = Color.rgb(252, 199, 20);
    private static final int TH_INK = Color.rgb(9, 9, 9);
    private static final int TH_VIOLET = Color.rgb(31, 31, 31);
    private static final int TH_CANVAS = Color.rgb(242, 242, 247);

    /**
     * Set the first time a signed-in profile is drawn so the identities are fetched once rather
     * than on every redraw; cleared on each successful login so the next profile draw fetches
     * again.
     */
    private boolean linkedIdentitiesLoaded;
    private SharedPreferences preferences;
    private TagHubApiClient tagHubApi;
    /**
     * Only read here: while true, the status line reads "syncing" and the manual sync button is
     * disabled and dimmed.
     */
    private boolean tagHubSyncInFlight;
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Starts as "login", so a sign-in finished before any other screen was shown goes to the
     * dashboard rather than the profile.
     */
    private String currentScreen = "login";
    /**
     * The screens here only count these lists; the template counter adds templates and
     * nfcTemplates together.
     */
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Records the screen name first, then builds a fresh view tree; nothing from a previous draw
     * is reused, so calling it again is how this screen picks up changed state.
     */
    private void showProfile() {
        currentScreen = "profile";
        LinearLayout content = vertical();
        content.setBackgroundColor(TH_CANVAS);
        content.setPadding(dp(16), dp(10), dp(16), dp(28));
        content.addView(brandLockup(false), match(dp(52)));
        // Read once per draw, so every branch below uses the same snapshot even if the token
        // changes while the method runs.
        boolean signedIn = isTagHubSignedIn();
        String email = preferences.getString("taghub_email", "");
        // The flag guard keeps redraws, such as the one after a language change, from triggering
        // another identity fetch.
        if (signedIn && !linkedIdentitiesLoaded) {
            linkedIdentitiesLoaded = true;
            refreshTagHubIdentities(true);
        }
        LinearLayout accountCard = vertical();
        accountCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        accountCard.setBackground(round(Color.WHITE, 22, 1, line));
        LinearLayout accountHeader = horizontal();
        accountHeader.setGravity(Gravity.CENTER_VERTICAL);
        // The shield is tinted gold when signed in and muted otherwise, in a 44dp box with corner
        // radius 14 and a 22dp icon.
        accountHeader.addView(accountIcon(R.drawable.ic_th_shield, signedIn ? TH_GOLD : muted, 44, 14, 22), new LinearLayout.LayoutParams(
                dp(44), dp(44)));
        LinearLayout accountText = vertical();
        accountText.setPadding(dp(12), 0, 0, 0);
        accountText.addView(text(signedIn ? "云端账号已连接" : ui("未登录云端账号", "Not signed in to TagHub cloud"), 18, TH_INK, Typeface.BOLD), matchWrap());
        TextView accountSubtitle = text(signedIn ? displayAccountEmail(email) : ui("登录云端后每 30 秒自动同步模板和商品", "Templates and products sync every 30 seconds after cloud sign-in"), 12, muted, Typeface.NORMAL);
        // Single-line only when signed in, so a long email is cut off with an ellipsis at the end;
        // the signed-out hint may wrap.
        accountSubtitle.setSingleLine(signedIn);
        accountSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        accountText.addView(accountSubtitle, margin(matchWrap(), 0, 3, 0, 0));
        accountHeader.addView(accountText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        accountCard.addView(accountHeader, matchWrap());
        // Signed in: identities card, sign-out and account deletion. Signed out: only the sign-in
        // and register links.
        if (signedIn) {
            accountCard.addView(buildLinkedIdentitiesCard(), margin(matchWrap(), 0, 12, 0, 0));
            accountCard.addView(accountTextAction("退出登录", red, this::signOutTagHub), margin(matchWrap(), 0, 12, 0, 0));
            accountCard.addView(accountTextAction("删除云端账号", red, this::showDeleteAccountDialog), margin(matchWrap(), 0, 12, 0, 0));
        } else {
            accountCard.addView(accountTextAction("去登录", TH_GOLD, this::showTagHubLogin), margin(matchWrap(), 0, 12, 0, 0));
            accountCard.addView(accountTextAction("注册 TagHub 账号", TH_GOLD, this::showTagHubRegister), margin(matchWrap(), 0, 12, 0, 0));
        }
        content.addView(accountCard, margin(matchWrap(), 0, 18, 0, 0));
        LinearLayout languageRow = horizontal();
        languageRow.setGravity(Gravity.CENTER_VERTICAL);
        languageRow.setPadding(dp(16), dp(12), dp(16), dp(12));
        languageRow.setBackground(round(Color.WHITE, 16, 1, line));
        ImageView globeIcon = new ImageView(this);
        globeIcon.setImageResource(R.drawable.ic_th_globe);
        globeIcon.setColorFilter(TH_INK);
        languageRow.addView(globeIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        languageRow.addView(text("语言", 15, TH_INK, Typeface.BOLD), margin(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
        TextView languageValue = new TextView(this);
        languageValue.setText(languageName());
        languageValue.setTextSize(13);
        languageValue.setTypeface(Typeface.DEFAULT_BOLD);
        languageValue.setTextColor(TH_GOLD);
        languageValue.setSingleLine(true);
        languageValue.setGravity(Gravity.CENTER);
        languageValue.setPadding(dp(12), dp(8), dp(12), dp(8));
        languageValue.setBackground(round(Color.argb(217, 255, 255, 255), 999, 1, line));
        // The pill and the whole row both open the picker; showProfile is passed so the screen is
        // rebuilt afterwards in the chosen language.
        languageValue.setOnClickListener(v -> showLanguagePicker(this::showProfile));
        languageRow.setOnClickListener(v -> showLanguagePicker(this::showProfile));
        languageRow.addView(languageValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(languageRow, margin(matchWrap(), 0, 18, 0, 0));
        content.addView(text("本地数据", 19, TH_INK, Typeface.BOLD), margin(matchWrap(), 0, 18, 0, 0));
        LinearLayout firstStats = horizontal();
        firstStats.addView(accountMetric("商品", products.size(), R.drawable.ic_th_box, TH_GOLD), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Regular and NFC templates share one counter, e.g. 3 + 2 shows 5.
        firstStats.addView(accountMetric("模板", templates.size() + nfcTemplates.size(), R.drawable.ic_th_templates, TH_VIOLET), margin(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
        content.addView(firstStats, margin(matchWrap(), 0, 12, 0, 0));
        LinearLayout secondStats = horizontal();
        secondStats.addView(accountMetric("设备", localEslDevices.size(), R.drawable.ic_th_tag, TH_GOLD_LIGHT), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        secondStats.addView(accountMetric("任务", tasks.size(), R.drawable.ic_th_history, TH_GOLD_LIGHT), margin(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
        content.addView(secondStats, margin(matchWrap(), 0, 10, 0, 0));
        LinearLayout syncRow = horizontal();
        syncRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView syncIcon = new ImageView(this);
        syncIcon.setImageResource(R.drawable.ic_th_sync);
        syncIcon.setColorFilter(TH_GOLD);
        syncRow.addView(syncIcon, new LinearLayout.LayoutParams(dp(18), dp(18)));
        // 0 is the default when no sync time has been stored and means "never synced" below.
        long lastSyncAt = preferences.getLong("taghub_last_sync_at", 0L);
        // Precedence: signed out, then in flight, then a stored time, then "not synced". For
        // example, signed in and idle with a stored time shows "Synced · 14:05:09", formatted in
        // the device's default time zone.
        String syncStatus = !signedIn ? ui("登录云端后每 30 秒自动同步模板和商品", "Templates and products sync every 30 seconds after cloud sign-in")
                : tagHubSyncInFlight ? ui("正在同步模板和商品…", "Syncing templates and products…")
                : lastSyncAt > 0 ? ui("已同步", "Synced") + " · " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(lastSyncAt))
                : ui("未同步", "Not synced");
        syncRow.addView(text(syncStatus, 12, muted, Typeface.NORMAL), margin(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
        // Manual sync is offered only while signed in, matching the status branch above.
        if (signedIn) {
            TextView syncButton = text("立即同步", 12, TH_GOLD, Typeface.BOLD);
            syncButton.setPadding(dp(8), dp(8), 0, dp(8));
            syncButton.setEnabled(!tagHubSyncInFlight);
            syncButton.setAlpha(tagHubSyncInFlight ? 0.5f : 1f);
            syncButton.setOnClickListener(view -> syncTagHubCloud(true));
            syncRow.addView(syncButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        content.addView(syncRow, margin(matchWrap(), 0, 12, 0, 0));
        TextView versionLabel = text("TagHub · 2.0.0", 11, muted, Typeface.NORMAL);
        versionLabel.setGravity(Gravity.CENTER);
        content.addView(versionLabel, margin(matchWrap(), 0, 22, 0, 0));
        // The finished tree is handed to setShell; because it is rebuilt each time, any view state
        // not kept in fields or preferences is lost on the next draw.
        setShell("我的", content, 2);
    }

    /**
     * The background is the icon colour at alpha 28 of 255 with no border; callers size the box
     * through the layout params they pass, and the icon is centred inside it.
     */
    private View accountIcon(int res, int color, int boxDp, int radius, int iconDp) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(round(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)), radius, 0, 0));
        ImageView icon = new ImageView(this);
        icon.setImageResource(res);
        icon.setColorFilter(color);
        box.addView(icon, new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER));
        return box;
    }

    /**
     * Wraps a Runnable as a click listener so method references such as signOutTagHub can be
     * passed directly.
     */
    private TextView accountTextAction(String label, int color, Runnable action) {
        TextView view = text(label, 13, color, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Compact tile with the label above the number; the value is shown through String.valueOf with
     * no formatting.
     */
    private View accountMetric(String label, int value, int icon, int color) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(round(Color.WHITE, 16, 0, 0));
        row.addView(accountIcon(icon, color, 30, 15, 15), new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout text = vertical();
        text.setPadding(dp(10), 0, 0, 0);
        text.addView(text(label, 11, muted, Typeface.NORMAL), matchWrap());
        text.addView(text(String.valueOf(value), 18, TH_INK, Typeface.BOLD), margin(matchWrap(), 0, 1, 0, 0));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Signed in means only that a non-blank access token is stored; email and refresh token are
     * not checked, and a whitespace-only token counts as signed out.
     */
    private boolean isTagHubSignedIn() {
        return !preferences.getString("taghub_access_token", "").isBlank();
    }

    /**
     * Signed in: shows the email with a sign-out button; otherwise a chooser between registering
     * and signing in. The early return keeps both dialogs from opening.
     */
    private void showTagHubAccountDialog() {
        if (isTagHubSignedIn()) {
            dialogBuilder()
                .setTitle("TagHub account")
                .setMessage(UiStrings.format(t("已登录：%1$@"), displayAccountEmail(preferences.getString("taghub_email", ""))) + "\n\n" + t("模板、商品、任务和设备身份均保存在本机"))
                .setNegativeButton("Sign out", (dialog, which) -> signOutTagHub())
                .setPositiveButton("Close", null)
                .show();
            return;
        }
        dialogBuilder()
            .setTitle("TagHub 账号")
            .setItems(new String[] { "注册 TagHub 账号", "去登录" }, (dialog, which) -> {
                // The index follows the order of the items array: 0 is register, 1 is sign in.
                if (which == 0) showTagHubRegister();
                else showTagHubLogin();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Pre-fills the last stored email. The positive button is created with a null listener and
     * replaced once the dialog is shown, because an AlertDialog button closes the dialog on click;
     * the replacement dismisses only after validation passes.
     */
    private void showTagHubRegister() {
        LinearLayout body = vertical();
        EditText email = field("Email address", preferences.getString("taghub_email", ""));
        EditText password = field("Password (8 characters minimum)", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText confirmPassword = field("Confirm password", "");
        confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(labeledField("Email", email), match(dp(82)));
        body.addView(labeledField("Password", password), match(dp(82)));
        body.addView(labeledField("Confirm password", confirmPassword), match(dp(82)));
        body.addView(text("We will send an English verification email to this address.", 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 6, 0, 0));
        AlertDialog dialog = dialogBuilder()
            .setTitle("注册 TagHub 账号")
            .setView(dialogWrap(body))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send verification email", null)
            .create();
        // Google sign-up option below the form fields.
        body.addView(oauthSectionDivider(ui("或使用快捷注册", "OR SIGN UP WITH")), margin(matchWrap(), 0, 12, 0, 8));
        // Dismisses the form before starting the Google flow so the dialog does not stay behind
        // it.
        body.addView(googleOAuthButton(ui("通过 Google 注册", "Sign up with Google"), v -> {
            dialog.dismiss();
            startGoogleOAuthSignIn();
        }), match(dp(46)));
        // getButton returns the button only after the dialog is shown, which is why the listener
        // is attached inside the show listener.
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String accountEmail = email.getText().toString().trim();
            String accountPassword = password.getText().toString();
            // The mismatch check runs first, so unequal passwords report a mismatch even when the
            // email is also empty.
            if (!accountPassword.equals(confirmPassword.getText().toString())) {
                showError("注册失败", "两次输入的密码不一致。");
                return;
            }
            // The email must be non-blank after trimming, and the password, which is not trimmed,
            // needs at least 8 characters; "abc123" (6) is rejected.
            if (accountEmail.isBlank() || accountPassword.length() < 8) {
                showError("注册失败", "请输入有效邮箱和至少 8 位的密码。");
                return;
            }
            // Dismissed before the network call, so a server error only shows a message and the
            // user must reopen the form and type everything again.
            dialog.dismiss();
            tagHubApi.register(accountEmail, accountPassword, new TagHubApiClient.Callback() {
                // The password is carried forward in memory so that, after verification, sign-in
                // happens without asking for it again.
                @Override public void onSuccess(JSONObject json) { showTagHubVerify(accountEmail, accountPassword); }
                @Override public void onError(String message) { showError("注册失败", localizedAuthError(message)); }
            });
        }));
        dialog.show();
    }

    /**
     * Same pattern as registration: the button listener is replaced on show so a bad code keeps
     * the dialog open.
     */
    private void showTagHubVerify(String email, String password) {
        LinearLayout verifyBody = vertical();
        EditText code = field("6 位验证码", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyBody.addView(text(UiStrings.format(t("请输入发送到 %1$@ 的英文激活邮件中的验证码。"), email), 13, muted, Typeface.NORMAL), match(dp(58)));
        verifyBody.addView(labeledField("验证码", code), match(dp(82)));
        AlertDialog dialog = dialogBuilder()
            .setTitle("Activate your TagHub account")
            .setView(dialogWrap(verifyBody))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Activate", null)
            .create();
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String verificationCode = code.getText().toString().trim();
            // Length is the only check made here: exactly 6 characters after trimming.
            if (verificationCode.length() != 6) {
                showError("激活失败", "请输入 6 位验证码。");
                return;
            }
            dialog.dismiss();
            tagHubApi.verifyEmail(email, verificationCode, new TagHubApiClient.Callback() {
                @Override public void onSuccess(JSONObject json) {
                    toast("Email verified. Signing in…");
                    // Signs in with the password captured during registration, which ends up in
                    // completeTagHubLogin like a normal login.
                    completeTagHubLogin(email, password);
                }
                @Override public void onError(String message) { showError("激活失败", localizedAuthError(message)); }
            });
        }));
        dialog.show();
    }

    /**
     * Pre-fills the stored email. As with registration, the Sign in button is replaced on show so
     * empty fields do not close the dialog.
     */
    private void showTagHubLogin() {
        LinearLayout loginBody = vertical();
        EditText email = field("Email address", preferences.getString("taghub_email", ""));
        EditText password = field("Password", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginBody.addView(labeledField("Email", email), match(dp(82)));
        loginBody.addView(labeledField("Password", password), match(dp(82)));
        AlertDialog loginDialog = dialogBuilder()
            .setTitle("Sign in to TagHub")
            .setView(dialogWrap(loginBody))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign in", null)
            .create();
        // The order relative to adding the Google views does not matter; this listener only runs
        // when show() is called below.
        loginDialog.setOnShowListener(value -> loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String accountEmail = email.getText().toString().trim();
            String accountPassword = password.getText().toString();
            // Both fields must contain more than whitespace; the password itself is sent
            // untrimmed.
            if (accountEmail.isBlank() || accountPassword.isBlank()) {
                showError("登录失败", "Enter your email and password.");
                return;
            }
            loginDialog.dismiss();
            completeTagHubLogin(accountEmail, accountPassword);
        }));
        // Google sign-in option below the form fields.
        loginBody.addView(oauthSectionDivider(ui("或使用快捷登录", "OR CONTINUE WITH")), margin(matchWrap(), 0, 12, 0, 8));
        loginBody.addView(googleOAuthButton(ui("通过 Google 登录", "Sign in with Google"), v -> {
            loginDialog.dismiss();
            startGoogleOAuthSignIn();
        }), match(dp(46)));
        loginDialog.show();
    }

    /**
     * Shared last step for password login and post-verification login; on failure nothing is
     * written to preferences.
     */
    private void completeTagHubLogin(String email, String password) {
        tagHubApi.login(email, password, new TagHubApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject user = response.optJSONObject("user");
                // hasPassword is false only if the server sends an explicit false; a missing user
                // object or key counts as true.
                boolean hasPassword = user == null || user.optBoolean("hasPassword", true);
                // optString gives an empty string for a missing token, and isTagHubSignedIn treats
                // that as signed out even after this write.
                preferences.edit()
                    .putString("taghub_email", email)
                    .putString("taghub_access_token", response.optString("accessToken"))
                    .putString("taghub_refresh_token", response.optString("refreshToken"))
                    .putBoolean("taghub_has_password", hasPassword)
                    .apply();
                // Cleared before the redraw so the next profile draw fetches identities again for
                // the new account.
                linkedIdentitiesLoaded = false;
                toast("Signed in to TagHub");
                // Only the login screen goes to the dashboard; from any other screen the user
                // lands on the profile.
                if ("login".equals(currentScreen)) showDashboard(); else showProfile();
                // Sync now, start periodic sync and refresh the linked identities.
                syncTagHubCloud(true);
                startTagHubPeriodicSync();
                // Evaluated after the screen switch; when showProfile ran it has set the screen to
                // "profile", so the argument is true.
                refreshTagHubIdentities("profile".equals(currentScreen));
            }
            @Override public void onError(String message) { showError("登录失败", localizedAuthError(message)); }
        });
    }

    /**
     * Centered divider with a label between two lines.
     */
    private View oauthSectionDivider(String label) {
        // Both lines have width 0 and weight 1, so they split the space left over by the
        // wrap-content label equally and keep the label centred.
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        View leftLine = new View(this);
        leftLine.setBackgroundColor(line);
        row.addView(leftLine, new LinearLayout.LayoutParams(0, dp(1), 1));
        TextView text = text(label, 10, muted, Typeface.BOLD);
        text.setPadding(dp(10), 0, dp(10), 0);
        row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View rightLine = new View(this);
        rightLine.setBackgroundColor(line);
        row.addView(rightLine, new LinearLayout.LayoutParams(0, dp(1), 1));
        return row;
    }

    /**
     * Outlined Google sign-in button.
     */
    private Button googleOAuthButton(String title, View.OnClickListener onClick) {
        // The "G" prefix is plain text drawn in the button label, not an image.
        Button button = outlineButton("G  " + title);
        button.setTextColor(TH_INK);
        button.setBackground(round(Color.WHITE, 12, 1, line));
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Hides the @oauth.taghub.local placeholder address and annotates
     * Apple private-relay addresses.
     */
    private String displayAccountEmail(String rawEmail) {
        // Null or blank input shows a generic signed-in label instead of an empty line.
        if (rawEmail == null || rawEmail.isBlank()) {
            return ui("已登录", "Signed in");
        }
        // The comparison uses a trimmed, lower-cased copy, but the raw string is what gets
        // returned, so the original casing is kept.
        String normalized = rawEmail.trim().toLowerCase(Locale.ROOT);
        // Addresses on the placeholder OAuth domain are replaced entirely, so no address appears.
        if (normalized.endsWith("@oauth.taghub.local")) {
            return ui("快捷登录账号（未公开邮箱）", "Social sign-in account (email hidden)");
        }
        // Relay addresses are still shown, with a "private email" note added.
        if (normalized.endsWith("@privaterelay.appleid.com")) {
            return rawEmail + " (" + ui("隐藏邮箱", "Private email") + ")";
        }
        return rawEmail;
    }
}
