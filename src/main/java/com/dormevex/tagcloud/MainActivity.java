/*
 * Builds the app's single activity entirely in code. onCreate sets up the window, reads the saved
 * language and creates the device and cloud clients. It then opens the dashboard if a session
 * exists, or the sign-in screen if not. A successful sign-in in showLogin stores tokens in
 * preferences, switches to the dashboard and starts a repeating cloud sync driven by a main-thread
 * Handler. The screen builders share state through fields such as currentScreen, uiLanguage and
 * preferences, and rebuild their whole view tree on every call so that a language change can
 * simply redraw the current screen.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * All UI and session state lives in fields of this one activity. Each screen builder resets
 * currentScreen and systemBackAction before building its views, so anything that redraws "the
 * current screen" depends on those fields being kept up to date.
 */
public final class MainActivity extends Activity {

    /**
     * Mutable record for one sign-in identity tied to the account. The string fields start empty
     * instead of null, so readers can compare or display them without null checks.
     */
    private static final class LinkedIdentity {
        boolean isPrivateEmail;
        String provider = "";
        String email = "";
        String displayName = "";
    }

    /**
     * Receives the decoded value of a barcode scan. Only one consumer can wait at a time, because
     * pendingBarcodeConsumer is a single field.
     */
    private interface BarcodeValueConsumer {
        void onBarcode(String value);
    }

    private static final String DEFAULT_SERVER = "203.0.113.10";
    private static final String PREFS = "tagcloud_v1";
    private static final String SYNC_LOG = "TagHubSync";
    /**
     * 30_000 ms means the ticker re-runs the cloud sync every 30 seconds while signed in.
     */
    private static final long TAGHUB_SYNC_INTERVAL_MS = 30_000L;
    /**
     * Each request code must stay distinct from the others, because they are how permission and
     * activity results returning to this activity are told apart.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 1001;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1002;
    private static final int REQUEST_TEMPLATE_IMAGE = 1003;
    private static final int REQUEST_BARCODE_SCAN = 7302;
    private static final int TEMPLATE_ITEM_TIMEOUT_MS = 20000;
    private static final int TEMPLATE_PAGE_SIZE = 12;
    /**
     * Values for unbindMode. The field starts at 0, so the unbind flow opens in UNBIND_BOUND mode.
     */
    private static final int UNBIND_BOUND = 0;
    private static final int UNBIND_NEARBY = 1;
    private static final int UNBIND_BARCODE = 2;

    // TagHub theme colours.
    private static final int TH_OBSIDIAN = Color.rgb(0x14, 0x14, 0x18);
    private static final int TH_OBSIDIAN_LIFT = Color.rgb(0x27, 0x27, 0x2A);
    private static final int TH_INK = Color.rgb(0x09, 0x09, 0x09);
    private static final int TH_VIOLET = Color.rgb(0x1F, 0x1F, 0x1F);
    private static final int TH_GOLD = Color.rgb(0xF0, 0xAD, 0x0D);
    private static final int TH_GOLD_LIGHT = Color.rgb(0xFC, 0xC7, 0x14);
    private static final int TH_CANVAS = Color.rgb(0xF2, 0xF2, 0xF7);

    /**
     * blue holds the same gold value as TH_GOLD, blueDark equals TH_VIOLET and navy equals TH_INK,
     * so a theme change has to update both sets of constants.
     */
    private final int blue = Color.rgb(0xF0, 0xAD, 0x0D);
    private final int blueDark = Color.rgb(0x1F, 0x1F, 0x1F);
    private final int navy = Color.rgb(0x09, 0x09, 0x09);
    private final int line = Color.rgb(0xD6, 0xD1, 0xBD);
    private final int muted = Color.rgb(0x57, 0x57, 0x57);
    private final int soft = Color.rgb(0xF7, 0xF5, 0xEB);
    private final int selected = Color.rgb(0xFF, 0xF7, 0xD6);
    private final int red = Color.rgb(0xDC, 0x3C, 0x2D);
    /**
     * Bound to the main looper, so the sync ticker always runs on the UI thread and may touch
     * views and fields without extra locking.
     */
    private final Handler tagHubSyncHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    private String tagHubSyncFirstError = "";
    private boolean tagHubSyncInFlight;
    /**
     * Cache of the account's identities. linkedIdentitiesLoaded is cleared on every password
     * sign-in, so the following refresh reloads the list for the new account.
     */
    private final List<LinkedIdentity> linkedIdentities = new ArrayList<>();
    private boolean linkedIdentitiesLoaded;
    private boolean oauthInProgress;
    // Re-runs the cloud sync every interval while the user stays signed in.
    private final Runnable tagHubSyncTicker = new Runnable() {
        @Override
        public void run() {
            // The sign-in check comes before the repost. After sign-out the chain ends on its next
            // tick, and a ticker posted while signed out neither syncs nor reschedules.
            if (isTagHubSignedIn()) {
                syncTagHubCloud(false);
                tagHubSyncHandler.postDelayed(this, TAGHUB_SYNC_INTERVAL_MS);
            }
        }
    };
    /**
     * Parallel array with TEMPLATE_FIELD_CODES, matched by index, and both hold 30 entries. For
     * example, index 12 pairs "库存（系统字段）" with "#kc" and index 14 pairs "自定义字段 1" with "#f1", so an
     * entry must never be added to or removed from only one array.
     */
    private static final String[] TEMPLATE_FIELD_LABELS = new String[] {
            "商品名称","条码/商品编码","内部编码","规格","等级","单位","售价","会员价","原价",
            "产地","生产厂家","二维码","库存（系统字段）","商品图片","自定义字段 1","自定义字段 2",
            "自定义字段 3","自定义字段 4","自定义字段 5","自定义字段 6","自定义字段 7","自定义字段 8",
            "自定义字段 9","自定义字段 10","自定义字段 11","自定义字段 12","自定义字段 13",
            "自定义字段 14","自定义字段 15","自定义字段 16" };
    private static final String[] TEMPLATE_FIELD_CODES = new String[] {
            "#pn","#pc","#pi","#ps","#pg","#pu","#pp","#pvp","#pop","#po","#pm","#pqr",
            "#kc","#pim","#f1","#f2","#f3","#f4","#f5","#f6","#f7","#f8",
            "#f9","#f10","#f11","#f12","#f13","#f14","#f15","#f16" };

    private SharedPreferences preferences;
    private LinearLayout shellRoot;
    private Runnable systemBackAction;
    private Runnable afterPermissionGranted;
    private BarcodeValueConsumer pendingBarcodeConsumer;
    private BleEslController ble;
    private NfcEslController nfc;
    private MobileApiClient api;
    private TagHubApiClient tagHubApi;
    private TagHubCloudClient tagHubCloud;
    private CloudTemplateApiClient templateApi;
    private MobileApiClient.Session session;

    /**
     * Compared against "login" and "dashboard" by the locale callback in onCreate to decide which
     * screen to redraw.
     */
    private String currentScreen = "login";
    private String loginUserName = "";
    private String loginPassword = "";
    /**
     * Only a placeholder, because onCreate always replaces it with the saved or detected language
     * before any screen is built.
     */
    private String uiLanguage = "zh";
    private int selectedTab = 0;

    private BleEslController.DeviceInfo selectedDevice;
    private TemplateModel editingTemplate;
    private boolean editingNfcTemplate;

    private TemplateEditorView editorView;
    private TextView editorFontValue;
    private NativeTemplateEditorView nativeTemplateEditor;
    private CloudTemplateDocument cloudTemplateDocument;
    private LinearLayout cloudTemplateTools;
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    private boolean syncing;

    /**
     * State of the unbind flow. unbindPickedModel uses -1 for "no model chosen", and the string
     * fields start empty instead of null.
     */
    private int unbindMode = 0;
    private String unbindSelectedCode = "";
    private String unbindManualCode = "";
    private int unbindPickedModel = -1;
    private String unbindStageText = "";
    private String unbindResultText = "";
    private final List<BleEslController.DeviceInfo> unbindNearby = new ArrayList<>();
    private int unbindPercent;
    private TextView unbindPercentView;
    private ProgressBar unbindProgressBar;
    private boolean unbindResultOk;
    private boolean unbindRunning;
    private boolean unbindScanning;
    private TextView unbindStageView;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Load the offline UI string catalog.
        UiStrings.loadPlatformCatalog(getAssets());
        // Soft-coloured system bars with dark icons.
        Window window = getWindow();
        // Both system bars use the same soft background colour as the app. The light-bar flags set
        // further down turn the bar icons dark so they stay readable against it.
        window.setStatusBarColor(soft);
        window.setNavigationBarColor(soft);
        // setDecorFitsSystemWindows exists only from API 30. Older devices keep the default
        // behaviour of fitting inside the system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            // Keep the app surface inside the system-safe insets.
            window.setDecorFitsSystemWindows(true);
        }
        // The cutout mode field exists from API 28. NEVER keeps content out of the notch area, and
        // the attributes must be written back with setAttributes to take effect.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(attributes);
        }
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // preferences must be assigned before the language lookup below and before the sign-in
        // check, since both read it.
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedLanguage = preferences.getString("language", "");
        // A saved language always wins over the device locale. With nothing saved, the device
        // locale is mapped through languageForLocale, and either result is passed through
        // normalizeLanguage.
        uiLanguage = UiStrings.normalizeLanguage(
                savedLanguage.isBlank() ? UiStrings.languageForLocale(Locale.getDefault())
                        : savedLanguage);
        // Called after uiLanguage is final, so layout direction matches the chosen language before
        // any screen is built.
        applyLanguageDirection();
        ble = new BleEslController(this);
        nfc = new NfcEslController(this);
        tagHubApi = new TagHubApiClient();
        tagHubCloud = new TagHubCloudClient();
        // The back-invoked dispatcher exists only on API 33 and later, so handleSystemBack is
        // registered here only on those versions.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleSystemBack);
        }
        // Local data loads before a screen is chosen, so the dashboard's counts, such as the
        // products.size() shown by summaryCards, are filled on first draw.
        loadLocalData();
        // A stored session skips the sign-in screen: the dashboard appears at once, one sync runs
        // straight away and the 30-second ticker starts.
        if (isTagHubSignedIn()) {
            showDashboard();
            syncTagHubCloud(false);
            startTagHubPeriodicSync();
        } else {
            showLogin();
        }
        // The server locale is asked for only when no language was ever saved. Once it succeeds
        // the value is stored, so later launches skip this request.
        if (savedLanguage.isBlank()) {
            tagHubApi.getLocale(new TagHubApiClient.Callback() {
                @Override
                public void onSuccess(JSONObject result) {
                    String serverLanguage = result.optString("language", "");
                    // An unsupported or missing value, where optString returns "", is ignored and
                    // the detected language stays in use.
                    if (UiStrings.isSupportedLanguage(serverLanguage)) {
                        uiLanguage = UiStrings.normalizeLanguage(serverLanguage);
                        applyLanguageDirection();
                        // The raw server value is stored. It is normalized again when read back in
                        // onCreate.
                        preferences.edit().putString("language", serverLanguage).apply();
                        // Only the login and dashboard screens are redrawn in the new language.
                        // Any other open screen keeps its old text until it is built again.
                        if ("login".equals(currentScreen)) {
                            showLogin();
                        } else if ("dashboard".equals(currentScreen)) {
                            showDashboard();
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    // Keep the current language.
                }
            });
        }
    }

    /**
     * Rebuilds the whole sign-in screen on every call. Clearing systemBackAction means no custom
     * back handler from an earlier screen survives here.
     */
    private void showLogin() {
        currentScreen = "login";
        systemBackAction = null;
        setSystemBarsForLogin(true);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(true);
        scroller.setBackground(loginGradient());

        LinearLayout root = vertical();
        root.setPadding(dp(22), dp(20), dp(22), dp(24));

        LinearLayout nav = horizontal();
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(brandLockup(true), new LinearLayout.LayoutParams(0, dp(58), 1));
        // The language toggle gets showLogin as its redraw action, so switching language rebuilds
        // this screen with the new strings.
        nav.addView(languageToggle(this::showLogin), new LinearLayout.LayoutParams(dp(68), dp(38)));
        root.addView(nav, match(dp(64)));

        LinearLayout hero = horizontal();
        hero.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout copy = vertical();
        TextView transport = text("BLE + NFC", 11, Color.rgb(215, 155, 22), Typeface.BOLD);
        transport.setLetterSpacing(0.16f);
        copy.addView(transport, match(dp(20)));
        TextView subtitle = text(
                ui("门店现场工作台", "FIELD-READY WORKSPACE"),
                10, Color.rgb(203, 202, 198), Typeface.BOLD);
        subtitle.setLetterSpacing(0.10f);
        copy.addView(subtitle, match(dp(20)));
        hero.addView(copy, new LinearLayout.LayoutParams(0, dp(42), 1));

        ImageView esl = new ImageView(this);
        esl.setImageResource(R.drawable.taghub_hero_esl);
        esl.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hero.addView(esl, new LinearLayout.LayoutParams(dp(166), dp(110)));
        root.addView(hero, margin(match(dp(112)), 0, 30, 0, 0));

        // Japanese gets a 27sp title instead of 33sp.
        TextView title = text(
                ui("你的价签。", "Your labels.") + "\n" + ui("你的工作台。", "Your workspace."),
                "ja".equals(uiLanguage) ? 27 : 33, Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setLineSpacing(dp(1), 1.0f);
        root.addView(title, matchWrap());

        TextView intro = text(
                ui("从登录到刷新，保持一气呵成。", "One smooth flow from sign in to refresh."),
                14, Color.rgb(194, 193, 188), Typeface.NORMAL);
        intro.setMaxLines(2);
        root.addView(intro, margin(matchWrap(), 0, 7, 0, 0));

        // Account card with sign-in, registration and Google entrances.
        final int cardInk = Color.rgb(0x19, 0x23, 0x2B);
        final int cardMuted = Color.rgb(0x77, 0x81, 0x8A);
        final int cardLavender = Color.rgb(0xF0, 0xAD, 0x0D);
        final int cardViolet = Color.rgb(0x1F, 0x1F, 0x1F);
        LinearLayout card = vertical();
        card.setPadding(dp(18), dp(17), dp(18), dp(18));
        card.setBackground(round(Color.rgb(0xFF, 0xFE, 0xFC), 24, 1, Color.WHITE));
        card.setElevation(dp(8));

        LinearLayout eyebrow = horizontal();
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        View eyebrowDot = new View(this);
        eyebrowDot.setBackground(round(Color.rgb(76, 191, 167), 6, 0, 0));
        eyebrow.addView(eyebrowDot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        TextView eyebrowLabel = text(ui("云端工作台", "CLOUD WORKSPACE"), 10, cardLavender, Typeface.BOLD);
        eyebrowLabel.setLetterSpacing(0.12f);
        eyebrow.addView(eyebrowLabel, margin(matchWrap(), 7, 0, 0, 0));
        card.addView(eyebrow, match(dp(20)));
        card.addView(text(ui("登录 TagHub", "Sign in to TagHub"), 22, cardInk, Typeface.BOLD),
                margin(match(dp(34)), 0, 7, 0, 0));
        TextView hint = text(
                ui("使用 TagHub 账号进入云端工作台。", "Use your TagHub account to enter the cloud workspace."),
                12, cardMuted, Typeface.NORMAL);
        hint.setMaxLines(3);
        card.addView(hint, margin(matchWrap(), 0, 2, 0, 12));
        // The email is prefilled from the last successful sign-in, which the login callback saves
        // as taghub_email. The password field always starts empty.
        EditText email = field("邮箱", preferences.getString("taghub_email", ""));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(labeledField(ui("邮箱", "Email address"), email), match(dp(77)));
        card.addView(labeledField(ui("密码", "Password"), password), margin(match(dp(77)), 0, 6, 0, 0));
        Button login = primaryButton(ui("登录", "Sign in"));
        login.setTextColor(Color.WHITE);
        login.setBackground(gradient(Color.rgb(252, 199, 20), cardViolet, 14));
        card.addView(login, margin(match(dp(52)), 0, 4, 0, 0));
        Button register = outlineButton(ui("注册 TagHub 账号", "Create account"));
        register.setOnClickListener(view -> showTagHubRegister());
        register.setTextColor(Color.WHITE);
        register.setBackground(gradient(Color.rgb(252, 199, 20), Color.rgb(9, 9, 9), 14));
        card.addView(register, margin(match(dp(46)), 0, 8, 0, 0));
        TextView forgot = text(ui("忘记密码？", "Forgot password?"), 13, cardLavender, Typeface.BOLD);
        forgot.setGravity(Gravity.CENTER);
        // Passes the trimmed email, which may be empty, so the recovery screen can start from what
        // the user already typed.
        forgot.setOnClickListener(view -> showForgotPassword(email.getText().toString().trim()));
        card.addView(forgot, margin(match(dp(40)), 0, 4, 0, 0));
        card.addView(oauthSectionDivider(ui("或使用快捷登录", "OR CONTINUE WITH")),
                margin(matchWrap(), 0, 6, 0, 10));
        card.addView(googleOAuthButton(
                ui("通过 Google 登录", "Sign in with Google"), view -> startGoogleOAuthSignIn()),
                match(dp(48)));
        root.addView(card, margin(matchWrap(), 0, 22, 0, 0));

        TextView localOnly = text(
                ui("账号数据隔离 · 本地优先", "Account-isolated data · Local first"),
                11,
                Color.rgb(0xAF, 0xAE, 0xA9),
                Typeface.NORMAL);
        localOnly.setGravity(Gravity.CENTER);
        root.addView(localOnly, margin(match(dp(24)), 0, 18, 0, 0));
        // The email is trimmed but the password is not. A blank value in either field, including a
        // password made only of spaces, shows an error and sends no request.
        login.setOnClickListener(view -> {
            String emailValue = email.getText().toString().trim();
            String passwordValue = password.getText().toString();
            if (emailValue.isBlank() || passwordValue.isBlank()) {
                showError("登录失败", "请输入邮箱和密码");
                return;
            }
            // The button stays disabled while the request is in flight, which blocks duplicate
            // submits. Only onError re-enables it, because success replaces the whole screen.
            login.setEnabled(false);
            login.setText("正在登录…");
            tagHubApi.login(emailValue, passwordValue, new TagHubApiClient.Callback() {
                @Override
                public void onSuccess(JSONObject result) {
                    final JSONObject user = result.optJSONObject("user");
                    // A missing user object or a missing hasPassword flag both count as having a
                    // password.
                    final boolean hasPassword = user == null || user.optBoolean("hasPassword", true);
                    // optString yields "" for an absent token, so an empty string is stored rather
                    // than null. apply() writes asynchronously.
                    preferences.edit()
                            .putString("taghub_email", emailValue)
                            .putString("taghub_access_token", result.optString("accessToken"))
                            .putString("taghub_refresh_token", result.optString("refreshToken"))
                            .putBoolean("taghub_has_password", hasPassword)
                            .apply();
                    // Cleared before refreshTagHubIdentities runs, so identities cached for a
                    // previous account are not treated as loaded.
                    linkedIdentitiesLoaded = false;
                    // Order matters here. The dashboard is built first, then one immediate sync
                    // runs, then the ticker starts, and finally the identity refresh.
                    showDashboard();
                    syncTagHubCloud(false);
                    startTagHubPeriodicSync();
                    refreshTagHubIdentities(false);
                }

                @Override
                public void onError(String message) {
                    login.setEnabled(true);
                    login.setText(ui("登录", "Sign in"));
                    showError("登录失败", localizedAuthError(message));
                }
            });
        });

        // WRAP_CONTENT height combined with fillViewport lets a short form stretch to the screen
        // while a tall one scrolls.
        scroller.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setSafeContentView(scroller);
    }

    /**
     * Counts are read from the lists when this is called and do not update by themselves. They
     * refresh only when the dashboard is rebuilt. The first card gets no leading gap and the other
     * two get 8.
     */
    private View summaryCards() {
        LinearLayout row = horizontal();
        row.addView(metric("商品", String.valueOf(products.size()), blue), weight(1, 0));
        row.addView(metric("蓝牙模板", String.valueOf(templates.size()), navy), weight(1, 8));
        row.addView(metric("NFC 模板", String.valueOf(nfcTemplates.size()), blueDark), weight(1, 8));
        return row;
    }

    /**
     * Draws the value large and coloured over a smaller muted label inside a rounded white box
     * with a line-coloured border.
     */
    private View metric(String label, String value, int color) {
        LinearLayout box = vertical();
        box.setGravity(Gravity.START);
        box.setPadding(dp(12), dp(12), dp(12), dp(10));
        box.setBackground(round(Color.WHITE, 18, 1, line));
        box.addView(text(value, 29, color, Typeface.BOLD), match(dp(46)));
        box.addView(text(label, 13, muted, Typeface.NORMAL), match(dp(30)));
        return box;
    }

    /**
     * Four fixed 78dp step rows separated by 1dp dividers, giving a fixed card height of 4×78 +
     * 3×1 = 315dp plus padding.
     */
    private View workflowCard() {
        LinearLayout box = vertical();
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        box.setBackground(round(Color.WHITE, 18, 1, line));
        box.addView(stepRow("1", "选择刷新方式", "本地蓝牙直刷或 NFC 直接写屏"), match(dp(78)));
        box.addView(divider(), match(dp(1)));
        box.addView(stepRow("2", "选择或编辑模板", "模板可以复制后再进行编辑"), match(dp(78)));
        box.addView(divider(), match(dp(1)));
        box.addView(stepRow("3", "检查屏幕尺寸", "模板像素必须与价签型号一致"), match(dp(78)));
        box.addView(divider(), match(dp(1)));
        box.addView(stepRow("4", "开始写屏", "蓝牙扫描或将手机贴近 NFC 价签"), match(dp(78)));
        return box;
    }

    /**
     * The icon is tinted with the gold held in blue. The title is cut to two lines and the detail
     * to three, both ellipsized at the end. A tap runs the action passed in.
     */
    private View functionCard(String title, String detail, int res, Runnable action) {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(16), dp(16), dp(14));
        card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
        ImageView icon = new ImageView(this);
        icon.setImageResource(res);
        icon.setColorFilter(blue);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        card.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView titleView = text(title, 16, navy, Typeface.BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(titleView, margin(matchWrap(), 0, 8, 0, 0));
        TextView detailView = text(detail, 12, muted, Typeface.NORMAL);
        detailView.setMaxLines(3);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(detailView, margin(matchWrap(), 0, 5, 0, 0));
        // Clickable and focusable are set explicitly so the card also takes focus and the
        // clickableRound background can show its pressed state.
        card.setOnClickListener(view -> action.run());
        card.setClickable(true);
        card.setFocusable(true);
        return card;
    }

}
