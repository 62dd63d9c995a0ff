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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;
import org.json.JSONArray;
import org.json.JSONException;
import android.widget.Toast;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.widget.CheckBox;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import java.util.UUID;
import android.provider.Settings;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import java.io.InputStream;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.WindowInsets;
import android.widget.ImageButton;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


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
    /**
     * Fixed palette. The obsidian pair forms the primary-button gradient, the gold pair its border
     * and text, and TH_CANVAS is the page background shared by the roots, app bar and bottom area.
     */
    private static final int TH_OBSIDIAN = Color.rgb(20, 20, 24);
    private static final int TH_OBSIDIAN_LIFT = Color.rgb(0x27, 0x27, 0x2A);
    /**
     * Ink colour for size chips: white text on an ink fill marks the selected chip, ink text on a
     * white fill marks the others.
     */
    private static final int TH_INK = Color.rgb(9, 9, 9);
    private static final int TH_GRAPHITE = Color.rgb(0x1F, 0x1F, 0x1F);
    /**
     * Theme colours used by the identity card and its action labels; gold marks a link action and
     * red, together with the price text, marks an unlink action.
     */
    private static final int TH_GOLD = Color.rgb(240, 173, 13);
    private static final int TH_GOLD_LIGHT = Color.rgb(0xFC, 0xC7, 0x14);
    /**
     * Shared palette used across both screens; TH_CANVAS is the flat page background painted by
     * applyShellCanvas.
     */
    private static final int TH_CANVAS = Color.rgb(242, 242, 247);
    /**
     * gold, graphite and ink hold the theme's TH_GOLD, TH_GRAPHITE and TH_INK for the view
     * helpers.
     */
    private final int gold = TH_GOLD;
    private final int graphite = TH_GRAPHITE;
    /**
     * Palette shared by the view helpers: ink for text on light surfaces, line for borders, muted
     * for secondary text and soft for the non-login system bars.
     */
    private final int ink = TH_INK;
    /**
     * Border colour passed to round() for the tools panel background.
     */
    private final int line = Color.rgb(214, 209, 189);
    /**
     * Gray used for secondary text, such as the scan status line in the BLE picker dialog.
     */
    private final int muted = Color.rgb(87, 87, 87);
    private final int soft = Color.rgb(0xF7, 0xF5, 0xEB);
    private final int selected = Color.rgb(0xFF, 0xF7, 0xD6);
    /**
     * Also used as a signal: the compatibility note under the ESL picker is shown only while its
     * text colour equals this value.
     */
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Main-thread handler that holds the 8-second scan timeouts; removeCallbacks on it cancels a
     * pending timeout when a scan ends early.
     */
    private final Handler tagHubSyncHandler = new Handler(Looper.getMainLooper());

    /**
     * At most two background jobs run at once; more wait in the queue. onDestroy calls
     * shutdownNow, which interrupts running jobs and drops queued ones.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);

    /**
     * First error recorded during a sync run, with empty meaning none; it is cleared at the start
     * of each run and checked once after the last merge step.
     */
    private String tagHubSyncFirstError = "";
    /**
     * Set when syncTagHubCloud starts a run and cleared on the fully successful path or when
     * sign-in is gone; while it is true, syncTagHubCloud refuses to start another run.
     */
    private boolean tagHubSyncInFlight;
    /**
     * Cache of the account's identities. linkedIdentitiesLoaded is cleared on every password
     * sign-in, so the following refresh reloads the list for the new account.
     */
    private final List<LinkedIdentity> linkedIdentities = new ArrayList<>();

    /**
     * Set the first time a signed-in profile is drawn so the identities are fetched once rather
     * than on every redraw; cleared on each successful login so the next profile draw fetches
     * again.
     */
    private boolean linkedIdentitiesLoaded;
    /**
     * Shared guard so a second tap cannot start a parallel sign-in or link flow; every callback
     * path below must reset it or the buttons stay dead.
     */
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

    /**
     * Holds the TagHub access and refresh tokens under the keys read and written in
     * syncTemplateToCloud.
     */
    private SharedPreferences preferences;

    /**
     * Only setShell assigns this, so after setPageWithBottomAction it still refers to the previous
     * shell root, which is no longer the content view.
     */
    private LinearLayout shellRoot;

    /**
     * setShell stores null for tab 0 and showDashboard for the other tabs. setPageWithBottomAction
     * stores its own back runnable, which may be null.
     */
    private Runnable systemBackAction;
    private Runnable afterPermissionGranted;
    /**
     * Consumer waiting for the barcode scanner result; set just before the scanner starts and
     * cleared when REQUEST_BARCODE_SCAN returns, whatever the outcome.
     */
    private BarcodeValueConsumer pendingBarcodeConsumer;
    /**
     * BLE controller whose startScan and stopScan drive both scan modes; every new scan stops any
     * running one first.
     */
    private BleEslController ble;
    /**
     * May be null; every use checks it before calling stopReader or startReader.
     */
    private NfcEslController nfc;
    private MobileApiClient api;
    private TagHubApiClient tagHubApi;
    /**
     * Client that issues every cloud GET and POST below; its callbacks are what move each
     * recursive chain on to its next step.
     */
    private TagHubCloudClient tagHubCloud;
    private CloudTemplateApiClient templateApi;
    private MobileApiClient.Session session;
    /**
     * Scan and transfer callbacks compare this with "unbind" before re-rendering, so a callback
     * that arrives after the user leaves does not redraw the unbind screen.
     */
    private String currentScreen = "login";
    /**
     * These credentials stay in memory and are sent with every template API call, alongside
     * session.baseUrl.
     */
    private String loginUserName = "";
    private String loginPassword = "";
    /**
     * Only a placeholder, because onCreate always replaces it with the saved or detected language
     * before any screen is built.
     */
    private String uiLanguage = "zh";

    /**
     * Written only by setShell. setPageWithBottomAction reads it, so a detail page's bottom
     * navigation highlights the tab last shown through setShell.
     */
    private int selectedTab = 0;

    private BleEslController.DeviceInfo selectedDevice;
    private TemplateModel editingTemplate;
    /**
     * Set when the editor is opened and not read by the code here; the save handler uses the
     * captured nfc argument instead.
     */
    private boolean editingNfcTemplate;

    private TemplateEditorView editorView;
    private TextView editorFontValue;

    /**
     * The success callback of uploadImageAssetToCloud invalidates this editor, so it must be set
     * before any upload completes.
     */
    private NativeTemplateEditorView nativeTemplateEditor;

    /**
     * Document being edited on the template editor screen; the save handler serializes this
     * object, not editingTemplate, so canvas edits reach the saved model only through it.
     */
    private CloudTemplateDocument cloudTemplateDocument;
    /**
     * Container whose children are all removed and re-added on every renderCloudTemplateTools
     * call.
     */
    private LinearLayout cloudTemplateTools;
    /**
     * These five lists are the in-memory copy of the preference keys products, templates,
     * nfc_templates, tasks and ble_devices. loadLocalData refills them and saveLocalData writes
     * them back as a whole.
     */
    private final List<Product> products = new ArrayList<>();

    /**
     * BLE templates; mergeTagHubTemplates puts every item whose transport is not "NFC" here, and
     * vanished-template removal never leaves this list empty.
     */
    private final List<TemplateModel> templates = new ArrayList<>();
    /**
     * NFC templates are kept apart from the normal list, so saving an NFC template never touches
     * templates and the reverse.
     */
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();

    /**
     * `completeUnbind` marks every entry for the unbound code as cancelled unless its status is
     * already terminal.
     */
    private final List<TaskItem> tasks = new ArrayList<>();

    /**
     * Newest first: upsertLocalDevice inserts new devices at index 0, and renderLocalDevices lists
     * them in this order.
     */
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();
    /**
     * Set while a sync is running and cleared by finishSyncPart once all three downloads have
     * reported.
     */
    private boolean syncing;

    /**
     * State of the unbind flow. unbindPickedModel uses -1 for "no model chosen", and the string
     * fields start empty instead of null.
     */
    private int unbindMode = UNBIND_BOUND; // 0 = bound list, 1 = nearby scan, 2 = barcode
    // Unbind screen state, kept across re-renders of the unbind screen.
    private String unbindSelectedCode = "";
    private String unbindManualCode = "";
    /**
     * -1 means no model is picked; `completeUnbind` resets it to -1 after a success.
     */
    private int unbindPickedModel = -1; // index when PID can't infer
    private String unbindStageText = "";
    private String unbindResultText = "";

    /**
     * Results of the nearby scan, one row each in mode 1, also consulted in barcode mode to decide
     * whether to show the "recognized" hint.
     */
    private final List<BleEslController.DeviceInfo> unbindNearby=new ArrayList<>();
    /**
     * Progress state; the view fields point at the widgets of the most recent rebuild and are
     * replaced each time showUnbind runs while an unbind is in progress.
     */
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
        LinearLayout card = vertical();
        card.setPadding(dp(18), dp(17), dp(18), dp(18));
        card.setBackground(round(Color.rgb(0xFF, 0xFE, 0xFC), 24, 1, Color.WHITE));
        card.setElevation(dp(8));

        LinearLayout eyebrow = horizontal();
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        View eyebrowDot = new View(this);
        eyebrowDot.setBackground(round(Color.rgb(76, 191, 167), 6, 0, 0));
        eyebrow.addView(eyebrowDot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        TextView eyebrowLabel = text(ui("云端工作台", "CLOUD WORKSPACE"), 10, TH_GOLD, Typeface.BOLD);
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
        login.setBackground(gradient(TH_GOLD_LIGHT, TH_GRAPHITE, 14));
        card.addView(login, margin(match(dp(52)), 0, 4, 0, 0));
        Button register = outlineButton(ui("注册 TagHub 账号", "Create account"));
        register.setOnClickListener(view -> showTagHubRegister());
        register.setTextColor(Color.WHITE);
        register.setBackground(gradient(TH_GOLD_LIGHT, TH_INK, 14));
        card.addView(register, margin(match(dp(46)), 0, 8, 0, 0));
        TextView forgot = text(ui("忘记密码？", "Forgot password?"), 13, TH_GOLD, Typeface.BOLD);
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
        row.addView(metric("商品", String.valueOf(products.size()), gold), weight(1, 0));
        row.addView(metric("蓝牙模板", String.valueOf(templates.size()), ink), weight(1, 8));
        row.addView(metric("NFC 模板", String.valueOf(nfcTemplates.size()), graphite), weight(1, 8));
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
     * The icon is tinted with gold. The title is cut to two lines and the detail
     * to three, both ellipsized at the end. A tap runs the action passed in.
     */
    private View functionCard(String title, String detail, int res, Runnable action) {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(16), dp(16), dp(14));
        card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
        ImageView icon = new ImageView(this);
        icon.setImageResource(res);
        icon.setColorFilter(gold);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        card.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView titleView = text(title, 16, ink, Typeface.BOLD);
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

    /*
     * Builds the activity's hub screens in code, with no layout files: a grid of feature tiles and a
     * dashboard with live counts and recent refresh tasks. Small builders return finished views:
     * tinted icons, icon boxes, tiles, metric cards, link rows and a two-column grid. The screen
     * methods stack these into one vertical content view and hand it to setShell. After that,
     * applyShellCanvas paints the page background behind it. Each screen method records its name in
     * currentScreen. The dashboard reads the shared product, template, NFC template and device lists
     * to show counts, so their sizes on screen are only as fresh as the last call.
     */
    /**
     * Builds one numbered step: a 34x34 dp badge and a text column that takes all remaining width
     * through weight 1. Title and body are each capped at two lines.
     */
    private View stepRow(String number, String title, String body) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView index = text(number, 14, Color.WHITE, Typeface.BOLD); index.setGravity(Gravity.CENTER);
        index.setBackground(round(gold, 20, 0, 0));
        row.addView(index, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout content = vertical(); content.setPadding(dp(12), 0, 0, 0);
        TextView heading = text(title, 14, ink, Typeface.BOLD); heading.setMaxLines(2); content.addView(heading, matchWrap());
        TextView detail = text(body, 11, muted, Typeface.NORMAL); detail.setMaxLines(2);
        content.addView(detail, margin(matchWrap(), 0, 3, 0, 0)); row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Called after setShell, so it styles whatever children shellRoot holds at that moment. Does
     * nothing if shellRoot is null.
     */
    private void applyShellCanvas(Drawable canvas) {
        if (shellRoot != null) {
            shellRoot.setBackground(canvas);
            // Non-scroll children are made transparent so the new canvas shows through them.
            // ScrollView children are left alone.
            for (int i = 0; i < shellRoot.getChildCount(); i++) {
                View v = shellRoot.getChildAt(i);
                if (!(v instanceof ScrollView)) v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Replaces the alpha channel and keeps RGB. The alpha is rounded from a 0..1 fraction: 0.11
     * gives 28 and 0.78 gives 199. Values outside 0..1 leave the 0..255 channel range.
     */
    private int withAlpha(int color, float alpha) {
        int a = Math.round(255 * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Icons are scaled to fit the bounds their parent's LayoutParams give them, and tinted through
     * a colour filter.
     */
    private ImageView tinted(int iconRes, int color, int paddingDp) {
        ImageView icon = new ImageView(this); icon.setImageResource(iconRes); icon.setColorFilter(color);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER); return icon;
    }

    /**
     * Draws a soft tile (the colour at 11% alpha) with the full-strength icon centred inside it.
     * When circle is true, sizeDp is passed as the corner value instead of radiusDp. For the
     * dashboard task icons both are 30.
     */
    private View iconBox(int iconRes, int color, int sizeDp, int iconDp, int radiusDp, boolean circle) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(round(withAlpha(color, 0.11f), circle ? sizeDp : radiusDp, 0, 0));
        box.addView(tinted(iconRes, color, iconDp), new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER));
        // LinearLayout params are set on the box itself, so callers can add it without passing
        // params. It is meant for LinearLayout parents only.
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return box;
    }

    /**
     * Fixed tile layout: an icon box and a right-aligned arrow, a heading of up to two ellipsized
     * lines, and up to four body lines. A 154 dp minimum height keeps short tiles level with their
     * neighbours.
     */
    private View featureTile(String title, String body, int iconRes, int iconColor, Runnable action) {
        LinearLayout tile = vertical();
        tile.setPadding(dp(16), dp(16), dp(16), dp(16));
        tile.setMinimumHeight(dp(154));
        // Padding clipping is turned off so content and shadows are not cut at the padded edge;
        // the parents in tileGrid also disable clipping.
        tile.setClipToPadding(false);
        tile.setBackground(clickableRound(Color.WHITE, 18, 1, Color.rgb(228, 228, 234)));
        tile.setElevation(dp(3));
        LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(iconBox(iconRes, iconColor, 38, 20, 12, false));
        // A zero-width spacer with weight 1 takes the free width and pushes the arrow to the far
        // edge.
        View flex = new View(this); header.addView(flex, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(tinted(R.drawable.ic_th_arrow, muted, 12), new LinearLayout.LayoutParams(dp(13), dp(13)));
        tile.addView(header, matchWrap());
        TextView heading = text(title, 16, TH_INK, Typeface.BOLD); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setLineSpacing(0, 1.12f); tile.addView(heading, margin(matchWrap(), 0, 12, 0, 0));
        TextView detail = text(body, 12, muted, Typeface.NORMAL); detail.setMaxLines(4); detail.setGravity(Gravity.TOP);
        detail.setLineSpacing(0, 1.28f); tile.addView(detail, margin(matchWrap(), 0, 8, 0, 0));
        // action is run on each click; it must be non-null or the click throws.
        tile.setOnClickListener(v -> action.run()); return tile;
    }

    /**
     * Lays views out two per row, each half the row width through weight 1 of a weight sum of 2.
     * The right cell has a 10 dp start gap. With an odd count the last row gets an invisible
     * filler, so the last tile stays half width. Five tiles become (0,1), (2,3), (4, filler).
     */
    private View tileGrid(View... views) {
        LinearLayout grid = vertical(); grid.setClipChildren(false); grid.setClipToPadding(false);
        for (int i = 0; i < views.length; i += 2) {
            // Baseline alignment is off so tiles of different text heights line up by their tops,
            // not their first text line.
            LinearLayout row = horizontal(); row.setClipChildren(false); row.setBaselineAligned(false); row.setWeightSum(2);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(views[i], left);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            right.setMarginStart(dp(10));
            if (i + 1 < views.length) row.addView(views[i + 1], right); else { View empty = new View(this); empty.setVisibility(View.INVISIBLE); row.addView(empty, right); }
            // Rows after the first get a 10 dp top margin, matching the horizontal gap between
            // cells.
            grid.addView(row, margin(matchWrap(), 0, i == 0 ? 0 : 10, 0, 0));
        }
        return grid;
    }

    /**
     * Bold heading centred vertically, so it lines up with badges placed beside it in fixed-height
     * rows.
     */
    private TextView thSectionTitle(String value, int size, int color) {
        TextView title = text(value, size, color, Typeface.BOLD); title.setGravity(Gravity.CENTER_VERTICAL); return title;
    }

    /**
     * Builds the function list. Two tile grids link to the device, binding, NFC, task, unbind,
     * template and product screens. A three-step workflow card follows, then the content goes into
     * the shell.
     */
    private void showFunctions() {
        currentScreen = "functions";
        LinearLayout content = vertical(); content.setClipChildren(false); content.setPadding(dp(16), dp(22), dp(16), dp(28));
        content.addView(text("\u5168\u90e8\u529f\u80fd", 28, TH_INK, Typeface.BOLD), matchWrap());
        content.addView(text("\u628a\u4e91\u7aef\u5de5\u4f5c\u53f0\u91cc\u7684\u6838\u5fc3\u6d41\u7a0b\u5e26\u5230\u95e8\u5e97\u73b0\u573a\u3002\u9009\u62e9\u4e00\u4e2a\u5165\u53e3\u5f00\u59cb\u64cd\u4f5c\u3002", 14, muted, Typeface.NORMAL), margin(matchWrap(), 0, 7, 0, 0));
        content.addView(thSectionTitle("\u8fde\u63a5\u4e0e\u5237\u65b0", 16, muted), margin(matchWrap(), 0, 22, 0, 11));
        // Five tiles, so the third row holds one tile plus a filler. The binding tile passes null
        // to showLocalBinding; the rest use method references.
        content.addView(tileGrid(
                featureTile("ESL \u8bbe\u5907", "\u641c\u7d22\u3001\u4e0a\u62a5\u5e76\u4fdd\u5b58 ESL \u72b6\u6001", R.drawable.ic_th_radio, TH_GOLD_LIGHT, this::showLocalDevices),
                featureTile("\u84dd\u7259\u7ed1\u5b9a", "\u626b\u63cf\u6216\u626b\u7801\u9009\u62e9 ESL\u3001\u5546\u54c1\u548c\u6a21\u677f", R.drawable.ic_th_link, TH_GOLD, () -> showLocalBinding(null)),
                featureTile("NFC \u5237\u65b0", "\u9009\u62e9 NFC \u6a21\u677f\u5e76\u8fd1\u573a\u5199\u5165", R.drawable.ic_th_nfc, TH_GOLD_LIGHT, this::showNfcWrite),
                featureTile("\u5237\u65b0\u4efb\u52a1", "\u9010\u6761\u9009\u62e9\u4efb\u52a1\u5e76\u5237\u65b0 ESL", R.drawable.ic_th_sync, TH_GOLD_LIGHT, this::showLocalTasks),
                featureTile("\u89e3\u7ed1", "\u9009\u62e9\u5df2\u7ed1\u5b9a\u4ef7\u7b7e\uff0c\u6062\u590d\u51fa\u5382\u753b\u9762\u5e76\u89e3\u9664\u7ed1\u5b9a", R.drawable.ic_th_unlink, TH_GRAPHITE, this::showUnbind)
        ), matchWrap());

        content.addView(thSectionTitle("\u6570\u636e\u4e0e\u8bbe\u8ba1", 16, muted), margin(matchWrap(), 0, 22, 0, 11));
        // Three tiles, so the second row is padded with a filler.
        content.addView(tileGrid(
                featureTile("\u6a21\u677f\u8bbe\u8ba1", "1.54\u2033\u20137.5\u2033 BLE \u5c3a\u5bf8\u6a21\u677f", R.drawable.ic_th_templates, TH_GRAPHITE, this::showTemplates),
                featureTile("NFC \u6a21\u677f", "\u521b\u5efa\u3001\u590d\u5236\u548c\u7f16\u8f91 NFC \u6a21\u677f", R.drawable.ic_th_templates, TH_GOLD_LIGHT, this::showNfcTemplates),
                featureTile("\u5546\u54c1\u8d44\u6599", "\u5546\u54c1\u5b57\u6bb5\u3001\u4ef7\u683c\u548c\u7ed1\u5b9a\u6570\u636e", R.drawable.ic_th_box, TH_GOLD, this::showProducts)
        ), matchWrap());

        content.addView(thSectionTitle("\u5de5\u4f5c\u65b9\u5f0f", 19, TH_INK), margin(matchWrap(), 0, 22, 0, 12));
        LinearLayout workflow = vertical(); workflow.setPadding(dp(16), dp(16), dp(16), dp(16)); workflow.setBackground(round(Color.WHITE, 20, 0, 0));
        String[][] steps = {{"1","\u626b\u63cf ESL","\u8bc6\u522b\u8bbe\u5907\u3001\u7535\u6c60\u3001\u7535\u91cf\u548c PID"},{"2","\u9009\u62e9\u5546\u54c1\u548c\u6a21\u677f","\u4f7f\u7528\u5df2\u9a8c\u8bc1\u7684\u7535\u5b50\u4ef7\u7b7e\u5c3a\u5bf8"},{"3","\u5237\u65b0\u5e76\u8ffd\u8e2a\u7ed3\u679c","\u5728\u4efb\u52a1\u5217\u8868\u67e5\u770b\u6210\u529f\u6216\u5931\u8d25\u539f\u56e0"}};
        // Each row has a 30 dp dark numbered circle and a text column weighted to fill the rest.
        // Rows after the first are spaced 14 dp apart.
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView number = text(steps[i][0], 15, Color.WHITE, Typeface.BOLD); number.setGravity(Gravity.CENTER); number.setBackground(round(TH_INK, 30, 0, 0));
            row.addView(number, new LinearLayout.LayoutParams(dp(30), dp(30)));
            LinearLayout copy = vertical(); copy.setPadding(dp(12), 0, 0, 0);
            copy.addView(text(steps[i][1], 14, TH_INK, Typeface.BOLD), matchWrap());
            copy.addView(text(steps[i][2], 11, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            workflow.addView(row, margin(matchWrap(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        content.addView(workflow, matchWrap());
        // Passes 1 as setShell's index, where the dashboard passes 0, then paints the flat canvas
        // colour.
        setShell("\u529f\u80fd", content, 1); applyShellCanvas(new ColorDrawable(TH_CANVAS));
    }

    /**
     * A white clickable card: a one-line heading in translucent gold, and the value in the accent
     * colour inside a fixed 44 dp box, so cards line up whatever their digit widths.
     */
    private View metricCard(String title, String value, int accent, Runnable action) {
        LinearLayout card = vertical(); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setClipToPadding(false);
        card.setBackground(clickableRound(Color.WHITE, 18, 0, 0)); card.setElevation(dp(3));
        TextView heading = text(title, 13, withAlpha(TH_GOLD, 0.78f), Typeface.NORMAL); heading.setMaxLines(1); heading.setLineSpacing(0, 1.15f); card.addView(heading, matchWrap());
        TextView number = text(value, 28, accent, Typeface.BOLD); number.setLineSpacing(0, 1.05f); card.addView(number, margin(match(dp(44)), 0, 8, 0, 0));
        card.setOnClickListener(v -> action.run()); return card;
    }

    /**
     * A full-width link row: an icon box, a weighted title and body column, and a trailing
     * chevron. The whole row runs action when clicked.
     */
    private View dashboardLinkRow(int iconRes, String title, String body, int iconColor, Runnable action) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(clickableRound(Color.WHITE, 17, 0, 0));
        row.addView(iconBox(iconRes, iconColor, 40, 20, 12, false));
        LinearLayout copy = vertical(); copy.setPadding(dp(13), 0, dp(8), 0);
        copy.addView(text(title, 14, TH_INK, Typeface.BOLD), matchWrap());
        copy.addView(text(body, 11, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tinted(R.drawable.ic_th_chevron, muted, 14), new LinearLayout.LayoutParams(dp(16), dp(16)));
        row.setOnClickListener(v -> action.run()); return row;
    }

    /**
     * Builds the dashboard from top to bottom: brand bar, hero with a primary scan button, metric
     * grid, up to three recent tasks, and shortcut rows. Then it applies a warm gradient canvas.
     */
    private void showDashboard() {
        currentScreen = "dashboard";
        setSystemBarsForLogin(false);
        LinearLayout content = vertical(); content.setClipChildren(false); content.setPadding(dp(16), dp(10), dp(16), dp(24));

        LinearLayout topBar = horizontal(); topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The brand takes all width left over by the status pill on the right.
        topBar.addView(brandLockup(false), new LinearLayout.LayoutParams(0, dp(56), 1));
        TextView syncBadge = text("\u4e91\u7aef\u5df2\u8fde\u63a5", 11, TH_GOLD, Typeface.BOLD); syncBadge.setGravity(Gravity.CENTER);
        syncBadge.setPadding(dp(11), dp(8), dp(11), dp(8)); syncBadge.setBackground(round(withAlpha(TH_GOLD, 0.10f), 30, 0, 0));
        topBar.addView(syncBadge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        content.addView(topBar, matchWrap());

        LinearLayout hero = vertical(); hero.setPadding(dp(18), dp(18), dp(18), dp(18));
        // Hero card is slightly translucent white (alpha 224) with a white stroke.
        hero.setBackground(round(Color.argb(224, 255, 255, 255), 24, 1, Color.WHITE)); hero.setElevation(dp(2));
        TextView kicker = text("\u4eca\u5929\uff0c\u8ba9\u4ef7\u7b7e\u52a8\u8d77\u6765\u3002", 28, TH_INK, Typeface.BOLD); hero.addView(kicker, matchWrap());
        TextView heroBody = text("\u4ece\u626b\u63cf ESL \u5230\u7ed1\u5b9a\u5546\u54c1\u3001\u6a21\u677f\uff0c\u518d\u5230\u73b0\u573a\u5237\u65b0\uff0c\u6240\u6709\u64cd\u4f5c\u90fd\u5728\u4e00\u4e2a\u5de5\u4f5c\u53f0\u5b8c\u6210\u3002", 14, muted, Typeface.NORMAL);
        hero.addView(heroBody, margin(matchWrap(), 0, 10, 0, 0));
        LinearLayout primary = horizontal(); primary.setGravity(Gravity.CENTER_VERTICAL); primary.setPadding(dp(16), 0, dp(16), 0);
        primary.setBackground(goldGradientBackground(16));
        primary.addView(tinted(R.drawable.ic_th_radio, TH_GOLD_LIGHT, 20), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView primaryLabel = text("\u5f00\u59cb\u626b\u63cf\u9644\u8fd1 ESL", 15, TH_GOLD_LIGHT, Typeface.BOLD); primaryLabel.setPadding(dp(12), 0, 0, 0);
        primary.addView(primaryLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        primary.addView(tinted(R.drawable.ic_th_arrow, TH_GOLD_LIGHT, 14), new LinearLayout.LayoutParams(dp(15), dp(15)));
        // The primary button opens the same device screen as the first metric card.
        primary.setOnClickListener(v -> showLocalDevices());
        hero.addView(primary, margin(match(dp(52)), 0, 14, 0, 0)); content.addView(hero, margin(matchWrap(), 0, 20, 0, 0));

        LinearLayout heading = horizontal(); heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(thSectionTitle("\u5de5\u4f5c\u533a\u6982\u89c8", 19, TH_INK), new LinearLayout.LayoutParams(0, dp(30), 1));
        TextView live = text("\u5b9e\u65f6", 11, TH_GOLD, Typeface.BOLD); live.setGravity(Gravity.CENTER); live.setPadding(dp(9), dp(5), dp(9), dp(5));
        live.setBackground(round(withAlpha(TH_GOLD, 0.10f), 30, 0, 0));
        heading.addView(live, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(26)));
        content.addView(heading, margin(matchWrap(), 0, 20, 0, 12));
        // Fetched once, so the task metric and the recent list always show the same set.
        List<LocalEslDevice> visibleTasks = visibleTaskDevices();
        // The template figure adds BLE and NFC templates together; three saved and two NFC shows
        // 5.
        content.addView(tileGrid(
                metricCard("\u9644\u8fd1 ESL", String.valueOf(localEslDevices.size()), TH_GOLD_LIGHT, this::showLocalDevices),
                metricCard("\u5546\u54c1", String.valueOf(products.size()), TH_GOLD, this::showProducts),
                metricCard("\u6a21\u677f", String.valueOf(templates.size() + nfcTemplates.size()), TH_GRAPHITE, this::showTemplates),
                metricCard("\u5237\u65b0\u4efb\u52a1", String.valueOf(visibleTasks.size()), TH_GOLD_LIGHT, this::showLocalTasks)
        ), matchWrap());

        LinearLayout recentHeading = horizontal(); recentHeading.setGravity(Gravity.CENTER_VERTICAL);
        recentHeading.addView(thSectionTitle("\u6700\u8fd1\u4efb\u52a1", 19, TH_INK), new LinearLayout.LayoutParams(0, dp(30), 1));
        TextView all = text("\u67e5\u770b\u5168\u90e8", 12, TH_GOLD, Typeface.BOLD); all.setOnClickListener(v -> showLocalTasks());
        recentHeading.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        content.addView(recentHeading, margin(matchWrap(), 0, 24, 0, 12));
        // The empty state gets a fixed 170 dp height, so the page layout stays stable when there
        // are no tasks.
        if (visibleTasks.isEmpty()) content.addView(emptyState("\u8fd8\u6ca1\u6709\u5237\u65b0\u4efb\u52a1", "\u626b\u63cf\u5e76\u7ed1\u5b9a\u4e00\u53f0 ESL \u540e\uff0c\u8fd9\u91cc\u4f1a\u663e\u793a\u6700\u8fd1\u72b6\u6001"), match(dp(170)));
        else {
            LinearLayout taskCard = vertical(); taskCard.setPadding(dp(14), 0, dp(14), 0); taskCard.setBackground(round(Color.WHITE, 18, 0, 0));
            // Only the first three tasks are shown: five tasks give three rows and two dividers.
            int total = Math.min(3, visibleTasks.size());
            for (int i = 0; i < total; i++) {
                // device.status must be non-null, since contains is called on it. A status
                // matching the failure text turns the icon and label red; any other status is
                // gold.
                LocalEslDevice device = visibleTasks.get(i); int statusColor = device.status.contains("\u5931\u8d25") ? red : TH_GOLD;
                LinearLayout taskRow = horizontal(); taskRow.setGravity(Gravity.CENTER_VERTICAL); taskRow.setPadding(0, dp(13), 0, dp(13));
                taskRow.addView(iconBox(R.drawable.ic_th_sync, statusColor, 30, 16, 30, true));
                LinearLayout taskCopy = vertical(); taskCopy.setPadding(dp(12), 0, dp(8), 0);
                taskCopy.addView(text(device.code, 14, TH_INK, Typeface.BOLD), matchWrap());
                // When templateById returns null the row falls back to the device's sizeLabel, so
                // a task whose template is gone still shows a size.
                TemplateModel template = templateById(device.templateId);
                TextView templateName = text(ui("\u6a21\u677f\uff1a", "Template: ") + (template == null ? device.sizeLabel : template.templateName), 11, muted, Typeface.NORMAL);
                templateName.setMaxLines(1); templateName.setEllipsize(TextUtils.TruncateAt.END); taskCopy.addView(templateName, margin(matchWrap(), 0, 3, 0, 0));
                taskRow.addView(taskCopy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // A status that contains the completion text is shown as one fixed label. Any
                // other status is shown as it is.
                taskRow.addView(text(device.status.contains("\u5b8c\u6210") ? "\u5df2\u5b8c\u6210" : device.status, 11, statusColor, Typeface.BOLD), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                taskCard.addView(taskRow, matchWrap());
                // Dividers go only between rows. The 42 dp start inset is the 30 dp icon plus the
                // 12 dp text padding, so each line starts under the task text.
                if (i < total - 1) { View line = new View(this); line.setBackgroundColor(Color.rgb(228, 228, 232)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1)); lp.setMarginStart(dp(42)); taskCard.addView(line, lp); }
            }
            content.addView(taskCard, matchWrap());
        }

        content.addView(thSectionTitle("\u5e38\u7528\u5165\u53e3", 19, TH_INK), margin(matchWrap(), 0, 24, 0, 12));
        content.addView(dashboardLinkRow(R.drawable.ic_th_templates, "\u6a21\u677f\u8bbe\u8ba1", "\u6309 1.54\u2033\u20137.5\u2033 \u5c3a\u5bf8\u7ba1\u7406 BLE \u6a21\u677f", TH_GRAPHITE, this::showTemplates), matchWrap());
        content.addView(dashboardLinkRow(R.drawable.ic_th_box, "\u5546\u54c1\u8d44\u6599", "\u7ef4\u62a4\u4ef7\u683c\u3001\u89c4\u683c\u3001\u56fe\u7247\u548c\u7ed1\u5b9a\u5b57\u6bb5", TH_GOLD, this::showProducts), margin(matchWrap(), 0, 12, 0, 0));

        setShell("\u5de5\u4f5c\u53f0", content, 0);
        // Three stops with the canvas repeated twice: the warm tint fades into the canvas over the
        // top half, and the lower half is flat canvas.
        applyShellCanvas(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(255, 249, 230), TH_CANVAS, TH_CANVAS}));
    }

    /**
     * Entry point that only delegates to showFunctions, so both routes build the same screen.
     */
    private void showLocalRefreshHub() { showFunctions(); }

    /*
     * Drives the local shelf-label screens of an Android activity and keeps their data in step with a
     * remote service. Screen methods build their view trees in code and record which page is showing.
     * BLE scanning feeds each advertised label through upsertLocalDevice, which merges it into the
     * in-memory list, persists it and posts it to the cloud. A cloud sync is a chain of asynchronous
     * calls: an optional token refresh, then templates, products, BLE devices and BLE tasks, each
     * merged locally before the next request starts. tagHubSyncInFlight and tagHubSyncFirstError are
     * shared by that chain so that a second sync is refused while one runs, and a recorded error is
     * handled once at the end.
     */
    /**
     * Each screen method sets currentScreen before building its page, and the sync callbacks read that
     * value to decide which page, if any, to rebuild when their results arrive.
     */
    /**
     * Builds a menu page of rows, each opening one local screen; the binding row passes null
     * instead of a device.
     */
    private void showLegacyLocalRefreshHub() {
        currentScreen = "local-refresh";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView hintText = text("商品、模板和设备可以保存在手机；登录账号后也可以在设备之间同步。", 13, muted, Typeface.NORMAL);
        hintText.setPadding(dp(14), dp(12), dp(14), dp(12));
        hintText.setBackground(round(selected, 14, 1, gold));
        hintText.setMaxLines(5);
        page.addView(hintText, margin(matchWrap(), 0, 0, 0, 12));

        page.addView(actionRow("商品管理", "建立本地商品和字段数据", android.R.drawable.ic_menu_agenda, this::showProducts), matchWrap());
        page.addView(actionRow("ESL 设备", "扫描并保存 BLE 价签身份", android.R.drawable.ic_menu_search, this::showLocalDevices), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("本地绑定", "本地商品 + 本地模板 + ESL", android.R.drawable.ic_menu_share, () -> showLocalBinding(null)), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("本地刷新任务", "点击开始刷新已绑定的 ESL", android.R.drawable.ic_popup_sync, this::showLocalTasks), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("解绑", "选择已绑定价签，恢复出厂画面并解除绑定", android.R.drawable.ic_menu_close_clear_cancel, this::showUnbind), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("蓝牙本地模板", "编辑各尺寸本地蓝牙模板", android.R.drawable.ic_menu_edit, this::showTemplates), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("蓝牙直刷", "扫描附近 ESL 并直接更新屏幕", android.R.drawable.ic_menu_send, this::showLocalBle), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("NFC 模板", "编辑 NFC 模板", android.R.drawable.ic_menu_edit, this::showNfcTemplates), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("NFC 直接写屏", "贴近 NFC 价签直接刷新", android.R.drawable.ic_menu_send, this::showNfcWrite), margin(matchWrap(), 0, 4, 0, 0));
        setShell("本地刷新", page, 1);
    }

    /**
     * The scan button goes through withBlePermissions, so from here the scanner dialog opens only
     * after that check; the bottom action returns to showLocalRefreshHub.
     */
    private void showLocalDevices() {
        currentScreen = "local-devices";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView hintText = text("扫描到的 ESL 会保存到设备列表。蓝牙广播会提供条码、电池和版本；屏幕尺寸在绑定模板时确认。", 13, muted, Typeface.NORMAL);
        hintText.setPadding(dp(14), dp(12), dp(14), dp(12));
        hintText.setBackground(round(selected, 14, 1, gold));
        hintText.setMaxLines(6);
        page.addView(hintText, margin(matchWrap(), 0, 0, 0, 12));
        LinearLayout list = vertical();
        page.addView(list, matchWrap());
        renderLocalDevices(list);
        Button scan = primaryButton("扫描并保存附近 ESL");
        scan.setOnClickListener(v -> withBlePermissions(this::showLocalDeviceScanner));
        setPageWithBottomAction("ESL 设备", page, scan, this::showLocalRefreshHub);
    }

    /**
     * Clears and refills the given container, so it can be called again whenever the list changes;
     * an empty list gets a 180dp placeholder instead of cards.
     */
    private void renderLocalDevices(LinearLayout list) {
        list.removeAllViews();
        if (localEslDevices.isEmpty()) {
            list.addView(emptyState("还没有保存的 ESL", "扫描附近设备即可将其加入设备列表。"), match(dp(180)));
            return;
        }
        for (LocalEslDevice device : localEslDevices) {
            LinearLayout item = vertical();
            item.setPadding(dp(14), dp(12), dp(14), dp(12));
            item.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout header = horizontal();
            TextView code = text("ESL " + device.code, 16, ink, Typeface.BOLD);
            header.addView(code, new LinearLayout.LayoutParams(0, dp(30), 1));
            // Bound devices show their own status text in the accent colour; unbound ones show a
            // fixed "saved" label in grey.
            TextView bindState = text(device.isBound() ? device.status : "已保存", 12, device.isBound() ? gold : muted, Typeface.BOLD);
            bindState.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            header.addView(bindState, new LinearLayout.LayoutParams(dp(110), dp(30)));
            item.addView(header, matchWrap());
            item.addView(text(device.modelDisplay(), 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            // Optional parts are dropped: RSSI -60, a blank PID and 2900 mV gives "RSSI -60 ·
            // 2900mV", and a battery value of 0 or less omits the voltage.
            item.addView(text("RSSI " + device.rssi + (device.advertisedPid.isBlank() ? "" : " · PID " + device.advertisedPid) + (device.batteryMillivolts > 0 ? " · " + device.batteryMillivolts + "mV" : ""), 11, muted, Typeface.NORMAL), matchWrap());
            if (device.isBound()) {
                item.addView(text("商品 " + device.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            }
            Button info = compactButton(t("ESL 状态"));
            // Hands showLocalDevices to the detail view as its follow-up action.
            info.setOnClickListener(v -> showLocalDeviceDetail(device, this::showLocalDevices));
            item.addView(info, margin(match(dp(38)), 0, 8, 0, 0));
            // Tapping the card outside the status button opens binding with this device.
            item.setOnClickListener(v -> showLocalBinding(device));
            list.addView(item, margin(matchWrap(), 0, 8, 0, 0));
        }
    }

    /**
     * Checks BLE support first, then whether Bluetooth is on. If it is off, it asks the system to
     * enable it with REQUEST_ENABLE_BLUETOOTH and returns without opening the dialog.
     */
    private void showLocalDeviceScanner() {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        LinearLayout page = vertical();
        TextView status = text("正在扫描附近 ESL…扫描结果会自动保存到设备列表。", 13, muted, Typeface.NORMAL);
        status.setMaxLines(3);
        page.addView(status, matchWrap());
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setMax(100);
        page.addView(progress, margin(match(dp(10)), 0, 8, 0, 8));
        LinearLayout list = vertical();
        page.addView(list, matchWrap());

        // Addresses already reported in the current pass; repeated advertisements from one label
        // are ignored, so each label appears once in the list and in the count.
        final List<String> scanned = new ArrayList<>();
        // The neutral button gets a null listener here and its real one in the show listener
        // below. A listener given to the builder would dismiss the dialog, but Rescan must keep it
        // open.
        AlertDialog dialog = dialogBuilder()
                .setTitle("搜索并保存 ESL")
                .setView(dialogWrap(page))
                .setNeutralButton(ui("重新扫描", "Rescan"), null)
                .setNegativeButton("关闭", (dialogInterface, which) -> ble.stopScan())
                .create();
        // Resets the pass state and restarts scanning. It runs once on open and again for each
        // Rescan, and clearing scanned first lets labels already seen be listed again.
        Runnable startScan = () -> {
            scanned.clear();
            list.removeAllViews();
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);
            status.setText("正在扫描附近 ESL…扫描结果会自动保存到设备列表。");
            ble.startScan(new BleEslController.ScanListener() {
                // Only the stop transition matters: it hides the progress bar and writes a
                // summary, so 3 distinct addresses give "Found 3 ESL(s)".
                @Override public void onScanState(boolean scanning) {
                    if (scanning) return;
                    progress.setIndeterminate(false);
                    progress.setProgress(100);
                    progress.setVisibility(View.GONE);
                    if (scanned.isEmpty()) status.setText(bleEmptyScanMessage());
                    else status.setText(ui("扫描已完成，共发现 " + scanned.size() + " 台 ESL（点击任意价签去绑定）。", "Scan complete. Found " + scanned.size() + " ESL(s). Tap one to bind."));
                }
                @Override public void onDevice(BleEslController.DeviceInfo info) {
                    if (scanned.contains(info.address)) return;
                    scanned.add(info.address);
                    // Each new address is saved at once, so results are kept even if the dialog
                    // closes before the scan ends.
                    LocalEslDevice device = upsertLocalDevice(info);
                    Button item = pickerButton("已保存  " + device.code + " · RSSI " + device.rssi);
                    item.setOnClickListener(v -> {
                        // Stops scanning before dismissing; the dismiss listener also calls
                        // stopScan, so on this path the stop runs twice.
                        ble.stopScan();
                        dialog.dismiss();
                        showLocalBinding(device);
                    });
                    list.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
                    status.setText(ui("正在扫描附近 ESL…已发现 " + scanned.size() + " 台", "Scanning nearby ESLs…Found " + scanned.size()));
                }
                @Override public void onError(String message) {
                    progress.setVisibility(View.GONE);
                    status.setText(message);
                }
            });
        };
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> startScan.run()));
        // Every way of closing the dialog, including back or an outside tap, ends in dismiss and
        // so stops the scan, then redraws the device page behind it with the labels saved.
        dialog.setOnDismissListener(d -> {
            ble.stopScan();
            if ("local-devices".equals(currentScreen)) showLocalDevices();
        });
        dialog.show();
        startScan.run();
    }

    /**
     * A blank address or code never counts as a match, matching ignores case ("AA:BB" equals
     * "aa:bb"), and the first match wins. New or updated, the device is saved and pushed to the
     * cloud before it is returned.
     */
    private LocalEslDevice upsertLocalDevice(BleEslController.DeviceInfo info) {
        // An already saved device matches by BLE address or by ESL code.
        LocalEslDevice existing = null;
        for (LocalEslDevice device : localEslDevices) {
            if ((!info.address.isBlank() && info.address.equalsIgnoreCase(device.address))
                    || (!info.code.isBlank() && info.code.equalsIgnoreCase(device.code))) {
                existing = device;
                break;
            }
        }
        if (existing == null) {
            existing = LocalEslDevice.from(info);
            // New devices go to the front, so the latest find tops the list.
            localEslDevices.add(0, existing);
        } else {
            existing.update(info);
        }
        saveLocalData();
        syncDeviceToTagHub(existing);
        return existing;
    }

    /**
     * Returns empty when preferences are not yet set, so callers never get null.
     */
    private String tagHubToken() {
        return preferences == null ? "" : preferences.getString("taghub_access_token", "");
    }

    private void syncDeviceToTagHub(LocalEslDevice device) {
        syncDeviceToTagHub(device, null);
    }

    /**
     * Returns without a request when there is no device, no sign-in, no cloud client or a blank
     * code. On success it takes "id" from "item", or else from the first entry of "items", keeps
     * the old cloudId when neither has one, saves, and only then runs afterSync.
     */
    private void syncDeviceToTagHub(LocalEslDevice device, Runnable afterSync) {
        if (device == null || !isTagHubSignedIn() || tagHubCloud == null || device.code.isBlank()) return;
        try {
            JSONObject body = new JSONObject()
                    .put("transport", "BLE")
                    .put("eslCode", device.code)
                    .put("bleAddress", device.address)
                    .put("modelCode", device.typeCode.isBlank() ? device.advertisedPid : device.typeCode)
                    .put("sizeLabel", device.sizeLabel)
                    .put("pixelWidth", device.pixelWidth)
                    .put("pixelHeight", device.pixelHeight)
                    .put("batteryMv", device.batteryMillivolts)
                    .put("status", device.isBound() ? device.status : "saved")
                    .put("data", new JSONObject()
                            .put("advertisedName", device.advertisedName)
                            .put("advertisedPid", device.advertisedPid)
                            .put("advertisedVersion", device.advertisedVersion)
                            .put("rssi", device.rssi));
            tagHubCloud.post("/api/v1/devices", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items == null ? null : items.optJSONObject(0);
                    }
                    if (item != null) {
                        device.cloudId = item.optString("id", device.cloudId);
                    }
                    saveLocalData();
                    if (afterSync != null) afterSync.run();
                }
                @Override public void onError(String message) { }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Entry point for a full sync. Without sign-in, a user-started sync opens login while a
     * background one just returns; a run already in flight is refused the same way, with a toast
     * only for the user.
     */
    private void syncTagHubCloud(boolean userInitiated) {
        if (!isTagHubSignedIn() || tagHubCloud == null) {
            if (userInitiated) showTagHubLogin();
            return;
        }
        if (tagHubSyncInFlight) {
            if (userInitiated) toast("云端同步正在进行，请稍候");
            return;
        }
        tagHubSyncInFlight = true;
        tagHubSyncFirstError = "";
        // Redraws the profile after the flag is set, so the page is rebuilt while the run is in
        // flight.
        if (userInitiated && "profile".equals(currentScreen)) showProfile();
        // Refresh the access token first when a refresh token is stored.
        String refreshToken = preferences.getString("taghub_refresh_token", "");
        // With a refresh token, the data requests wait for the refresh result; only an
        // unauthorized error aborts the run, and any other error continues with the access token
        // already stored.
        if (!refreshToken.isBlank()) {
            tagHubApi.refresh(refreshToken, new TagHubApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    String newAccessToken = response.optString("accessToken", "");
                    String newRefreshToken = response.optString("refreshToken", "");
                    SharedPreferences.Editor editor = preferences.edit();
                    // Each token is stored only when the reply carries a non-blank value, so a
                    // reply with only accessToken keeps the old refresh token.
                    if (!newAccessToken.isBlank()) editor.putString("taghub_access_token", newAccessToken);
                    if (!newRefreshToken.isBlank()) editor.putString("taghub_refresh_token", newRefreshToken);
                    editor.apply();
                    syncTagHubCloudRequests(userInitiated);
                }

                @Override public void onError(String message) {
                    if (isTagHubUnauthorized(message)) {
                        handleTagHubCloudSyncFailure(userInitiated, message);
                    } else {
                        syncTagHubCloudRequests(userInitiated);
                    }
                }
            });
            return;
        }
        syncTagHubCloudRequests(userInitiated);
    }

    /**
     * Runs the fetches in a fixed order: templates, products, BLE devices, BLE tasks, then the
     * local catalog step. Each request starts only inside the previous success callback, so any
     * failure stops the chain there. The token is read once, and every request uses that value.
     */
    private void syncTagHubCloudRequests(boolean userInitiated) {
        if (!isTagHubSignedIn() || tagHubCloud == null) {
            // This can be reached after the asynchronous refresh, when sign-in may have changed,
            // so the flag is cleared before returning.
            tagHubSyncInFlight = false;
            return;
        }
        tagHubSyncFirstError = "";
        String token = tagHubToken();
        syncTagHubTemplatesIncremental(token, userInitiated, () ->
                tagHubCloud.get("/api/v1/products", token, new TagHubCloudClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                mergeTagHubProducts(response.optJSONArray("items"));
                tagHubCloud.get("/api/v1/devices?transport=BLE", token, new TagHubCloudClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        mergeTagHubDevices(response.optJSONArray("items"));
                        tagHubCloud.get("/api/v1/tasks?transport=BLE", token, new TagHubCloudClient.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                mergeTagHubTasks(response.optJSONArray("items"));
                                // A non-blank tagHubSyncFirstError at this point sends the run to
                                // the failure handler, so the success toast and the last-sync
                                // timestamp are skipped.
                                syncTagHubLocalCatalog(() -> {
                                    saveLocalData();
                                    if (!tagHubSyncFirstError.isBlank()) {
                                        handleTagHubCloudSyncFailure(userInitiated, tagHubSyncFirstError);
                                        return;
                                    }
                                    if (userInitiated) toast("TagHub cloud data refreshed");
                                    preferences.edit().putLong("taghub_last_sync_at", System.currentTimeMillis()).apply();
                                    tagHubSyncInFlight = false;
                                    // Only the page still on screen is rebuilt, since the user may
                                    // have moved on while the requests ran.
                                    if ("dashboard".equals(currentScreen)) showDashboard();
                                    if ("local-tasks".equals(currentScreen)) showLocalTasks(false);
                                    if ("profile".equals(currentScreen)) showProfile();
                                });
                            }
                            @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
                        });
                    }
                    @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
                });
            }
            @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
        }));
    }

    /**
     * Applies the manifest items and passes next along. When the reply has no items array, or the
     * server answers 404, it falls back to paged sync from 0 with a new empty list. Any other
     * failure goes to the failure handler, and next never runs.
     */
    private void syncTagHubTemplatesIncremental(String token, boolean userInitiated, Runnable next) {
        tagHubCloud.get("/api/v1/templates/manifest", token, 20000, new TagHubCloudClient.DetailedCallback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray items = response.optJSONArray("items");
                if (items == null) {
                    Log.w(SYNC_LOG, "manifest without items; using paged sync");
                    syncTagHubTemplatesPaged(token, userInitiated, 0, new ArrayList<>(), next);
                    return;
                }
                applyTagHubTemplateManifest(token, items, userInitiated, next);
            }

            @Override public void onFailure(String message, boolean retryable, int statusCode) {
                if (statusCode == 404) {
                    Log.i(SYNC_LOG, "templates manifest unavailable (old server); using paged sync");
                    syncTagHubTemplatesPaged(token, userInitiated, 0, new ArrayList<>(), next);
                    return;
                }
                handleTagHubCloudSyncFailure(userInitiated, message);
            }
        });
    }

    /*
     * Keeps the app's local products, templates, tasks and ESL devices in step with the TagHub cloud
     * by pulling and merging remote data and by pushing local records. A main-thread Handler reruns
     * the sync every 30 seconds while signed in. Templates arrive either by comparing a manifest with
     * local hashes and fetching changed ones one at a time, or by paged listing that falls back to
     * single-item requests on timeout. Uploads run as chained callbacks: devices, then BLE templates,
     * NFC templates, products and task statuses, each step starting only after the previous one
     * finishes. All chains share tagHubSyncFirstError, and a recorded auth error makes the later steps
     * stop early.
     */
    /**
     * Queues each manifest entry that is missing locally or differs from its local copy, downloads
     * the queue in order, then prunes vanished templates, reports skips, saves, and runs done
     * last.
     */
    private void applyTagHubTemplateManifest(
        String token,
        JSONArray manifest,
        boolean userInitiated,
        Runnable done
    ) {
        // Holds every valid remote id, changed or not, so unchanged templates are never seen as
        // vanished.
        Set<String> cloudTemplateIds = new HashSet<>();
        List<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject item = manifest.optJSONObject(i);
            if (item == null || item.optString("id").isBlank()) {
                continue;
            }
            String id = item.optString("id");
            cloudTemplateIds.add(id);
            TemplateModel local = findTemplateByTagHubId(id);
            // The hash is always compared, but name and size label only count when the manifest
            // gives them. Example: local hash "abc", manifest hash "abc", blank name and size →
            // not queued; a missing manifest hash reads as "" and queues any template whose local
            // hash differs from "".
            if (local == null
                || !item.optString("hash").equals(local.contentHash)
                || !item.optString("name").isBlank() && !item.optString("name").equals(local.templateName)
                || !item.optString("size_label").isBlank() && !item.optString("size_label").equals(local.sizeLabel)) {
                pending.add(item);
            }
        }
        Log.i(SYNC_LOG, "templates manifest: " + cloudTemplateIds.size()
            + " remote, " + pending.size() + " new/changed");
        List<String> skipped = new ArrayList<>();
        // Pruning uses the manifest ids, not the downloads, so it still runs when fetches fail or
        // the chain stops early.
        fetchTagHubTemplatesById(token, pending, 0, skipped, () -> {
            removeVanishedTagHubTemplates(cloudTemplateIds);
            reportSkippedTemplates(skipped);
            saveLocalData();
            done.run();
        });
    }

    /**
     * Downloads the queued entries one request at a time, recursing with index + 1 from each
     * callback. It ends when the index passes the list or an auth error has been recorded.
     */
    private void fetchTagHubTemplatesById(
        String token,
        List<JSONObject> pending,
        int index,
        List<String> skipped,
        Runnable done
    ) {
        if (index >= pending.size() || shouldStopTagHubSync()) {
            done.run();
            return;
        }
        JSONObject entry = pending.get(index);
        String id = entry.optString("id");
        String path;
        try {
            // URLEncoder encodes a space as '+', which is replaced with %20 for a path segment;
            // e.g. id "a b" gives "/api/v1/templates/a%20b".
            path = "/api/v1/templates/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20");
        } catch (Exception encodeError) {
            // If encoding throws, the raw id is used unchanged.
            path = "/api/v1/templates/" + id;
        }
        tagHubCloud.get(path, token, TEMPLATE_ITEM_TIMEOUT_MS, new TagHubCloudClient.DetailedCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The detail may be wrapped in "item" or be the whole response.
                JSONObject detail = response.optJSONObject("item");
                if (detail == null) {
                    detail = response;
                }
                JSONArray single = new JSONArray();
                single.put(detail);
                // Wrapping the detail in a one-element array reuses the list merge, which replaces
                // the local model with a new object.
                mergeTagHubTemplates(single);
                // Looked up again after the merge because the list now holds a new object.
                TemplateModel merged = findTemplateByTagHubId(id);
                if (merged != null) {
                    // Stamp the cloud hash so the next sync can skip unchanged templates.
                    merged.contentHash = entry.optString("hash");
                }
                fetchTagHubTemplatesById(token, pending, index + 1, skipped, done);
            }

            @Override
            public void onFailure(String message, boolean timedOut, int httpStatus) {
                // An auth failure ends the whole chain at once. The error is recorded so the other
                // chains stop too, and this id is not counted as skipped.
                if (isTagHubUnauthorized(message)) {
                    recordTagHubSyncError(message);
                    done.run();
                    return;
                }
                // Any other failure keeps the local copy, records the id for the toast, and moves
                // on to the next entry.
                skipped.add(id);
                Log.w(SYNC_LOG, "template " + id + " (" + entry.optString("name")
                        + ") download failed, kept local copy"
                        + (timedOut ? " [timeout]" : "") + (httpStatus > 0 ? " [HTTP " + httpStatus + "]" : ""));
                fetchTagHubTemplatesById(token, pending, index + 1, skipped, done);
            }
        });
    }

    /**
     * Pulls the full template list 12 at a time, moving the offset on by the number of items
     * actually returned.
     */
    private void syncTagHubTemplatesPaged(
        String token,
        boolean userInitiated,
        int offset,
        List<String> skipped,
        Runnable done
    ) {
        tagHubCloud.get(
            "/api/v1/templates?limit=" + TEMPLATE_PAGE_SIZE + "&offset=" + offset,
            token,
            new TagHubCloudClient.DetailedCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray page = response.optJSONArray("items");
                    mergeTagHubTemplates(page);
                    JSONObject pagination = response.optJSONObject("pagination");
                    // Stops when pagination is missing, hasMore is false, or the page is empty;
                    // the empty-page check keeps a server that sends hasMore with no items from
                    // looping on the same offset.
                    if (pagination != null
                        && pagination.optBoolean("hasMore", false)
                        && page != null
                        && page.length() > 0) {
                        syncTagHubTemplatesPaged(token, userInitiated, offset + page.length(), skipped, done);
                        return;
                    }
                    finishPagedTemplateSync(skipped, done);
                }

                @Override
                public void onFailure(String message, boolean timedOut, int httpStatus) {
                    // A timed-out page is retried as single-item requests covering its 12 offsets.
                    if (timedOut) {
                        Log.w(SYNC_LOG, "template page offset=" + offset
                                + " timed out; falling back to per-item fetch");
                        syncTagHubTemplateItems(token, userInitiated, offset,
                                offset + TEMPLATE_PAGE_SIZE, skipped, done);
                        return;
                    }
                    // Any other failure ends the chain here without calling done; the failure
                    // handler decides what the user sees.
                    handleTagHubCloudSyncFailure(userInitiated, message);
                }
            }
        );
    }

    /**
     * Fetches offsets itemOffset up to but not including pageEnd one by one, then resumes paging
     * at pageEnd. Example: page offset 24 times out → items 24..35 are fetched singly, then paging
     * restarts at 36.
     */
    private void syncTagHubTemplateItems(
        String token,
        boolean userInitiated,
        int itemOffset,
        int pageEnd,
        List<String> skipped,
        Runnable done
    ) {
        if (itemOffset >= pageEnd) {
            syncTagHubTemplatesPaged(token, userInitiated, pageEnd, skipped, done);
            return;
        }
        tagHubCloud.get(
            "/api/v1/templates?limit=1&offset=" + itemOffset,
            token,
            TEMPLATE_ITEM_TIMEOUT_MS,
            new TagHubCloudClient.DetailedCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray item = response.optJSONArray("items");
                    mergeTagHubTemplates(item);
                    JSONObject pagination = response.optJSONObject("pagination");
                    boolean hasMore = pagination != null && pagination.optBoolean("hasMore", false);
                    // Ends the whole sync early if the item is empty or the server reports no
                    // more; otherwise it moves to the next offset.
                    if (item != null && item.length() != 0 && hasMore) {
                        syncTagHubTemplateItems(token, userInitiated, itemOffset + 1, pageEnd, skipped, done);
                        return;
                    }
                    finishPagedTemplateSync(skipped, done);
                }

                @Override
                public void onFailure(String message, boolean timedOut, int httpStatus) {
                    // Non-timeout failures abort like the paged path does; a timeout skips only
                    // this offset, labelled "offset N" in the skipped list.
                    if (!timedOut) {
                        handleTagHubCloudSyncFailure(userInitiated, message);
                        return;
                    }
                    skipped.add("offset " + itemOffset);
                    Log.w(SYNC_LOG, "skipped template at offset=" + itemOffset + " [timeout]");
                    syncTagHubTemplateItems(token, userInitiated, itemOffset + 1, pageEnd, skipped, done);
                }
            }
        );
    }

    /**
     * Ends the paged path. Unlike the manifest path, it prunes no vanished templates.
     */
    private void finishPagedTemplateSync(List<String> skipped, Runnable done) {
        reportSkippedTemplates(skipped);
        saveLocalData();
        done.run();
    }

    /**
     * Nothing is shown for an empty list; otherwise a long toast with the count, in the UI
     * language chosen by ui.
     */
    private void reportSkippedTemplates(List<String> skipped) {
        if (skipped.isEmpty()) {
            return;
        }
        Log.w(SYNC_LOG, "templates skipped: " + skipped);
        Toast.makeText(
            this,
            ui(skipped.size() + " 个模板下载失败，已跳过",
                skipped.size() + " template(s) failed to download and were skipped"),
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Linear search, BLE list first; the first template with a matching cloud id wins, else null.
     */
    private TemplateModel findTemplateByTagHubId(String tagHubId) {
        for (TemplateModel template : templates) {
            if (tagHubId.equals(template.tagHubTemplateId)) {
                return template;
            }
        }
        for (TemplateModel template : nfcTemplates) {
            if (tagHubId.equals(template.tagHubTemplateId)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Deletes local templates whose cloud id is no longer in the cloud listing, except templates
     * with no cloud id, built-ins the cloud did not serve, and templates still bound to a device
     * or task.
     */
    private void removeVanishedTagHubTemplates(Set<String> cloudTemplateIds) {
        if (cloudTemplateIds == null || cloudTemplateIds.isEmpty()) {
            // An empty cloud listing never wipes the local library.
            return;
        }
        // True if any remote id has the "system-" prefix, meaning the cloud lists built-ins in
        // this set. The 800×480 variant's own id doesn't count: the phone uploads it when a label
        // is bound to it.
        boolean cloudProvidedBuiltins = false;
        for (String remoteId : cloudTemplateIds) {
            if (remoteId != null && remoteId.startsWith("system-")
                    && !remoteId.equals(TagHubBuiltinTemplates.VARIANT_750_800X480_ID)) {
                cloudProvidedBuiltins = true;
                break;
            }
        }
        // Collects template references from devices and tasks; each template is checked against
        // both its local id and its cloud id.
        Set<String> referenced = new HashSet<>();
        for (LocalEslDevice device : localEslDevices) {
            if (device != null && device.templateId != null) {
                referenced.add(device.templateId);
            }
        }
        for (TaskItem task : tasks) {
            if (task != null && task.templateId != null) {
                referenced.add(task.templateId);
            }
        }
        List<String> removed = new ArrayList<>();
        // Iterator.remove allows deleting while looping over each list without a
        // ConcurrentModificationException.
        for (List<TemplateModel> group : Arrays.asList(templates, nfcTemplates)) {
            Iterator<TemplateModel> iterator = group.iterator();
            while (iterator.hasNext()) {
                TemplateModel template = iterator.next();
                // Templates with a blank cloud id are local-only and are never pruned.
                if (template == null || template.tagHubTemplateId.isBlank()) {
                    continue;
                }
                if (cloudTemplateIds.contains(template.tagHubTemplateId)) {
                    continue;
                }
                // Vanished built-ins are only pruned when the cloud explicitly
                // serves system templates.
                if (template.tagHubTemplateId.startsWith("system-")
                        && !cloudProvidedBuiltins) {
                    continue;
                }
                if (referenced.contains(template.id)
                        || referenced.contains(template.tagHubTemplateId)) {
                    // Never delete a template still used by a device or task.
                    Log.i(SYNC_LOG, "kept vanished template " + template.tagHubTemplateId
                            + " (still bound)");
                    continue;
                }
                removed.add(template.tagHubTemplateId);
                iterator.remove();
            }
        }
        // A default template is added when the BLE list ends up empty; the NFC list may stay
        // empty.
        if (templates.isEmpty()) {
            templates.add(new TemplateModel());
        }
        if (!removed.isEmpty()) {
            Log.i(SYNC_LOG, "removed templates no longer in cloud: " + removed);
        }
    }

    /**
     * Lowercases the message and looks for 401, expired-token or invalid-token phrases in English
     * or Chinese; null counts as not authorized. Example: "HTTP 401 Unauthorized" → true.
     */
    private boolean isTagHubUnauthorized(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return lower.contains("http 401")
            || lower.contains("unauthorized")
            || lower.contains("token expired")
            || lower.contains("expired token")
            || lower.contains("invalid token")
            || lower.contains("令牌已过期")
            || lower.contains("刷新令牌无效")
            || lower.contains("登录已过期");
    }

    /**
     * Clears the in-flight flag. An auth failure signs out and only shows a toast; otherwise the
     * profile screen is redrawn if it is open, and an error dialog appears only for user-started
     * syncs.
     */
    private void handleTagHubCloudSyncFailure(boolean userInitiated, String message) {
        tagHubSyncInFlight = false;
        if (isTagHubUnauthorized(message)) {
            signOutTagHub();
            toast(ui("云端会话已过期，请重新登录。", "Cloud session expired. Please sign in again."));
            return;
        }
        if ("profile".equals(currentScreen)) {
            showProfile();
        }
        if (userInitiated) {
            showError("云端同步失败", message);
        }
    }

    /**
     * Null becomes a generic message. Example: "timeout" is stored first, a later "HTTP 401"
     * replaces it, and a following "timeout" does not.
     */
    private void recordTagHubSyncError(String message) {
        String safeMessage = message == null ? "Cloud request failed." : message;
        if (isTagHubUnauthorized(safeMessage) || tagHubSyncFirstError.isBlank()) {
            tagHubSyncFirstError = safeMessage;
        }
    }

    /**
     * Only auth errors stop the chains; other recorded errors let them carry on item by item.
     */
    private boolean shouldStopTagHubSync() {
        return isTagHubUnauthorized(tagHubSyncFirstError);
    }

    /**
     * Removing first keeps repeated calls from stacking several tickers on the handler.
     */
    private void startTagHubPeriodicSync() {
        tagHubSyncHandler.removeCallbacks(tagHubSyncTicker);
        if (isTagHubSignedIn()) {
            tagHubSyncHandler.postDelayed(tagHubSyncTicker, TAGHUB_SYNC_INTERVAL_MS);
        }
    }

    private void stopTagHubPeriodicSync() {
        tagHubSyncHandler.removeCallbacks(tagHubSyncTicker);
    }

    /**
     * Builds a new model from each JSON item, using defaults for missing fields, and replaces the
     * matching entry in the list chosen by transport or appends it.
     */
    private void mergeTagHubTemplates(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TemplateModel template = new TemplateModel();
            template.id = item.optString("id");
            template.tagHubTemplateId = template.id;
            template.templateName = item.optString("name", "TagHub template");
            template.typeCode = item.optString("type_code", "ESL-35BWRY");
            template.sizeLabel = item.optString("size_label", sizeFromType(template.typeCode));
            template.pixelWidth = item.optInt("pixel_width", 384);
            template.pixelHeight = item.optInt("pixel_height", 184);
            template.orientation = item.optInt("orientation", 0);
            JSONObject design = item.optJSONObject("design");
            // Design source in priority order: a "design" object, a "design" string, then
            // "design_json".
            String designJson = design != null ? design.toString() : item.optString("design", "");
            if (designJson.isBlank()) {
                designJson = item.optString("design_json", "");
            }
            template.designJson = designJson;
            // Only a string "design_json" is hashed; otherwise contentHash keeps whatever a new
            // TemplateModel starts with, and manifest fetches overwrite it anyway.
            Object designJsonValue = item.opt("design_json");
            if (designJsonValue instanceof String) {
                template.contentHash = TagHubBuiltinTemplates.sha256(
                        ((String) designJsonValue).getBytes(StandardCharsets.UTF_8));
            }
            template.localDesign = true;
            List<TemplateModel> target = "NFC".equalsIgnoreCase(item.optString("transport"))
                ? nfcTemplates : templates;
            boolean replaced = false;
            for (int j = 0; j < target.size(); j++) {
                TemplateModel existing = target.get(j);
                // Matches either the cloud id or the local id, so a local template uploaded under
                // its own id is replaced, not duplicated.
                if (template.id.equals(existing.tagHubTemplateId) || template.id.equals(existing.id)) {
                    target.set(j, template);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                target.add(template);
            }
        }
    }

    /**
     * Products are matched by code; a local product marked dirty keeps its local version and the
     * cloud copy is dropped.
     */
    private void mergeTagHubProducts(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Product product = Product.fromTagHub(item);
            Product existing = productByCode(product.code);
            if (existing == null) {
                products.add(product);
            } else if (!existing.dirty) {
                products.set(products.indexOf(existing), product);
            }
        }
    }

    /**
     * Matches cloud devices by code, or failing that by BLE address ignoring case, and keeps local
     * bindings and terminal statuses over cloud values.
     */
    private void mergeTagHubDevices(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LocalEslDevice incoming = LocalEslDevice.fromTagHub(item);
            LocalEslDevice existing = findLocalDevice(incoming.code);
            if (existing == null && !incoming.address.isBlank()) {
                for (LocalEslDevice candidate : localEslDevices) {
                    if (incoming.address.equalsIgnoreCase(candidate.address)) {
                        existing = candidate;
                        break;
                    }
                }
            }
            if (existing == null) {
                localEslDevices.add(incoming);
            } else {
                // Snapshot taken before updateFromCloud, which may overwrite these fields.
                String localProduct = existing.productCode;
                String localTemplate = existing.templateId;
                String localStatus = existing.status;
                existing.cloudId = incoming.cloudId;
                existing.updateFromCloud(incoming);
                if (!localProduct.isBlank()) {
                    existing.productCode = localProduct;
                }
                if (!localTemplate.isBlank()) {
                    existing.templateId = localTemplate;
                }
                // An unbound-guard device with no local binding has its binding cleared and its
                // local status restored.
                if (isUnboundGuard(existing.code) && localProduct.isBlank() && localTemplate.isBlank()) {
                    clearLocalBinding(existing);
                    existing.status = localStatus;
                }
                // A terminal local status is not downgraded by a non-terminal cloud status.
                if (isTerminalLocalStatus(localStatus) && !isTerminalLocalStatus(incoming.status)) {
                    existing.status = localStatus;
                }
            }
        }
    }

    /**
     * Upserts each task, keeping a terminal local status, then copies the task's product, template
     * and cloud task id onto the matching device unless it is an unbound guard.
     */
    private void mergeTagHubTasks(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TaskItem task = TaskItem.fromTagHub(item);
            TaskItem local = findTask(task.eslCode);
            if (local != null && isTerminalLocalStatus(local.status) && !isTerminalLocalStatus(task.status)) {
                task.status = local.status;
            }
            upsertTask(task);
            LocalEslDevice device = findLocalDevice(task.eslCode);
            if (device != null && !isUnboundGuard(device.code)) {
                String preservedStatus = device.status;
                device.productCode = task.productCode;
                device.templateId = task.templateId;
                device.cloudTaskId = task.serverTaskId;
                // Example: device status "completed", task status "pending" → the device keeps
                // "completed"; if the task is "failed", the device takes "failed".
                device.status = isTerminalLocalStatus(preservedStatus)
                    && !isTerminalLocalStatus(task.status)
                    ? preservedStatus : task.status;
            }
        }
    }

    /**
     * Case-insensitive match on ESL code; returns the first match, and null when the code is null.
     */
    private TaskItem findTask(String eslCode) {
        for (TaskItem task : tasks) {
            if (task != null && eslCode != null && eslCode.equalsIgnoreCase(task.eslCode)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Substring test, so "Failed to send" also counts as terminal; the Chinese phrases are
     * unaffected by lowercasing.
     */
    private boolean isTerminalLocalStatus(String status) {
        if (status == null) {
            return false;
        }
        String lower = status.toLowerCase(Locale.US);
        return lower.contains("完成") || lower.contains("失败") || lower.contains("错误")
            || lower.contains("completed") || lower.contains("failed");
    }

    /**
     * Runs the uploads in a fixed order, each step starting from the previous step's completion;
     * an auth error makes every later step finish at once.
     */
    private void syncTagHubLocalCatalog(Runnable done) {
        syncTagHubDeviceList(0, () ->
            syncTagHubTemplateList(templates, 0, "BLE", () ->
                syncTagHubTemplateList(nfcTemplates, 0, "NFC", () ->
                    syncTagHubProducts(0, () -> syncTagHubTaskStatuses(0, done)))));
    }

    /**
     * Uploads devices one at a time, skipping null entries or blank codes. Errors are recorded and
     * the chain still moves on, so done always runs.
     */
    private void syncTagHubDeviceList(int index, Runnable done) {
        if (shouldStopTagHubSync()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        if (index >= localEslDevices.size()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        LocalEslDevice device = localEslDevices.get(index);
        if (device == null || device.code.isBlank()) {
            syncTagHubDeviceList(index + 1, done);
            return;
        }
        try {
            JSONObject body = new JSONObject()
                .put("transport", "BLE")
                .put("eslCode", device.code)
                .put("bleAddress", device.address)
                .put("modelCode", device.typeCode.isBlank() ? device.advertisedPid : device.typeCode)
                .put("sizeLabel", device.sizeLabel)
                .put("pixelWidth", device.pixelWidth)
                .put("pixelHeight", device.pixelHeight)
                .put("batteryMv", device.batteryMillivolts)
                .put("status", device.isBound() ? device.status : "saved")
                .put("data", new JSONObject()
                    .put("advertisedName", device.advertisedName)
                    .put("advertisedPid", device.advertisedPid)
                    .put("advertisedVersion", device.advertisedVersion)
                    .put("rssi", device.rssi));
            tagHubCloud.post("/api/v1/devices", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Takes the id from "item" or the first entry of "items", and keeps the
                    // current cloudId if neither has one.
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items == null ? null : items.optJSONObject(0);
                    }
                    if (item != null) {
                        device.cloudId = item.optString("id", device.cloudId);
                    }
                    syncTagHubDeviceList(index + 1, done);
                }

                @Override
                public void onError(String message) {
                    recordTagHubSyncError(message);
                    syncTagHubDeviceList(index + 1, done);
                }
            });
        } catch (JSONException ignored) {
            // A failure building the body is recorded like a network error and the device is
            // skipped.
            recordTagHubSyncError("Unable to prepare a device sync request.");
            syncTagHubDeviceList(index + 1, done);
        }
    }

    /**
     * Uploads one template per call in list order with the given transport; built-ins and null
     * entries are skipped.
     */
    private void syncTagHubTemplateList(
        List<TemplateModel> source,
        int index,
        String transport,
        Runnable done
    ) {
        if (shouldStopTagHubSync()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        if (index >= source.size()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        TemplateModel template = source.get(index);
        if (template == null || template.id.startsWith("system-") || template.tagHubTemplateId.startsWith("system-")) {
            // System built-ins are not uploaded.
            syncTagHubTemplateList(source, index + 1, transport, done);
            return;
        }
        try {
            JSONObject body = new JSONObject()
                .put("id", template.tagHubTemplateId.isBlank() ? template.id : template.tagHubTemplateId)
                .put("transport", transport)
                .put("name", template.templateName)
                .put("typeCode", template.typeCode)
                .put("sizeLabel", template.sizeLabel)
                .put("pixelWidth", template.pixelWidth)
                .put("pixelHeight", template.pixelHeight)
                .put("orientation", template.orientation)
                .put("design", template.designJson.isBlank()
                    ? new JSONObject() : new JSONObject(template.designJson));
            tagHubCloud.post("/api/v1/templates", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item != null) {
                        template.tagHubTemplateId = item.optString("id", template.tagHubTemplateId);
                    }
                    syncTagHubTemplateList(source, index + 1, transport, done);
                }

                @Override
                public void onError(String message) {
                    recordTagHubSyncError(message);
                    syncTagHubTemplateList(source, index + 1, transport, done);
                }
            });
        } catch (JSONException ignored) {
            recordTagHubSyncError("Unable to prepare a template sync request.");
            syncTagHubTemplateList(source, index + 1, transport, done);
        }
    }

    /*
     * Pushes locally held products, task statuses, templates and device bindings to the TagHub cloud
     * through TagHubCloudClient callbacks. The bulk syncs walk a shared list by index, and each
     * callback starts the next index, so the next request is only sent once the previous one has
     * answered. onComplete runs when the index passes the end or when shouldStopTagHubSync asks to
     * stop. Per-device sync uploads the device, then the template, then the binding, and saves the
     * binding and task ids the server returns onto the device. Bulk errors are recorded and skipped,
     * while per-device errors are dropped.
     */
    /**
     * The stop check comes before the end check, so a stop request ends the chain at once.
     * Example: with three products where the second has a blank code, index 0 is posted, index 1
     * is skipped without a request, index 2 is posted, and index 3 runs onComplete.
     */
    private void syncTagHubProducts(int index, Runnable onComplete) {
        if (shouldStopTagHubSync()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (index >= products.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        Product product = products.get(index);
        if (product == null || product.code.isBlank()) {
            syncTagHubProducts(index + 1, onComplete);
            return;
        }
        tagHubCloud.post("/api/v1/products", tagHubToken(), product.toServerJson(),
                new TagHubCloudClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The flags change only on success, so a failed product keeps its previous
                        // serverKnown and dirty values.
                        product.serverKnown = true;
                        product.dirty = false;
                        syncTagHubProducts(index + 1, onComplete);
                    }

                    @Override
                    public void onError(String message) {
                        recordTagHubSyncError(message);
                        syncTagHubProducts(index + 1, onComplete);
                    }
                });
    }

    /**
     * Only tasks with a serverTaskId are patched, and each local status label is translated
     * through cloudTaskStatus before sending.
     */
    private void syncTagHubTaskStatuses(int index, Runnable onComplete) {
        if (shouldStopTagHubSync()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (index >= tasks.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        TaskItem task = tasks.get(index);
        if (task == null || task.serverTaskId.isBlank()) {
            syncTagHubTaskStatuses(index + 1, onComplete);
            return;
        }
        try {
            JSONObject body = new JSONObject().put("status", cloudTaskStatus(task.status));
            tagHubCloud.patch("/api/v1/tasks/" + task.serverTaskId, tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            syncTagHubTaskStatuses(index + 1, onComplete);
                        }

                        @Override
                        public void onError(String message) {
                            recordTagHubSyncError(message);
                            syncTagHubTaskStatuses(index + 1, onComplete);
                        }
                    });
        } catch (JSONException error) {
            // A body that cannot be built counts as a sync error, and the chain still moves on so
            // onComplete is always reached.
            recordTagHubSyncError("Unable to prepare a task sync request.");
            syncTagHubTaskStatuses(index + 1, onComplete);
        }
    }

    // Maps a local (Chinese or English) status label to the cloud's status value.
    private String cloudTaskStatus(String status) {
        // The checks run in order, so completed beats failed and failed beats processing. For
        // example, "processing failed" maps to "failed". Null or unmatched labels become
        // "pending", and the lowercasing leaves the Chinese markers unchanged.
        String value = status == null ? "" : status.toLowerCase(Locale.US);
        if (value.contains("完成") || value.contains("completed")) return "completed";
        if (value.contains("失败") || value.contains("错误") || value.contains("failed")) return "failed";
        if (value.contains("处理") || value.contains("processing")) return "processing";
        return "pending";
    }

    /**
     * This is fire-and-forget: the status is sent as given without mapping, the call is a no-op
     * when signed out or without a cloud task id, and both the outcome and JSON errors are
     * discarded.
     */
    private void syncTagHubTaskStatus(LocalEslDevice device, String status, String errorMessage) {
        if (device == null || device.cloudTaskId.isBlank() || !isTagHubSignedIn()) return;
        try {
            JSONObject body = new JSONObject().put("status", status);
            if (errorMessage != null && !errorMessage.isBlank()) {
                body.put("errorMessage", errorMessage);
            }
            tagHubCloud.patch("/api/v1/tasks/" + device.cloudTaskId, tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {}

                        @Override
                        public void onError(String message) {}
                    });
        } catch (JSONException ignored) {
        }
    }

    private void syncTemplateAndBinding(LocalEslDevice device, Product product, TemplateModel template) {
        if (!isTagHubSignedIn() || tagHubCloud == null) return;
        // The device is synced first so that the binding posted afterwards can use the device's
        // cloudId.
        syncDeviceToTagHub(device, () -> syncTemplateAndBindingAfterDevice(device, product, template));
    }

    private void syncTemplateAndBindingAfterDevice(LocalEslDevice device, Product product, TemplateModel template) {
        try {
            // Built-in templates already exist on the server; bind directly without uploading.
            if (!template.tagHubTemplateId.isBlank() && template.tagHubTemplateId.startsWith("system-")) {
                postTagHubBinding(device, product, template);
                return;
            }
            // When the template has no TagHub id, the local id is used. Transport is NFC if
            // typeCode starts with NFC in any case, otherwise BLE. A blank designJson is sent as
            // an empty object, but malformed JSON throws and ends this sync through the catch
            // below.
            JSONObject body = new JSONObject()
                    .put("id", template.tagHubTemplateId.isBlank() ? template.id : template.tagHubTemplateId)
                    .put("transport", template.typeCode.toUpperCase(Locale.US).startsWith("NFC") ? "NFC" : "BLE")
                    .put("name", template.templateName)
                    .put("typeCode", template.typeCode)
                    .put("sizeLabel", template.sizeLabel)
                    .put("pixelWidth", template.pixelWidth)
                    .put("pixelHeight", template.pixelHeight)
                    .put("orientation", template.orientation)
                    .put("design", template.designJson.isBlank() ? new JSONObject() : new JSONObject(template.designJson));
            tagHubCloud.post("/api/v1/templates", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item != null) {
                        // The server's id replaces the stored one. The binding is only posted when
                        // the response contains an item, so a success without one stops the chain
                        // silently.
                        template.tagHubTemplateId = item.optString("id", template.tagHubTemplateId);
                        postTagHubBinding(device, product, template);
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    private void postTagHubBinding(LocalEslDevice device, Product product, TemplateModel template) {
        try {
            // Transport is always BLE here, whatever transport the template upload used. The
            // taskId returned for this binding is what syncTagHubTaskStatus later patches.
            JSONObject body = new JSONObject()
                    .put("transport", "BLE")
                    .put("deviceId", device.cloudId)
                    .put("productCode", product.code)
                    .put("templateId", template.tagHubTemplateId)
                    .put("createTask", true);
            tagHubCloud.post("/api/v1/bindings", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The ids are taken from "item", or else from the first entry of "items".
                    // Top-level fields are only consulted for ids that are still blank, and each
                    // optString keeps the existing value when the key is absent.
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items != null ? items.optJSONObject(0) : null;
                    }
                    if (item != null) {
                        device.cloudBindingId = item.optString("bindingId", device.cloudBindingId);
                        device.cloudTaskId = item.optString("taskId", device.cloudTaskId);
                    }
                    if (device.cloudBindingId.isBlank()) {
                        device.cloudBindingId = response.optString("bindingId", device.cloudBindingId);
                    }
                    if (device.cloudTaskId.isBlank()) {
                        device.cloudTaskId = response.optString("taskId", device.cloudTaskId);
                    }
                    // The new ids are persisted even when none were found, so any earlier ids on
                    // the device are saved unchanged.
                    saveLocalData();
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Scans in list order and returns the first non-null device that is not bound, or null when
     * every device is bound or the list is empty.
     */
    private LocalEslDevice firstUnboundLocalDevice() {
        for (LocalEslDevice device : localEslDevices) {
            if (device != null && !device.isBound()) {
                return device;
            }
        }
        return null;
    }

    /*
     * Builds the Bluetooth binding screen, where one saved ESL device, one local product and one local
     * BLE template are joined into a binding that is saved as a pending refresh task. Per-screen
     * choices live in one-element arrays and a BindSelection that the click lambdas capture. Every
     * handler changes that state and then runs the shared refresh Runnable, which redraws the pickers,
     * hints and preview and enables the bind button. A nearby scan either confirms one known code
     * without a dialog or lists every device in a dialog, and each mode stops after 8 seconds.
     */
    /**
     * Mutable holder shared by the bind screen's click lambdas, because a lambda cannot reassign
     * captured locals; eslCode is filled only when Bind is pressed.
     */
    private static final class BindSelection {
        Product product;
        TemplateModel template;
        String eslCode;
    }

    /**
     * When fixedDevice is null, the first unbound saved device is preselected, and that can still
     * be null. Nothing is stored until the bind button succeeds.
     */
    private void showLocalBinding(LocalEslDevice fixedDevice) {
        currentScreen = "local-binding";
        BindSelection bind = new BindSelection();
        // These are one-element arrays because the lambdas below can only capture effectively
        // final locals but must still update this state.
        final LocalEslDevice[] selectedDeviceHolder = new LocalEslDevice[]{
                fixedDevice != null ? fixedDevice : firstUnboundLocalDevice()
        };
        // True only when the selected device was confirmed by a BLE scan on this screen. Picking
        // from the saved list or by barcode resets it to false.
        final boolean[] scannedHolder = new boolean[]{false};
        // Signal strength from the confirming scan; it is shown only while scannedHolder is true.
        final int[] rssiHolder = new int[]{0};
        final boolean[] bleScanningHolder = new boolean[]{false};
        final List<TemplateModel> eslTemplates = bindingBleTemplates();
        // The first local BLE template is preselected, so the template picker starts filled
        // whenever any template exists.
        if (!eslTemplates.isEmpty()) bind.template = eslTemplates.get(0);

        LinearLayout layout = vertical();
        layout.setBackgroundColor(TH_CANVAS);
        layout.setPadding(dp(16), dp(6), dp(16), dp(28));

        TextView intro = text(ui(
                "选择附近价签、本地商品和对应模板。绑定只保存待刷新任务，之后可在刷新任务列表中统一刷新。",
                "Choose a nearby ESL, a local product, and a matching template. Binding saves a refresh task; refresh it later from the task list."
        ), 13, muted, 0);
        intro.setPadding(dp(16), dp(14), dp(16), dp(14));
        intro.setBackground(round(Color.WHITE, 14, 0, 0));
        layout.addView(intro, matchWrap());

        LinearLayout eslSection = bindingSection(layout, "ESL 身份");
        TextView eslPicker = bindingPickerRow(eslSection, "选择已保存 ESL", "请选择 ESL");
        LinearLayout scanActions = horizontal();
        Button scanButton = goldActionButton("扫描附近");
        Button barcodeButton = goldActionButton("扫描条码");
        scanActions.addView(scanButton, new LinearLayout.LayoutParams(-2, dp(40)));
        scanActions.addView(barcodeButton, margin(new LinearLayout.LayoutParams(-2, dp(40)), 10, 0, 0, 0));
        eslSection.addView(scanActions, margin(matchWrap(), 0, 12, 0, 0));
        // Orange status line asking the user to confirm the chosen code by scanning; refresh hides
        // it when it is empty.
        TextView eslStatus = text("", 12, Color.rgb(255, 149, 0), 0);
        eslSection.addView(eslStatus, margin(matchWrap(), 0, 10, 0, 0));
        // Shown only while scanZeroHint is set, that is, after a scan ended without finding what
        // it looked for.
        TextView eslEmptyHint = text("", 12, Color.rgb(255, 149, 0), 0);
        eslEmptyHint.setPadding(dp(12), dp(10), dp(12), dp(10));
        eslEmptyHint.setBackground(round(selected, 12, 1, Color.rgb(255, 149, 0)));
        eslSection.addView(eslEmptyHint, margin(matchWrap(), 0, 8, 0, 0));
        // Filled by updateLocalCompatibility during refresh; it is visible only when that call
        // left it in the red colour.
        TextView eslNote = text("", 12, muted, 0);
        eslSection.addView(eslNote, margin(matchWrap(), 0, 6, 0, 0));

        LinearLayout productSection = bindingSection(layout, "选择本地商品");
        TextView productPicker = bindingPickerRow(productSection, "商品", "请选择本地商品");
        Button productBarcodeButton = goldActionButton("扫描商品条码");
        productBarcodeButton.setCompoundDrawablePadding(dp(8));
        // The icon lookup may return null, so the button keeps working without an icon in that
        // case.
        Drawable scanIcon = getDrawable(R.drawable.ic_th_barcode);
        if (scanIcon != null) {
            scanIcon.setTint(Color.WHITE);
            scanIcon.setBounds(0, 0, dp(18), dp(18));
            productBarcodeButton.setCompoundDrawables(scanIcon, null, null, null);
        }
        productSection.addView(productBarcodeButton, margin(match(dp(44)), 0, 12, 0, 0));

        LinearLayout templateSection = bindingSection(layout, "选择本地 BLE 模板");
        TextView templatePicker = bindingPickerRow(templateSection, "模板", "请选择本地模板");
        TextView templateHint = text("", 12, Color.rgb(255, 149, 0), 0);
        templateSection.addView(templateHint, margin(matchWrap(), 0, 6, 0, 0));

        // The preview section and the View stored in its tag are hidden together whenever no
        // template is chosen.
        LinearLayout preview = bindingSection(layout, "模板预览");
        preview.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setPadding(dp(8), dp(8), dp(8), dp(8));
        previewImage.setBackground(round(Color.WHITE, 16, 1, line));
        preview.addView(previewImage, new LinearLayout.LayoutParams(dp(320), dp(220)));
        TextView previewText = text("", 12, muted, 0);
        previewText.setGravity(Gravity.CENTER);
        preview.addView(previewText, margin(matchWrap(), 0, 8, 0, 0));
        LinearLayout submitSection = bindingSection(layout, "绑定操作");
        TextView submitHint = text(ui(
                "可立即绑定并刷到价签，或只绑定多台后稍后再批量刷新。",
                "Bind and refresh now, or bind several ESLs first and batch-refresh later."
        ), 12, muted, 0);
        submitHint.setPadding(0, 0, 0, dp(8));
        submitSection.addView(submitHint, matchWrap());
        Button bindOnly = goldActionButton("只绑定");
        bindOnly.setTextSize(16);
        submitSection.addView(bindOnly, match(dp(48)));

        // Set when a scan times out or stops with nothing found, and cleared when a new scan
        // starts or a device turns up.
        final boolean[] scanZeroHint = new boolean[]{false};
        // Single redraw routine that derives every label, hint and enabled state from the captured
        // holders and bind; each handler calls it after changing state.
        Runnable refresh = () -> {
            LocalEslDevice device = selectedDeviceHolder[0];
            // Example: a scanned device with code E1 and RSSI -58 is labelled "E1 · Scanned · RSSI
            // -58", while an unscanned one uses bindingDeviceLabel.
            eslPicker.setText(device == null
                    ? t("请选择 ESL")
                    : (scannedHolder[0]
                    ? ui(device.code + " · 已扫描 · RSSI " + rssiHolder[0], device.code + " · Scanned · RSSI " + rssiHolder[0])
                    : bindingDeviceLabel(device, false)));
            scanButton.setText(ui(bleScanningHolder[0] ? "停止扫描" : "扫描附近", bleScanningHolder[0] ? "Stop scan" : "Scan nearby"));
            // The scan button stays enabled even while scanning, because a second tap is how a
            // running scan is stopped.
            scanButton.setEnabled(true);
            scanButton.setAlpha(1f);
            eslStatus.setText(device == null || scannedHolder[0]
                    ? ""
                    : ui(
                    "已识别 " + device.code + "，请扫描附近设备确认 BLE 连接。",
                    "Recognized " + device.code + ". Scan nearby to confirm the BLE connection."
            ));
            eslStatus.setVisibility(eslStatus.getText().length() == 0 ? View.GONE : View.VISIBLE);
            eslEmptyHint.setText(scanZeroHint[0] ? bleEmptyScanMessage() : "");
            eslEmptyHint.setVisibility(scanZeroHint[0] ? View.VISIBLE : View.GONE);
            productPicker.setText(bind.product == null
                    ? t("请选择本地商品")
                    : (bind.product.code + " · " + bind.product.name));
            templatePicker.setText(bind.template == null
                    ? t("请选择本地模板")
                    : bindingTemplateLabel(bind.template));
            // Flags an ESL-75MBWRY template whose size is not 800×480; for example, 640×384 shows
            // the hint, while 800×480 hides it.
            boolean oversizedSample = bind.template != null
                    && "ESL-75MBWRY".equals(bind.template.typeCode)
                    && (bind.template.pixelWidth != 800 || bind.template.pixelHeight != 480);
            templateHint.setText(oversizedSample
                    ? ui(
                    "你的 750-4M-BLE 样品请选 800×480 模板。",
                    "For the 750-4M-BLE sample, choose 800×480."
            )
                    : "");
            templateHint.setVisibility(oversizedSample ? View.VISIBLE : View.GONE);
            updateLocalCompatibility(device, bind, eslNote);
            // The note is only shown if a device is selected and updateLocalCompatibility marked a
            // mismatch with the red colour.
            eslNote.setVisibility(device != null && eslNote.getCurrentTextColor() == red
                    ? View.VISIBLE : View.GONE);
            preview.setVisibility(bind.template == null ? View.GONE : View.VISIBLE);
            ((View) preview.getTag()).setVisibility(bind.template == null ? View.GONE : View.VISIBLE);
            if (bind.template != null) {
                // The preview bitmap is rendered again on every refresh from the current template
                // and product, and the product may still be null here.
                previewImage.setImageBitmap(renderBindingPreview(bind.template, bind.product));
                previewText.setText(bind.template.sizeLabel + " · " + bind.template.pixelWidth + "×" + bind.template.pixelHeight);
            }
            // The bind button is only active once device, product and template are all set;
            // performBind checks the same three again.
            boolean ready = device != null && bind.product != null && bind.template != null;
            bindOnly.setEnabled(ready);
            bindOnly.setAlpha(ready ? 1f : 0.4f);
        };
        // With no saved devices there is nothing to list, so the tap opens the device scanner
        // after BLE permissions are handled.
        eslPicker.setOnClickListener(v -> {
            if (localEslDevices.isEmpty()) {
                withBlePermissions(this::showLocalDeviceScanner);
                return;
            }
            String[] labels = new String[localEslDevices.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = bindingDeviceLabel(localEslDevices.get(i), false);
            dialogBuilder().setTitle("选择已保存 ESL")
                    .setItems(labels, (d, which) -> {
                        // A device picked from the saved list is not confirmed by BLE, so
                        // scannedHolder is cleared and the next scan will look for this code.
                        selectedDeviceHolder[0] = localEslDevices.get(which);
                        scannedHolder[0] = false;
                        refresh.run();
                    })
                    .show();
        });

        // Holds the stop routine of the current scan; each scan replaces it, and the timeout,
        // Close button and scan callbacks all run it.
        final Runnable[] stopBindingScan = new Runnable[1];
        // Callbacks from an earlier scan carry an older generation and are ignored.
        final int[] scanGeneration = new int[]{0};
        final boolean[] bindingFoundDevice = new boolean[]{false};
        // A tap during a scan cancels the pending timeout and runs the stop routine at once
        // instead of starting a new scan.
        scanButton.setOnClickListener(v -> {
            if (bleScanningHolder[0] && stopBindingScan[0] != null) {
                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                stopBindingScan[0].run();
                return;
            }
            ensureBluetoothReady(() -> {
                // Guards against a scan having started while Bluetooth was being made ready.
                if (bleScanningHolder[0]) return;
                final int scanId = ++scanGeneration[0];
                final LocalEslDevice boundDevice = selectedDeviceHolder[0];
                // Target mode is used when a device is selected but not yet confirmed: for
                // example, a barcode pick of E1 gives targetCode E1. With no device, or one
                // already confirmed, targetCode is null and the list dialog opens.
                final String targetCode = boundDevice == null || scannedHolder[0] ? null : boundDevice.code;
                // Stops any earlier scan before the state for this one is reset and the new scan
                // starts.
                ble.stopScan();
                bleScanningHolder[0] = true;
                bindingFoundDevice[0] = false;
                scanZeroHint[0] = false;
                refresh.run();
                if (targetCode != null) {
                    // Stop routine for target mode; the bleScanningHolder check makes it safe to
                    // run twice, for example by the timeout and by the scanner ending.
                    stopBindingScan[0] = () -> {
                        if (!bleScanningHolder[0]) return;
                        bleScanningHolder[0] = false;
                        ble.stopScan();
                        if (!bindingFoundDevice[0]) {
                            scanZeroHint[0] = true;
                            toast(ui(
                                    "未扫到价签 " + targetCode + "，请确认亮灯或靠近后重试",
                                    "Did not find " + targetCode + " nearby. Move closer and retry."
                            ));
                        }
                        refresh.run();
                    };
                    // Target scans give up after 8 seconds, then show the empty hint and a toast
                    // naming the code.
                    tagHubSyncHandler.postDelayed(stopBindingScan[0], 8000);
                    ble.startScan(new BleEslController.ScanListener() {
                        @Override
                        public void onScanState(boolean scanning) {
                            // When the scanner stops on its own during this scan, the timeout is
                            // cancelled and the same stop routine runs at once.
                            if (!scanning && scanId == scanGeneration[0] && bleScanningHolder[0]) {
                                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                                stopBindingScan[0].run();
                            }
                        }

                        @Override
                        public void onDevice(BleEslController.DeviceInfo info) {
                            if (scanId != scanGeneration[0] || !bleScanningHolder[0]) return;
                            // Every advertised device is saved through upsertLocalDevice, even
                            // those that do not match the target code.
                            LocalEslDevice discovered = upsertLocalDevice(info);
                            // The match ignores case; targetCode is never null in this branch.
                            if (!targetCode.equalsIgnoreCase(discovered.code)) return;
                            bindingFoundDevice[0] = true;
                            scanZeroHint[0] = false;
                            selectedDeviceHolder[0] = discovered;
                            scannedHolder[0] = true;
                            rssiHolder[0] = info.rssi;
                            // The flag is cleared before stopScan so that any later
                            // onScanState(false) and the timeout routine both return without
                            // acting again.
                            bleScanningHolder[0] = false;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            ble.stopScan();
                            refresh.run();
                            toast(ui(
                                    "已确认附近价签 " + discovered.code,
                                    "Confirmed nearby ESL " + discovered.code
                            ));
                        }

                        @Override
                        public void onError(String message) {
                            // Errors end the scan without the empty hint; only the generation
                            // check filters them, not the scanning flag.
                            if (scanId != scanGeneration[0]) return;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            bleScanningHolder[0] = false;
                            refresh.run();
                            toast(message);
                        }
                    });
                    return;
                }
                // List mode builds a dialog that grows one button per newly found device.
                LinearLayout scanBody = vertical();
                TextView scanTitle = text(ui(
                        "正在扫描附近 ESL…请点击要绑定的价签。",
                        "Scanning nearby ESLs… Tap the tag to bind."
                ), 13, muted, 0);
                scanTitle.setMaxLines(3);
                scanBody.addView(scanTitle, matchWrap());
                ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                progress.setIndeterminate(true);
                progress.setMax(100);
                scanBody.addView(progress, margin(match(dp(10)), 0, 8, 0, 8));
                LinearLayout devices = vertical();
                scanBody.addView(devices, matchWrap());
                AlertDialog scanDialog = dialogBuilder()
                        .setTitle(ui("选择附近 ESL", "Select nearby ESL"))
                        .setView(dialogWrap(scanBody))
                        .setNegativeButton(ui("关闭", "Close"), (d, which) -> {
                            // Close runs the stop routine; the dismiss listener then also stops
                            // the scan.
                            if (stopBindingScan[0] != null) {
                                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                                stopBindingScan[0].run();
                            }
                        })
                        .create();
                // Addresses already listed in this scan, so each device gets only one button even
                // if it advertises many times.
                final List<String> nearbyAddresses = new ArrayList<>();
                // Stop routine for list mode: it hides the progress bar and, when nothing was
                // found, puts the empty-scan message in the dialog title.
                stopBindingScan[0] = () -> {
                    if (!bleScanningHolder[0]) return;
                    bleScanningHolder[0] = false;
                    ble.stopScan();
                    progress.setIndeterminate(false);
                    progress.setVisibility(View.GONE);
                    if (!bindingFoundDevice[0]) {
                        scanZeroHint[0] = true;
                        scanTitle.setText(bleEmptyScanMessage());
                    }
                    refresh.run();
                };
                // Any dismissal, whether Close, back or a device tap, cancels the timeout, stops
                // the scanner and redraws. It runs even if the scan had already ended.
                scanDialog.setOnDismissListener(d -> {
                    if (stopBindingScan[0] != null) {
                        tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                    }
                    bleScanningHolder[0] = false;
                    ble.stopScan();
                    refresh.run();
                });
                scanDialog.show();
                // The timeout is posted only after the dialog is shown, and it is the same routine
                // the Close button runs.
                tagHubSyncHandler.postDelayed(stopBindingScan[0], 8000);
                ble.startScan(new BleEslController.ScanListener() {
                    @Override
                    public void onScanState(boolean scanning) {
                        if (!scanning && scanId == scanGeneration[0] && bleScanningHolder[0]) {
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            stopBindingScan[0].run();
                            // After a natural end with results, the title asks the user to tap a
                            // device rather than showing the running count.
                            if (bindingFoundDevice[0]) {
                                scanTitle.setText(ui(
                                        "扫描已完成，请点击要绑定的价签。",
                                        "Scan complete. Tap an ESL to bind."
                                ));
                            }
                        }
                    }

                    @Override
                    public void onDevice(BleEslController.DeviceInfo info) {
                        if (scanId != scanGeneration[0] || !bleScanningHolder[0] || nearbyAddresses.contains(info.address)) return;
                        nearbyAddresses.add(info.address);
                        bindingFoundDevice[0] = true;
                        scanZeroHint[0] = false;
                        LocalEslDevice discovered = upsertLocalDevice(info);
                        // The secondary text uses the size label, falls back to the status, and is
                        // empty when both are blank.
                        String sizeText = discovered.sizeLabel != null && !discovered.sizeLabel.isBlank()
                                ? discovered.sizeLabel
                                : (discovered.status != null && !discovered.status.isBlank() ? discovered.status : "");
                        String boundText = discovered.isBound()
                                ? (sizeText.isEmpty()
                                ? ui("已绑定", "Bound")
                                : ui("已绑定 · " + sizeText, "Bound · " + sizeText))
                                : ui("未绑定", "Unbound");
                        Button item = pickerButton(discovered.code + " · RSSI " + info.rssi + " · " + boundText);
                        // Tapping a device marks it as scanned with its RSSI and dismisses the
                        // dialog; the dismiss listener then stops the scan and redraws again.
                        item.setOnClickListener(x -> {
                            selectedDeviceHolder[0] = discovered;
                            scannedHolder[0] = true;
                            rssiHolder[0] = info.rssi;
                            bleScanningHolder[0] = false;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            ble.stopScan();
                            scanDialog.dismiss();
                            refresh.run();
                        });
                        devices.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
                        // Example: after three distinct addresses, the title reads "Found 3 nearby
                        // ESL(s). Tap one to select:".
                        scanTitle.setText(ui(
                                "已发现 " + nearbyAddresses.size() + " 台附近 ESL，请点击选择：",
                                "Found " + nearbyAddresses.size() + " nearby ESL(s). Tap one to select:"
                        ));
                    }

                    @Override
                    public void onError(String message) {
                        if (scanId != scanGeneration[0]) return;
                        tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                        bleScanningHolder[0] = false;
                        // The progress bar is hidden and the error text replaces the dialog title;
                        // any devices already listed stay tappable.
                        progress.setVisibility(View.GONE);
                        scanTitle.setText(message);
                        refresh.run();
                        toast(message);
                    }
                });
            });
        });

        // A scanned barcode only selects a device already saved by a BLE scan, found by its
        // normalized code. The result stays unconfirmed, so the next scan looks for it.
        barcodeButton.setOnClickListener(v -> startBarcodeScan(code -> {
            LocalEslDevice found = findLocalDevice(normalizeEslCode(code));
            if (found == null) {
                showError("未找到本机 ESL", "条码 " + code + " 尚未通过 BLE 扫描保存身份，请先扫描附近价签。");
                return;
            }
            selectedDeviceHolder[0] = found;
            scannedHolder[0] = false;
            refresh.run();
        }));
        productPicker.setOnClickListener(v -> {
            if (products.isEmpty()) {
                // With no products, the picker falls back to chooseProduct, given a new Button
                // that is never added to the layout.
                chooseProduct(bind, new Button(this), eslNote);
                return;
            }
            String[] items = new String[products.size()];
            for (int i = 0; i < items.length; i++) items[i] = products.get(i).code + " · " + products.get(i).name;
            dialogBuilder().setTitle("商品")
                    .setItems(items, (d, which) -> {
                        bind.product = products.get(which);
                        refresh.run();
                    })
                    .show();
        });

        productBarcodeButton.setOnClickListener(v -> {
            startBarcodeScan(code -> {
                // The barcode is trimmed and uppercased with Locale.ROOT, then compared with each
                // product's code and internal code in the same form; the first match in list order
                // wins.
                String needle = code.trim().toUpperCase(Locale.ROOT);
                Product match = null;
                for (Product p : products) {
                    if (needle.equals(p.code.trim().toUpperCase(Locale.ROOT))
                            || needle.equals(p.internalCode.trim().toUpperCase(Locale.ROOT))) {
                        match = p;
                        break;
                    }
                }
                if (match != null) {
                    bind.product = match;
                    refresh.run();
                    toast(ui("商品条码已匹配：", "Product barcode matched: ") + match.name + " · " + code);
                } else {
                    showError(ui("未找到商品", "Product not found"),
                            ui("没有与条码匹配的本地商品：", "No local product matches barcode ") + code);
                }
            });
        });

        templatePicker.setOnClickListener(v -> {
            if (eslTemplates.isEmpty()) {
                // Without BLE templates, the picker falls back to chooseTemplate with a Button
                // that is never shown.
                chooseTemplate(bind, new Button(this), eslNote);
                return;
            }
            String[] items = new String[eslTemplates.size()];
            for (int i = 0; i < items.length; i++) items[i] = bindingTemplateLabel(eslTemplates.get(i));
            dialogBuilder().setTitle("模板")
                    .setItems(items, (d, which) -> {
                        bind.template = eslTemplates.get(which);
                        refresh.run();
                    })
                    .show();
        });
        // Runs only after performBind has validated the choices, so the device, product and
        // template are all non-null here. It copies the template's type, size and pixels onto the
        // device and marks it pending refresh.
        Runnable bindOnlyAction = () -> {
            selectedDeviceHolder[0].productCode = bind.product.code;
            selectedDeviceHolder[0].templateId = bind.template.id;
            setUnboundGuard(selectedDeviceHolder[0].code, false);
            restoreLocalTask(selectedDeviceHolder[0]);
            selectedDeviceHolder[0].typeCode = bind.template.typeCode;
            selectedDeviceHolder[0].sizeLabel = bind.template.sizeLabel;
            selectedDeviceHolder[0].pixelWidth = bind.template.pixelWidth;
            selectedDeviceHolder[0].pixelHeight = bind.template.pixelHeight;
            selectedDeviceHolder[0].status = "待刷新";
            // Local data is saved before syncTemplateAndBinding, and the screen then moves to the
            // task list, so the new pending task is visible right away.
            saveLocalData();
            syncTemplateAndBinding(selectedDeviceHolder[0], bind.product, bind.template);
            toast("本地绑定成功，已创建待刷新任务");
            showLocalTasks();
        };
        // Checks that all three choices are set and that BleLocalImageEncoder supports the
        // template size, then asks for confirmation before replacing an existing binding.
        Runnable performBind = () -> {
            LocalEslDevice selectedDevice = selectedDeviceHolder[0];
            if (selectedDevice == null || bind.product == null || bind.template == null) {
                toast("请选择或扫描 ESL、商品和模板");
                return;
            }
            if (!BleLocalImageEncoder.supports(bind.template)) {
                showError("模板暂不可刷新", "该模板尺寸没有本地 BLE 编码配置。");
                return;
            }
            if (selectedDevice.isBound()) {
                // The dialog names the existing size, or the device status when no size label is
                // stored.
                String existingSize = selectedDevice.sizeLabel == null || selectedDevice.sizeLabel.isBlank()
                        ? selectedDevice.status : selectedDevice.sizeLabel;
                dialogBuilder()
                        .setTitle(ui("覆盖已有绑定？", "Overwrite existing binding?"))
                        .setMessage(ui(
                                "价签 " + selectedDevice.code + " 当前已绑定（" + existingSize
                                        + " / 商品 " + selectedDevice.productCode + "）。是否覆盖为当前新绑定？",
                                "ESL " + selectedDevice.code + " is already bound (" + existingSize
                                        + " / product " + selectedDevice.productCode + "). Replace its binding?"
                        ))
                        .setNegativeButton(ui("取消", "Cancel"), null)
                        .setPositiveButton(ui("覆盖绑定", "Replace"), (d, which) -> bindOnlyAction.run())
                        .show();
                return;
            }
            bindOnlyAction.run();
        };
        // The button is disabled until refresh finds everything chosen, but performBind still
        // checks again in case it runs anyway.
        bindOnly.setOnClickListener(v -> performBind.run());
        // This first refresh fills every label and hides the empty hints before the page is shown.
        refresh.run();
        // Back from this page returns to the local refresh hub, not to the previous screen.
        setPageWithBack("蓝牙绑定", layout, this::showLocalRefreshHub);
    }

    /*
     * Builds the local ESL binding and refresh-task screens of an Android activity, with all views
     * made in code. On the binding screen the user picks a saved ESL from a list, a BLE scan or a
     * barcode, then a product and a template, and sees a compatibility line. Saving copies the
     * template's type, size and resolution onto the device record, persists it, syncs it and opens the
     * task list. The task list shows bound devices whose task key is not in the deleted set in
     * preferences, and can bulk-refresh the pending ones. The screens share the templates and
     * localEslDevices lists, preferences, currentScreen and systemBackAction.
     */
  // BLE-encodable templates, with the 800x480 ESL-75MBWRY ones listed first.
  private List<TemplateModel> bindingBleTemplates() {
    // Two passes keep the original order inside each group, e.g. [A other, B 75MBWRY 800×480, C
    // unsupported] returns [B, A]; null and unsupported templates are dropped.
    List<TemplateModel> targets = new ArrayList<>();
    List<TemplateModel> others = new ArrayList<>();
    for (TemplateModel template : templates) {
      if (template == null || !BleLocalImageEncoder.supports(template)) continue;
      if ("ESL-75MBWRY".equals(template.typeCode)
          && template.pixelWidth == 800 && template.pixelHeight == 480) {
        targets.add(template);
      } else {
        others.add(template);
      }
    }
    targets.addAll(others);
    return targets;
  }

  /**
   * Joins name, size label and resolution with " · ", e.g. "Shelf · 4.2 · 400×300".
   */
  private String bindingTemplateLabel(TemplateModel template) {
    return template.templateName + " · " + template.sizeLabel + " · "
        + template.pixelWidth + "×" + template.pixelHeight;
  }

  private String bindingDeviceLabel(LocalEslDevice device, boolean scanned) {
    return scanned
        ? ui(device.code + " · 已扫描", device.code + " · Scanned")
        : ui(device.code + " · 已保存，需重新扫描", device.code + " · Saved; scan again");
  }

  /**
   * Returns null on any exception, so callers must handle a missing preview; with no product it
   * fills demo name, code and price so the preview still shows text.
   */
  private Bitmap renderBindingPreview(TemplateModel template, Product product) {
    try {
      TemplateModel bound = applyProduct(template, product);
      if (product == null) {
        bound.name = t("TagHub 商品");
        bound.productCode = "DEMO-001";
        bound.price = "8.80";
      }
      NativeTemplateEditorView editor = new NativeTemplateEditorView(this);
      editor.setDocument(CloudTemplateDocument.fromLocal(bound));
      return editor.renderBitmap();
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Adds a bold caption above a white rounded card and stores the caption as the card's tag, so
   * code holding only the card can reach its caption.
   */
  private LinearLayout bindingSection(LinearLayout parent, String title) {
    TextView caption = text(title, 13, muted, Typeface.BOLD);
    caption.setPadding(dp(4), 0, 0, 0);
    parent.addView(caption, margin(matchWrap(), 0, 18, 0, 6));
    LinearLayout section = vertical();
    section.setPadding(dp(16), dp(14), dp(16), dp(14));
    section.setBackground(round(Color.WHITE, 14, 0, 0));
    section.setTag(caption);
    parent.addView(section, matchWrap());
    return section;
  }

  /**
   * The value view takes all width left over (weight 1) and is cut to two lines; a tap anywhere on
   * the row is forwarded to it, so the caller must set a click listener on the returned view or
   * the row does nothing.
   */
  private TextView bindingPickerRow(LinearLayout parent, String title, String value) {
    LinearLayout row = horizontal();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = text(title, 15, TH_INK, Typeface.NORMAL);
    row.addView(label, new LinearLayout.LayoutParams(-2, -2));
    TextView selection = text(value, 14, TH_GOLD, Typeface.NORMAL);
    selection.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    selection.setMaxLines(2);
    selection.setEllipsize(TextUtils.TruncateAt.END);
    selection.setPadding(dp(12), dp(6), 0, dp(6));
    row.addView(selection, new LinearLayout.LayoutParams(0, -2, 1));
    row.setOnClickListener(ignored -> selection.performClick());
    parent.addView(row, matchWrap());
    return selection;
  }

  /**
   * Minimum sizes are zeroed so the size comes only from padding and layout params, and the state
   * list animator is removed so pressing adds no elevation change.
   */
  private Button goldActionButton(String value) {
    Button button = new LocalizedButton();
    button.setAllCaps(false);
    button.setText(value);
    button.setTextSize(14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(obsidianButtonText());
    button.setPadding(dp(18), 0, dp(18), 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setStateListAnimator(null);
    button.setBackground(goldGradientBackground(999));
    return button;
  }

  /**
   * Layout: a fixed 76dp app bar, a scroll view taking all remaining height (weight 1), then a
   * 92dp bottom nav for selectedTab; fillViewport lets a short body stretch to the full height.
   */
  private void setPageWithBack(String title, View body, Runnable back) {
    systemBackAction = back;
    LinearLayout root = vertical();
    root.setBackgroundColor(TH_CANVAS);
    root.setClipChildren(false);
    View appBar = appBar(title, back);
    appBar.setBackgroundColor(TH_CANVAS);
    root.addView(appBar, match(dp(76)));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipChildren(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.addView(body, matchWrap());
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    root.addView(bottomNav(selectedTab), match(dp(92)));
    setSafeContentView(root);
  }

  /**
   * The device is kept in a one-slot array so the lambdas below can replace it after the screen is
   * built.
   */
  private void showLegacyLocalBinding(LocalEslDevice initialDevice) {
    currentScreen = "local-binding";
    BindSelection selection = new BindSelection();
    LocalEslDevice[] selectedDevice = new LocalEslDevice[] { initialDevice };
    LinearLayout body = vertical();
    body.setPadding(dp(16), dp(10), dp(16), dp(28));
    LinearLayout card = vertical();
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    card.setBackground(round(Color.WHITE, 18, 1, line));
    Button eslButton = pickerButton(initialDevice == null ? "请选择已保存的 ESL" : localDeviceLabel(initialDevice));
    Button scanEsl = compactButton("扫描附近");
    Button scanBarcode = compactButton("扫码");
    LinearLayout eslRow = horizontal();
    eslRow.addView(eslButton, new LinearLayout.LayoutParams(0, dp(50), 1));
    eslRow.addView(scanEsl, margin(new LinearLayout.LayoutParams(dp(82), dp(44)), 6, 3, 0, 0));
    eslRow.addView(scanBarcode, margin(new LinearLayout.LayoutParams(dp(66), dp(44)), 6, 3, 0, 0));
    card.addView(bindField("ESL 身份", eslRow), match(dp(98)));
    Button productButton = pickerButton("请选择本地商品");
    Button templateButton = pickerButton("请选择本地模板");
    card.addView(bindField("商品", productButton), match(dp(98)));
    card.addView(bindField("模板", templateButton), match(dp(98)));
    body.addView(card, matchWrap());
    TextView compatibility = text("请选择本地 ESL、商品和模板。", 12, muted, Typeface.NORMAL);
    compatibility.setPadding(dp(16), dp(12), dp(16), dp(12));
    compatibility.setBackground(round(Color.WHITE, 18, 1, line));
    body.addView(compatibility, margin(match(dp(72)), 0, 12, 0, 0));
    Button save = primaryButton("绑定并创建本地刷新任务");
    // Back from this page goes to the local refresh hub.
    setPageWithBottomAction("本地绑定", body, save, this::showLocalRefreshHub);

    eslButton.setOnClickListener(view -> chooseLocalDevice(selectedDevice, eslButton, compatibility));
    scanEsl.setOnClickListener(view -> withBlePermissions(() ->
        scanForLocalBinding(selectedDevice, eslButton, compatibility)));
    // A barcode only selects a device already in the local list, meaning it was saved by an
    // earlier BLE scan; otherwise an error is shown and the selection is kept.
    scanBarcode.setOnClickListener(view -> startBarcodeScan(code -> {
      LocalEslDevice device = findLocalDevice(normalizeEslCode(code));
      if (device == null) {
        showError("未找到本机 ESL", "条码 " + code + " 尚未通过 BLE 扫描保存身份，请先扫描附近价签。");
        return;
      }
      selectedDevice[0] = device;
      eslButton.setText(localDeviceLabel(device));
      updateLocalCompatibility(selectedDevice[0], selection, compatibility);
    }));
    productButton.setOnClickListener(view -> chooseProduct(selection, productButton, compatibility));
    templateButton.setOnClickListener(view -> chooseTemplate(selection, templateButton, compatibility));
    // Shows the compatibility line at once when the screen opens with a device already chosen.
    if (initialDevice != null) updateLocalCompatibility(initialDevice, selection, compatibility);

    // Save needs all three choices and a template the BLE encoder supports; the device record then
    // takes the template's type, size and resolution, so later labels follow the bound template
    // and not the BLE advert.
    save.setOnClickListener(view -> {
      if (selectedDevice[0] == null || selection.product == null || selection.template == null) {
        toast("请选择或扫描 ESL、商品和模板");
        return;
      }
      if (!BleLocalImageEncoder.supports(selection.template)) {
        showError("模板暂不可刷新", "该模板尺寸没有本地 BLE 编码配置。");
        return;
      }
      selectedDevice[0].productCode = selection.product.code;
      selectedDevice[0].templateId = selection.template.id;
      setUnboundGuard(selectedDevice[0].code, false);
      restoreLocalTask(selectedDevice[0]);
      selectedDevice[0].typeCode = selection.template.typeCode;
      selectedDevice[0].sizeLabel = selection.template.sizeLabel;
      selectedDevice[0].pixelWidth = selection.template.pixelWidth;
      selectedDevice[0].pixelHeight = selection.template.pixelHeight;
      // Marks the task as pending, which is what pendingLocalTaskCount and the bulk refresh select
      // on.
      selectedDevice[0].status = "待刷新";
      // Local data is persisted before the cloud sync and before the task list is rendered from
      // it.
      saveLocalData();
      syncTemplateAndBinding(selectedDevice[0], selection.product, selection.template);
      toast("本地绑定成功，已创建待刷新任务");
      showLocalTasks();
    });
  }

  private String localDeviceLabel(LocalEslDevice device) {
    return device.code + " · " + device.modelDisplay();
  }

  /**
   * With no saved devices the list dialog is skipped and the scanner screen opens under BLE
   * permissions instead.
   */
  private void chooseLocalDevice(LocalEslDevice[] selectedDevice, Button button, TextView compatibility) {
    if (localEslDevices.isEmpty()) {
      withBlePermissions(this::showLocalDeviceScanner);
      return;
    }
    String[] labels = new String[localEslDevices.size()];
    for (int i = 0; i < localEslDevices.size(); i++) labels[i] = localDeviceLabel(localEslDevices.get(i));
    dialogBuilder()
        .setTitle("选择本机 ESL")
        .setItems(labels, (dialog, which) -> {
          selectedDevice[0] = localEslDevices.get(which);
          button.setText(localDeviceLabel(selectedDevice[0]));
          // Passes a null selection, so the message ignores any template already chosen and shows
          // the device-only text.
          updateLocalCompatibility(selectedDevice[0], null, compatibility);
        })
        .show();
  }

  private void scanForLocalBinding(LocalEslDevice[] selectedDevice, Button button, TextView compatibility) {
    LinearLayout column = vertical();
    TextView status = text("正在扫描附近 ESL…", 13, muted, Typeface.NORMAL);
    column.addView(status, match(dp(42)));
    LinearLayout results = vertical();
    column.addView(results, matchWrap());
    AlertDialog dialog = dialogBuilder()
        .setTitle("选择本机 ESL")
        .setView(dialogWrap(column))
        .setNegativeButton("关闭", (d, which) -> ble.stopScan())
        .create();
    // Addresses already shown; the listener may report one device many times, and this list keeps
    // each to one button.
    List<String> found = new ArrayList<>();
    ble.startScan(new BleEslController.ScanListener() {
      @Override public void onScanState(boolean scanning) {
        // The "none found" text appears only when scanning stops with no device reported.
        if (!scanning && found.isEmpty()) status.setText("未发现 ESL。");
      }

      @Override public void onDevice(BleEslController.DeviceInfo info) {
        if (found.contains(info.address)) return;
        found.add(info.address);
        // Each new device is saved into the local list before its button appears, so it stays
        // available after the dialog closes.
        LocalEslDevice device = upsertLocalDevice(info);
        Button item = pickerButton(localDeviceLabel(device));
        item.setOnClickListener(view -> {
          selectedDevice[0] = device;
          button.setText(localDeviceLabel(device));
          updateLocalCompatibility(device, null, compatibility);
          // The scan is stopped on item pick, on the close button and on dismiss, so it ends
          // however the dialog goes away.
          ble.stopScan();
          dialog.dismiss();
        });
        results.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
      }

      @Override public void onError(String message) { status.setText(message); }
    });
    dialog.setOnDismissListener(d -> ble.stopScan());
    dialog.show();
  }

  /**
   * Match holds when the device type is blank, lacks the "ESL-" prefix, or equals the template
   * type ignoring case; e.g. device "ESL-29" against template "ESL-75MBWRY" is a mismatch shown in
   * red, naming the device's size label, or its type when the label is null, blank or the text
   * "null".
   */
  private void updateLocalCompatibility(
      LocalEslDevice device, BindSelection selection, TextView compatibility) {
    if (device == null) {
      compatibility.setText("请选择本机 ESL、商品和模板。");
      compatibility.setTextColor(muted);
      return;
    }
    if (selection != null && selection.template != null) {
      boolean match = device.typeCode.isBlank()
          || !device.typeCode.toUpperCase(Locale.ROOT).startsWith("ESL-")
          || device.typeCode.equalsIgnoreCase(selection.template.typeCode);
      compatibility.setText(match
          ? "已选择 " + device.code + " · " + selection.template.sizeLabel + "，型号记录将以本地模板为准。"
          : "尺寸不匹配：设备记录为 " + (device.sizeLabel == null || device.sizeLabel.isBlank()
              || "null".equals(device.sizeLabel) ? device.typeCode : device.sizeLabel)
              + "，模板为 " + selection.template.sizeLabel);
      compatibility.setTextColor(match ? gold : red);
      return;
    }
    compatibility.setText("已选择 " + device.code + " · " + device.modelDisplay()
        + "。BLE 广播没有分辨率时，将由绑定模板确认型号。");
    compatibility.setTextColor(muted);
  }

  private void showLocalTasks() { showLocalTasks(true); }

  /**
   * syncCloud is false when only re-rendering after a delete; the cloud sync runs only when signed
   * in to TagHub.
   */
  private void showLocalTasks(boolean syncCloud) {
    currentScreen = "local-tasks";
    LinearLayout body = vertical();
    body.setPadding(dp(16), dp(10), dp(16), dp(28));
    TextView intro = text("选择一个或多个已绑定的 ESL，按顺序完成蓝牙更新。", 13, muted, Typeface.NORMAL);
    intro.setPadding(dp(14), dp(12), dp(14), dp(12));
    intro.setBackground(round(selected, 14, 1, gold));
    body.addView(intro, margin(matchWrap(), 0, 0, 0, 12));
    // Counted once while building the page; at zero the bulk button is disabled and dimmed to 45%.
    int pendingCount = pendingLocalTaskCount();
    Button bulk = primaryButton("一键刷新全部待刷新任务（" + pendingCount + "）");
    bulk.setEnabled(pendingCount > 0);
    bulk.setAlpha(pendingCount > 0 ? 1f : 0.45f);
    bulk.setOnClickListener(view -> withBlePermissions(() -> startAllPendingLocalBatchRefresh()));
    body.addView(bulk, margin(match(dp(54)), 0, 0, 0, 12));
    LinearLayout taskList = vertical();
    body.addView(taskList, matchWrap());
    renderLocalTasks(taskList);
    Button scan = primaryButton("扫描附近并开始刷新");
    scan.setOnClickListener(view -> withBlePermissions(() -> showLocalTaskPicker(null)));
    setPageWithBottomAction("本地刷新任务", body, scan, this::showLocalRefreshHub);
    if (syncCloud && isTagHubSignedIn()) syncTagHubCloud(false);
  }

  /**
   * The key joins code, product code and template id with "|", so rebinding a device to another
   * product or template gives a new key and a deleted task shows again; rebinding it to the same
   * ones takes the key out of the deleted set.
   */
  private String taskKey(LocalEslDevice device) {
    return device.code + "|" + device.productCode + "|" + device.templateId;
  }

  // Deleted task keys are stored newline-separated in preferences.
  private Set<String> deletedTaskKeys() {
    Set<String> keys = new HashSet<>();
    // An empty stored value gives an empty set, and empty segments are skipped.
    String text = preferences.getString("deleted_task_keys", "");
    if (!text.isEmpty()) {
      for (String key : text.split("\n")) {
        if (!key.isEmpty()) keys.add(key);
      }
    }
    return keys;
  }

  /**
   * A task is visible only for a bound device whose key is not in the deleted set.
   */
  private List<LocalEslDevice> visibleTaskDevices() {
    List<LocalEslDevice> devices = new ArrayList<>();
    Set<String> deleted = deletedTaskKeys();
    for (LocalEslDevice device : localEslDevices) {
      if (device.isBound() && !deleted.contains(taskKey(device))) devices.add(device);
    }
    return devices;
  }

  private void deleteLocalTask(LocalEslDevice device) {
    Set<String> deleted = deletedTaskKeys();
    deleted.add(taskKey(device));
    // The whole set is written back joined by newlines; apply saves without waiting, then the page
    // is rebuilt without a cloud sync.
    preferences.edit().putString("deleted_task_keys", TextUtils.join("\n", deleted)).apply();
    showLocalTasks(false);
  }

  // A new binding creates the task again, so a task deleted under the same key shows again.
  private void restoreLocalTask(LocalEslDevice device) {
    Set<String> deleted = deletedTaskKeys();
    if (deleted.remove(taskKey(device))) preferences.edit().putString("deleted_task_keys", TextUtils.join("\n", deleted)).apply();
  }

  private int pendingLocalTaskCount() {
    int pending = 0;
    for (LocalEslDevice device : visibleTaskDevices()) {
      // Any status that cloudTaskStatus does not read as completed (the local "已完成" or the
      // cloud's "completed") counts as pending, e.g. "待刷新"; startAllPendingLocalBatchRefresh
      // uses the same test so its targets match this count.
      if (!"completed".equals(cloudTaskStatus(device.status))) pending++;
    }
    return pending;
  }

  private void startAllPendingLocalBatchRefresh() {
    List<LocalEslDevice> targets = new ArrayList<>();
    for (LocalEslDevice device : visibleTaskDevices()) {
      if (!"completed".equals(cloudTaskStatus(device.status))) targets.add(device);
    }
    if (targets.isEmpty()) {
      toast("暂无待刷新任务");
      return;
    }
    // The batch runs over the targets starting at index 0.
    runLocalBatchRefresh(targets, 0);
  }

  /**
   * Every setText call, including the framework's own calls, passes the text through t before it
   * is shown; null stays null.
   */
  private final class LocalizedButton extends Button {
    LocalizedButton() { super(MainActivity.this); }
    @Override public void setText(CharSequence text, BufferType type) {
      super.setText(text == null ? null : MainActivity.this.t(text.toString()), type);
    }
  }

    /*
     * Part of the main activity that drives local ESL refresh tasks, TagHub account actions, and
     * working out the model a tag should be unbound as. A refresh goes in this order: pick a device,
     * scan over BLE until that tag is seen, render the template with its product on the UI thread,
     * encode the pixels on a worker thread, then hand the bytes back to the UI thread for the BLE
     * transfer. Every outcome writes a status onto the shared LocalEslDevice and persists it through
     * saveLocalData(). Batch refresh chains devices through an onComplete Runnable, so each device
     * starts only after the previous one finishes. Account methods clear the shared lists and
     * preference keys before returning to the login screen.
     */
    /**
     * `width` and `height` must have an encoder profile (`BleLocalImageEncoder.hasProfile`) before
     * any transfer starts; `typeCode` only selects the headline drawn on the factory screen.
     */
    private static final class UnbindSpec {
        String typeCode = "";
        int width;
        int height;
        String sizeLabel = "";
    }

    /**
     * Holds one render result, the pixel array and its size, so the render and encode steps can
     * share it.
     */
    private static final class RenderedPixels {
        /**
         * Passed to BleLocalImageEncoder.encode together with width and height, which give the
         * dimensions the array is read with.
         */
        final int[] pixels;
        final int width;
        final int height;

        RenderedPixels(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Rebuilds the task list from scratch on every call, so stale rows never survive a status
     * change.
     */
    private void renderLocalTasks(LinearLayout list) {
        list.removeAllViews();
        int visible = 0;
        for (LocalEslDevice device : visibleTaskDevices()) {
            visible++;
            LinearLayout row = vertical();
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackground(clickableRound(0xFFFFFFFF, 18, 1, line));
            LinearLayout top = horizontal();
            TextView codeText = text("ESL " + device.code, 16, ink, Typeface.BOLD);
            top.addView(codeText, new LinearLayout.LayoutParams(0, dp(30), 1));
            // Any status containing the failure text is drawn in red; every other status uses the
            // accent colour.
            TextView status = text(device.status, 12, device.status.contains("失败") ? red : gold, Typeface.BOLD);
            status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            top.addView(status, new LinearLayout.LayoutParams(dp(100), dp(30)));
            row.addView(top, matchWrap());
            row.addView(text("商品 " + device.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            TemplateModel template = templateById(device.templateId);
            // If the bound template has since been deleted, the raw templateId is shown instead of
            // a name.
            String model = template == null ? device.templateId : template.templateName;
            row.addView(text("模板 " + model + " · " + device.sizeLabel, 12, muted, Typeface.NORMAL), matchWrap());
            Button refreshButton = compactButton("开始刷新");
            // Runs the permission check first, then passes a non-null device so the picker goes
            // straight to that device's scanner.
            refreshButton.setOnClickListener(view -> withBlePermissions(() -> showLocalTaskPicker(device)));
            row.addView(refreshButton, margin(match(dp(46)), 0, 8, 0, 0));
            Button deleteButton = compactButton(t("删除任务"));
            deleteButton.setTextColor(red);
            deleteButton.setBackground(round(0xFFFFFFFF, 23, 2, red));
            deleteButton.setOnClickListener(view -> dialogBuilder().setTitle(t("删除此刷新任务？"))
                    .setMessage(t("仅删除这条刷新任务，不会影响价签绑定和商品。"))
                    .setNegativeButton(t("取消"), null)
                    .setPositiveButton(t("删除"), (dialog, which) -> deleteLocalTask(device))
                    .show());
            row.addView(deleteButton, margin(match(dp(46)), 0, 8, 0, 0));
            list.addView(row, margin(matchWrap(), 0, 8, 0, 0));
        }
        // The counter exists only to choose the empty state; an empty visibleTaskDevices() result
        // shows the placeholder card.
        if (visible == 0) {
            list.addView(emptyState("暂无刷新任务", "先扫描 ESL，再绑定商品和模板。"), match(dp(190)));
        }
    }

    /**
     * With a device given, the multi-select dialog is skipped; with null, the user picks from
     * visibleTaskDevices() as captured when the dialog opens.
     */
    private void showLocalTaskPicker(LocalEslDevice preferred) {
        if (preferred != null) {
            showLocalTaskScanner(preferred);
            return;
        }
        List<LocalEslDevice> bound = visibleTaskDevices();
        if (bound.isEmpty()) {
            showError("暂无待刷新任务", "请先完成本地绑定。");
            return;
        }
        String[] labels = new String[bound.size()];
        // Every entry starts unchecked; the multi-choice listener writes into this array, which
        // the positive button reads back.
        boolean[] checked = new boolean[bound.size()];
        for (int i = 0; i < bound.size(); i++) {
            labels[i] = bound.get(i).code + " · " + bound.get(i).sizeLabel + " · " + bound.get(i).status;
        }
        dialogBuilder().setTitle("选择本地刷新任务")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始批量刷新", (dialog, which) -> {
                    // The selection keeps list order, so devices are refreshed top to bottom in
                    // the order shown.
                    List<LocalEslDevice> selected = new ArrayList<>();
                    for (int i = 0; i < bound.size(); i++) {
                        if (checked[i]) selected.add(bound.get(i));
                    }
                    if (selected.isEmpty()) {
                        toast("至少选择一个 ESL");
                        return;
                    }
                    runLocalBatchRefresh(selected, 0);
                })
                .show();
    }

    /**
     * Refreshes one device per call and recurses through the completion callback. For example,
     * with 3 devices the indexes run 0, 1, 2, and index 3 shows the done toast and reopens the
     * task list. A failure also calls onComplete, so it does not halt the batch.
     */
    private void runLocalBatchRefresh(List<LocalEslDevice> devices, int index) {
        if (index >= devices.size()) {
            toast("批量刷新完成");
            showLocalTasks();
            return;
        }
        showLocalTaskScanner(devices.get(index), () -> runLocalBatchRefresh(devices, index + 1));
    }

    private void showLocalTaskScanner(LocalEslDevice device) {
        showLocalTaskScanner(device, null);
    }

    /**
     * Bluetooth readiness is checked before the scan dialog is built; onComplete may be null for a
     * single refresh.
     */
    private void showLocalTaskScanner(LocalEslDevice device, Runnable onComplete) {
        ensureBluetoothReady(() -> startLocalTaskScannerDialog(device, onComplete));
    }

    /**
     * Opens a progress dialog and scans until the target tag is seen. The scan stops on the first
     * match, on the close button, and on any dismissal.
     */
    private void startLocalTaskScannerDialog(LocalEslDevice device, Runnable onComplete) {
        LinearLayout content = vertical();
        TextView status = text("正在寻找 " + device.code + "，请靠近该 ESL…", 13, muted, Typeface.NORMAL);
        content.addView(status, match(dp(44)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setMax(100);
        content.addView(progress, match(dp(12)));
        AlertDialog dialog = dialogBuilder().setTitle("开始本地刷新")
                .setView(dialogWrap(content))
                .setNegativeButton("关闭", (d, which) -> ble.stopScan())
                .create();
        // One-element array so the anonymous listener can mutate it; later advertisements after
        // the first match are ignored.
        boolean[] found = new boolean[]{false};
        ble.startScan(new BleEslController.ScanListener() {
            @Override public void onDevice(BleEslController.DeviceInfo info) {
                if (found[0]) return;
                // A tag counts as the target when either its code or its BLE address matches,
                // ignoring case, so a tag whose address changed is still found by code.
                if (device.code.equalsIgnoreCase(info.code) || device.address.equalsIgnoreCase(info.address)) {
                    found[0] = true;
                    ble.stopScan();
                    // The device record takes the latest scan info and is persisted before the
                    // transfer starts.
                    device.update(info);
                    saveLocalData();
                    refreshLocalTask(device, info, status, progress, dialog, onComplete);
                }
            }

            @Override public void onScanState(boolean scanning) {
                // Reached only when scanning ends with no match; the bar switches to determinate 0
                // and shows the empty-scan message.
                if (!scanning && !found[0]) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    status.setText(bleEmptyScanMessage());
                }
            }

            @Override public void onError(String message) {
                progress.setIndeterminate(false);
                progress.setProgress(0);
                status.setText(message);
            }
        });
        // Dismissing by any route stops a scan that is still looking for the label. Once it was
        // found its scan is over, and the batch flow may already have started the next label's
        // scan by the time this listener runs.
        dialog.setOnDismissListener(d -> { if (!found[0]) ble.stopScan(); });
        dialog.show();
    }

    /**
     * Single-refresh form; with no completion callback the success path shows its own result
     * dialog.
     */
    private void refreshLocalTask(LocalEslDevice device, BleEslController.DeviceInfo info, TextView status, ProgressBar progress, AlertDialog dialog) {
        refreshLocalTask(device, info, status, progress, dialog, null);
    }

    /**
     * Marks the device "刷新失败" or "已完成" and mirrors the result into markTaskStatus and
     * syncTagHubTaskStatus. When onComplete is given, each terminal path dismisses the dialog and
     * calls it exactly once.
     */
    private void refreshLocalTask(LocalEslDevice device, BleEslController.DeviceInfo info, TextView status, ProgressBar progress, AlertDialog dialog, Runnable onComplete) {
        TemplateModel template = templateById(device.templateId);
        Product product = productByCode(device.productCode);
        // A product or template deleted after binding can't be rendered, so the device and its
        // task are marked failed at once without touching BLE.
        if (template == null || product == null) {
            status.setText("本地商品或模板已不存在，无法刷新。");
            device.status = "刷新失败";
            markTaskStatus(device.code, "失败");
            syncTagHubTaskStatus(device, "failed", "本地商品或模板已不存在");
            saveLocalData();
            if (onComplete != null) {
                dialog.dismiss();
                onComplete.run();
            }
            return;
        }
        status.setText("正在本地渲染与编码…");
        final RenderedPixels rendered;
        try {
            // Rendering happens here on the calling thread; only encoding is moved to the
            // executor.
            rendered = renderTemplatePixelsOnUiThread(template, product);
        } catch (Exception error) {
            device.status = "刷新失败";
            markTaskStatus(device.code, "失败");
            syncTagHubTaskStatus(device, "failed", error.getMessage());
            saveLocalData();
            status.setText("本地编码失败：" + error.getMessage());
            // In batch mode the dialog closes and the next device starts; in single mode it stays
            // open showing the error.
            if (onComplete != null) {
                dialog.dismiss();
                onComplete.run();
            }
            return;
        }
        // Encoding runs off the UI thread; the BLE transfer is started back on it.
        backgroundExecutor.execute(() -> {
            byte[] image;
            try {
                image = BleLocalImageEncoder.encode(template, rendered.pixels, rendered.width, rendered.height);
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // The activity may have finished while the encode ran; its views and dialog
                    // would then be stale, so the result is dropped.
                    if (isFinishing() || isDestroyed()) return;
                    device.status = "刷新失败";
                    markTaskStatus(device.code, "失败");
                    syncTagHubTaskStatus(device, "failed", error.getMessage());
                    saveLocalData();
                    status.setText("本地编码失败：" + error.getMessage());
                    if (onComplete != null) {
                        dialog.dismiss();
                        onComplete.run();
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                status.setText("本地编码完成，正在连接 " + info.code + "…");
                // Transfer callbacks update the same status line and progress bar, with the stage
                // text passed through t() for display.
                ble.transferLocal(info, image, new BleEslController.TransferListener() {
                    @Override public void onStage(String stage, int percent) {
                        progress.setIndeterminate(false);
                        progress.setProgress(percent);
                        status.setText(t(stage) + "  " + percent + "%");
                    }

                    @Override public void onComplete(int batteryMillivolts, String message) {
                        progress.setIndeterminate(false);
                        progress.setProgress(100);
                        device.status = "已完成";
                        // A battery reading of 0 or less is treated as absent and does not
                        // overwrite the last known value.
                        if (batteryMillivolts > 0) device.batteryMillivolts = batteryMillivolts;
                        markTaskStatus(device.code, "完成");
                        syncTagHubTaskStatus(device, "completed", null);
                        saveLocalData();
                        // Batch mode skips the success dialog so the next device can start without
                        // user input.
                        if (onComplete != null) {
                            dialog.dismiss();
                            onComplete.run();
                            return;
                        }
                        dialogBuilder().setTitle("本地刷新成功")
                                .setMessage("ESL " + device.code + "\n" + device.sizeLabel)
                                .setPositiveButton("确定", (d, which) -> {
                                    dialog.dismiss();
                                    showLocalTasks();
                                })
                                .show();
                    }

                    @Override public void onError(String message) {
                        progress.setIndeterminate(false);
                        progress.setProgress(0);
                        status.setText("本地刷新失败：" + message);
                        device.status = "刷新失败";
                        markTaskStatus(device.code, "失败");
                        syncTagHubTaskStatus(device, "failed", message);
                        saveLocalData();
                        if (onComplete != null) {
                            dialog.dismiss();
                            onComplete.run();
                        }
                    }
                });
            });
        });
    }

    /**
     * Removes only the TagHub login keys; products, templates and local devices stay on the
     * device.
     */
    private void signOutTagHub() {
        stopTagHubPeriodicSync();
        linkedIdentities.clear();
        linkedIdentitiesLoaded = false;
        preferences.edit()
                .remove("taghub_email")
                .remove("taghub_access_token")
                .remove("taghub_refresh_token")
                .remove("taghub_has_password")
                .apply();
        showLogin();
    }

    /**
     * Sends a password reset for the entered address, pre-filled from the caller.
     */
    private void showForgotPassword(String prefilledEmail) {
        LinearLayout content = vertical();
        EditText emailInput = field("Email address", prefilledEmail);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        content.addView(text("我们会向你的邮箱发送密码重置链接。", 13, muted, Typeface.NORMAL), match(dp(48)));
        content.addView(emailInput, match(dp(52)));
        AlertDialog dialog = dialogBuilder().setTitle("找回 TagHub 密码")
                .setView(dialogWrap(content))
                .setNegativeButton("取消", null)
                .setPositiveButton("发送重置链接", null)
                .create();
        // The click handler is replaced after the dialog is shown, which stops AlertDialog's
        // automatic dismissal, so a blank address leaves the dialog open.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            String emailValue = emailInput.getText().toString().trim();
            if (emailValue.isBlank()) return;
            dialog.dismiss();
            tagHubApi.requestPasswordReset(emailValue, new TagHubApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    // The same message is shown whatever the server found, so it does not reveal
                    // whether the address is registered.
                    toast(ui("如果该邮箱已注册，重置链接已发送。", "If the address is registered, a reset link has been sent."));
                }

                @Override public void onError(String message) {
                    showError("发送失败", localizedAuthError(message));
                }
            });
        }));
        dialog.show();
    }

    /**
     * Password accounts confirm by typing the password; accounts without one must tick a checkbox
     * instead.
     */
    private void showDeleteAccountDialog() {
        // When the flag was never stored, the account is assumed to have a password.
        boolean hasPassword = preferences.getBoolean("taghub_has_password", true);
        LinearLayout content = vertical();
        content.addView(text("删除后，云端账号及关联数据将永久移除，本机账号数据也会清除。此操作无法撤销。", 13, muted, Typeface.NORMAL), matchWrap());
        // Only one of the two controls exists; the other stays null, and each later use checks
        // hasPassword first.
        final EditText passwordInput = hasPassword ? field("输入账号密码确认", "") : null;
        final CheckBox confirmCheck = hasPassword ? null : new CheckBox(this);
        if (hasPassword) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            content.addView(passwordInput, margin(match(dp(52)), 0, 12, 0, 0));
        } else {
            confirmCheck.setText(ui(
                    "我已确认永久删除此快捷登录账号及全部云端数据",
                    "I confirm permanent deletion of this social sign-in account and all cloud data"));
            confirmCheck.setTextColor(TH_INK);
            confirmCheck.setTextSize(13);
            content.addView(confirmCheck, margin(matchWrap(), 0, 12, 0, 0));
        }
        final TextView error = text("", 12, red, Typeface.NORMAL);
        content.addView(error, margin(matchWrap(), 0, 6, 0, 0));
        AlertDialog dialog = dialogBuilder().setTitle("删除账号")
                .setView(dialogWrap(content))
                .setNegativeButton("取消", null)
                .setPositiveButton("永久删除账号", null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            confirm.setTextColor(red);
            confirm.setOnClickListener(button -> {
                // Accounts without a password send an empty password with the flag set to
                // !hasPassword.
                String password = hasPassword ? passwordInput.getText().toString() : "";
                if (hasPassword && password.isEmpty()) return;
                if (!hasPassword && !confirmCheck.isChecked()) {
                    error.setText(ui("请先勾选上方确认框。", "Please check the confirmation box first."));
                    return;
                }
                // Disabled while the request is in flight to stop duplicate delete calls;
                // re-enabled only on error.
                confirm.setEnabled(false);
                error.setText("");
                String token = preferences.getString("taghub_access_token", "");
                tagHubApi.deleteAccount(password, !hasPassword, token, new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject data) {
                        dialog.dismiss();
                        clearAccountData();
                        showLogin();
                    }

                    @Override public void onError(String message) {
                        confirm.setEnabled(true);
                        error.setText(localizedAuthError(message));
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Clears every preference except the language, empties all in-memory lists, then reloads local
     * data from the now-cleared store.
     */
    private void clearAccountData() {
        stopTagHubPeriodicSync();
        linkedIdentities.clear();
        linkedIdentitiesLoaded = false;
        String language = preferences.getString("language", "");
        preferences.edit().clear().putString("language", language).apply();
        products.clear();
        templates.clear();
        nfcTemplates.clear();
        tasks.clear();
        localEslDevices.clear();
        loadLocalData();
    }

    /**
     * Returns a new list in localEslDevices order holding only devices whose isBound() is true.
     */
    private List<LocalEslDevice> boundLocalDevices() {
        List<LocalEslDevice> bound = new ArrayList<>();
        for (LocalEslDevice device : localEslDevices) {
            if (device.isBound()) bound.add(device);
        }
        return bound;
    }

    /**
     * Lists one entry per distinct encodable model. Templates are deduplicated on width, height
     * and type code, ignoring case, and the first template's sizeLabel is kept. For example, two
     * 296x128 templates typed "A" and "a" give one choice. Templates whose size has no encoder
     * profile are left out.
     */
    private List<UnbindSpec> unbindModelChoices() {
        List<UnbindSpec> models = new ArrayList<>();
        for (TemplateModel template : templates) {
            if (!BleLocalImageEncoder.hasProfile(template.pixelWidth, template.pixelHeight)) continue;
            boolean dup = false;
            for (UnbindSpec ex : models) {
                if (ex.width == template.pixelWidth
                        && ex.height == template.pixelHeight
                        && ex.typeCode.equalsIgnoreCase(template.typeCode)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                UnbindSpec m = new UnbindSpec();
                m.typeCode = template.typeCode;
                m.sizeLabel = template.sizeLabel;
                m.width = template.pixelWidth;
                m.height = template.pixelHeight;
                models.add(m);
            }
        }
        return models;
    }

    /**
     * Copies only the model fields of a device; the returned spec shares no state with it.
     */
    private static UnbindSpec specFromDevice(LocalEslDevice device) {
        UnbindSpec spec = new UnbindSpec();
        spec.typeCode = device.typeCode;
        spec.sizeLabel = device.sizeLabel;
        spec.width = device.pixelWidth;
        spec.height = device.pixelHeight;
        return spec;
    }

    /**
     * Returns null when no unambiguous size can be found. A bound, encodable record for this code
     * wins outright; otherwise the advertised PID is used to borrow the size from other tags.
     */
    private UnbindSpec inferredUnbindSpec(String code) {
        LocalEslDevice already = findLocalDevice(code);
        if (already != null && already.isBound() && already.pixelWidth > 0 && BleLocalImageEncoder.hasProfile(already.pixelWidth, already.pixelHeight)) {
            return specFromDevice(already);
        }
        // A PID from the current nearby scan is preferred over the one saved on the device record.
        String pid = "";
        for (BleEslController.DeviceInfo n : unbindNearby) {
            if (code.equalsIgnoreCase(n.code)) {
                pid = n.advertisedPid;
                break;
            }
        }
        if (pid == null || pid.isBlank()) {
            pid = already != null ? already.advertisedPid : "";
        }
        // Without a PID there is nothing to match on, so no model is inferred.
        if (pid == null || pid.isBlank()) return null;
        // Borrow the size from other bound tags with the same advertised PID, only if they all agree.
        LocalEslDevice match = null;
        // The tag itself is skipped, as are tags that are unbound or have no encoder profile, so
        // only usable peers vote.
        for (LocalEslDevice tag : localEslDevices) {
            if (code.equalsIgnoreCase(tag.code)) continue;
            if (!pid.equalsIgnoreCase(tag.advertisedPid)) continue;
            if (!tag.isBound() || tag.pixelWidth <= 0 || !BleLocalImageEncoder.hasProfile(tag.pixelWidth, tag.pixelHeight)) continue;
            if (match == null) {
                match = tag;
                continue;
            }
            // For example, two peers with the same PID at 250x122 type "B" give that spec, but a
            // third at 296x128 makes the result null.
            if (tag.pixelWidth != match.pixelWidth || tag.pixelHeight != match.pixelHeight
                    || !tag.typeCode.equalsIgnoreCase(match.typeCode)) {
                return null;
            }
        }
        // No qualifying peer with the same PID also yields null.
        return match == null ? null : specFromDevice(match);
    }

    /*
     * Builds two screens of the activity: the unbind screen, where a tag is chosen from the bound
     * list, a nearby BLE scan or a barcode/manual ID, and a detail page for one locally saved tag. All
     * unbind choices live in fields; every click changes a field and then calls showUnbind again,
     * which rebuilds the whole page from those fields. The final action always passes through a
     * confirmation dialog and withBlePermissions before beginUnbind runs. The unbind button is enabled
     * only when a code is selected, nothing is running and effectiveUnbindSpec resolves a model.
     */
    /**
     * Resolves the model to reset with: no selection gives null, a PID-inferred spec wins,
     * otherwise the picked index is used if it is in range. Example: nothing inferred, 4 choices,
     * unbindPickedModel 2 gives choices.get(2); with the default -1 it gives null and the unbind
     * button stays disabled.
     */
    private UnbindSpec effectiveUnbindSpec(){
        if(unbindSelectedCode.isEmpty())return null;
        UnbindSpec inferred=inferredUnbindSpec(unbindSelectedCode);
        if(inferred!=null)return inferred;
        List<UnbindSpec> choices=unbindModelChoices();
        if(unbindPickedModel>=0&&unbindPickedModel<choices.size())return choices.get(unbindPickedModel);
        return null;
    }
    /**
     * True only when a local record exists for the selected code and that record reports itself
     * bound.
     */
    private boolean isUnbindBoundTarget(){
        LocalEslDevice device=findLocalDevice(unbindSelectedCode);
        return device!=null&&device.isBound();
    }
    /**
     * Ignored while an unbind runs so the target cannot change mid-operation; clearing the picked
     * model and result stops a model chosen for the previous tag, or its old outcome, carrying
     * over to the new one.
     */
    private void selectUnbindCode(String code){
        if(unbindRunning)return;
        unbindSelectedCode=normalizeEslCode(code);
        unbindPickedModel=-1;
        unbindResultText="";
    }
    /**
     * Rebuilds the full unbind page from the fields; sections appear in the order mode tabs,
     * progress, mode content, selected tag, result, then the bottom action.
     */
    private void showUnbind(){
        currentScreen="unbind";
        LinearLayout page=vertical(); page.setPadding(dp(16),dp(10),dp(16),dp(28));
        TextView hint=text("选择价签的方式：已绑定列表、扫描附近，或扫描/输入价签 ID 条码（出厂画面或标签上）。价签需在附近并保持蓝牙开启。解绑会把价签恢复为出厂画面；若本地有绑定记录则一并解除。",
                13,muted,Typeface.NORMAL); hint.setPadding(dp(14),dp(12),dp(14),dp(12)); hint.setBackground(round(selected,14,1,gold)); page.addView(hint, margin(matchWrap(),0,0,0,12));
        LinearLayout modes=horizontal();
        String[] mode={"已绑定价签","附近扫描","条码扫描"};
        // One tab per mode; the active tab gets the gradient, and each tab after the first gets an
        // 8 margin through weight(1,8), so three tabs share the width evenly.
        for(int i=0;i<mode.length;i++){
            final int m=i;
            Button b=compactButton(mode[i]);
            if(i==unbindMode){b.setTextColor(Color.WHITE); b.setBackground(gradient(TH_GOLD_LIGHT,ink,12));}
            // Mode switching is blocked during an unbind, so the page cannot leave the progress
            // view while the operation is active.
            b.setOnClickListener(v->{if(unbindRunning)return; unbindMode=m; showUnbind();});
            modes.addView(b,weight(1,i==0?0:8));
        }
        page.addView(modes, match(dp(46)));
        // The progress card is drawn only while unbindRunning is set, and it starts from the
        // stored percent and stage text so a rebuild keeps the current progress.
        if(unbindRunning){
            LinearLayout progressCard=vertical(); progressCard.setPadding(dp(14),dp(12),dp(14),dp(12));
            progressCard.setBackground(round(Color.WHITE,18,1,line));
            LinearLayout progressTop=horizontal();
            progressTop.addView(text("解绑进度",15,ink,Typeface.BOLD), new LinearLayout.LayoutParams(0,dp(28),1));
            unbindPercentView=text(unbindPercent+"%",15,gold,Typeface.BOLD);
            progressTop.addView(unbindPercentView,new LinearLayout.LayoutParams(dp(60),dp(28)));
            progressCard.addView(progressTop,matchWrap());
            unbindProgressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
            unbindProgressBar.setMax(100); unbindProgressBar.setProgress(unbindPercent);
            progressCard.addView(unbindProgressBar,match(dp(14)));
            unbindStageView=text(unbindStageText,12,muted,Typeface.NORMAL); progressCard.addView(unbindStageView,margin(matchWrap(),0,6,0,0));
            page.addView(progressCard, margin(matchWrap(),0,12,0,0));
        }
        // Mode 0 lists bound local devices; the template name falls back to the size label, and
        // then to a dash when the template is missing.
        if(unbindMode==UNBIND_BOUND){
            page.addView(sectionTitle("已绑定的价签"), margin(match(dp(46)),0,8,0,0));
            List<LocalEslDevice> bound=boundLocalDevices();
            if(bound.isEmpty())page.addView(emptyState("当前没有已绑定的价签。可改用“扫描附近”或“扫描条码”。",""),match(dp(150)));
            for(LocalEslDevice d:bound){
                TemplateModel tp=templateById(d.templateId);
                String sub="模板："+(tp==null?(d.sizeLabel.isEmpty()?"—":d.sizeLabel):tp.templateName)
                        +" · "+d.sizeLabel+" · "+d.pixelWidth+"×"+d.pixelHeight;
                page.addView(unbindRow(d.code, sub, d.code.equalsIgnoreCase(unbindSelectedCode)), margin(matchWrap(),0,8,0,0));
            }
        }else if(unbindMode==UNBIND_NEARBY){
            page.addView(sectionTitle("附近扫描"), margin(match(dp(46)),0,8,0,0));
            Button scan=primaryButton(unbindScanning?"扫描中…":"扫描附近");
            scan.setTextColor(Color.WHITE); scan.setBackground(gradient(TH_GOLD_LIGHT,ink,16));
            // The scan button is disabled during a scan or an unbind and dimmed to half opacity to
            // show that state.
            scan.setEnabled(!unbindScanning&&!unbindRunning); scan.setAlpha(scan.isEnabled()?1:.5f);
            scan.setOnClickListener(v->withBlePermissions(this::startUnbindScan));
            page.addView(scan, match(dp(50)));
            // The empty-state text distinguishes a scan in progress from no results yet.
            if(unbindNearby.isEmpty())page.addView(emptyState(unbindScanning?"正在扫描附近 ESL…":"尚未扫描到价签",""),match(dp(130)));
            for(BleEslController.DeviceInfo d:unbindNearby){
                LocalEslDevice local=findLocalDevice(d.code);
                // Each nearby row shows the advertised PID, the RSSI and whether a local bound
                // record exists for that code.
                String sub="PID "+d.advertisedPid+" · RSSI "+d.rssi+(local!=null&&local.isBound()?" · 已绑定":" · 未绑定");
                page.addView(unbindRow(d.code, sub, d.code.equalsIgnoreCase(unbindSelectedCode)), margin(matchWrap(),0,8,0,0));
            }
        }else{
            page.addView(sectionTitle("价签 ID 条码"), margin(match(dp(46)),0,8,0,0));
            Button scanBarcode=primaryButton("扫描条码");
            scanBarcode.setTextColor(Color.WHITE); scanBarcode.setBackground(gradient(TH_GOLD_LIGHT,ink,16));
            scanBarcode.setEnabled(!unbindRunning);
            // Barcode results are normalized before being stored, so the text field shows the same
            // code that gets selected.
            scanBarcode.setOnClickListener(v->startBarcodeScan(value->{ unbindManualCode=normalizeEslCode(value); selectUnbindCode(unbindManualCode); showUnbind(); }));
            page.addView(scanBarcode, match(dp(50)));
            LinearLayout row=horizontal();
            EditText code=field("或手动输入价签 ID，如 A7901F16",unbindManualCode);
            code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            row.addView(code,new LinearLayout.LayoutParams(0,dp(48),1));
            Button use=compactButton("使用");
            // The raw typed text is kept so it survives the rebuild, but input that normalizes to
            // empty is rejected before any selection happens.
            use.setOnClickListener(v->{unbindManualCode=code.getText().toString(); if(normalizeEslCode(unbindManualCode).isEmpty())return; selectUnbindCode(unbindManualCode); showUnbind();});
            row.addView(use,margin(new LinearLayout.LayoutParams(dp(72),dp(48)),8,0,0,0));
            page.addView(row, margin(matchWrap(),0,10,0,0));
            // Shown only when the selected code is not among the nearby scan results, warning that
            // it will be searched for during the unbind.
            if(!unbindSelectedCode.isEmpty()&&!unbindNearbyContains(unbindSelectedCode))page.addView(text(
                ui("已识别 "+unbindSelectedCode+"。解绑时会自动扫描并连接该价签；也可先点“扫描附近”确认。",
                "Recognized "+unbindSelectedCode+". Unbind will scan for and connect to it; you can also use Nearby scan first to confirm."),
                12,Color.rgb(190,110,0),Typeface.NORMAL), margin(matchWrap(),0,8,0,0));
        }
        // Explains where the model will come from, checked in order: a bound local record, then
        // PID inference, otherwise a manual picker.
        if(!unbindSelectedCode.isEmpty()){
            page.addView(sectionTitle("已选价签"), margin(match(dp(46)),0,10,0,0));
            LinearLayout wrap=vertical(); wrap.setPadding(dp(14),dp(12),dp(14),dp(12)); wrap.setBackground(round(Color.WHITE,18,1,line));
            wrap.addView(text("ESL "+unbindSelectedCode,16,ink,Typeface.BOLD), match(dp(30)));
            UnbindSpec inferred=inferredUnbindSpec(unbindSelectedCode);
            if(isUnbindBoundTarget()){
                wrap.addView(text("有本地绑定记录，将使用记录中的型号/尺寸。",12,muted,Typeface.NORMAL), matchWrap());
            }else if(inferred!=null){
                wrap.addView(text(ui("未在本地绑定。已按 PID 推断型号：","Not bound locally. Model inferred from PID: ")+inferred.sizeLabel+" · "+inferred.width+"×"+inferred.height,12,muted,Typeface.NORMAL), matchWrap());
            }else{
                wrap.addView(text("该价签未在本地绑定，且无法判断型号。请选择型号/尺寸：",12,Color.rgb(190,110,0),Typeface.NORMAL), matchWrap());
                List<UnbindSpec> choices=unbindModelChoices();
                // The picker label shows the chosen spec only for an index inside the choice list;
                // any other value shows the prompt text.
                Button pick=pickerButton(unbindPickedModel>=0&&unbindPickedModel<choices.size()
                        ?choices.get(unbindPickedModel).sizeLabel+" · "+choices.get(unbindPickedModel).width+"×"+choices.get(unbindPickedModel).height
                        :"请选择型号");
                // The dialog items are built from the same choice list the index refers to;
                // picking one stores its position and rebuilds the page, which can enable the
                // unbind button.
                pick.setOnClickListener(v->{
                    if(unbindRunning)return;
                    CharSequence[] items=new CharSequence[choices.size()];
                    for(int i=0;i<items.length;i++)items[i]=choices.get(i).sizeLabel+" · "+choices.get(i).width+"×"+choices.get(i).height;
                    dialogBuilder().setTitle("型号/尺寸")
                            .setItems(items,(d,which)->{unbindPickedModel=which; showUnbind();}).show();
                });
                wrap.addView(pick, margin(match(dp(48)),0,8,0,0));
            }
            page.addView(wrap, matchWrap());
        }
        // A non-empty result text is what makes this card appear; its border and title colour
        // follow unbindResultOk.
        if(!unbindResultText.isEmpty()){
            page.addView(sectionTitle("结果"), margin(match(dp(46)),0,10,0,0));
            LinearLayout result=vertical(); result.setPadding(dp(14),dp(12),dp(14),dp(12));
            result.setBackground(round(Color.WHITE,18,1,unbindResultOk?gold:red));
            result.addView(text(unbindResultOk?"解绑成功":"解绑失败",16,unbindResultOk?gold:red,Typeface.BOLD), match(dp(30)));
            result.addView(text(unbindResultText,12,muted,Typeface.NORMAL), matchWrap());
            page.addView(result, matchWrap());
        }
        UnbindSpec spec=effectiveUnbindSpec();
        // Example: code "A7901F16" selected, nothing running, but no inferred spec and no pick
        // gives canUnbind false, so the button is disabled at 0.45 alpha.
        boolean canUnbind=!unbindRunning&&!unbindSelectedCode.isEmpty()&&spec!=null;
        Button unbind=primaryButton(unbindRunning?"正在解绑…":"恢复出厂画面并解绑");
        unbind.setTextColor(TH_GOLD_LIGHT); unbind.setBackground(round(ink,27,0,0));
        unbind.setEnabled(canUnbind); unbind.setAlpha(canUnbind?1:.45f);
        // The unbind starts only after the user confirms, and BLE permissions are requested before
        // beginUnbind is called.
        unbind.setOnClickListener(v->dialogBuilder().setTitle("恢复出厂画面并解绑？")
                .setMessage(ui("价签 "+unbindSelectedCode+"：这会把价签恢复为出厂画面，并解除本地绑定（如有）。请将价签放在附近。",
                        "ESL "+unbindSelectedCode+": this will reset the tag to its factory screen and remove its local binding, if any. Keep the ESL nearby."))
                .setNegativeButton("取消",null)
                .setPositiveButton("解绑",(d,w)->withBlePermissions(this::beginUnbind))
                .show());
        // Back from the unbind page goes to showFunctions.
        setPageWithBottomAction("解绑",page,unbind,this::showFunctions);
    }
    /**
     * Entry from the device detail page: forces the bound-list mode and selects the code, then
     * starts the unbind without going through the unbind screen's own dialog.
     */
    private void startUnbindForCode(String code){
        unbindMode=UNBIND_BOUND; selectUnbindCode(code); withBlePermissions(this::beginUnbind);
    }
    /**
     * Confirmation used by the detail page; its strings go through t, unlike most strings on the
     * unbind screen.
     */
    private void confirmUnbindFor(String code){
        dialogBuilder().setTitle(t("清屏并解除绑定？"))
                .setMessage(t("请将价签放在附近。屏幕会写成出厂画面；不会重置价签固件。"))
                .setNegativeButton(t("取消"),null)
                .setPositiveButton(t("清屏并解绑"),(d,w)->startUnbindForCode(code))
                .show();
    }

    /**
     * A label/value row; the label takes weight 1 and the value takes weight 1.4 and is
     * right-aligned, with -2 giving wrap-content height.
     */
    private View detailLine(String label,String value){
        LinearLayout row=horizontal();row.setPadding(0,dp(7),0,dp(7));
        TextView l=text(label,13,muted,Typeface.NORMAL); row.addView(l,new LinearLayout.LayoutParams(0,-2,1));
        TextView v=text(value,13,ink,Typeface.BOLD); v.setGravity(Gravity.END);
        row.addView(v,new LinearLayout.LayoutParams(0,-2,1.4f));
        return row;
    }

    // Device/ESL detail page for a locally saved tag. Shows the device
    // status; offers unbind for a bound tag, or binding for a saved-but-unbound one.
    private void showLocalDeviceDetail(LocalEslDevice device, Runnable backAction){
        currentScreen="device-detail";
        LinearLayout page=vertical();page.setPadding(dp(16),dp(10),dp(16),dp(28));
        LinearLayout status=vertical();status.setPadding(dp(16),dp(10),dp(16),dp(10));
        status.setBackground(round(Color.WHITE,18,1,line));
        status.addView(text(t("设备状态"),15,ink,Typeface.BOLD),margin(matchWrap(),0,4,0,4));
        status.addView(detailLine(t("设备编号"),device.code),matchWrap());
        status.addView(detailLine("RSSI",String.valueOf(device.rssi)),matchWrap());
        // Battery and PID rows are omitted when the battery is not positive or the PID is blank.
        if(device.batteryMillivolts>0)status.addView(detailLine(t("电池"),device.batteryMillivolts+" mV"),matchWrap());
        if(!device.advertisedPid.isBlank())status.addView(detailLine("PID",device.advertisedPid),matchWrap());
        // An unbound saved device always shows the fixed "saved" label instead of its stored
        // status.
        status.addView(detailLine(t("保存状态"),t(device.isBound()?device.status:"已保存")),matchWrap());
        status.addView(detailLine(t("型号"),device.modelDisplay()),matchWrap());
        if(device.isBound()){
            status.addView(detailLine(t("商品"),device.productCode),matchWrap());
            TemplateModel tm=templateById(device.templateId);
            if(tm!=null)status.addView(detailLine(t("模板"),tm.templateName),matchWrap());
        }
        page.addView(status,matchWrap());
        // The unbind explanation card exists only for bound devices, matching the primary button's
        // unbind branch below.
        if(device.isBound()){
            LinearLayout unbind=vertical();unbind.setPadding(dp(16),dp(12),dp(16),dp(12));
            unbind.setBackground(round(Color.WHITE,18,1,line));
            unbind.addView(text(t("解除绑定"),15,ink,Typeface.BOLD),matchWrap());
            unbind.addView(text(t("价签必须在附近并保持蓝牙连接。此操作会写入出厂画面并解除本地商品/模板绑定；它不会重置价签固件。"),12,muted,Typeface.NORMAL),margin(matchWrap(),0,6,0,0));
            page.addView(unbind,margin(matchWrap(),0,12,0,0));
        }
        String buttonText=t(device.isBound()?"清屏并解除绑定":"蓝牙绑定");
        Button primary=primaryButton(buttonText);
        // The device's bound state at click time picks the action: confirm and unbind, or open the
        // binding flow.
        primary.setOnClickListener(v->{
            if(device.isBound())confirmUnbindFor(device.code);else showLocalBinding(device);
        });
        setPageWithBottomAction(t("ESL 状态"),page,primary,backAction);
    }

    /*
     * Runs the unbind flow for electronic shelf labels (ESLs). It lists the labels bound to a
     * template, lets the user pick one or find it with a Bluetooth LE scan, and writes a rendered
     * factory screen to it. Only after the transfer reports completion does it clear the local product
     * and template binding, cancel the label's unfinished tasks and add its id to a comma-separated
     * "unbound_codes" preference. All unbind state lives in fields so `showUnbind` can rebuild the
     * screen at any time. `unbindRunning` blocks a second start, and scan callbacks re-render only
     * while `currentScreen` is "unbind" and no transfer is running.
     */
    private void showTemplateBoundEsls(TemplateModel model) {
        currentScreen = "template-bound-esls";
        LinearLayout body = vertical();
        body.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView note = text(
                t("解绑会先通过蓝牙写入出厂画面；写入成功后才删除本地商品和模板绑定。此操作不会重置价签固件。"),
                13,
                muted,
                Typeface.NORMAL
        );
        note.setPadding(dp(14), dp(12), dp(14), dp(12));
        note.setBackground(round(selected, 14, 1, gold));
        body.addView(note, margin(matchWrap(), 0, 0, 0, 12));
        body.addView(text(t("使用此模板的价签"), 15, ink, Typeface.BOLD),
                margin(matchWrap(), 0, 0, 0, 8));
        int count = 0;
        for (LocalEslDevice d : localEslDevices) {
            // Skips labels that are unbound or bound to a different template, so only labels using
            // `model` appear.
            if (!d.isBound() || !model.id.equals(d.templateId)) continue;
            count++;
            LinearLayout row = vertical();
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            row.addView(text(d.code, 16, ink, Typeface.BOLD), matchWrap());
            row.addView(text(t("商品") + ": " + (d.productCode.isEmpty() ? t("无") : d.productCode)
                            + " · " + d.modelDisplay(),
                    12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
            // The callback reopens this list for the same model when the user backs out of the
            // detail screen.
            row.setOnClickListener(v -> showLocalDeviceDetail(d,
                    () -> showTemplateBoundEsls(model)));
            body.addView(row, margin(matchWrap(), 0, 0, 0, 8));
        }
        // `count` tracks the matching rows, so the placeholder appears only when no label uses
        // this template.
        if (count == 0) {
            body.addView(emptyState(
                    t("当前没有绑定此模板的价签。"),
                    ""), match(dp(150)));
        }
        Button unbind = primaryButton(t("解绑"));
        unbind.setOnClickListener(v -> showUnbind());
        setPageWithBottomAction(t("解绑价签"), body, unbind, this::showTemplates);
    }

    // --- Unbind ESL -----------------------------------------------------------

    private boolean unbindNearbyContains(String code) {
        // Linear scan with `equalsIgnoreCase`, so "ab12" matches a buffered "AB12".
        for (BleEslController.DeviceInfo d : unbindNearby) {
            if (code.equalsIgnoreCase(d.code)) return true;
        }
        return false;
    }

    private View unbindRow(String title, String detail, boolean picked) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(clickableRound(picked ? selected : Color.WHITE, 18, 1, picked ? gold : line));
        TextView dot = text(picked ? "●" : "○", 18, picked ? gold : muted, Typeface.BOLD);
        dot.setGravity(Gravity.CENTER);
        row.addView(dot, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout col = vertical();
        col.setPadding(dp(10), 0, 0, 0);
        col.addView(text(title, 16, ink, Typeface.BOLD), matchWrap());
        col.addView(text(detail, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
        // Weight 1 with zero width makes the text column fill whatever space the fixed 30dp marker
        // leaves.
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(v -> {
            // The row title is used as the label code when the row is tapped.
            selectUnbindCode(title);
            showUnbind();
        });
        return row;
    }

    private void startUnbindScan() {
        // While a transfer runs, scanning is refused so the buffer that `beginUnbind` read is not
        // cleared.
        if (unbindRunning) return;
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            // Only asks the system to enable Bluetooth; the scan does not start, so the user must
            // start it again afterwards.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        // The buffer is cleared and the scanning flag is rendered before the scan starts, so the
        // screen shows the scanning state with an empty list.
        unbindNearby.clear();
        unbindScanning = true;
        showUnbind();
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                if (!scanning) {
                    unbindScanning = false;
                    if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                // Only the first sighting of each code is kept; the matching local record is
                // refreshed from it and saved.
                if (!unbindNearbyContains(device.code)) {
                    unbindNearby.add(device);
                    LocalEslDevice local = findLocalDevice(device.code);
                    if (local != null) {
                        local.update(device);
                        saveLocalData();
                    }
                    // Re-rendering is skipped during a transfer, so the progress views are not
                    // rebuilt mid-unbind.
                    if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
                }
            }

            @Override
            public void onError(String message) {
                unbindScanning = false;
                toast(message);
                if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
            }
        });
    }

    private void updateUnbindProgress(String stage, int percent) {
        // The stage and percent are stored in fields so a later `showUnbind` can restore them.
        // Each live view is updated only if it has been assigned.
        unbindStageText = t(stage);
        unbindPercent = percent;
        if (unbindProgressBar != null) unbindProgressBar.setProgress(percent);
        if (unbindPercentView != null) unbindPercentView.setText(percent + "%");
        if (unbindStageView != null) unbindStageView.setText(unbindStageText);
    }

    private void beginUnbind() {
        if (unbindRunning) return;
        String code = unbindSelectedCode;
        UnbindSpec spec = effectiveUnbindSpec();
        // Checks run in order: code, spec, encoder profile, Bluetooth. A failure at any of them
        // returns before `unbindRunning` is set, and the binding is not changed.
        if (code.isEmpty()) {
            toast("请先选择或输入价签 ID。");
            return;
        }
        if (spec == null) {
            unbindResultOk = false;
            unbindResultText = "无法判断这台价签的型号/尺寸，请先选择型号。";
            showUnbind();
            return;
        }
        if (!BleLocalImageEncoder.hasProfile(spec.width, spec.height)) {
            unbindResultOk = false;
            unbindResultText = "屏幕尺寸不受支持，未更改绑定。";
            showUnbind();
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            requestEnableBluetooth();
            return;
        }
        unbindRunning = true;
        unbindPercent = 0;
        unbindResultText = "";
        unbindStageText = t("正在连接价签并清屏");
        showUnbind();
        BleEslController.DeviceInfo nearby = null;
        for (BleEslController.DeviceInfo d : unbindNearby) {
            if (code.equalsIgnoreCase(d.code)) {
                nearby = d;
                break;
            }
        }
        if (nearby != null) {
            // The scan stops before the transfer so scanning and the connection do not overlap.
            ble.stopScan();
            performUnbind(nearby, spec, code);
            return;
        }
        // Not in the current scan buffer — scan so the transfer can target the
        // nearby ESL. A device not found nearby leaves the local binding as is.
        boolean[] found = {false};
        updateUnbindProgress("正在查找附近价签 " + code + "…", 2);
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                // Fails only if the scan ends without a match while the unbind is still running;
                // after a success or failure, `unbindRunning` is already false.
                if (!scanning && !found[0] && unbindRunning) {
                    failUnbind("附近未找到这台价签，绑定保持不变。");
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                if (!found[0] && code.equalsIgnoreCase(device.code)) {
                    found[0] = true;
                    ble.stopScan();
                    performUnbind(device, spec, code);
                }
            }

            @Override
            public void onError(String message) {
                // Setting `found` here stops a device reported after the error from starting a
                // transfer.
                found[0] = true;
                failUnbind(message);
            }
        });
    }

    private void performUnbind(BleEslController.DeviceInfo info, UnbindSpec spec, String code) {
        try {
            // The factory image is drawn at the spec's pixel size with the model name and label
            // code, encoded for that size, then sent; progress starts at 4% after the search's 2%.
            String headline = TagHubFactoryScreen.modelName(spec.typeCode, "");
            byte[] payload = BleLocalImageEncoder.encodeBySize(
                    TagHubFactoryScreen.renderPixels(spec.width, spec.height, headline, code),
                    spec.width, spec.height);
            updateUnbindProgress("正在写入出厂画面", 4);
            ble.transferLocal(info, payload, new BleEslController.TransferListener() {
                @Override
                public void onStage(String stage, int percent) {
                    // Stages arriving after a failure are ignored so they cannot overwrite the
                    // result.
                    if (unbindRunning) updateUnbindProgress(stage, percent);
                }

                @Override
                public void onComplete(int batteryMv, String deviceCode) {
                    // Completes using the code the user chose, not the code the device reports
                    // back.
                    completeUnbind(code, batteryMv);
                }

                @Override
                public void onError(String message) {
                    failUnbind(message);
                }
            });
        } catch (Exception e) {
            // Rendering or encoding errors end the unbind like a transfer error, with a fallback
            // text when the exception has no message.
            failUnbind(e.getMessage() == null ? "Unable to prepare the factory screen." : e.getMessage());
        }
    }

    // Device ids flagged unbound, stored as a comma-separated list.
    private boolean isUnboundGuard(String code) {
        if (code == null || code.isBlank()) return false;
        // Wrapping the list in commas makes matching whole-entry. For example, "AB1,CD2" becomes
        // ",AB1,CD2,", which contains ",CD2," but not ",D2,". The query is upper-cased with
        // `Locale.US`, matching how ids are stored.
        String set = "," + preferences.getString("unbound_codes", "") + ",";
        return set.contains("," + code.toUpperCase(Locale.US) + ",");
    }

    private void setUnboundGuard(String code, boolean unbound) {
        if (code == null || code.isBlank()) return;
        String id = code.toUpperCase(Locale.US);
        List<String> list = new ArrayList<>();
        // The list is rebuilt without blanks and without the id, then the id is re-added only when
        // `unbound` is true. This means ids never repeat and `false` removes the id; `apply()`
        // saves the list in the background.
        for (String existing : preferences.getString("unbound_codes", "").split(",")) {
            if (!existing.isBlank() && !existing.equals(id)) list.add(existing);
        }
        if (unbound) list.add(id);
        preferences.edit().putString("unbound_codes", TextUtils.join(",", list)).apply();
    }

    private void clearLocalBinding(LocalEslDevice d) {
        // Only binding fields are reset; the code, battery and status stay on the record.
        d.productCode = "";
        d.templateId = "";
        d.typeCode = "";
        d.sizeLabel = "";
        d.pixelWidth = 0;
        d.pixelHeight = 0;
        d.cloudTaskId = "";
    }

    // Unbind succeeded on-device: clear the local product and template binding,
    // cancel this ESL's unfinished tasks, and flag the ESL as unbound.
    private void completeUnbind(String code, int batteryMv) {
        LocalEslDevice d = findLocalDevice(code);
        if (d != null) {
            // A battery reading of 0 or less keeps the previous value. The status becomes "已解绑"
            // even if the record was no longer bound.
            if (batteryMv > 0) d.batteryMillivolts = batteryMv;
            if (d.isBound()) clearLocalBinding(d);
            d.status = "已解绑";
        }
        // Tasks and the guard are updated even when no local record exists for the code.
        for (TaskItem t : tasks) {
            if (code.equalsIgnoreCase(t.eslCode) && !isTerminalLocalStatus(t.status)) {
                t.status = "已取消";
            }
        }
        setUnboundGuard(code, true);
        saveLocalData();
        unbindRunning = false;
        unbindResultOk = true;
        unbindResultText = ui("出厂画面已写入，解绑完成", "Factory screen written; unbinding complete")
                + (batteryMv > 0 ? " · " + batteryMv + " mV" : "");
        // The selection and manual entry are cleared so the next unbind starts empty.
        unbindSelectedCode = "";
        unbindManualCode = "";
        unbindPickedModel = -1;
        if ("unbind".equals(currentScreen)) showUnbind();
    }

    private void failUnbind(String message) {
        // Stops any search scan still running. The local binding is never touched on failure.
        ble.stopScan();
        unbindRunning = false;
        unbindResultOk = false;
        unbindResultText = t(message);
        if ("unbind".equals(currentScreen)) showUnbind();
    }

    /*
     * Builds the account ("profile") screen and the TagHub cloud sign-up, email verification and
     * sign-in dialogs on top of one SharedPreferences store. Registration leads to verification, which
     * calls completeTagHubLogin with the same email and password; a direct login calls it too.
     * completeTagHubLogin writes the email and tokens, redraws a screen, starts a sync, starts
     * periodic sync and refreshes the linked identities. Signed-in state is never cached: every check
     * reads the stored access token again. The profile screen is rebuilt from scratch on each call, so
     * callbacks pass showProfile to redraw it.
     */
    /**
     * Each show* method replaces the whole visible screen and records its name in currentScreen; the
     * login callback reads that name to choose where to land afterwards.
     */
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
        firstStats.addView(accountMetric("模板", templates.size() + nfcTemplates.size(), R.drawable.ic_th_templates, TH_GRAPHITE), margin(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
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

    /*
     * Builds this activity's screens in code and runs the Google sign-in and account-linking flows
     * against the cloud API client. A Google authorization code is exchanged either for a session
     * (sign-in) or for a new linked identity (linking). The server's reply is saved to shared
     * preferences or copied into the in-memory linkedIdentities list, which the profile card reads to
     * draw its link and unlink rows. The oauthInProgress flag is set by sign-in and linking, is
     * cleared on every success, error and cancel path, and is also checked by unlinking. currentScreen
     * records the last screen built, so async callbacks redraw only a screen that is still open. The
     * products screen renders the products list and re-renders a filtered copy on each keystroke or
     * search tap.
     */
    private void startGoogleOAuthSignIn() {
        // Ignores repeat taps while a flow is pending.
        if (oauthInProgress) return;
        oauthInProgress = true;
        GoogleOAuthManager.startSignIn(this, new GoogleOAuthManager.Callback() {
            @Override public void onSuccess(String authorizationCode) {
                // The authorization code from the Google flow is exchanged for this app's own
                // access and refresh tokens.
                tagHubApi.oauthLogin("google", authorizationCode, uiLanguage, new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        oauthInProgress = false;
                        JSONObject user = response.optJSONObject("user");
                        String email = user != null ? user.optString("email", "") : "";
                        // A missing user object yields an empty email and hasPassword false.
                        boolean hasPassword = user != null && user.optBoolean("hasPassword", false);
                        preferences.edit()
                            .putString("taghub_email", email)
                            .putString("taghub_access_token", response.optString("accessToken"))
                            .putString("taghub_refresh_token", response.optString("refreshToken"))
                            .putBoolean("taghub_has_password", hasPassword).apply();
                        linkedIdentitiesLoaded = false;
                        toast(ui("已登录 TagHub 云端。", "Signed in to the TagHub cloud."));
                        // A sign-in started from the login screen moves on to the dashboard; from
                        // any other screen the profile is redrawn.
                        if ("login".equals(currentScreen)) showDashboard(); else showProfile();
                        syncTagHubCloud(true);
                        startTagHubPeriodicSync();
                        // Passes true only when the profile is open, so the identities card is
                        // redrawn once the fetched data arrives.
                        refreshTagHubIdentities("profile".equals(currentScreen));
                    }
                    @Override public void onError(String message) {
                        oauthInProgress = false;
                        showError("登录失败", localizedAuthError(message));
                    }
                });
            }
            @Override public void onError(String message) {
                oauthInProgress = false;
                showError("登录失败", localizedAuthError(message));
            }
            // Cancel only clears the guard; no error is shown.
            @Override public void onCancel() { oauthInProgress = false; }
        });
    }

    private void refreshTagHubIdentities(final boolean refreshProfileIfOpen) {
        // When signed out, the list is emptied locally without a request, but
        // linkedIdentitiesLoaded keeps its old value.
        if (!isTagHubSignedIn() || tagHubApi == null) {
            linkedIdentities.clear();
            return;
        }
        tagHubApi.fetchIdentities(tagHubToken(), new TagHubApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                applyIdentitiesResponse(response);
                if (refreshProfileIfOpen && "profile".equals(currentScreen)) showProfile();
            }
            // Failures are silent, leaving the previous list in place.
            @Override public void onError(String message) {}
        });
    }

    /**
     * Shared by fetch, link and unlink replies, which all use the same shape: an optional
     * hasPassword flag plus an items array.
     */
    private void applyIdentitiesResponse(JSONObject response) {
        // hasPassword is overwritten only when the key is present; a present but non-boolean value
        // falls back to true.
        if (response.has("hasPassword")) {
            preferences.edit().putBoolean("taghub_has_password", response.optBoolean("hasPassword", true)).apply();
        }
        // The list is replaced wholesale, so a missing or empty items array leaves no identities
        // but still marks the data as loaded.
        linkedIdentities.clear();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                LinkedIdentity identity = new LinkedIdentity();
                identity.provider = item.optString("provider", "");
                identity.email = item.optString("email", "");
                identity.isPrivateEmail = item.optBoolean("isPrivateEmail", false);
                identity.displayName = item.optString("displayName", "");
                // Entries without a provider are dropped; duplicates are kept, and findIdentity
                // then sees only the first.
                if (!identity.provider.isBlank()) linkedIdentities.add(identity);
            }
        }
        linkedIdentitiesLoaded = true;
    }

    private LinkedIdentity findIdentity(String provider) {
        // Case-insensitive, first match wins; null means the provider is not linked, which
        // identityRow renders as such.
        for (LinkedIdentity identity : linkedIdentities) if (provider.equalsIgnoreCase(identity.provider)) return identity;
        return null;
    }

    private View buildLinkedIdentitiesCard() {
        LinearLayout card = vertical();
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(round(TH_CANVAS, 14, 1, line));
        card.addView(text(ui("快捷登录绑定", "Linked sign-in methods"), 12, TH_INK, 1), matchWrap());
        LinkedIdentity google = findIdentity("google");
        // The Google row is always shown and can offer either Link or Unlink.
        card.addView(identityRow(ui("Google 账号", "Google account"), google, () -> startGoogleOAuthLink(), () -> unlinkProviderIdentity("google")), margin(matchWrap(), 0, 8, 0, 0));
        LinkedIdentity apple = findIdentity("apple");
        // The Apple row appears only when already linked and gets no link action, so Apple can
        // only be unlinked from here.
        if (apple != null) {
            card.addView(identityRow(ui("Apple 账号", "Apple ID"), apple, null, () -> unlinkProviderIdentity("apple")), margin(matchWrap(), 0, 8, 0, 0));
        }
        return card;
    }

    private View identityRow(String label, LinkedIdentity identity, final Runnable linkAction, final Runnable unlinkAction) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout content = vertical();
        content.addView(text(label, 13, TH_INK, 1), matchWrap());
        // Detail text, traced: null gives Not linked; private with email a@b gives a@b (Private
        // email); private with blank email gives Apple private email; non-private with blank email
        // gives Linked; otherwise the email itself.
        TextView detail = text(identity == null
            ? ui("未绑定", "Not linked")
            : identity.isPrivateEmail
                ? (identity.email.isBlank()
                    ? ui("Apple 隐藏邮箱", "Apple private email")
                    : identity.email + " (" + ui("隐藏邮箱", "Private email") + ")")
                : (identity.email.isBlank() ? ui("已绑定", "Linked") : identity.email), 11, muted, 0);
        content.addView(detail, matchWrap());
        // Zero width with weight 1 lets the text column take all spare space, pinning the action
        // label to the right edge.
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Link appears only for an unlinked row that has a link action, and Unlink only for a
        // linked row with an unlink action; otherwise the row has no action.
        if (identity == null && linkAction != null) {
            TextView action = text(ui("绑定", "Link"), 12, TH_GOLD, 1);
            action.setPadding(dp(10), dp(6), dp(4), dp(6));
            action.setOnClickListener(view -> linkAction.run());
            row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (identity != null && unlinkAction != null) {
            TextView action = text(ui("解绑", "Unlink"), 12, red, 1);
            action.setPadding(dp(10), dp(6), dp(4), dp(6));
            action.setOnClickListener(view -> unlinkAction.run());
            row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    private void startGoogleOAuthLink() {
        // Linking needs an existing session, since the current access token tells the server which
        // account to attach the identity to.
        if (!isTagHubSignedIn() || oauthInProgress) return;
        oauthInProgress = true;
        GoogleOAuthManager.startSignIn(this, new GoogleOAuthManager.Callback() {
            @Override public void onSuccess(String authorizationCode) {
                tagHubApi.linkIdentity("google", authorizationCode, tagHubToken(), new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        oauthInProgress = false;
                        // The reply carries the updated identity list, so no separate fetch is
                        // needed.
                        applyIdentitiesResponse(response);
                        toast(ui("快捷登录已绑定。", "Sign-in method linked."));
                        if ("profile".equals(currentScreen)) showProfile();
                    }
                    @Override public void onError(String message) {
                        oauthInProgress = false;
                        showError("绑定失败", localizedAuthError(message));
                    }
                });
            }
            @Override public void onError(String message) { oauthInProgress = false; showError("绑定失败", localizedAuthError(message)); }
            @Override public void onCancel() { oauthInProgress = false; }
        });
    }

    private void unlinkProviderIdentity(String provider) {
        // Unlinking checks the OAuth guard but does not set it, so it is blocked only while a
        // sign-in or link flow is pending.
        if (!isTagHubSignedIn() || oauthInProgress) return;
        tagHubApi.unlinkIdentity(provider, tagHubToken(), new TagHubApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                applyIdentitiesResponse(response);
                toast(ui("已解除绑定。", "Sign-in method unlinked."));
                if ("profile".equals(currentScreen)) showProfile();
            }
            @Override public void onError(String message) { showError("解绑失败", localizedAuthError(message)); }
        });
    }
    private void showProducts() { currentScreen = "products";
        LinearLayout box = vertical(); box.setPadding(dp(16), dp(10), dp(16), dp(28));
        final EditText search = field("搜索商品名称或商品 ID", ""); search.setSingleLine(true);
        Button searchButton = compactButton("搜索");
        LinearLayout searchRow = horizontal(); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
        searchRow.addView(searchButton, margin(new LinearLayout.LayoutParams(dp(76), dp(44)), 8, 0, 0, 0));
        box.addView(searchRow, margin(match(dp(62)), 0, 5, 0, 0));
        final LinearLayout results = vertical();
        box.addView(results, matchWrap());
        // The screen opens with the full, unfiltered list.
        renderProducts(results, products);
        // Reads the field's current text on each run, so the watcher and the button always give
        // the same result.
        Runnable applySearch = () -> renderProducts(results, filteredProducts(search.getText().toString()));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { applySearch.run(); }
        });
        searchButton.setOnClickListener(view -> applySearch.run());
        // Add opens an empty product form; showFunctions is handed to the page as its last
        // argument.
        Button add = primaryButton("新增商品"); add.setOnClickListener(v -> showProductForm(null)); setPageWithBottomAction("商品列表", box, add, this::showFunctions); }
    private void renderProducts(LinearLayout results, List<Product> visibleProducts) {
        // Clears before rebuilding, so each call fully replaces the previous results.
        results.removeAllViews();
        // This empty state also shows when a search matches nothing, because the filtered list is
        // empty then.
        if (visibleProducts.isEmpty()) {
            results.addView(emptyState("暂无商品", "点击“新增商品”在手机上建立第一个商品 ID。"), match(dp(180)));
            return;
        }
        for (Product p : visibleProducts) {
            LinearLayout card = vertical(); card.setPadding(dp(15), dp(12), dp(15), dp(12)); card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout top = horizontal(); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(p.name, 17, ink, 1); name.setMaxLines(2); name.setLineSpacing(0, 1.15f); top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(productPriceBlock(p), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); card.addView(top, matchWrap());
            card.addView(text("Product ID  " + p.code, 13, muted, 0), margin(matchWrap(), 0, 6, 0, 0));
            // A null unit counts as empty, and so does a unit that is only whitespace.
            String unit = p.unit == null ? "" : p.unit.trim();
            // The unit itself is shown in the price block; only a missing unit is noted here.
            TextView spec = text(t(safe(p.spec, "未填写规格")) + (unit.isEmpty() ? "  ·  " + t("未填写单位") : ""), 12, muted, 0);
            spec.setMaxLines(2);
            card.addView(spec, margin(matchWrap(), 0, 4, 0, 0));
            // Tapping a card opens the form for that product.
            card.setOnClickListener(v -> showProductForm(p)); card.setMinimumHeight(dp(116));
            results.addView(card, margin(matchWrap(), 0, 8, 0, 0));
        }
    }
    private List<Product> filteredProducts(String raw) {
        // Lower-casing with Locale.US keeps matching independent of the device locale; for
        // example, the query ab matches code AB-12.
        String query = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        // Returns the backing list itself, not a copy.
        if (query.isBlank()) return products;
        List<Product> result = new ArrayList<>();
        for (Product product : products) {
            // Matches a substring of either the product code or the name.
            if (product.code.toLowerCase(Locale.US).contains(query) || product.name.toLowerCase(Locale.US).contains(query)) result.add(product);
        }
        return result;
    }
    private View productPriceBlock(Product p) {
        LinearLayout box = vertical(); box.setGravity(Gravity.END); box.setPadding(dp(10), 0, 0, 0);
        // The price is kept to one line and ellipsized, so a long value cannot push into the name
        // column.
        TextView price = text(p.price, 20, red, 1); price.setGravity(Gravity.END); price.setMaxLines(1); price.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String unit = p.unit == null ? "" : p.unit.trim();
        // The unit line is added only when a unit exists; renderProducts notes a missing unit on
        // the spec line instead.
        if (!unit.isEmpty()) {
            TextView unitText = text(unit, 11, muted, 0); unitText.setGravity(Gravity.END); unitText.setMaxLines(1); unitText.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(unitText, margin(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 2, 0, 0));
        }
        return box;
    }

    /*
     * Builds the activity's screens in code: a product create/edit form, a BLE template list and an
     * NFC template list, each with size-filter chips, and the dialog that starts a new NFC template
     * from a starter size. Each show method records its screen name in currentScreen, builds a
     * vertical page, and hands it to setPageWithBottomAction with one bottom button and a back
     * handler. Products and NFC templates live in two in-memory lists that the form and the card
     * renderer read and change. Filter chips find the card list again through its view tag and rebuild
     * it for the chosen size.
     */
    /**
     * Holds the shared screen state and view helpers; the nested button and preview classes at the end
     * are used only by the chip and card builders here.
     */
    /**
     * Builds one form for both creating and editing: a null source means a fresh Product,
     * otherwise the passed object itself is edited.
     */
    private void showProductForm(Product source) {
        currentScreen = "product-form";
        boolean isNew = source == null;
        // When editing, product is the same reference held in products, so saving changes the list
        // entry directly and no re-insert is needed.
        Product product = isNew ? new Product() : source;

        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        EditText code = field("必填", product.code);
        EditText name = field("必填", product.name);
        EditText internalCode = field("内部编码", product.internalCode);
        EditText spec = field("例如：500ml", product.spec);
        EditText grade = field("例如：A级", product.grade);
        EditText unit = field("例如：瓶", product.unit);
        EditText price = field("0.00", product.price);
        // Only the three price fields get a decimal number keyboard; all other fields keep the
        // default input type.
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText vipPrice = field("0.00", product.vipPrice);
        vipPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText originalPrice = field("0.00", product.originalPrice);
        originalPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText origin = field("产地", product.origin);
        EditText manufacturer = field("生产厂家", product.manufacturer);
        EditText qrCode = field("二维码内容或网址", product.qrCode);
        EditText image = field("服务器图片相对地址", product.image);
        EditText field1 = field("自定义字段 1", product.field1);
        EditText field2 = field("自定义字段 2", product.field2);
        EditText field3 = field("自定义字段 3", product.field3);
        EditText field4 = field("自定义字段 4", product.field4);
        EditText field5 = field("自定义字段 5", product.field5);
        EditText field6 = field("自定义字段 6", product.field6);
        EditText field7 = field("自定义字段 7", product.field7);
        EditText field8 = field("自定义字段 8", product.field8);
        EditText field9 = field("自定义字段 9", product.field9);
        EditText field10 = field("自定义字段 10", product.field10);
        EditText field11 = field("自定义字段 11", product.field11);
        EditText field12 = field("自定义字段 12", product.field12);
        EditText field13 = field("自定义字段 13", product.field13);
        EditText field14 = field("自定义字段 14", product.field14);
        EditText field15 = field("自定义字段 15", product.field15);
        EditText field16 = field("自定义字段 16", product.field16);

        // Rows are added in the same order as the editors above, so the two asterisked rows (code
        // and name) come first.
        page.addView(formRow("商品 ID / 条码 #pc *", code), matchWrap());
        page.addView(formRow("商品名称 #pn *", name), matchWrap());
        page.addView(formRow("内部编码 #pi", internalCode), matchWrap());
        page.addView(formRow("规格 #ps", spec), matchWrap());
        page.addView(formRow("等级 #pg", grade), matchWrap());
        page.addView(formRow("单位 #pu", unit), matchWrap());
        page.addView(formRow("价格 #pp", price), matchWrap());
        page.addView(formRow("会员价 #pvp", vipPrice), matchWrap());
        page.addView(formRow("原价 #pop", originalPrice), matchWrap());
        page.addView(formRow("产地 #po", origin), matchWrap());
        page.addView(formRow("生产厂家 #pm", manufacturer), matchWrap());
        page.addView(formRow("二维码 #pqr", qrCode), matchWrap());
        page.addView(formRow("商品图片 #pim", image), matchWrap());
        page.addView(formRow("自定义 #f1", field1), matchWrap());
        page.addView(formRow("自定义 #f2", field2), matchWrap());
        page.addView(formRow("自定义 #f3", field3), matchWrap());
        page.addView(formRow("自定义 #f4", field4), matchWrap());
        page.addView(formRow("自定义 #f5", field5), matchWrap());
        page.addView(formRow("自定义 #f6", field6), matchWrap());
        page.addView(formRow("自定义 #f7", field7), matchWrap());
        page.addView(formRow("自定义 #f8", field8), matchWrap());
        page.addView(formRow("自定义 #f9", field9), matchWrap());
        page.addView(formRow("自定义 #f10", field10), matchWrap());
        page.addView(formRow("自定义 #f11", field11), matchWrap());
        page.addView(formRow("自定义 #f12", field12), matchWrap());
        page.addView(formRow("自定义 #f13", field13), matchWrap());
        page.addView(formRow("自定义 #f14", field14), matchWrap());
        page.addView(formRow("自定义 #f15", field15), matchWrap());
        page.addView(formRow("自定义 #f16", field16), matchWrap());

        // The button label, the toast text and the page title all follow isNew, so one form serves
        // both create and edit.
        Button save = primaryButton(isNew ? "创建商品" : "保存修改");
        save.setOnClickListener(view -> {
            String nextCode = code.getText().toString().trim();
            String nextName = name.getText().toString().trim();
            // Both values are trimmed first, so a whitespace-only code or name is rejected too;
            // this return comes before any product field is written, so a failed save leaves an
            // edited product unchanged.
            if (nextCode.isBlank() || nextName.isBlank()) {
                toast("商品 ID 和商品名称为必填项");
                return;
            }
            // Text fields are trimmed when copied back into the product; the three price fields go
            // through money instead.
            product.code = nextCode;
            product.name = nextName;
            product.internalCode = internalCode.getText().toString().trim();
            product.spec = spec.getText().toString().trim();
            product.grade = grade.getText().toString().trim();
            product.unit = unit.getText().toString().trim();
            product.price = money(price.getText().toString());
            product.vipPrice = money(vipPrice.getText().toString());
            product.originalPrice = money(originalPrice.getText().toString());
            product.origin = origin.getText().toString().trim();
            product.manufacturer = manufacturer.getText().toString().trim();
            product.qrCode = qrCode.getText().toString().trim();
            product.image = image.getText().toString().trim();
            product.field1 = field1.getText().toString().trim();
            product.field2 = field2.getText().toString().trim();
            product.field3 = field3.getText().toString().trim();
            product.field4 = field4.getText().toString().trim();
            product.field5 = field5.getText().toString().trim();
            product.field6 = field6.getText().toString().trim();
            product.field7 = field7.getText().toString().trim();
            product.field8 = field8.getText().toString().trim();
            product.field9 = field9.getText().toString().trim();
            product.field10 = field10.getText().toString().trim();
            product.field11 = field11.getText().toString().trim();
            product.field12 = field12.getText().toString().trim();
            product.field13 = field13.getText().toString().trim();
            product.field14 = field14.getText().toString().trim();
            product.field15 = field15.getText().toString().trim();
            product.field16 = field16.getText().toString().trim();
            product.dirty = true;
            if (isNew) {
                product.serverKnown = false;
            }
            // Only new products are inserted; an edited product is already in the list.
            if (isNew) {
                products.add(0, product);
            }
            // Runs after the insert, so a new product is already in products when local data is
            // saved.
            saveLocalData();
            toast(isNew ? "商品已保存在手机" : "商品已保存");
            // After a successful save control returns to the product list; the back action below
            // also returns there but copies nothing from the editors.
            showProducts();
        });
        setPageWithBottomAction(isNew ? "商品创建" : "编辑商品", page, save, this::showProducts);
    }

    /**
     * Same layout as the NFC list below, but with the BLE size set and the "template-list" tag,
     * which renderTemplates handles.
     */
    private void showTemplates() {
        currentScreen = "templates";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        // The first entry "全部" shows every template; it matches the initial render below, so the
        // chip selected at start and the list shown agree.
        addSizeFilters(page, new String[]{"全部", "1.54\"", "2.13\"", "2.66\"", "2.9\"", "3.5\"", "3.7\"", "4.2\"", "5.83\"", "7.5\""}, false);
        LinearLayout list = vertical();
        list.setTag("template-list");
        page.addView(list, matchWrap());
        renderTemplateCards(list, "全部");
        Button create = primaryButton("新建模板");
        create.setOnClickListener(view -> chooseTemplateSize());
        setPageWithBottomAction("BLE 模板设计", page, create, this::showFunctions);
    }

    /**
     * Any running NFC reader is stopped before the list is shown; a null controller is skipped.
     */
    private void showNfcTemplates() {
        if (nfc != null) {
            nfc.stopReader(this);
        }
        currentScreen = "nfc-templates";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView info = text("NFC 模板可以在手机上创建、复制和编辑。登录账号后可同步到其他设备。", 13, muted, Typeface.NORMAL);
        info.setPadding(dp(12), dp(12), dp(12), dp(12));
        info.setBackground(round(selected, 14, 0, 0));
        page.addView(info, margin(matchWrap(), 0, 0, 0, 12));
        // Passing true makes the chips call renderNfcTemplates; this size set is shorter than the
        // BLE one.
        addSizeFilters(page, new String[]{"全部", "2.13\"", "2.66\"", "2.9\"", "4.2\"", "5.83\"", "7.5\""}, true);
        LinearLayout list = vertical();
        // renderNfcTemplates finds this view again by this exact tag, so the two strings must stay
        // in step.
        list.setTag("nfc-template-list");
        page.addView(list, matchWrap());
        renderNfcTemplateCards(list, "全部");
        Button create = primaryButton("新建 NFC 本地模板");
        create.setOnClickListener(view -> chooseNfcTemplateSize());
        setPageWithBottomAction("NFC 模板设计", page, create, this::showFunctions);
    }


    /**
     * Chips sit in a horizontal row inside a scroller that is added to page; each tap restyles the
     * row and rebuilds the list that matches the nfcTemplates flag.
     */
    private void addSizeFilters(LinearLayout page, String[] sizes, boolean nfcTemplates) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (String size : sizes) {
            // Only the "全部" chip starts selected.
            Button chip = sizeChip(size, "全部".equals(size));
            chip.setOnClickListener(view -> {
                // Restyles every chip in the row so only the tapped one looks selected; for
                // example tapping "2.9\"" clears the fill from "全部" and gives it to "2.9\"".
                for (int i = 0; i < row.getChildCount(); i++) {
                    View child = row.getChildAt(i);
                    if (child instanceof Button) {
                        styleSizeChip((Button) child, child == view);
                    }
                }
                if (nfcTemplates) {
                    renderNfcTemplates(page, size);
                } else {
                    renderTemplates(page, size);
                }
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(36));
            chipParams.setMarginEnd(dp(8));
            row.addView(chip, chipParams);
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        // The 48dp scroller is taller than the 36dp chips, and the chip row is centred vertically
        // inside it.
        page.addView(scroller, match(dp(48)));
    }

    /**
     * Builds a chip that is only as wide as its text plus 14dp padding on each side.
     */
    private Button sizeChip(String text, boolean selectedChip) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), 0, dp(14), 0);
        // TextView's min width and height and View's minimum width and height are separate limits,
        // so both are set to zero to let the chip shrink to its text.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Without a state list animator the chip gets no elevation change when pressed and stays
        // flat in the row.
        button.setStateListAnimator(null);
        styleSizeChip(button, selectedChip);
        return button;
    }

    private void styleSizeChip(Button button, boolean selectedChip) {
        button.setTextColor(selectedChip ? Color.WHITE : TH_INK);
        if (selectedChip) {
            button.setBackground(clickableRound(TH_INK, 18, 0, 0));
        } else {
            button.setBackground(clickableRound(Color.WHITE, 18, 1, Color.rgb(214, 214, 220)));
        }
    }


    /**
     * Searches only page's direct children for the tagged list and rebuilds the first match; if
     * none is found, nothing changes.
     */
    private void renderNfcTemplates(LinearLayout page, String size) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if ("nfc-template-list".equals(child.getTag()) && child instanceof LinearLayout) {
                renderNfcTemplateCards((LinearLayout) child, size);
                return;
            }
        }
    }

    /**
     * Clears the list and re-adds one card per template whose sizeLabel equals size exactly, or
     * every template for "全部".
     */
    private void renderNfcTemplateCards(LinearLayout list, String size) {
        list.removeAllViews();
        int count = 0;
        for (TemplateModel template : nfcTemplates) {
            // Matching is exact text: with size "4.2\"" a template whose sizeLabel is "4.2\"" is
            // shown and one with "2.9\"" is skipped.
            if ("全部".equals(size) || size.equals(template.sizeLabel)) {
                count++;
                LinearLayout row = horizontal();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(10), dp(10), dp(10));
                row.setBackground(clickableRound(Color.WHITE, 18, 1, line));

                // The preview ignores touches, so a tap on it falls through to the row's click
                // handler.
                TemplatePreview preview = new TemplatePreview(this);
                preview.setModel(template);
                row.addView(preview, new LinearLayout.LayoutParams(dp(100), dp(78)));

                LinearLayout info = vertical();
                info.setPadding(dp(12), 0, dp(8), 0);
                TextView name = text(template.templateName, 15, ink, Typeface.BOLD);
                name.setMaxLines(2);
                name.setLineSpacing(0f, 1.12f);
                info.addView(name, matchWrap());
                TextView meta = text(template.sizeLabel + "  ·  " + template.pixelWidth + " × " + template.pixelHeight, 12, muted, Typeface.NORMAL);
                meta.setMaxLines(2);
                info.addView(meta, margin(matchWrap(), 0, 4, 0, 0));
                row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                Button copy = inlinePill("复制");
                // The copy pill always copies, whether or not the template is a system one.
                copy.setOnClickListener(view -> copyTemplate(template, true));
                row.addView(copy, inlinePillParams(0));
                row.setOnClickListener(view -> {
                    // System templates are copied instead of being edited in place.
                    if (template.tagHubTemplateId.startsWith("system-")) {
                        copyTemplate(template, true);
                    } else {
                        openNfcTemplateEditor(template);
                    }
                });
                list.addView(row, margin(matchWrap(), 0, 8, 0, 0));
            }
        }
        // When no template matches, a 180dp empty-state view fills the list instead.
        if (count == 0) {
            list.addView(emptyState("该尺寸暂无模板", "点击“新建 NFC 本地模板”开始设计。"), match(dp(180)));
        }
    }

    /**
     * Offers one list entry per starter template; picking one opens the editor on a fresh local
     * copy, and nothing is added to nfcTemplates here.
     */
    private void chooseNfcTemplateSize() {
        List<TemplateModel> starters = createStarterNfcTemplates();
        String[] labels = new String[starters.size()];
        for (int i = 0; i < starters.size(); i++) {
            TemplateModel item = starters.get(i);
            // A starter with sizeLabel 4.2", 400 by 300 pixels and typeCode X becomes the label
            // "4.2\"  ·  400 × 300  ·  X".
            labels[i] = item.sizeLabel + "  ·  " + item.pixelWidth + " × " + item.pixelHeight + "  ·  " + item.typeCode;
        }
        dialogBuilder()
                .setTitle("选择 NFC 价签尺寸")
                .setItems(labels, (dialog, which) -> {
                    // The index from the dialog selects the same position in starters, because
                    // labels was built in that order; the editor gets the result of copy(), not
                    // the starter entry.
                    TemplateModel model = starters.get(which).copy();
                    // A random UUID after the "nfc-local-" prefix gives each new template its own
                    // id, even when the same size is picked twice.
                    model.id = "nfc-local-" + UUID.randomUUID();
                    model.templateName = model.sizeLabel + " NFC " + t("本地模板");
                    openNfcTemplateEditor(model);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens the shared local editor in NFC mode.
     */
    private void openNfcTemplateEditor(TemplateModel model) {
        openLocalTemplateEditor(model, true);
    }

    /**
     * Shorthand that passes false for the third argument of the three-argument overload.
     */
    private void openLocalTemplateEditor(TemplateModel model, boolean nfc) {
        openLocalTemplateEditor(model, nfc, false);
    }
    /**
     * Read-only template view used on the transfer screens: it is disabled and swallows touches,
     * so the user can look at the design but cannot edit it.
     */
    private static final class TemplatePreview extends NativeTemplateEditorView {
        TemplatePreview(Activity activity) {
            super(activity);
            setEnabled(false);
        }

        /**
         * If the model cannot be turned into a document, the preview is cleared with a null
         * document instead of showing the last design.
         */
        void setModel(TemplateModel model) {
            try {
                setDocument(CloudTemplateDocument.fromLocal(model));
            } catch (JSONException ignored) {
                setDocument(null);
            }
        }

        /**
         * Calls super so the click still runs its normal handling, but reports false so the
         * preview never counts as having handled a click.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return false;
        }

        /**
         * Returning false for every event keeps the editor base class from reacting to gestures
         * and lets touches pass to the enclosing scroll view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /*
     * Builds the app's screens in code for editing local templates, writing a rendered template to an
     * NFC price tag, and sending a locally encoded image over Bluetooth. Each screen method sets
     * currentScreen, builds a scrolling page of cards, and hands it to setPageWithBottomAction with
     * one primary button and a back action. The template and product lists are shared by all screens.
     * Editing works on a copy of a template and writes it back only on save. Both transfer screens
     * render the chosen template, merged with an optional product, into pixels before the hardware
     * step starts.
     */
    /**
     * Screen state lives in fields and the shared template and product lists, so each show method
     * rebuilds its whole view tree from that state rather than reusing views.
     */
    /**
     * The nfc flag chooses the list to save into and the screen title; the ble flag only chooses
     * where save and back return, showLocalBle instead of showTemplates, and it hides the colour
     * field of the same name inside this method.
     */
    private void openLocalTemplateEditor(TemplateModel model, boolean nfc, boolean ble) {
        currentScreen = nfc ? "nfc-template-editor" : "template-editor";
        editingNfcTemplate = nfc;
        // Edits run on a copy, so leaving without saving leaves the list entry as it was.
        editingTemplate = model.copy();
        try {
            // If parsing fails the method returns after the error dialog and builds no page, so
            // the current screen stays on screen.
            cloudTemplateDocument = CloudTemplateDocument.fromLocal(editingTemplate);
        } catch (JSONException exception) {
            showError("模板解析失败", exception.getMessage());
            return;
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        scroll.addView(page, matchWrap());

        LinearLayout info = horizontal();
        info.addView(text(editingTemplate.sizeLabel + "  ·  " + editingTemplate.pixelWidth + " × " + editingTemplate.pixelHeight,
                13, graphite, Typeface.BOLD), new LinearLayout.LayoutParams(0, dp(40), 1f));
        Button rename = compactButton("重命名");
        rename.setOnClickListener(v -> renameTemplate());
        info.addView(rename, new LinearLayout.LayoutParams(dp(88), dp(38)));
        page.addView(info, match(dp(48)));

        // The canvas editor gets the same document object that the save handler reads later, so
        // edits made on the canvas are what gets saved.
        addNativeCanvasEditor(page, cloudTemplateDocument);

        Button save = primaryButton(nfc ? "保存 NFC 本地模板" : "保存模板");
        save.setOnClickListener(v -> {
            try {
                // Serializing first means a JSON failure aborts the save before any list or
                // storage is changed.
                editingTemplate.designJson = cloudTemplateDocument.fabricJson();
            } catch (JSONException exception) {
                showError("模板保存失败", exception.getMessage());
                return;
            }
            // Looks up the template by id; with duplicate ids the last match wins because the loop
            // does not stop early. If there is no match, the new template goes to the front of the
            // list, so it shows first.
            List<TemplateModel> target = nfc ? nfcTemplates : templates;
            int index = -1;
            for (int i = 0; i < target.size(); i++) {
                if (target.get(i).id.equals(editingTemplate.id)) index = i;
            }
            TemplateModel saved = editingTemplate;
            // A copy is stored in the list, so the editingTemplate instance is not the list entry
            // itself.
            if (index >= 0) target.set(index, saved.copy());
            else target.add(0, saved.copy());
            // Local storage is written before the cloud sync starts, so the phone keeps the
            // template whatever happens in syncTemplateToCloud.
            saveLocalData();
            syncTemplateToCloud(saved);
            toast(nfc ? "NFC 模板已保存在手机" : "模板已保存在手机");
            if (nfc) showNfcTemplates();
            else if (ble) showLocalBle();
            else showTemplates();
        });
        // The back action uses the same rule as after saving: NFC goes to the NFC list, a
        // Bluetooth edit goes back to showLocalBle, and anything else goes to the template list.
        setPageWithBottomAction(nfc ? "NFC 模板编辑" : "模板编辑", scroll, save,
                nfc ? this::showNfcTemplates : ble ? this::showLocalBle : this::showTemplates);
    }

    private void showNfcWrite() {
        // Stops any reader still running from an earlier visit before the screen is built again.
        if (nfc != null) nfc.stopReader(this);
        currentScreen = "nfc-write";
        // One-element holders so the click handlers can replace the current selection.
        TemplateModel[] templateRef = {nfcTemplates.isEmpty() ? null : nfcTemplates.get(0)};
        // No product is chosen at first, so a write uses the template's own preview data.
        Product[] productRef = {null};
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        scroll.addView(page, matchWrap());

        LinearLayout config = vertical();
        config.setPadding(dp(16), dp(14), dp(16), dp(14));
        config.setBackground(round(Color.WHITE, 18, 1, line));
        Button templateButton = pickerButton(templateRef[0] == null ? "选择 NFC 本地模板"
                : templateRef[0].templateName + " · " + templateRef[0].sizeLabel);
        Button productButton = pickerButton("选择本地商品（可选）");
        EditText pin = field("PIN（如设备要求）", "");
        // Numeric input with masked digits; the PIN is read as a string only when a write starts
        // and may be empty.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        config.addView(bindField("NFC 模板", templateButton), match(dp(92)));
        config.addView(bindField("商品数据", productButton), margin(match(dp(92)), 0, 10, 0, 0));
        config.addView(labeledField("PIN（可选）", pin), margin(matchWrap(), 0, 10, 0, 0));
        page.addView(config, matchWrap());

        TemplatePreview preview = new TemplatePreview(this);
        // With no template the preview stays empty until the user picks one.
        if (templateRef[0] != null) preview.setModel(templateRef[0]);
        LinearLayout previewWrap = vertical();
        previewWrap.setGravity(Gravity.CENTER);
        previewWrap.setPadding(dp(16), dp(16), dp(16), dp(16));
        previewWrap.setBackground(round(Color.WHITE, 18, 1, line));
        previewWrap.addView(text("写屏预览", 15, ink, Typeface.BOLD), match(dp(34)));
        previewWrap.addView(preview, centered(dp(210)));
        page.addView(previewWrap, margin(matchWrap(), 0, 14, 0, 0));

        LinearLayout progressCard = vertical();
        progressCard.setPadding(dp(16), dp(14), dp(16), dp(16));
        progressCard.setBackground(round(Color.WHITE, 18, 1, line));
        TextView status = text("准备就绪。开始后请将手机 NFC 区域持续贴近价签。", 14, ink, Typeface.BOLD);
        status.setMaxLines(4);
        progressCard.addView(status, matchWrap());
        TextView device = text("等待读取价签型号", 12, muted, Typeface.NORMAL);
        device.setMaxLines(3);
        progressCard.addView(device, margin(matchWrap(), 0, 8, 0, 0));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        progressCard.addView(progress, margin(match(dp(18)), 0, 12, 0, 0));
        page.addView(progressCard, margin(matchWrap(), 0, 12, 0, 0));

        // Each item shows the name and pixel size on two lines; the index the dialog returns maps
        // straight back into nfcTemplates.
        templateButton.setOnClickListener(v -> {
            if (nfcTemplates.isEmpty()) {
                showError("暂无 NFC 模板", "请先建立一个 NFC 本地模板。");
                return;
            }
            String[] names = new String[nfcTemplates.size()];
            for (int i = 0; i < nfcTemplates.size(); i++) {
                TemplateModel item = nfcTemplates.get(i);
                names[i] = item.templateName + "\n" + item.pixelWidth + " × " + item.pixelHeight;
            }
            dialogBuilder().setTitle("选择 NFC 本地模板").setItems(names, (dialog, which) -> {
                // Picking a template resets the preview to the bare template, even if a product
                // was chosen before.
                templateRef[0] = nfcTemplates.get(which);
                templateButton.setText(templateRef[0].templateName + " · " + templateRef[0].sizeLabel);
                preview.setModel(templateRef[0]);
            }).setNegativeButton("取消", null).show();
        });
        productButton.setOnClickListener(v -> {
            if (products.isEmpty()) {
                showError("暂无商品", "可以不选商品直接使用模板预览数据，或先建立本地商品。");
                return;
            }
            String[] names = new String[products.size()];
            for (int i = 0; i < products.size(); i++) names[i] = products.get(i).name + " · " + products.get(i).code;
            dialogBuilder().setTitle("选择本地商品").setItems(names, (dialog, which) -> {
                productRef[0] = products.get(which);
                productButton.setText(productRef[0].name + " · " + productRef[0].code);
                // applyProduct can return null, for example when no template is chosen yet, so the
                // preview only changes when there is a merged result.
                TemplateModel filled = applyProduct(templateRef[0], productRef[0]);
                if (filled != null) preview.setModel(filled);
            }).setNegativeButton("取消", null).show();
        });

        Button start = primaryButton("开始并贴近 NFC 价签");
        start.setOnClickListener(v -> {
            // Checks run in order: a template is chosen, NFC hardware exists, NFC is switched on.
            // Each failure returns before anything is rendered.
            if (templateRef[0] == null) {
                toast("请选择 NFC 本地模板");
                return;
            }
            if (nfc == null || !nfc.isSupported()) {
                showError("不支持 NFC", "这台手机没有可用的 NFC 硬件。");
                return;
            }
            if (!nfc.isEnabled()) {
                dialogBuilder().setTitle("请开启 NFC")
                        .setMessage("请先在系统设置中开启 NFC，然后返回重试。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("打开设置", (dialog, which) ->
                                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)))
                        .show();
                return;
            }
            // When applyProduct gives null, a copy of the bare template is rendered instead.
            TemplateModel selected = applyProduct(templateRef[0], productRef[0]);
            Bitmap bitmap;
            try {
                CloudTemplateDocument document = CloudTemplateDocument.fromLocal(
                        selected == null ? templateRef[0].copy() : selected);
                // A separate editor view, never attached to the layout, is used only to draw the
                // document into a bitmap.
                NativeTemplateEditorView renderer = new NativeTemplateEditorView(this);
                renderer.setDocument(document);
                bitmap = renderer.renderBitmap();
            } catch (JSONException exception) {
                showError("模板渲染失败", exception.getMessage());
                return;
            }
            // Disabled so the user cannot start a second reader while a write runs; only onSuccess
            // and onError turn it back on.
            start.setEnabled(false);
            // Width and height come from the chosen template, not from the bitmap, so the
            // template's pixel size is what the reader is given.
            nfc.startReader(this, bitmap, templateRef[0].pixelWidth, templateRef[0].pixelHeight,
                    pin.getText().toString(), new NfcEslController.Listener() {
                        // Waiting has no known length, so the bar is indeterminate until the first
                        // onProgress call sets a real percentage.
                        @Override public void onWaiting() {
                            progress.setIndeterminate(true);
                            status.setText(t("请将手机 NFC 区域贴近价签并保持不动"));
                        }

                        @Override public void onDeviceDetected(NfcDeviceInfo info) {
                            // Shows the tag's resolution and colour summary as soon as the tag is
                            // read, before the write finishes.
                            device.setText(t("已识别") + " " + info.resolution() + " · " + t(info.colorSummary()));
                        }

                        @Override public void onProgress(int percent, String message) {
                            progress.setIndeterminate(false);
                            progress.setProgress(percent);
                            status.setText(t(message));
                        }

                        @Override public void onSuccess(NfcDeviceInfo info) {
                            // Stops the reader before showing the result, so another tap on a tag
                            // does not start a second write.
                            nfc.stopReader(MainActivity.this);
                            start.setEnabled(true);
                            dialogBuilder().setTitle("NFC 写屏完成")
                                    .setMessage(t("价签刷新完成") + " · " + info.resolution())
                                    .setPositiveButton("确定", null).show();
                        }

                        // Resets the bar to determinate mode, because an error can arrive while it
                        // is still spinning.
                        @Override public void onError(String message) {
                            nfc.stopReader(MainActivity.this);
                            start.setEnabled(true);
                            progress.setIndeterminate(false);
                            status.setText(t("NFC 写屏失败"));
                            showError("NFC 写屏失败", message);
                        }
                    });
        });
        // Leaving the screen stops the reader, so the NFC session does not stay open on the
        // functions screen.
        setPageWithBottomAction("NFC 直接写屏", scroll, start, () -> {
            if (nfc != null) nfc.stopReader(this);
            showFunctions();
        });
    }

    /**
     * Builds the Bluetooth screen from local designs that the encoder reports it supports.
     */
    private void showLocalBle() {
        currentScreen = "ble-local";
        List<TemplateModel> compatible = new ArrayList<>();
        for (TemplateModel item : templates) {
            if (item.localDesign && BleLocalImageEncoder.supports(item)) compatible.add(item);
        }
        // When no template fits, a starter template from createLocalBleStarter is shown instead,
        // but it is not added to compatible, so the picker still reports that none are available.
        TemplateModel[] templateRef = {compatible.isEmpty() ? createLocalBleStarter() : compatible.get(0)};
        Product[] productRef = {null};
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        scroll.addView(page, matchWrap());

        LinearLayout intro = vertical();
        intro.setPadding(dp(16), dp(14), dp(16), dp(14));
        intro.setBackground(round(selected, 18, 1, gold));
        intro.addView(text("全尺寸蓝牙本地直刷", 16, ink, Typeface.BOLD), match(dp(30)));
        TextView body = text("请选择与 ESL 屏幕尺寸和方向相匹配的模板。不同型号的刷新时间可能不同，请在传输完成前保持手机靠近设备。", 12, muted, Typeface.NORMAL);
        body.setMaxLines(5);
        intro.addView(body, matchWrap());
        page.addView(intro, matchWrap());

        LinearLayout config = vertical();
        config.setPadding(dp(16), dp(14), dp(16), dp(14));
        config.setBackground(round(Color.WHITE, 18, 1, line));
        Button templateButton = pickerButton(templateRef[0].templateName + " · " + templateRef[0].sizeLabel);
        Button productButton = pickerButton("选择本地商品（可选）");
        config.addView(bindField("本地模板", templateButton), match(dp(92)));
        config.addView(bindField("商品数据", productButton), margin(match(dp(92)), 0, 10, 0, 0));
        Button open = outlineButton("编辑当前模板");
        // Opens the editor with ble set, so saving or going back returns to this screen.
        open.setOnClickListener(v -> openLocalTemplateEditor(templateRef[0], false, true));
        config.addView(open, margin(match(dp(46)), 0, 8, 0, 0));
        page.addView(config, margin(matchWrap(), 0, 12, 0, 0));

        TemplatePreview preview = new TemplatePreview(this);
        // The first preview shows the bare template, because no product is chosen yet.
        preview.setModel(templateRef[0]);
        LinearLayout previewWrap = vertical();
        previewWrap.setGravity(Gravity.CENTER);
        previewWrap.setPadding(dp(16), dp(16), dp(16), dp(16));
        previewWrap.setBackground(round(Color.WHITE, 18, 1, line));
        previewWrap.addView(text("本地直刷预览", 15, ink, Typeface.BOLD), match(dp(34)));
        previewWrap.addView(preview, centered(dp(210)));
        page.addView(previewWrap, matchWrap());

        templateButton.setOnClickListener(v -> {
            // Tests the filtered list, not the current selection, so the starter fallback cannot
            // be picked here.
            if (compatible.isEmpty()) {
                dialogBuilder().setTitle("没有可用的蓝牙本地模板")
                        .setMessage("请先在模板页新建一个 BWRY 本地模板。")
                        .setPositiveButton("确定", null).show();
                return;
            }
            String[] names = new String[compatible.size()];
            for (int i = 0; i < compatible.size(); i++) {
                TemplateModel item = compatible.get(i);
                names[i] = item.templateName + "\n" + item.pixelWidth + " × " + item.pixelHeight + " · 可用";
            }
            dialogBuilder().setTitle("选择蓝牙本地模板").setItems(names, (dialog, which) -> {
                templateRef[0] = compatible.get(which);
                templateButton.setText(templateRef[0].templateName + " · " + templateRef[0].sizeLabel);
                // Unlike the NFC screen, the result of applyProduct goes straight to the preview
                // with no null check.
                preview.setModel(applyProduct(templateRef[0], productRef[0]));
            }).setNegativeButton("取消", null).show();
        });
        productButton.setOnClickListener(v -> {
            if (products.isEmpty()) {
                showError("暂无商品", "可以不选商品，直接使用模板中的预览数据。");
                return;
            }
            String[] names = new String[products.size()];
            for (int i = 0; i < products.size(); i++) names[i] = products.get(i).name + " · " + products.get(i).code;
            dialogBuilder().setTitle("选择本地商品").setItems(names, (dialog, which) -> {
                productRef[0] = products.get(which);
                productButton.setText(productRef[0].name + " · " + productRef[0].code);
                preview.setModel(applyProduct(templateRef[0], productRef[0]));
            }).setNegativeButton("取消", null).show();
        });

        Button scan = primaryButton("扫描并本地直刷");
        scan.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot start several encodes. Every path below
            // turns it back on.
            scan.setEnabled(false);
            // Template and product are copied into locals so later picker changes do not affect
            // this run.
            TemplateModel selected = templateRef[0];
            Product product = productRef[0];
            RenderedPixels rendered;
            try {
                // Rendering happens on the calling thread, before the background job, because it
                // draws on views. Any failure is reported as an encoding error.
                rendered = renderTemplatePixelsOnUiThread(selected, product);
            } catch (Exception exception) {
                scan.setEnabled(true);
                showError("本地编码失败", exception.getMessage());
                return;
            }
            // Encoding runs off the UI thread; the result is handed back to the UI thread.
            backgroundExecutor.execute(() -> {
                try {
                    byte[] image = BleLocalImageEncoder.encode(selected, rendered.pixels,
                            rendered.width, rendered.height);
                    runOnUiThread(() -> {
                        scan.setEnabled(true);
                        // The button is turned back on before the lifecycle check, and nothing
                        // more is shown if the activity is closing.
                        if (isFinishing() || isDestroyed()) return;
                        // The scanner opens only after the Bluetooth permissions are granted. It
                        // receives the encoded bytes, the template's typeCode, and the rendered
                        // size.
                        withBlePermissions(() -> showLocalBleScanner(image, selected.typeCode,
                                rendered.width, rendered.height));
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        scan.setEnabled(true);
                        // Errors from the background job are shown only while the activity is
                        // still alive, so no dialog is attached to a finishing window.
                        if (!isFinishing() && !isDestroyed()) showError("本地编码失败", exception.getMessage());
                    });
                }
            });
        });
        // Back goes to the functions screen.
        setPageWithBottomAction("全尺寸蓝牙本地直刷", scroll, scan, this::showFunctions);
    }

    /*
     * Builds the template screens of an Android activity that designs label templates and pushes them
     * to electronic shelf labels. Template cards are built from the shared `templates` list, each with
     * a disabled live preview. Cards either copy a built-in template or open the local editor. Copies
     * and new templates are stored through `saveLocalData`. `syncTemplateToCloud` refreshes tokens
     * held in `preferences` before `postTemplateToTagHub` uploads a template. Server-side templates
     * are fetched by `openCloudTemplateEditor` and then handed to `showNativeCloudTemplateEditor`. For
     * direct refresh, `showLocalBleScanner` scans over Bluetooth Low Energy, lists each device once
     * and sends already-encoded bytes to the one the user taps.
     */
    /**
     * Applies the product to a copy of the template, draws it with a throwaway editor view and
     * copies the bitmap out as ints. The bitmap is recycled only after getPixels, so the returned
     * array stays valid once the native buffer is released. Any exception from conversion or
     * drawing reaches the caller.
     */
    private RenderedPixels renderTemplatePixelsOnUiThread(TemplateModel template, Product product) throws Exception {
        CloudTemplateDocument document = CloudTemplateDocument.fromLocal(applyProduct(template, product));
        NativeTemplateEditorView renderer = new NativeTemplateEditorView(this);
        renderer.setDocument(document);
        Bitmap bitmap = renderer.renderBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // width * height ints, one per pixel; the getPixels stride equals the width, so rows are
        // packed with no padding.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return new RenderedPixels(pixels, width, height);
    }

    /**
     * Returns a new model on every call with a fixed id, the 3.5" type code and portrait
     * orientation.
     */
    private TemplateModel createLocalBleStarter() {
        TemplateModel template = new TemplateModel();
        template.id = "local-35-ble-starter";
        template.templateName = "3.5寸蓝牙本地模板";
        template.sizeLabel = "3.5\"";
        template.typeCode = "ESL-35BWRY";
        template.orientation = 0;
        // Called only after typeCode and orientation are assigned, the same order
        // chooseTemplateSize uses before this call.
        template.applyTypeResolution();
        template.localDesign = true;
        return template;
    }

    /**
     * pixels must already be encoded for typeCode; the width, height and byte count are used only
     * in the status text. When Bluetooth is off, the method asks the system to enable it with
     * REQUEST_ENABLE_BLUETOOTH and returns without scanning, so it must be called again once
     * Bluetooth is on.
     */
    private void showLocalBleScanner(byte[] pixels, String typeCode, int width, int height) {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        LinearLayout content = vertical();
        TextView status = text("本地编码完成（" + typeCode + " · " + width + "×" + height + " · " + pixels.length + " 字节），正在扫描附近价签…", 13, muted, Typeface.NORMAL);
        status.setMaxLines(4);
        content.addView(status, match(dp(52)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        content.addView(progress, match(dp(12)));
        LinearLayout devices = vertical();
        content.addView(devices, margin(matchWrap(), 0, 10, 0, 0));
        // The dialog is built before scanning starts so that the transfer success callback can
        // dismiss it, but it is shown only after its dismiss listener is attached.
        AlertDialog dialog = dialogBuilder()
                .setTitle("选择 " + typeCode + " ESL")
                .setView(dialogWrap(content))
                .setNegativeButton("关闭", (dialogInterface, which) -> ble.stopScan())
                .create();
        // Addresses already listed; contains() keeps a device that keeps advertising from getting
        // a second button.
        List<String> seen = new ArrayList<>();
        // Set once a device was picked, so the end of the scan no longer updates the status.
        boolean[] transferStarted = new boolean[]{false};
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                // When a scan ends the progress bar leaves indeterminate mode: 0 with the
                // empty-scan hint if nothing was found, otherwise 100 with the device count.
                if (!scanning && !transferStarted[0]) {
                    progress.setIndeterminate(false);
                    if (seen.isEmpty()) {
                        progress.setProgress(0);
                        status.setText(bleEmptyScanMessage());
                    } else {
                        progress.setProgress(100);
                        status.setText(ui("扫描已完成，共发现 " + seen.size() + " 台 ESL，请点击下方价签开始直刷。", "Scan complete. Found " + seen.size() + " ESL(s). Tap one below to refresh."));
                    }
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                // Scan callbacks can report the same address many times; only the first report
                // adds a button.
                if (seen.contains(device.address)) return;
                seen.add(device.address);
                Button deviceButton = pickerButton(device.code + " · RSSI " + device.rssi + " · 点击本地直刷");
                deviceButton.setOnClickListener(view -> {
                    // The flag is set before stopScan so that the scan-ended callback this stop
                    // triggers leaves the connecting message in place.
                    transferStarted[0] = true;
                    ble.stopScan();
                    // Removing every button means a second tap cannot start a parallel transfer to
                    // another label.
                    devices.removeAllViews();
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    status.setText("正在连接 " + device.code + "，请保持手机靠近价签…");
                    // Stage percentages go directly into the bar, and stage text passes through
                    // t() for translation.
                    ble.transferLocal(device, pixels, new BleEslController.TransferListener() {
                        @Override
                        public void onStage(String stageStatus, int percent) {
                            progress.setProgress(percent);
                            status.setText(t(stageStatus) + "  " + percent + "%");
                        }

                        @Override
                        public void onComplete(int batteryMv, String firmwareVersion) {
                            progress.setProgress(100);
                            status.setText("本地直刷完成");
                            // A battery reading of zero or below, or a blank firmware version,
                            // omits that line from the result message.
                            String battery = batteryMv > 0 ? "\n" + t("电池：") + batteryMv + " mV" : "";
                            String version = firmwareVersion == null || firmwareVersion.isBlank() ? "" : "\n" + t("版本：") + firmwareVersion;
                            dialogBuilder()
                                    .setTitle(typeCode + " 本地直刷成功")
                                    .setMessage("ESL " + device.code + battery + version)
                                    .setPositiveButton("确定", (ok, which) -> dialog.dismiss())
                                    .show();
                        }

                        @Override
                        public void onError(String message) {
                            progress.setProgress(0);
                            status.setText("本地直刷失败：" + message);
                            showError(typeCode + " 本地直刷失败", t(message) + "\n\n" + t("如价签画面异常，请使用原云端刷新任务恢复。"));
                        }
                    });
                });
                devices.addView(deviceButton, margin(match(dp(54)), 0, 6, 0, 0));
            }

            @Override
            public void onError(String message) {
                progress.setIndeterminate(false);
                progress.setProgress(0);
                status.setText(message);
            }
        });
        // Any way of closing the dialog stops the scan, including back and outside taps, which the
        // negative button does not cover.
        dialog.setOnDismissListener(dialogInterface -> ble.stopScan());
        dialog.show();
    }

    /**
     * Returns null only for a null template and otherwise always works on template.copy(), so the
     * caller's model is left untouched. A null product yields the copy unchanged. Otherwise
     * product fields overwrite the display fields and stock is cleared.
     */
    private TemplateModel applyProduct(TemplateModel template, Product product) {
        if (template == null) return null;
        TemplateModel editable = template.copy();
        if (product == null) return editable;
        editable.name = product.name;
        editable.productCode = product.code;
        editable.price = product.price;
        // Spec and unit are joined with " / " only when unit is not blank: spec "500g" with unit
        // "bag" gives "500g / bag", and with a blank unit gives "500g".
        editable.subtitle = product.spec + (product.unit.isBlank() ? "" : " / " + product.unit);
        editable.internalCode = product.internalCode;
        editable.grade = product.grade;
        editable.unit = product.unit;
        editable.vipPrice = product.vipPrice;
        editable.originalPrice = product.originalPrice;
        editable.origin = product.origin;
        editable.manufacturer = product.manufacturer;
        editable.image = product.image;
        editable.qrCode = product.qrCode;
        editable.stock = "";
        // Exactly sixteen slots, field1 to field16 in order, replacing whatever custom fields the
        // template held.
        editable.customFields = new String[]{
                product.field1, product.field2, product.field3, product.field4,
                product.field5, product.field6, product.field7, product.field8,
                product.field9, product.field10, product.field11, product.field12,
                product.field13, product.field14, product.field15, product.field16
        };
        return editable;
    }

    /**
     * Looks only at direct children of root and redraws the first LinearLayout tagged
     * "template-list"; if none exists, nothing changes.
     */
    private void renderTemplates(LinearLayout root, String selectedSize) {
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if ("template-list".equals(child.getTag()) && child instanceof LinearLayout) {
                renderTemplateCards((LinearLayout) child, selectedSize);
                return;
            }
        }
    }

    /**
     * Rebuilds the list from scratch on each call. The filter value "全部" shows every template; any
     * other value must match sizeLabel exactly, so "3.5\"" does not match "3.5".
     */
    private void renderTemplateCards(LinearLayout list, String selectedSize) {
        list.removeAllViews();
        int shown = 0;
        for (TemplateModel template : templates) {
            if (!"全部".equals(selectedSize) && !selectedSize.equals(template.sizeLabel)) continue;
            shown++;
            LinearLayout card = vertical();
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout frame = horizontal();
            frame.setGravity(Gravity.CENTER_VERTICAL);
            TemplatePreview preview = new TemplatePreview(this);
            preview.setModel(template);
            frame.addView(preview, new LinearLayout.LayoutParams(dp(100), dp(72)));
            LinearLayout detail = vertical();
            detail.setPadding(dp(12), 0, 0, 0);
            TextView name = text(template.templateName, 15, ink, Typeface.BOLD);
            name.setMaxLines(2);
            name.setLineSpacing(0, 1.12f);
            detail.addView(name, matchWrap());
            detail.addView(text(template.sizeLabel + "  ·  " + template.typeCode, 12, muted, Typeface.NORMAL),
                    margin(matchWrap(), 0, 4, 0, 0));
            // A tagHubTemplateId that starts with "system-" marks a built-in template, and the
            // status line changes to match.
            String token = template.tagHubTemplateId.startsWith("system-") ? "内置设计数据已加载" : "手机本地模板";
            TextView state = text(t(token), 11, muted, Typeface.NORMAL);
            state.setMaxLines(2);
            detail.addView(state, margin(matchWrap(), 0, 3, 0, 0));
            frame.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(frame, matchWrap());
            LinearLayout actions = horizontal();
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            Button copy = inlinePill("复制");
            // The copy button always makes a non-NFC copy, because templates only holds that kind.
            copy.setOnClickListener(view -> copyTemplate(template, false));
            actions.addView(copy, inlinePillParams(0));
            Button bind = inlinePill("清屏并解绑价签");
            bind.setTextColor(TH_GOLD_LIGHT);
            bind.setBackground(clickableRound(TH_INK, 16, 0, 0));
            bind.setOnClickListener(view -> showTemplateBoundEsls(template));
            actions.addView(bind, inlinePillParams(8));
            card.addView(actions, margin(matchWrap(), 0, 8, 0, 0));
            // Built-in templates are copied before editing; local ones open directly.
            card.setOnClickListener(view -> {
                if (template.tagHubTemplateId.startsWith("system-")) copyTemplate(template, false);
                else openTemplateEditor(template);
            });
            list.addView(card, margin(matchWrap(), 0, 8, 0, 0));
        }
        if (shown == 0) list.addView(emptyState("该尺寸暂无模板", "点击“新建模板”开始设计。"), match(dp(180)));
    }

    /**
     * A null source is ignored. Any other source gets a new UUID-based id and loses every cloud
     * link, so a later sync treats it as a new template.
     */
    private void copyTemplate(TemplateModel source, boolean nfc) {
        if (source == null) return;
        TemplateModel copy = source.copy();
        copy.id = (nfc ? "nfc-copy-" : "local-copy-") + UUID.randomUUID();
        copy.tagHubTemplateId = "";
        copy.cloudTemplateId = 0;
        copy.cloudTemplateCode = "";
        copy.templateName = source.templateName + " " + t("副本");
        copy.localDesign = true;
        (nfc ? nfcTemplates : templates).add(0, copy);
        saveLocalData();
        openLocalTemplateEditor(copy, nfc);
    }

    private void syncTemplateToCloud(TemplateModel template) {
        // Nothing is sent for a null template, when signed out, when no cloud client exists, or
        // for built-in "system-" templates.
        if (template == null || !isTagHubSignedIn() || tagHubCloud == null || template.id.startsWith("system-") || template.tagHubTemplateId.startsWith("system-")) return;
        String refreshToken = preferences.getString("taghub_refresh_token", "");
        // Without a stored refresh token the upload goes straight out with the current access
        // token.
        if (refreshToken.isBlank()) {
            postTemplateToTagHub(template, tagHubToken());
            return;
        }
        tagHubApi.refresh(refreshToken, new TagHubApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                String refreshedAccessToken = data.optString("accessToken", "");
                String rotatedRefreshToken = data.optString("refreshToken", "");
                SharedPreferences.Editor editor = preferences.edit();
                // Each token is stored only if the response carried a non-blank value, so a
                // partial refresh response keeps the older token. apply() writes asynchronously.
                if (!refreshedAccessToken.isBlank()) editor.putString("taghub_access_token", refreshedAccessToken);
                if (!rotatedRefreshToken.isBlank()) editor.putString("taghub_refresh_token", rotatedRefreshToken);
                editor.apply();
                // Prefers the access token from the response itself, since the stored value may
                // not be updated yet when this line runs.
                postTemplateToTagHub(template, refreshedAccessToken.isBlank() ? tagHubToken() : refreshedAccessToken);
            }

            @Override
            public void onError(String message) {
                // An unauthorized refresh goes to the sign-in failure handler; any other refresh
                // error still tries the upload with the stored token.
                if (isTagHubUnauthorized(message)) handleTagHubCloudSyncFailure(true, message);
                else postTemplateToTagHub(template, tagHubToken());
            }
        });
    }

    private void postTemplateToTagHub(TemplateModel template, String accessToken) {
        try {
            JSONObject body = new JSONObject()
                    .put("id", template.tagHubTemplateId.isBlank() ? template.id : template.tagHubTemplateId)
                    .put("transport", template.typeCode.toUpperCase(Locale.US).startsWith("NFC") ? "NFC" : "BLE")
                    .put("name", template.templateName)
                    .put("typeCode", template.typeCode)
                    .put("sizeLabel", template.sizeLabel)
                    .put("pixelWidth", template.pixelWidth)
                    .put("pixelHeight", template.pixelHeight)
                    .put("orientation", template.orientation)
                    .put("design", template.designJson.isBlank() ? new JSONObject() : new JSONObject(template.designJson));
            tagHubCloud.post("/api/v1/templates", accessToken, body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject data) {
                    JSONObject item = data.optJSONObject("item");
                    if (item != null) {
                        // Keeps the previous id when the item has no "id", and persists only if
                        // the response contained an item.
                        template.tagHubTemplateId = item.optString("id", template.tagHubTemplateId);
                        saveLocalData();
                    }
                }

                @Override
                public void onError(String message) {
                    if (isTagHubUnauthorized(message)) handleTagHubCloudSyncFailure(true, message);
                    else showError("模板同步失败", message);
                }
            });
        } catch (JSONException ex) {
            showError("模板同步失败", "无法准备模板上传。");
        }
    }

    private void chooseTemplateSize() {
        // labels, sizes and types are parallel arrays indexed by the chosen row, so all three must
        // keep the same order and length. Choosing row 4 gives size 3.5" and type ESL-35BWRY.
        String[] labels = new String[]{
                "1.5\"  ·  ESL-15MBWRY", "2.13\"  ·  ESL-21BWRY", "2.66\"  ·  ESL-26BWRY",
                "2.9\"  ·  ESL-29BWRY", "3.5\"  ·  ESL-35BWRY", "3.7\"  ·  ESL-37BWRY",
                "4.2\"  ·  ESL-42BWRY", "5.83\"  ·  ESL-58BWRY", "7.5\"  ·  ESL-75MBWRY"
        };
        dialogBuilder().setTitle("选择价签尺寸").setItems(labels, (dialog, which) -> {
            String[] sizes = new String[]{"1.54\"", "2.13\"", "2.66\"", "2.9\"", "3.5\"", "3.7\"", "4.2\"", "5.83\"", "7.5\""};
            String[] types = new String[]{"ESL-15MBWRY", "ESL-21BWRY", "ESL-26BWRY", "ESL-29BWRY", "ESL-35BWRY", "ESL-37BWRY", "ESL-42BWRY", "ESL-58BWRY", "ESL-75MBWRY"};
            TemplateModel created = new TemplateModel();
            created.id = "local-" + UUID.randomUUID();
            created.sizeLabel = sizes[which];
            created.typeCode = types[which];
            created.applyTypeResolution();
            created.templateName = sizes[which] + " " + t("手机模板");
            created.cloudTemplateId = 0;
            created.localDesign = true;
            // The new template goes straight to the editor; this method does not add it to
            // templates.
            openTemplateEditor(created);
        }).setNegativeButton("取消", null).show();
    }

    private void openTemplateEditor(TemplateModel template) {
        openLocalTemplateEditor(template, false);
    }

    /**
     * Shows a loading page with a disabled button first, then fetches the server template by
     * cloudTemplateCode using the session base URL and the saved login credentials.
     */
    private void openCloudTemplateEditor(TemplateModel template) {
        currentScreen = "cloud-template-editor";
        LinearLayout root = vertical();
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this), centered(dp(64)));
        root.addView(text("正在读取服务器模板…", 14, muted, Typeface.NORMAL), centered(dp(54)));
        Button loading = primaryButton("正在加载");
        loading.setEnabled(false);
        setPageWithBottomAction("原生模板编辑", root, loading, this::showTemplates);
        templateApi.loadTemplate(session.baseUrl, loginUserName, loginPassword, template.cloudTemplateCode,
                new CloudTemplateApiClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            CloudTemplateDocument document = CloudTemplateDocument.fromResponse(data);
                            showNativeCloudTemplateEditor(template, document);
                        } catch (JSONException ex) {
                            showError("模板解析失败", ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dialogBuilder()
                                .setTitle("模板读取失败")
                                .setMessage(message)
                                .setNegativeButton("返回", (dialog, which) -> showTemplates())
                                .setPositiveButton("重试", (dialog, which) -> openCloudTemplateEditor(template))
                                .show();
                    }
                });
    }

    /**
     * The parsed document is stored in an activity field so it outlives this method. The header
     * shows name, type and size, for example "Shelf · ESL-29BWRY · 296×128".
     */
    private void showNativeCloudTemplateEditor(TemplateModel template, CloudTemplateDocument document) {
        cloudTemplateDocument = document;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout editor = vertical();
        editor.setPadding(dp(16), dp(10), dp(16), dp(28));
        scroll.addView(editor, matchWrap());
        editor.addView(text(document.name + " · " + document.typeCode + " · "
                + document.width + "×" + document.height, 13, ink, Typeface.BOLD), match(dp(34)));
        addNativeCanvasEditor(editor, document);
        Button save = primaryButton("保存并同步云端模板");
        // The save button itself is passed along so that saveNativeCloudTemplate has a reference
        // to it.
        save.setOnClickListener(view -> saveNativeCloudTemplate(template, save));
        setPageWithBottomAction("原生模板编辑", scroll, save, this::showTemplates);
    }

    /*
     * Builds the template-editing part of the activity. A canvas view displays a
     * CloudTemplateDocument, and rows of insert buttons add elements to that document and select them.
     * A tools panel below is thrown away and rebuilt from the selected element whenever the canvas
     * reports a selection or document change, and after most edits. The insert buttons act on the doc
     * argument, while the panel callbacks act on the cloudTemplateDocument field, so both must refer
     * to the same document. Image listing goes through tagHubCloud, which is used only when the user
     * is signed in.
     */
    /**
     * Lets each insert button hold a document add method and call it only on click, so one element
     * is created per press.
     */
    private interface CanvasElementFactory {
        CloudTemplateDocument.Element create();
    }

    /**
     * Lays out, top to bottom: the hint, the canvas bound to doc, two rows of add buttons, and the
     * tools panel. It ends with a first render so the panel exists before any selection.
     */
    private void addNativeCanvasEditor(LinearLayout parent, CloudTemplateDocument doc) {
        TextView hint = text("点选元素后拖动；拖右下角圆点缩放。可添加文字、价格、条码、二维码、形状和图片。", 12, muted, Typeface.NORMAL);
        hint.setMaxLines(5);
        parent.addView(hint, margin(matchWrap(), 0, 4, 0, 8));

        nativeTemplateEditor = new NativeTemplateEditorView(this);
        nativeTemplateEditor.setContentDescription(t("原生电子价签模板画布"));
        nativeTemplateEditor.setDocument(doc);
        // Keeps the panel in step with the canvas; without this listener, tapping or dragging an
        // element would leave the panel showing the previous selection.
        nativeTemplateEditor.setListener(new NativeTemplateEditorView.Listener() {
            @Override public void onSelectionChanged(CloudTemplateDocument.Element selected) { renderCloudTemplateTools(); }
            @Override public void onDocumentChanged() { renderCloudTemplateTools(); }
        });
        parent.addView(nativeTemplateEditor, margin(matchWrap(), 0, 8, 0, 0));

        LinearLayout insert = horizontal();
        // A new text element starts with the content "#pn"; the other insert buttons call the
        // document's add methods with no arguments.
        addCanvasElementButton(insert, "文字", () -> doc.addText("#pn"));
        addCanvasElementButton(insert, "价格", doc::addPrice);
        addCanvasElementButton(insert, "条码", doc::addBarcode);
        addCanvasElementButton(insert, "二维码", doc::addQrCode);
        parent.addView(insert, match(dp(48)));

        LinearLayout shapes = horizontal();
        addCanvasElementButton(shapes, "矩形", doc::addRectangle);
        addCanvasElementButton(shapes, "圆形", doc::addCircle);
        Button image = compactButton("+ " + t("图片"));
        image.setOnClickListener(v -> chooseTemplateImage());
        // The image button bypasses addCanvasElementButton, so it neither creates nor selects an
        // element itself. Its click goes to chooseTemplateImage. Since the row already holds two
        // buttons, the conditional yields the 5 left margin.
        shapes.addView(image, margin(new LinearLayout.LayoutParams(0, dp(42), 1), shapes.getChildCount() == 0 ? 0 : 5, 0, 0, 0));
        // An empty weighted cell gives this row four equal columns, like the insert row, so the
        // buttons line up vertically.
        View placeholder = new View(this);
        shapes.addView(placeholder, margin(new LinearLayout.LayoutParams(0, dp(42), 1), 5, 0, 0, 0));
        parent.addView(shapes, match(dp(48)));

        cloudTemplateTools = vertical();
        parent.addView(cloudTemplateTools, margin(matchWrap(), 0, 8, 0, 0));
        // With the editor and panel both assigned, this first call passes the guard and shows the
        // empty-selection state.
        renderCloudTemplateTools();
    }

    /**
     * On click, creates the element through the factory, selects it and redraws the canvas. Width
     * 0 with weight 1 shares the row equally; only the first button in a row gets no left margin.
     */
    private void addCanvasElementButton(LinearLayout parent, String label, CanvasElementFactory factory) {
        Button button = compactButton("+ " + t(label));
        button.setOnClickListener(v -> {
            CloudTemplateDocument.Element element = factory.create();
            nativeTemplateEditor.select(element);
            nativeTemplateEditor.invalidate();
        });
        parent.addView(button, margin(new LinearLayout.LayoutParams(0, dp(42), 1), parent.getChildCount() == 0 ? 0 : 5, 0, 0, 0));
    }

    /**
     * Rebuilds the whole panel for the current selection, adding sections by element kind. Every
     * closure captures the element from this call, so actions that change what a section shows
     * call this method again to refresh labels.
     */
    private void renderCloudTemplateTools() {
        if (cloudTemplateTools == null || nativeTemplateEditor == null) return;
        cloudTemplateTools.removeAllViews();
        cloudTemplateTools.setPadding(dp(12), dp(10), dp(12), dp(12));
        cloudTemplateTools.setBackground(round(Color.WHITE, 18, 1, line));

        LinearLayout backgroundRow = horizontal();
        backgroundRow.setGravity(Gravity.CENTER_VERTICAL);
        backgroundRow.addView(text("背景色", 14, ink, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
        // Background colour belongs to the document, not an element, so this row appears even when
        // nothing is selected.
        addColorSwatches(backgroundRow, color -> {
            cloudTemplateDocument.setBackground(color);
            nativeTemplateEditor.invalidate();
        }, true);
        cloudTemplateTools.addView(backgroundRow, match(dp(54)));
        cloudTemplateTools.addView(divider(), match(dp(1)));

        CloudTemplateDocument.Element element = nativeTemplateEditor.selected();
        // With no selection, the panel holds only the background row, a divider and the
        // empty-state hint.
        if (element == null) {
            cloudTemplateTools.addView(emptyState("请选择一个元素", "点选画布元素进行设置，或使用上方按钮添加元素。"), match(dp(100)));
            return;
        }

        cloudTemplateTools.addView(text(element.label() + "元素", 16, ink, Typeface.BOLD), match(dp(36)));

        LinearLayout align = vertical();
        align.addView(text("画布对齐", 14, ink, Typeface.NORMAL), match(dp(30)));
        LinearLayout alignRow = horizontal();
        // Canvas alignment moves the element horizontally within the document width and keeps its
        // top unchanged.
        addEditorWideOptionButton(alignRow, "左", () -> alignElement(element, "left"), 14);
        addEditorWideOptionButton(alignRow, "居中", () -> alignElement(element, "center"), 14);
        addEditorWideOptionButton(alignRow, "右", () -> alignElement(element, "right"), 14);
        align.addView(alignRow, match(dp(48)));
        cloudTemplateTools.addView(align, margin(matchWrap(), 0, 0, 0, 7));
        cloudTemplateTools.addView(divider(), match(dp(1)));

        LinearLayout rotation = horizontal();
        rotation.setGravity(Gravity.CENTER_VERTICAL);
        rotation.addView(text("旋转", 14, ink, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
        // Each preset button captures its own angle, sets it, redraws, then rebuilds the panel.
        int[] rotations = new int[]{0, 90, 180, 270};
        for (int angle : rotations) {
            addEditorOptionButton(rotation, angle + "°", () -> {
                element.setAngle(angle);
                nativeTemplateEditor.invalidate();
                renderCloudTemplateTools();
            });
        }
        cloudTemplateTools.addView(rotation, match(dp(54)));

        Button rotate = outlineButton("自定义旋转角度");
        rotate.setOnClickListener(v -> editElementRotation(element));
        cloudTemplateTools.addView(rotate, margin(match(dp(44)), 0, 5, 0, 7));
        cloudTemplateTools.addView(divider(), match(dp(1)));

        // Workspace elements get no layer-order or position controls.
        if (!element.isWorkspace()) {
            LinearLayout layer = vertical();
            layer.addView(text("图层顺序", 14, ink, Typeface.NORMAL), match(dp(30)));
            LinearLayout layerRow = horizontal();
            addEditorWideOptionButton(layerRow, "置底", () -> reorderCloudElement(element, "back"), 12);
            addEditorWideOptionButton(layerRow, "下移", () -> reorderCloudElement(element, "down"), 12);
            layer.addView(layerRow, match(dp(48)));
            LinearLayout layerTopRow = horizontal();
            addEditorWideOptionButton(layerTopRow, "上移", () -> reorderCloudElement(element, "up"), 12);
            addEditorWideOptionButton(layerTopRow, "置顶", () -> reorderCloudElement(element, "front"), 12);
            layer.addView(layerTopRow, margin(match(dp(48)), 4, 0, 0, 0));
            cloudTemplateTools.addView(layer, margin(matchWrap(), 0, 0, 0, 7));

            // Coordinates are rounded only for the label; the element keeps its float position.
            Button position = outlineButton(t("位置") + ": X " + Math.round(element.left()) + " / Y " + Math.round(element.top()));
            position.setOnClickListener(v -> editElementPosition(element));
            cloudTemplateTools.addView(position, margin(match(dp(44)), 0, 5, 0, 7));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        }

        // Text alignment and fit-to-text are offered only for plain-text elements.
        if (element.isPlainText()) {
            LinearLayout textAlign = vertical();
            textAlign.addView(text("文字对齐", 14, ink, Typeface.NORMAL), match(dp(30)));
            LinearLayout textAlignRow = horizontal();
            addEditorWideOptionButton(textAlignRow, "左", () -> setTextAlignment(element, "left"), 14);
            addEditorWideOptionButton(textAlignRow, "居中", () -> setTextAlignment(element, "center"), 14);
            addEditorWideOptionButton(textAlignRow, "右", () -> setTextAlignment(element, "right"), 14);
            textAlign.addView(textAlignRow, match(dp(48)));
            cloudTemplateTools.addView(textAlign, margin(matchWrap(), 0, 0, 0, 7));

            Button fit = outlineButton("适应文字边界");
            fit.setOnClickListener(v -> nativeTemplateEditor.fitTextWidth(element));
            cloudTemplateTools.addView(fit, margin(match(dp(44)), 0, 5, 0, 7));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        }

        // A field binding is offered for every non-workspace element except rectangles, circles
        // and images, e.g. text, price, barcode and QR code.
        if (!element.isWorkspace() && !"rect".equals(element.type()) && !"circle".equals(element.type()) && !"image".equals(element.type())) {
            cloudTemplateTools.addView(editorAction("关联字段", fieldDisplay(element.binding()), () -> chooseCloudTemplateBinding(element)), match(dp(54)));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        }

        // Text-like elements get content, font size and bold controls; barcodes and QR codes get
        // only the content row.
        if (element.isTextLike()) {
            cloudTemplateTools.addView(editorAction("显示内容", element.displayText(), () -> editCanvasElementText(element)), match(dp(54)));
            cloudTemplateTools.addView(divider(), match(dp(1)));

            LinearLayout size = horizontal();
            size.setGravity(Gravity.CENTER_VERTICAL);
            size.addView(text("字号", 14, ink, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
            Button decrease = compactButton("−");
            decrease.setOnClickListener(v -> {
                // Steps the size down by 2 with a floor of 8; e.g. 9 gives max(8, 7) = 8.
                // refreshTextMetrics then updates canvas and panel.
                element.setFontSize(Math.max(8, element.fontSize() - 2));
                refreshTextMetrics(element);
            });
            size.addView(decrease, new LinearLayout.LayoutParams(dp(48), dp(38)));
            // The number reflects the size when the panel was built and changes only when the
            // panel is rebuilt.
            TextView fontSize = text(String.valueOf(element.fontSize()), 14, ink, Typeface.BOLD);
            fontSize.setGravity(Gravity.CENTER);
            size.addView(fontSize, new LinearLayout.LayoutParams(dp(54), dp(38)));
            Button increase = compactButton("+");
            increase.setOnClickListener(v -> {
                // Steps up by 2 with a ceiling of 160; e.g. 159 gives min(160, 161) = 160.
                element.setFontSize(Math.min(160, element.fontSize() + 2));
                refreshTextMetrics(element);
            });
            size.addView(increase, new LinearLayout.LayoutParams(dp(48), dp(38)));
            cloudTemplateTools.addView(size, match(dp(54)));

            cloudTemplateTools.addView(divider(), match(dp(1)));
            // The label reads the bold state at render time, so the toggle relies on
            // refreshTextMetrics to rebuild or refit afterwards.
            Button bold = outlineButton(element.isBold() ? "取消粗体" : "文字加粗");
            bold.setOnClickListener(v -> {
                element.setBold(!element.isBold());
                refreshTextMetrics(element);
            });
            cloudTemplateTools.addView(bold, margin(match(dp(44)), 0, 7, 0, 7));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        } else if ("barcode".equals(element.type()) || "qrcode".equals(element.type())) {
            cloudTemplateTools.addView(editorAction("显示内容", element.displayText(), () -> editCanvasElementText(element)), match(dp(54)));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        }

        // Images can be swapped for a stored asset or replaced through the upload flow.
        if ("image".equals(element.type())) {
            Button pickLibrary = outlineButton("从图片空间选择");
            pickLibrary.setOnClickListener(v -> chooseCloudImageAsset(element));
            cloudTemplateTools.addView(pickLibrary, margin(match(dp(44)), 0, 5, 0, 3));
            Button pickImage = outlineButton("上传并自动转码");
            pickImage.setOnClickListener(v -> chooseTemplateImage());
            cloudTemplateTools.addView(pickImage, margin(match(dp(44)), 0, 5, 0, 7));
            cloudTemplateTools.addView(text("图片会按当前模板尺寸缩放，并转为 Atkinson 四色像素后保存到图片空间。", 11, muted, Typeface.NORMAL), margin(matchWrap(), 0, 0, 0, 7));
            cloudTemplateTools.addView(divider(), match(dp(1)));
        }

        LinearLayout colors = horizontal();
        colors.setGravity(Gravity.CENTER_VERTICAL);
        colors.addView(text("颜色", 14, ink, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
        // Fill colour applies to the selected element only and just redraws; the panel is not
        // rebuilt.
        addColorSwatches(colors, color -> {
            element.setFill(color);
            nativeTemplateEditor.invalidate();
        }, false);
        cloudTemplateTools.addView(colors, match(dp(54)));

        Button delete = outlineButton("删除所选元素");
        // Removes the element from the document, then clears the selection so the editor no longer
        // treats the deleted element as selected.
        delete.setOnClickListener(v -> {
            cloudTemplateDocument.delete(element);
            nativeTemplateEditor.select(null);
            nativeTemplateEditor.invalidate();
        });
        cloudTemplateTools.addView(delete, margin(match(dp(46)), 0, 8, 0, 0));
    }

    /**
     * Fixed 52-wide button with a 5 left margin, used for the rotation presets beside the weighted
     * label.
     */
    private void addEditorOptionButton(LinearLayout row, String label, Runnable action) {
        Button button = compactButton(label);
        button.setOnClickListener(v -> action.run());
        row.addView(button, margin(new LinearLayout.LayoutParams(dp(52), dp(38)), 5, 0, 0, 0));
    }

    /**
     * Weighted button with height -1 (MATCH_PARENT) so it fills the row, 4 margins on each side,
     * and up to two lines of text at the given size.
     */
    private void addEditorWideOptionButton(LinearLayout row, String label, Runnable action, int textSize) {
        Button button = compactButton(label);
        button.setTextSize(textSize);
        button.setMaxLines(2);
        button.setOnClickListener(v -> action.run());
        row.addView(button, margin(new LinearLayout.LayoutParams(0, -1, 1), 4, 0, 4, 0));
    }

    /**
     * Passes one of "back", "down", "up" or "front" to the document, then reselects the same
     * element so the selection survives the reorder.
     */
    private void reorderCloudElement(CloudTemplateDocument.Element element, String direction) {
        if (cloudTemplateDocument == null || element == null) return;
        cloudTemplateDocument.reorder(element, direction);
        nativeTemplateEditor.select(element);
        nativeTemplateEditor.invalidate();
        renderCloudTemplateTools();
    }

    /**
     * Opens an X/Y dialog and clamps the entered point into the document. With width 296 and
     * element width 100, an X of 250 becomes min(196, 250) = 196 and -5 becomes 0. If the element
     * is wider than the document, the upper bound goes negative and max pins X to 0.
     */
    private void editElementPosition(CloudTemplateDocument.Element element) {
        if (cloudTemplateDocument == null || element == null) return;
        LinearLayout body = horizontal();
        body.setGravity(Gravity.CENTER_VERTICAL);
        EditText x = field("X", String.valueOf(Math.round(element.left())));
        EditText y = field("Y", String.valueOf(Math.round(element.top())));
        // Decimal input without the signed flag; the clamp below still bounds whatever text
        // arrives.
        x.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        y.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(x, new LinearLayout.LayoutParams(0, dp(52), 1));
        body.addView(y, margin(new LinearLayout.LayoutParams(0, dp(52), 1), 8, 0, 0, 0));
        dialogBuilder()
                .setTitle("调整元素位置（X / Y）")
                .setView(dialogWrap(body))
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    // Both fields are parsed only when Apply is pressed; an empty or malformed
                    // value shows a toast and leaves the element unmoved.
                    try {
                        float nextLeft = Float.parseFloat(x.getText().toString().trim());
                        float nextTop = Float.parseFloat(y.getText().toString().trim());
                        element.moveTo(
                                Math.max(0, Math.min(cloudTemplateDocument.width - element.actualWidth(), nextLeft)),
                                Math.max(0, Math.min(cloudTemplateDocument.height - element.actualHeight(), nextTop)));
                        nativeTemplateEditor.invalidate();
                        renderCloudTemplateTools();
                    } catch (NumberFormatException error) {
                        toast("请输入有效的 X / Y 坐标");
                    }
                })
                .show();
    }

    /**
     * Needs a signed-in session. Fetches /api/v1/images with the token, lists each item as "name ·
     * width×height", and applies the chosen item's id, dithered and source data URLs and pixel
     * size to the element.
     */
    private void chooseCloudImageAsset(CloudTemplateDocument.Element element) {
        if (!isTagHubSignedIn() || tagHubCloud == null) {
            toast("请先登录 TagHub 云端，再使用图片空间");
            return;
        }
        tagHubCloud.get("/api/v1/images", tagHubToken(), new TagHubCloudClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                // A missing or empty items array ends with a toast and no dialog.
                if (items == null || items.length() == 0) {
                    toast("图片空间暂无图片，请先上传并自动转码");
                    return;
                }
                String[] names = new String[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // e.g. {name "logo", pixel_width 200, pixel_height 96} gives "logo · 200×96";
                    // a non-object entry gives "图片 · ×".
                    names[i] = (item == null ? "图片" : item.optString("name", "图片"))
                            + " · " + (item == null ? "" : String.valueOf(item.optInt("pixel_width", 0)))
                            + "×" + (item == null ? "" : String.valueOf(item.optInt("pixel_height", 0)));
                }
                dialogBuilder()
                        .setTitle("从图片空间选择")
                        .setItems(names, (dialog, which) -> {
                            // The chosen index is read back from the same items array, so labels
                            // and items stay in matching order.
                            JSONObject item = items.optJSONObject(which);
                            if (item == null) return;
                            element.setImageAsset(
                                    item.optString("id"),
                                    item.optString("dither_data_url"),
                                    item.optString("source_data_url"),
                                    item.optInt("pixel_width", cloudTemplateDocument.width),
                                    item.optInt("pixel_height", cloudTemplateDocument.height));
                            nativeTemplateEditor.select(element);
                            nativeTemplateEditor.invalidate();
                            renderCloudTemplateTools();
                            toast("图片已插入当前模板");
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            // Failures are shown as an error dialog titled with the image-space read failure; the
            // element is left unchanged.
            @Override public void onError(String message) {
                showError("图片空间读取失败", message);
            }
        });
    }

    /**
     * Any value other than "center" or "right" leaves X at 0. With width 296 and element width
     * 100, centre gives (296 − 100) / 2 = 98 and right gives 196; both are floored at 0 for
     * oversized elements. The canvas is redrawn and the panel rebuilt, so the position shows the
     * new X.
     */
    private void alignElement(CloudTemplateDocument.Element element, String align) {
        float left = 0;
        if ("center".equals(align)) {
            left = Math.max(0, (cloudTemplateDocument.width - element.actualWidth()) / 2f);
        } else if ("right".equals(align)) {
            left = Math.max(0, cloudTemplateDocument.width - element.actualWidth());
        }
        element.moveTo(left, element.top());
        nativeTemplateEditor.invalidate();
        renderCloudTemplateTools();
    }

    /**
     * Stores the text alignment, then rebuilds the panel along with the redraw.
     */
    private void setTextAlignment(CloudTemplateDocument.Element element, String align) {
        element.setTextAlign(align);
        nativeTemplateEditor.invalidate();
        renderCloudTemplateTools();
    }

    /**
     * Integer keyboard input; the parsed value goes unchanged to setAngle, and non-numeric text
     * produces a toast instead.
     */
    private void editElementRotation(CloudTemplateDocument.Element element) {
        EditText angle = field("0–359", String.valueOf(Math.round(element.angle())));
        angle.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        dialogBuilder()
                .setTitle("旋转角度（0–359°）")
                .setView(dialogWrap(angle))
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    try {
                        element.setAngle(Float.parseFloat(angle.getText().toString().trim()));
                        nativeTemplateEditor.invalidate();
                        renderCloudTemplateTools();
                    } catch (NumberFormatException error) {
                        toast("请输入0到359之间的角度");
                    }
                })
                .show();
    }

    /**
     * After a size or bold change, plain text is refitted through the editor. Other text-like
     * elements are redrawn and the panel is rebuilt so the size label and bold toggle refresh.
     */
    private void refreshTextMetrics(CloudTemplateDocument.Element element) {
        if (element.isPlainText()) nativeTemplateEditor.fitTextWidth(element);
        else {
            nativeTemplateEditor.invalidate();
            renderCloudTemplateTools();
        }
    }

    /*
     * Builds the activity's template-design and device-binding screens for electronic shelf labels and
     * connects them to two server clients. A new cloud template is created through a chain of dialogs
     * (size, then name, then orientation) that ends in createCloudTemplate. The canvas editor is saved
     * as a PNG data URL together with the document's fabric JSON. Editor rows write field bindings
     * into editingTemplate and then rebuild the editor through reopenEditingTemplate. The bind screen
     * gathers a device code, product and template into a BindSelection before calling bindBle. Every
     * server call reads session.baseUrl and the in-memory login credentials, but only showBind checks
     * session for null.
     */
    /**
     * Callback through which a swatch reports its hex colour string to the caller.
     */
    private interface ColorSetter {
        void set(String color);
    }

    /**
     * lightSet only changes the order of the same four colours: white comes first when true and
     * black first when false.
     */
    private void addColorSwatches(LinearLayout parent, ColorSetter setter, boolean lightSet) {
        String[] colors = lightSet
                ? new String[]{"#FFFFFF", "#000000", "#FF0000", "#FFFF00"}
                : new String[]{"#000000", "#FF0000", "#FFFF00", "#FFFFFF"};
        for (String color : colors) {
            Button swatch = new Button(this);
            swatch.setMinWidth(0);
            swatch.setMinimumWidth(0);
            swatch.setContentDescription(t("颜色") + " " + color);
            swatch.setBackground(round(Color.parseColor(color), 8, 1, Color.DKGRAY));
            // Each loop pass captures its own color string, so every swatch reports its own hex
            // value and not the last one in the array.
            swatch.setOnClickListener(v -> setter.set(color));
            parent.addView(swatch, margin(new LinearLayout.LayoutParams(dp(34), dp(34)), 7, 0, 0, 0));
        }
    }

    private void editCanvasElementText(CloudTemplateDocument.Element element) {
        EditText input = field("输入固定内容", element.displayText());
        input.setSingleLine(false);
        input.setMinLines(2);
        // The element changes only when Apply is pressed; Cancel leaves its text untouched.
        dialogBuilder()
                .setTitle("编辑显示内容")
                .setView(dialogWrap(input))
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    element.setText(input.getText().toString());
                    refreshTextMetrics(element);
                })
                .show();
    }

    private void chooseTemplateImage() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("image/*");
        // The chosen document comes back through onActivityResult, tagged with REQUEST_TEMPLATE_IMAGE.
        startActivityForResult(picker, REQUEST_TEMPLATE_IMAGE);
    }

    private void chooseCloudTemplateBinding(CloudTemplateDocument.Element element) {
        String[] items = new String[TEMPLATE_FIELD_CODES.length];
        // Starts at 0, so an element whose binding matches no code (including a null binding)
        // preselects the first entry.
        int checked = 0;
        for (int index = 0; index < items.length; index++) {
            // Indexes TEMPLATE_FIELD_LABELS with the same index as TEMPLATE_FIELD_CODES, so the
            // labels array must be at least as long.
            items[index] = t(TEMPLATE_FIELD_LABELS[index]) + "  "
                    + TEMPLATE_FIELD_CODES[index];
            if (TEMPLATE_FIELD_CODES[index].equals(element.binding())) {
                checked = index;
            }
        }
        dialogBuilder()
                .setTitle("选择关联商品字段")
                .setSingleChoiceItems(items, checked, null)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    // The which argument here identifies the positive button, not a list row, so
                    // the chosen row is read back from the dialog's list view.
                    int selected = ((AlertDialog) dialog).getListView()
                            .getCheckedItemPosition();
                    // A negative value means no row is checked; the binding is then left
                    // unchanged, but metrics are still refreshed.
                    if (selected >= 0) {
                        element.setBinding(TEMPLATE_FIELD_CODES[selected]);
                    }
                    refreshTextMetrics(element);
                })
                .show();
    }

    /**
     * Returns silently when there is no canvas document or editor, before the button is touched.
     */
    private void saveNativeCloudTemplate(TemplateModel model, Button saveButton) {
        if (cloudTemplateDocument == null || nativeTemplateEditor == null) {
            return;
        }
        // The button is disabled while the request runs and is restored on both failure paths. On
        // success it stays disabled while the flow moves on to the template list.
        saveButton.setEnabled(false);
        saveButton.setText("正在保存…");
        try {
            Bitmap bitmap = nativeTemplateEditor.renderBitmap();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // NO_WRAP keeps the Base64 text on a single line so the data URL carries no line
            // breaks.
            String dataUrl = "data:image/png;base64,"
                    + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // fabricJson can throw a JSONException here, before any request is sent. That
            // exception, like any failure during rendering or encoding, ends in the catch block
            // below.
            templateApi.saveTemplate(session.baseUrl, loginUserName, loginPassword,
                    model.cloudTemplateCode, cloudTemplateDocument.fabricJson(), dataUrl,
                    new CloudTemplateApiClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            toast("模板已保存到云端");
                            showTemplates();
                            // This path calls the no-argument syncAll, whereas template creation
                            // calls syncAll(true).
                            syncAll();
                        }

                        @Override
                        public void onError(String message) {
                            saveButton.setEnabled(true);
                            saveButton.setText("保存并同步云端模板");
                            showError("模板保存失败", message);
                        }
                    });
        } catch (Exception exception) {
            saveButton.setEnabled(true);
            saveButton.setText("保存并同步云端模板");
            showError("模板保存失败", exception.getMessage());
        }
    }

    private void openCloudTemplateCreate() {
        // sizes and codes are parallel arrays, and the tapped index picks from both. For example,
        // index 1 passes "2.9\"" and "ESL-29BWRY".
        String[] sizes = {"2.13\"", "2.9\"", "3.5\"", "4.2\"", "7.5\""};
        String[] codes = {
                "ESL-21BWRY", "ESL-29BWRY", "ESL-35BWRY", "ESL-42BWRY", "ESL-75MBWRY"
        };
        dialogBuilder().setTitle("选择价签尺寸")
                .setItems(sizes, (dialog, index) -> askCloudTemplateName(
                sizes[index], codes[index]))
                .setNegativeButton("取消", null).show();
    }

    private void askCloudTemplateName(String sizeLabel, String sizeCode) {
        // ui receives a Chinese hint and an English hint built from the same size label.
        EditText input = field(ui("例如：" + sizeLabel + " 促销模板",
                "Example: " + sizeLabel + " promo template"), "");
        dialogBuilder().setTitle("新模板名称")
                .setView(dialogWrap(input)).setNegativeButton("取消", null)
                .setPositiveButton("下一步", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // The positive button closes the dialog automatically, so a blank name ends
                    // this flow and the user must start again from size selection.
                    if (name.isBlank()) {
                        toast("请输入模板名称");
                        return;
                    }
                    // The tapped index, 0 for landscape or 1 for portrait, is passed to the server
                    // unchanged as the orientation.
                    String[] orientations = {"横向", "竖向"};
                    dialogBuilder().setTitle("模板方向")
                            .setItems(orientations, (innerDialog, orientation) ->
                            createCloudTemplate(name, sizeCode, orientation))
                            .show();
                }).show();
    }

    private void createCloudTemplate(String name, String sizeCode, int orientation) {
        // Shows a placeholder page with a spinner and a disabled button while the request runs;
        // the page's back action returns to the template list.
        LinearLayout progress = vertical();
        progress.setGravity(Gravity.CENTER);
        progress.addView(new ProgressBar(this), centered(dp(64)));
        TextView hint = text("正在服务器创建模板…", 14, muted, 0);
        progress.addView(hint, centered(dp(54)));
        Button disabled = primaryButton("正在创建");
        disabled.setEnabled(false);
        setPageWithBottomAction("新建云端模板", progress, disabled,
                this::showTemplates);
        templateApi.createTemplate(session.baseUrl, loginUserName, loginPassword,
                name, sizeCode, orientation, new CloudTemplateApiClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        toast("云端模板已创建，正在同步");
                        showTemplates();
                        syncAll(true);
                    }

                    @Override
                    public void onError(String message) {
                        // After a failure the list is shown again, so the placeholder page does
                        // not stay on screen.
                        showError("模板创建失败", message);
                        showTemplates();
                    }
                });
    }

    /**
     * Each binding row reads its current code when the panel is built. Its lambda writes the
     * chosen code back into the matching editingTemplate field, and chooseTemplateBinding then
     * rebuilds the editor, so the row's text refreshes.
     */
    private View editorTools() {
        LinearLayout panel = vertical();
        panel.setPadding(dp(14), dp(10), dp(14), dp(12));
        panel.setBackground(round(Color.WHITE, 18, 1, line));
        panel.addView(editorAction("名称元素", fieldDisplay(editingTemplate.nameBinding),
                () -> chooseTemplateBinding("名称元素", editingTemplate.nameBinding,
                        value -> editingTemplate.nameBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("规格元素", fieldDisplay(editingTemplate.specBinding),
                () -> chooseTemplateBinding("规格元素", editingTemplate.specBinding,
                        value -> editingTemplate.specBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("单位元素", fieldDisplay(editingTemplate.unitBinding),
                () -> chooseTemplateBinding("单位元素", editingTemplate.unitBinding,
                        value -> editingTemplate.unitBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("编码文字", fieldDisplay(editingTemplate.codeBinding),
                () -> chooseTemplateBinding("编码文字", editingTemplate.codeBinding,
                        value -> editingTemplate.codeBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("条码元素", fieldDisplay(editingTemplate.barcodeBinding),
                () -> chooseTemplateBinding("条码元素", editingTemplate.barcodeBinding,
                        value -> editingTemplate.barcodeBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("二维码", fieldDisplay(editingTemplate.qrBinding),
                () -> chooseTemplateBinding("二维码", editingTemplate.qrBinding,
                        value -> editingTemplate.qrBinding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("价格元素", fieldDisplay(editingTemplate.binding),
                () -> chooseTemplateBinding("价格元素", editingTemplate.binding,
                        value -> editingTemplate.binding = value)), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        panel.addView(editorAction("预览价格", editingTemplate.price,
                this::editTemplatePrice), match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        LinearLayout font = horizontal();
        font.setGravity(Gravity.CENTER_VERTICAL);
        font.addView(text("价格字号", 14, ink, 0),
                new LinearLayout.LayoutParams(0, dp(52), 1));
        Button smaller = compactButton("−");
        smaller.setOnClickListener(v -> {
            // The price scale moves by 0.08 per tap. The value shown beside the buttons is the
            // scale multiplied by 64 and rounded, so a step from 1.00 to 1.08 changes the label
            // from 64 to 69.
            editorView.changePriceScale(-0.08f);
            updateEditorFont();
        });
        font.addView(smaller, new LinearLayout.LayoutParams(dp(48), dp(38)));
        // Sets the starting value with the same rule, for example a priceScale of 0.75 shows 48.
        editorFontValue = text(String.valueOf(Math.round(editingTemplate.priceScale * 64)),
                14, muted, 0);
        editorFontValue.setGravity(Gravity.CENTER);
        font.addView(editorFontValue, new LinearLayout.LayoutParams(dp(48), dp(38)));
        Button larger = compactButton("+");
        larger.setOnClickListener(v -> {
            editorView.changePriceScale(0.08f);
            updateEditorFont();
        });
        font.addView(larger, new LinearLayout.LayoutParams(dp(48), dp(38)));
        panel.addView(font, match(dp(58)));
        panel.addView(divider(), match(dp(1)));
        LinearLayout color = horizontal();
        color.setGravity(Gravity.CENTER_VERTICAL);
        color.addView(text("价格颜色", 14, ink, 0),
                new LinearLayout.LayoutParams(0, dp(52), 1));
        // Offers three price colours: black, the red field, and an amber given as inline RGB.
        int[] colors = new int[]{Color.BLACK, red, Color.rgb(240, 184, 0)};
        for (int item : colors) {
            Button swatch = new Button(this);
            swatch.setMinWidth(0);
            swatch.setMinimumWidth(0);
            // Each swatch is filled and bordered in its own colour.
            swatch.setBackground(round(item, 8, 1, item));
            // The colour goes straight to the editor view, without rebuilding the editor.
            swatch.setOnClickListener(v -> editorView.setPriceColor(item));
            color.addView(swatch, margin(new LinearLayout.LayoutParams(dp(34), dp(34)),
                    7, 0, 0, 0));
        }
        panel.addView(color, match(dp(58)));
        return panel;
    }

    /**
     * The whole row is the click target. The label has a fixed 98dp width, and the value fills the
     * remaining weight, right-aligned.
     */
    private View editorAction(String label, String value, Runnable action) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 14, ink, 0),
                new LinearLayout.LayoutParams(dp(98), dp(54)));
        TextView current = text(value, 13, muted, 0);
        current.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(current, new LinearLayout.LayoutParams(0, dp(54), 1));
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * Before the editor is reopened, the canvas document, if any, is copied into designJson so the
     * rebuilt editor receives the canvas's current state.
     */
    private void renameTemplate() {
        EditText input = field("模板名称", editingTemplate.templateName);
        dialogBuilder().setTitle("模板名称").setView(dialogWrap(input))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // A blank name is accepted here, unlike in the create flow. The name is stored
                    // before the JSON step, so it remains even if that step fails.
                    editingTemplate.templateName = input.getText().toString().trim();
                    if (cloudTemplateDocument != null) {
                        try {
                            editingTemplate.designJson = cloudTemplateDocument.fabricJson();
                        } catch (JSONException exception) {
                            showError("模板保存失败", exception.getMessage());
                            // On a JSON failure the editor is not reopened, and the error is shown
                            // instead.
                            return;
                        }
                    }
                    reopenEditingTemplate();
                }).show();
    }

    private interface BindingSetter {
        void set(String code);
    }

    /**
     * Follows the same list pattern as chooseCloudTemplateBinding, but stores the choice through
     * setter and rebuilds the editor even when no row is checked.
     */
    private void chooseTemplateBinding(String title, String currentCode,
                                       BindingSetter setter) {
        String[] labels = new String[TEMPLATE_FIELD_CODES.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = t(TEMPLATE_FIELD_LABELS[i]) + "  " + TEMPLATE_FIELD_CODES[i];
            if (TEMPLATE_FIELD_CODES[i].equals(currentCode)) {
                checked = i;
            }
        }
        dialogBuilder().setTitle(title + "关联字段")
                .setSingleChoiceItems(labels, checked, null)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (selected >= 0) {
                        setter.set(TEMPLATE_FIELD_CODES[selected]);
                    }
                    reopenEditingTemplate();
                }).show();
    }

    /**
     * editingNfcTemplate decides which of the two editors is rebuilt from the same
     * editingTemplate.
     */
    private void reopenEditingTemplate() {
        if (editingNfcTemplate) {
            openNfcTemplateEditor(editingTemplate);
        } else {
            openTemplateEditor(editingTemplate);
        }
    }

    private void editTemplatePrice() {
        EditText input = field("预览价格", editingTemplate.price);
        // Limits the keyboard to digits and a decimal point.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialogBuilder().setTitle("预览价格")
                .setView(dialogWrap(input)).setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    editingTemplate.price = money(input.getText().toString());
                    // Only redraws the preview; the panel is not rebuilt.
                    editorView.invalidate();
                }).show();
    }

    /**
     * Returns the label followed by the code for a known code, otherwise the code itself. A null
     * code matches nothing and comes back as null.
     */
    private String fieldDisplay(String code) {
        for (int i = 0; i < TEMPLATE_FIELD_CODES.length; i++) {
            if (TEMPLATE_FIELD_CODES[i].equals(code)) {
                return t(TEMPLATE_FIELD_LABELS[i]) + "  " + code;
            }
        }
        return code;
    }

    private void showBind() {
        // With no server session this screen is never built.
        if (session == null) {
            showCloudRequired();
            return;
        }
        currentScreen = "bind";
        // A fresh selection is created on every visit, so returning to the screen starts empty.
        BindSelection selection = new BindSelection();
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));

        LinearLayout form = vertical();
        form.setPadding(dp(16), dp(14), dp(16), dp(14));
        form.setBackground(round(Color.WHITE, 18, 1, line));
        EditText eslInput = field("输入或扫描设备编码", "");
        eslInput.setContentDescription("设备编码");
        Button scanButton = compactButton("扫描");
        LinearLayout eslRow = horizontal();
        eslRow.addView(eslInput, new LinearLayout.LayoutParams(0, dp(50), 1));
        eslRow.addView(scanButton, margin(new LinearLayout.LayoutParams(dp(78), dp(44)), 8, 3, 0, 0));
        form.addView(bindField("设备编码", eslRow), match(dp(98)));
        Button productButton = pickerButton("请选择商品 ID");
        Button templateButton = pickerButton("请选择适配模板");
        form.addView(bindField("商品", productButton), match(dp(98)));
        form.addView(bindField("模板", templateButton), match(dp(98)));
        page.addView(form, matchWrap());

        TextView compatibility = text("选择商品和模板后将检查尺寸适配。", 12, muted, 0);
        compatibility.setPadding(dp(16), dp(12), dp(16), dp(12));
        compatibility.setBackground(round(Color.WHITE, 18, 1, line));
        page.addView(compatibility, margin(match(dp(64)), 0, 16, 0, 0));

        // Scanning starts only inside withBlePermissions and fills the code field it is given.
        scanButton.setOnClickListener(v -> withBlePermissions(() -> scanForBinding(eslInput)));
        productButton.setOnClickListener(v -> chooseProduct(selection, productButton, compatibility));
        templateButton.setOnClickListener(v -> chooseTemplate(selection, templateButton, compatibility));
        Button bind = primaryButton("绑定并创建刷新任务");
        bind.setOnClickListener(v -> {
            // The code is trimmed and upper-cased with Locale.US, so " ab12 " becomes "AB12". The
            // fixed locale avoids language-specific case rules such as the Turkish dotted i.
            selection.eslCode = eslInput.getText().toString().trim().toUpperCase(Locale.US);
            if (selection.eslCode.isBlank() || selection.product == null || selection.template == null) {
                toast("请选择设备编码、商品和模板");
                return;
            }
            // The chosen local template is mapped to its server counterpart; null means it has not
            // been synced yet.
            TemplateModel cloudTemplate = resolveCloudTemplate(selection.template);
            if (cloudTemplate == null) {
                showError("模板尚未同步",
                        "服务器中没有与 " + selection.template.sizeLabel + " 匹配的云端底稿。请返回首页点击“同步”后再试。");
                return;
            }
            bind.setEnabled(false);
            bind.setText("正在绑定…");
            // The server receives the cloud template's id, while the local task below records the
            // selected template's name.
            api.bindBle(session, selection.eslCode, selection.product.code,
                    cloudTemplate.cloudTemplateId,
                    new MobileApiClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            TaskItem task = new TaskItem();
                            task.eslCode = selection.eslCode;
                            task.productCode = selection.product.code;
                            task.templateName = selection.template.templateName;
                            task.status = "待触发";
                            // The task is merged into the local list and then saved before the
                            // tasks screen opens.
                            upsertTask(task);
                            saveLocalData();
                            toast("绑定成功，已创建刷新任务");
                            showTasks();
                        }

                        @Override
                        public void onError(String message) {
                            // The button is restored so the user can retry after correcting the
                            // input.
                            bind.setEnabled(true);
                            bind.setText("绑定并创建刷新任务");
                            showError("绑定失败", message);
                        }
                    });
        });
        // The bottom action is the bind button, and the back action returns to the functions
        // screen.
        setPageWithBottomAction("蓝牙墨水屏绑定", page, bind, this::showFunctions);
    }

    /*
     * Builds this activity's screens in code for binding ESL labels to products and templates, and for
     * listing and running BLE refresh tasks. Picker dialogs fill a BindSelection, and each choice
     * refreshes the compatibility hint. The task screen draws the shared tasks list, which
     * refreshCloudTasks merges with server tasks and markTaskStatus updates after a transfer. The
     * scanner dialog chains a BLE scan, a server command request, the BLE transfer and an
     * acknowledgement back to the server. Product uploads run one at a time through syncDirtyProducts,
     * which hands off to downloadCloudData once the list is used up, and most cloud paths return early
     * while session is null.
     */
    /**
     * Returns a static card with a bold title and the four binding rules as rows, each row capped
     * at three lines.
     */
    private View flowCard() {
        LinearLayout box = vertical();
        box.setPadding(dp(14), dp(12), dp(14), dp(12));
        box.setBackground(round(soft, 13, 1, line));
        TextView title = text("绑定规则", 14, ink, Typeface.BOLD);
        box.addView(title, matchWrap());
        String[] tips = new String[]{
                "1. ESL 设备编码必须来自目标价签",
                "2. 商品 ID 必须已存在于当前店铺",
                "3. 模板尺寸必须匹配 ESL 型号",
                "4. 绑定后到“刷新任务”开始蓝牙传输"
        };
        for (String tip : tips) {
            TextView row = text(tip, 12, muted, Typeface.NORMAL);
            row.setMaxLines(3);
            box.addView(row, margin(matchWrap(), 0, 7, 0, 0));
        }
        return box;
    }

    /**
     * With no products it offers a jump to the product form instead of an empty picker. Each entry
     * shows name and code on two lines, and names is built in list order so the dialog index maps
     * straight back into products.
     */
    private void chooseProduct(BindSelection selection, Button productButton, TextView complete) {
        if (products.isEmpty()) {
            dialogBuilder()
                    .setTitle("暂无商品")
                    .setMessage("请先在手机上新建商品。")
                    .setPositiveButton("去新建", (d, w) -> showProductForm(null))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        String[] names = new String[products.size()];
        for (int i = 0; i < products.size(); i++) {
            names[i] = products.get(i).name + "\n" + products.get(i).code;
        }
        dialogBuilder()
                .setTitle("选择商品")
                .setItems(names, (d, which) -> {
                    // Relies on products keeping the same order and size while the dialog is open,
                    // since the index is used directly.
                    selection.product = products.get(which);
                    productButton.setText(selection.product.name + "  ·  " + selection.product.code);
                    updateCompatibility(selection, complete);
                })
                .show();
    }

    /**
     * Same pattern as chooseProduct for templates; an empty list leads to chooseTemplateSize, and
     * entries show name, size label and type code.
     */
    private void chooseTemplate(BindSelection selection, Button templateButton, TextView complete) {
        if (templates.isEmpty()) {
            dialogBuilder()
                    .setTitle("暂无模板")
                    .setMessage("请先选择尺寸并新建模板。")
                    .setPositiveButton("新建模板", (d, w) -> chooseTemplateSize())
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        String[] names = new String[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            TemplateModel model = templates.get(i);
            names[i] = model.templateName + "\n" + model.sizeLabel + "  ·  " + model.typeCode;
        }
        dialogBuilder()
                .setTitle("选择适配模板")
                .setItems(names, (d, which) -> {
                    selection.template = templates.get(which);
                    templateButton.setText(selection.template.templateName + "  ·  " + selection.template.sizeLabel);
                    updateCompatibility(selection, complete);
                })
                .show();
    }

    /**
     * Only the template decides the hint: none chosen gives a muted prompt, a template for which
     * resolveCloudTemplate finds a match gives the accent-coloured ready message, and anything
     * else is shown in red. The ESL code and product play no part.
     */
    private void updateCompatibility(BindSelection selection, TextView complete) {
        if (selection.template == null) {
            complete.setText("请选择与 ESL 型号一致的模板尺寸。");
            complete.setTextColor(muted);
            return;
        }
        boolean supported = resolveCloudTemplate(selection.template) != null;
        complete.setText("已选择 " + selection.template.sizeLabel + " / " + selection.template.typeCode
                + (supported ? "，已匹配云端底稿，可创建 BLE 任务。" : "，尚无同尺寸云端底稿。"));
        complete.setTextColor(resolveCloudTemplate(selection.template) != null ? gold : red);
    }

    /**
     * Without a session it offers login and builds nothing. Both tabs re-render the same taskBox
     * with a different filter, and the first render runs before the cloud request replies, so it
     * shows the locally held tasks.
     */
    private void showTasks() {
        if (session == null) {
            showCloudRequired();
            return;
        }
        currentScreen = "tasks";
        LinearLayout body = vertical();
        body.setPadding(dp(16), dp(10), dp(16), dp(28));
        LinearLayout tabs = horizontal();
        Button pending = compactButton("待触发");
        Button error = compactButton("错误");
        tabs.addView(pending, weight(1, 0));
        tabs.addView(error, weight(1, 8));
        body.addView(tabs, match(dp(50)));
        LinearLayout taskBox = vertical();
        body.addView(taskBox, matchWrap());
        renderTasks(taskBox, false);
        pending.setOnClickListener(v -> renderTasks(taskBox, false));
        error.setOnClickListener(v -> renderTasks(taskBox, true));
        Button refresh = primaryButton("扫描并开始");
        // The scanner opens only once withBlePermissions runs its callback.
        refresh.setOnClickListener(v -> withBlePermissions(this::showTaskScanner));
        setPageWithBottomAction("蓝牙刷新任务", body, refresh, this::showFunctions);
        refreshCloudTasks();
    }

    private void showCloudRequired() {
        dialogBuilder()
                .setTitle("需要登录云端")
                .setMessage("登录 TagHub 账号后，可以在手机与电脑之间同步商品、模板和 ESL 任务。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去登录", (d, w) -> showLogin())
                .show();
    }

    /**
     * Checks run in order: session, BLE hardware, then adapter state. If the adapter is off it
     * asks the system to turn it on with REQUEST_ENABLE_BLUETOOTH and returns, so scanning has to be
     * started again.
     */
    private void showTaskScanner() {
        if (session == null) {
            return;
        }
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        LinearLayout body = vertical();
        TextView status = text("正在扫描附近 ESL…", 13, muted, Typeface.NORMAL);
        body.addView(status, match(dp(42)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        body.addView(progress, match(dp(12)));
        LinearLayout deviceBox = vertical();
        body.addView(deviceBox, margin(matchWrap(), 0, 10, 0, 0));
        AlertDialog dialog = dialogBuilder()
                .setTitle("选择要刷新的 ESL")
                .setView(dialogWrap(body))
                .setNegativeButton("关闭", (d, w) -> ble.stopScan())
                .create();
        // Holds the addresses already listed, so repeated advertisements from one device never add
        // a second button.
        final java.util.List<String> found = new java.util.ArrayList<>();
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                // Only a scan that stops with nothing found switches the bar to an empty
                // determinate state; if devices were found the list stays as it is.
                if (!scanning && found.isEmpty()) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    status.setText("未发现 ESL，请靠近设备后重试。");
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                if (found.contains(device.address)) {
                    return;
                }
                found.add(device.address);
                Button button = pickerButton(device.code + "  ·  RSSI " + device.rssi + "  ·  点击刷新");
                // A tap stops the scan and clears the list so no second device can be picked
                // mid-transfer. The command is then requested from the server by the device's
                // code, not its address.
                button.setOnClickListener(v -> {
                    ble.stopScan();
                    deviceBox.removeAllViews();
                    progress.setIndeterminate(true);
                    status.setText("正在从服务器领取 " + device.code + " 的刷新图像…");
                    api.getBleCommand(session, device.code, new MobileApiClient.CommandCallback() {
                        @Override
                        public void onReady(CloudApiClient.Command command) {
                            // The transfer pairs the scanned device with the server's command;
                            // each stage reports a percent, which replaces the indeterminate bar.
                            ble.transfer(device, command, new BleEslController.TransferListener() {
                                @Override
                                public void onStage(String stage, int percent) {
                                    progress.setIndeterminate(false);
                                    progress.setProgress(percent);
                                    status.setText(stage + "  " + percent + "%");
                                }

                                @Override
                                public void onComplete(int batteryMv, String firmware) {
                                    progress.setProgress(100);
                                    status.setText("刷新完成");
                                    // The local task is marked and saved before the server is
                                    // told, and the acknowledgement passes true with an empty
                                    // message.
                                    markTaskStatus(device.code, "完成");
                                    api.acknowledgeBle(session, device.code, true, "");
                                    // The battery line appears only for a positive voltage and the
                                    // version only for non-blank firmware; for example batteryMv
                                    // 2950 with null firmware adds just one line ending in "2950
                                    // mV".
                                    String battery = batteryMv > 0 ? "\n" + t("电池：") + batteryMv + " mV" : "";
                                    String version = firmware == null || firmware.isBlank()
                                            ? "" : "\n" + t("版本：") + firmware;
                                    dialogBuilder()
                                            .setTitle("ESL 刷新成功")
                                            .setMessage(device.code + battery + version)
                                            .setPositiveButton("确定", (dialogButton, value) -> {
                                                // Dismissing the scanner fires its dismiss listener,
                                                // which stops the scan again, and showTasks rebuilds
                                                // the screen so the new status is visible.
                                                dialog.dismiss();
                                                showTasks();
                                            })
                                            .show();
                                }

                                @Override
                                public void onError(String message) {
                                    progress.setIndeterminate(false);
                                    progress.setProgress(0);
                                    status.setText("刷新失败：" + message);
                                    // The "错误" status puts this task under the error tab, and the
                                    // failure message is passed on to the server.
                                    markTaskStatus(device.code, "错误");
                                    api.acknowledgeBle(session, device.code, false, message);
                                }
                            });
                        }

                        @Override
                        public void onNoTask(String message) {
                            progress.setIndeterminate(false);
                            progress.setProgress(0);
                            status.setText(message);
                        }

                        @Override
                        public void onError(String message) {
                            progress.setIndeterminate(false);
                            progress.setProgress(0);
                            status.setText("读取任务失败：" + message);
                        }
                    });
                });
                deviceBox.addView(button, margin(match(dp(54)), 0, 6, 0, 0));
            }

            @Override
            public void onError(String message) {
                progress.setIndeterminate(false);
                progress.setProgress(0);
                status.setText(message);
            }
        });
        // Any dismissal, the back key included, stops scanning; the listener is attached before
        // the dialog is shown.
        dialog.setOnDismissListener(d -> ble.stopScan());
        dialog.show();
    }

    /**
     * Compares codes without regard to case and updates every matching entry, then saves even when
     * nothing matched.
     */
    private void markTaskStatus(String eslCode, String newStatus) {
        for (TaskItem item : tasks) {
            if (eslCode.equalsIgnoreCase(item.eslCode)) {
                item.status = newStatus;
            }
        }
        saveLocalData();
    }

    private void renderTasks(LinearLayout box, boolean errorOnly) {
        box.removeAllViews();
        int shown = 0;
        for (TaskItem item : tasks) {
            // Status text alone decides the tab: anything containing "错" or "失败" is an error. For
            // example "错误" goes to the error tab, while "完成" counts as not an error and so appears
            // under the pending tab.
            boolean isError = item.status.toLowerCase(Locale.US).contains("错")
                    || item.status.toLowerCase(Locale.US).contains("失败");
            if (errorOnly != isError) {
                continue;
            }
            shown++;
            LinearLayout card = vertical();
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout top = horizontal();
            TextView code = text("ESL " + item.eslCode, 16, ink, Typeface.BOLD);
            code.setMaxLines(2);
            // The code label takes the remaining width through weight 1, while the status is a
            // fixed 150 dp column aligned to the right.
            top.addView(code, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView status = text(item.status, 12, isError ? red : gold, Typeface.BOLD);
            status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            status.setMaxLines(2);
            top.addView(status, new LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(top, matchWrap());
            card.addView(text("商品 " + item.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 5, 0, 0));
            TextView templateText = text("模板 " + item.templateName, 12, muted, Typeface.NORMAL);
            templateText.setMaxLines(2);
            card.addView(templateText, margin(matchWrap(), 0, 4, 0, 0));
            card.setMinimumHeight(dp(102));
            box.addView(card, margin(matchWrap(), 0, 8, 0, 0));
        }
        // Shows an empty-state panel whose wording depends on the tab when the filter leaves no
        // cards.
        if (shown == 0) {
            box.addView(emptyState(
                    errorOnly ? "没有错误任务" : "暂无待触发任务",
                    errorOnly ? "失败的 BLE 任务会显示在这里。" : "完成商品与模板绑定后，刷新任务会显示在这里。"
            ), match(dp(190)));
        }
    }

    private void refreshCloudTasks() {
        refreshCloudTasks(null, null);
    }

    /**
     * Without a session neither done nor state is touched. Otherwise done runs after every server
     * reply, whether success, error or a reply with no list, and state records a failure only on
     * error.
     */
    private void refreshCloudTasks(Runnable done, SyncState state) {
        if (session == null) {
            return;
        }
        api.getBleTasks(session, "1001", new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array == null) {
                    if (done != null) {
                        done.run();
                    }
                    return;
                }
                // Locally finished tasks are kept; server tasks replace entries with the same ESL code.
                Map<String, TaskItem> merged = new LinkedHashMap<>();
                // Keeps local tasks whose status is final (complete, error or failed), except the
                // "手机模板待同步" status, keyed by upper-case ESL code. Local tasks that are not final
                // are dropped and come back only if the server lists them.
                for (TaskItem old : tasks) {
                    boolean keepLocal = !"手机模板待同步".equals(old.status)
                            && (old.status.contains("完成")
                            || old.status.contains("错误")
                            || old.status.contains("失败"));
                    if (keepLocal && !old.eslCode.isBlank()) {
                        merged.put(old.eslCode.toUpperCase(Locale.US), old);
                    }
                }
                // Server tasks overwrite local ones under the same key while the LinkedHashMap
                // keeps the first position; for example a local "ab12" marked complete and a
                // server task AB12 leave one AB12 entry, the server's, in the local entry's slot.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    TaskItem task = TaskItem.fromServer(object);
                    // Tasks with a blank ESL code are skipped, so they never appear in the list.
                    if (!task.eslCode.isBlank()) {
                        merged.put(task.eslCode.toUpperCase(Locale.US), task);
                    }
                }
                // tasks is final, so its contents are replaced in place, which keeps any code
                // holding the list seeing the merged data.
                tasks.clear();
                tasks.addAll(merged.values());
                saveLocalData();
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onError(String message) {
                if (state != null) {
                    state.fail("下载刷新任务：" + message);
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Both overloads only show a toast; with startupSync false the second does nothing at all.
     */
    private void syncAll() {
        toast("纯本地模式无需同步");
    }

    private void syncAll(boolean startupSync) {
        if (startupSync) {
            toast("纯本地模式无需同步");
        }
    }

    /**
     * Tally for one sync pass: how many uploads and downloads finished, how many steps failed, and
     * the first error text to report.
     */
    private static final class SyncState {
        final boolean userInitiated;
        int uploadedProducts;
        int finishedDownloads;
        int failures;
        String firstError = "";
        SyncState(boolean userInitiated) { this.userInitiated = userInitiated; }
        /**
         * Counts every failure but keeps only the first non-blank message: fail("") then
         * fail("timeout") leaves failures at 2 and firstError as "timeout", while a later
         * fail("x") no longer replaces it.
         */
        void fail(String error) {
            failures++;
            if (firstError.isBlank()) firstError = error;
        }
    }

    /**
     * Uploads the dirty products one after another by recursing from the callbacks, so the next
     * starts only after the previous reply, and a failure does not stop the chain. When index
     * passes the end, or the list is empty, it moves on to downloadCloudData with the same state.
     */
    private void syncDirtyProducts(List<Product> dirty, int index, SyncState state) {
        if (index >= dirty.size()) {
            downloadCloudData(state);
            return;
        }
        Product product = dirty.get(index);
        uploadProduct(product, new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Clearing dirty and setting serverKnown makes later uploads of this product go
                // through updateProduct instead of create.
                product.dirty = false;
                product.serverKnown = true;
                state.uploadedProducts++;
                saveLocalData();
                syncDirtyProducts(dirty, index + 1, state);
            }

            @Override
            public void onError(String message) {
                state.fail("商品 " + product.code + "：" + message);
                syncDirtyProducts(dirty, index + 1, state);
            }
        });
    }

    /**
     * Products the server already knows are updated. New ones are created, and when the create
     * error is one that shouldRetryProductAsUpdate accepts, an update is tried instead. The
     * caller's callback receives exactly one final result either way.
     */
    private void uploadProduct(Product product, MobileApiClient.Callback callback) {
        if (product.serverKnown) {
            api.updateProduct(session, product.toServerJson(), callback);
            return;
        }
        api.createProduct(session, product.toServerJson(), new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                if (MobileApiClient.shouldRetryProductAsUpdate(message)) {
                    api.updateProduct(session, product.toServerJson(), callback);
                } else {
                    callback.onError(message);
                }
            }
        });
    }

    /*
     * Keeps the phone's products, templates and tasks in step with a cloud service and drives
     * Bluetooth scanning of nearby ESL devices. A sync fires three independent downloads whose
     * callbacks merge server lists into the in-memory lists, save them locally and report to a shared
     * SyncState; the third one to report ends the sync. BLE work is gated by an availability check, a
     * runtime permission request (with the pending action kept in afterPermissionGranted) and a
     * Bluetooth-enable request. Activity results carry scanned barcodes back to a stored consumer and
     * picked images into the open template editor.
     */
    /**
     * The three requests run at once and each callback calls finishSyncPart exactly once, on
     * success or on error, so the counter always reaches three.
     */
    private void downloadCloudData(SyncState state) {
        api.getProducts(session, null, new MobileApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array != null) {
                    Map<String, Product> serverProducts = new LinkedHashMap<>();
                    Map<String, Product> existingProducts = new LinkedHashMap<>();
                    // Local products that are dirty or never confirmed by the server win over the
                    // server copy; every existing product is also indexed so that fields the
                    // server omits can be carried over.
                    for (Product product : products) {
                        existingProducts.put(product.code, product);
                        if (product.dirty || !product.serverKnown) serverProducts.put(product.code, product);
                    }
                    products.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        Product product = Product.fromServer(item);
                        // Removing the match from serverProducts means whatever remains afterwards
                        // are local-only edits the server did not return. For example, if local A
                        // is dirty and the server sends A and B, the list becomes the local A
                        // followed by the server B.
                        Product localProduct = serverProducts.remove(product.code);
                        if (localProduct == null) {
                            product.keepUnavailableFields(existingProducts.get(product.code));
                            products.add(product);
                        } else {
                            products.add(localProduct);
                        }
                    }
                    // Unsent local products go to the front. Clean local products that the server
                    // no longer lists are dropped, because the list was cleared above.
                    products.addAll(0, serverProducts.values());
                    saveLocalData();
                }
                finishSyncPart(state);
            }
            @Override public void onError(String message) { state.fail("下载商品：" + message); finishSyncPart(state); }
        });
        api.getTemplates(session, new MobileApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array != null) {
                    // Locally designed templates survive every sync, while cloud templates are
                    // rebuilt from scratch each time.
                    List<TemplateModel> localTemplates = new ArrayList<>();
                    for (TemplateModel template : templates) {
                        if (template.localDesign) localTemplates.add(template);
                    }
                    List<TemplateModel> cloudTemplates = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject template = array.optJSONObject(i);
                        if (template == null) continue;
                        TemplateModel model = new TemplateModel();
                        // The local id is prefixed so it cannot collide with local design ids;
                        // cloud id 12 becomes "cloud-12".
                        model.id = "cloud-" + template.optInt("id");
                        model.cloudTemplateId = template.optInt("id");
                        model.cloudTemplateCode = template.optString("code");
                        model.templateName = template.optString("name", "Cloud template");
                        model.typeCode = template.optString("type_code", "ESL-35BWRY");
                        model.sizeLabel = sizeFromType(model.typeCode);
                        model.orientation = template.optInt("orientation", 0);
                        model.applyTypeResolution();
                        model.localDesign = false;
                        cloudTemplates.add(model);
                    }
                    // Link local designs to cloud templates before merging, so each local design
                    // carries the cloud id and code it will use.
                    linkLocalTemplates(localTemplates, cloudTemplates);
                    // Local designs stay ahead of cloud templates in the saved list.
                    localTemplates.addAll(cloudTemplates);
                    templates.clear();
                    templates.addAll(localTemplates);
                    saveLocalData();
                }
                finishSyncPart(state);
            }
            @Override public void onError(String message) { state.fail("下载模板：" + message); finishSyncPart(state); }
        });
        // The task refresh is the third part; it reports through the Runnable and may record
        // failures in the same state.
        refreshCloudTasks(() -> finishSyncPart(state), state);
    }

    private void finishSyncPart(SyncState state) {
        state.finishedDownloads++;
        // Only the third report continues, so results from all three downloads are in place before
        // the UI updates.
        if (state.finishedDownloads < 3) return;
        syncing = false;
        if ("dashboard".equals(currentScreen)) showDashboard();
        // Background syncs finish silently; only user-started syncs get a toast or an error
        // summary.
        if (!state.userInitiated) return;
        if (state.failures == 0) {
            toast(state.uploadedProducts > 0 ? "同步完成，已上传 " + state.uploadedProducts + " 个商品" : "同步完成，手机与服务器数据已更新");
        } else {
            showError("部分同步失败", "已上传 " + state.uploadedProducts + " 个商品；" + state.failures + " 项失败。\n" + state.firstError);
        }
    }

    /**
     * For each local design, an exact type-code match (ignoring case) ends the search. Otherwise
     * the first cloud template with the same size label is kept. With no match the link is reset
     * to id 0 and an empty code.
     */
    private void linkLocalTemplates(List<TemplateModel> localTemplates, List<TemplateModel> cloudTemplates) {
        for (TemplateModel local : localTemplates) {
            TemplateModel chosen = null;
            for (TemplateModel cloud : cloudTemplates) {
                if (cloud.typeCode.equalsIgnoreCase(local.typeCode)) {
                    chosen = cloud;
                    break;
                }
                if (chosen == null && cloud.sizeLabel.equals(local.sizeLabel)) chosen = cloud;
            }
            local.cloudTemplateId = chosen == null ? 0 : chosen.cloudTemplateId;
            local.cloudTemplateCode = chosen == null ? "" : chosen.cloudTemplateCode;
        }
    }

    /**
     * Returns the template itself when it is already linked. Otherwise it searches cloud
     * templates, returning a type-code match at once and falling back to the first size match. It
     * returns null when neither exists.
     */
    private TemplateModel resolveCloudTemplate(TemplateModel selected) {
        if (selected == null) return null;
        if (selected.cloudTemplateId > 0) return selected;
        TemplateModel sizeMatch = null;
        for (TemplateModel candidate : templates) {
            // Local designs and unlinked entries cannot serve as a cloud target.
            if (candidate.cloudTemplateId <= 0 || candidate.localDesign) continue;
            if (candidate.typeCode.equalsIgnoreCase(selected.typeCode)) return candidate;
            if (sizeMatch == null && candidate.sizeLabel.equals(selected.sizeLabel)) sizeMatch = candidate;
        }
        return sizeMatch;
    }

    /**
     * At most one task is kept per ESL code, compared ignoring case. The loop runs backwards so
     * removals do not shift indexes still to be visited, and the newest task goes to the front.
     */
    private void upsertTask(TaskItem task) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (task.eslCode.equalsIgnoreCase(tasks.get(i).eslCode)) tasks.remove(i);
        }
        tasks.add(0, task);
    }

    // ESL 控制

    private void scanForBinding(EditText codeInput) {
        // When Bluetooth is merely switched off, this asks the system to enable it and returns;
        // the user has to start the scan again afterwards.
        if (!ble.isBluetoothAvailable()) { showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。"); return; }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        LinearLayout body = vertical();
        TextView status = text("正在扫描附近 ESL…", 13, muted, 0);
        body.addView(status, match(dp(40)));
        LinearLayout list = vertical();
        body.addView(list, matchWrap());
        // The dialog is built before scanning starts because the device buttons dismiss it. Both
        // the close button and dismissal stop the scan.
        AlertDialog dialog = dialogBuilder().setTitle("附近的 BLE ESL").setView(dialogWrap(body)).setNegativeButton("关闭",
                (item, id) -> ble.stopScan()).create();
        // Devices can be reported repeatedly during one scan, so entries are de-duplicated by
        // address.
        List<String> seen = new ArrayList<>();
        ble.startScan(new BleEslController.ScanListener() {
            @Override public void onScanState(boolean scanning) {
                if (!scanning && seen.isEmpty()) status.setText("未发现 ESL，请靠近设备后重试。");
            }
            @Override public void onDevice(BleEslController.DeviceInfo device) {
                if (seen.contains(device.address)) return;
                seen.add(device.address);
                Button item = pickerButton(device.code + "  ·  RSSI " + device.rssi);
                // Picking a device stores it in selectedDevice, copies its code into the given
                // field and ends the scan.
                item.setOnClickListener(v -> { selectedDevice = device; codeInput.setText(device.code); ble.stopScan(); dialog.dismiss(); });
                list.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
            }
            @Override public void onError(String message) { status.setText(message); }
        });
        dialog.setOnDismissListener(item -> ble.stopScan());
        dialog.show();
    }

    private void showScanDialogWithPermission() {
        // Creates a new field with an empty initial value to receive the picked code; the device
        // itself ends up in selectedDevice.
        withBlePermissions(() -> scanForBinding(field("设备编码", "")));
    }

    private void startBarcodeScan(BarcodeValueConsumer consumer) {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showError("相机不可用", "这台手机没有可用相机，无法扫描 ESL 条码。");
            return;
        }
        // Stored before launching so onActivityResult can hand the scanned value to the caller.
        pendingBarcodeConsumer = consumer;
        startActivityForResult(new Intent(this, BarcodeScanActivity.class)
                .putExtra("title", ui("将条码放入框内", "Place the barcode inside the frame"))
                .putExtra("com.dormevex.tagcloud.extra.UI_LANGUAGE", uiLanguage), REQUEST_BARCODE_SCAN);
    }

    private LocalEslDevice findLocalDevice(String code) {
        if (code == null || code.isBlank()) return null;
        for (LocalEslDevice device : localEslDevices) {
            // Matches on either the device code or its Bluetooth address, ignoring case.
            if (code.equalsIgnoreCase(device.code) || code.equalsIgnoreCase(device.address)) return device;
        }
        return null;
    }

    /**
     * Trims the value, upper-cases it with a fixed locale and strips a leading "WL". For example,
     * " wl00a1 " becomes "00A1". A bare "WL" is kept as is, and null becomes an empty string.
     */
    private static String normalizeEslCode(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US);
        if (normalized.startsWith("WL") && normalized.length() > 2) return normalized.substring(2);
        return normalized;
    }

    private Product productByCode(String code) {
        if (code == null) return null;
        for (Product product : products) {
            if (code.equalsIgnoreCase(product.code)) return product;
        }
        return null;
    }

    private TemplateModel templateById(String templateId) {
        if (templateId == null || templateId.isBlank()) return null;
        for (TemplateModel template : templates) {
            if (templateId.equals(template.id)) return template;
        }
        return null;
    }

    /**
     * Reports enabled whenever the answer is unavailable (no manager or an exception), so callers
     * then show the general hint instead of the location-specific one.
     */
    private boolean isLocationServiceEnabled() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager == null) return true;
            // Android P and later have a single switch; earlier versions count as enabled if
            // either the GPS or the network provider is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * The wording depends on whether location services are on, since they are checked first.
     */
    private String bleEmptyScanMessage() {
        if (!isLocationServiceEnabled()) {
            return ui(
                    "未扫描到附近 ESL，请在手机快捷开关中开启“定位/位置服务”及蓝牙后靠近价签重试。",
                    "No ESL found nearby. Turn on Location services and Bluetooth, move closer, and try again."
            );
        }
        return ui("未扫描到附近 ESL，请确认蓝牙和定位权限已开启并靠近价签后重试。", "No ESL found nearby. Verify Bluetooth and location access are enabled, move closer, and try again.");
    }

    /**
     * Checks permissions before the enabled state. If Bluetooth is off, this requests enabling and
     * drops onReady, so the user repeats the action.
     */
    private void ensureBluetoothReady(Runnable onReady) {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        withBlePermissions(() -> {
            if (!ble.isBluetoothEnabled()) {
                requestEnableBluetooth();
                return;
            }
            onReady.run();
        });
    }

    private void requestEnableBluetooth() {
        try {
            startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        } catch (SecurityException error) {
            showError("需要附近设备权限", "请允许蓝牙权限后，再打开蓝牙。");
        }
    }

    /**
     * Android S and later need the scan and connect permissions, with fine location also
     * requested; older versions need only fine location.
     */
    private void withBlePermissions(Runnable action) {
        String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : required) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) { action.run(); return; }
        // On S and later, once scan and connect are granted and location has been asked for
        // before, the action runs anyway. A refused location permission therefore does not block
        // BLE on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && preferences.getBoolean("ble_location_prompted", false)) {
            action.run();
            return;
        }
        // The flag is recorded before the dialog appears, so the fallback above applies from the
        // next call onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) preferences.edit().putBoolean("ble_location_prompted", true).apply();
        // Only one pending action is held; a second request before the result arrives replaces the
        // first.
        afterPermissionGranted = action;
        requestPermissions(missing.toArray(new String[0]), REQUEST_BLE_PERMISSIONS);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_BLE_PERMISSIONS) return;
        boolean granted;
        // On S and later, success is judged by the current scan and connect grants, ignoring the
        // location result. Older versions need every requested permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // An empty result array, as when the request is interrupted, counts as a denial.
            granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && afterPermissionGranted != null) {
            // The field is cleared before running, so an action that asks for permissions again
            // can store a new one.
            Runnable action = afterPermissionGranted;
            afterPermissionGranted = null;
            action.run();
        } else {
            // On denial, the pending action is discarded and the user is pointed to the app's
            // settings page.
            afterPermissionGranted = null;
            dialogBuilder().setTitle("需要附近设备权限")
                    .setMessage("TagHub 需要该权限扫描和连接蓝牙价签。")
                    .setPositiveButton("应用设置", (item, id) -> {
                        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settings.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(settings);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Barcode result: the consumer is taken and cleared first, so a cancelled or failed scan
        // never leaves a stale consumer behind.
        if (requestCode == REQUEST_BARCODE_SCAN) {
            BarcodeValueConsumer consumer = pendingBarcodeConsumer;
            pendingBarcodeConsumer = null;
            String value = data == null ? null : data.getStringExtra("barcode_value");
            if (resultCode == RESULT_OK && consumer != null) {
                if (value == null || value.trim().isBlank()) toast("未识别到有效条码");
                else consumer.onBarcode(value.trim());
            }
            return;
        }
        // Any other request is handled only as an image pick (REQUEST_TEMPLATE_IMAGE) while a
        // template document and editor are both open.
        if (requestCode != REQUEST_TEMPLATE_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null
                || cloudTemplateDocument == null || nativeTemplateEditor == null) return;
        Uri uri = data.getData();
        try {
            try {
                // A persistable grant is taken only when the returned intent offers read
                // permission.
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException ignored) {
                // Reading continues without a persisted grant.
            }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                Bitmap source = BitmapFactory.decodeStream(input);
                if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
                    showError("图片导入失败", "无法读取所选图片。");
                    return;
                }
                // The image is converted to the template's width and height, giving both a
                // dithered and a source data URL.
                TagHubImageCodec.Result raw = TagHubImageCodec.process(
                        source, cloudTemplateDocument.width, cloudTemplateDocument.height);
                CloudTemplateDocument.Element selected = nativeTemplateEditor.selected();
                // A selected image element is replaced in place; otherwise a new image element is
                // added.
                CloudTemplateDocument.Element element = selected != null && "image".equals(selected.type())
                        ? selected : cloudTemplateDocument.addImage(raw.ditherDataUrl, raw.pixelWidth, raw.pixelHeight);
                element.setImageAsset("", raw.ditherDataUrl, raw.sourceDataUrl,
                        raw.pixelWidth, raw.pixelHeight);
                nativeTemplateEditor.select(element);
                nativeTemplateEditor.invalidate();
                renderCloudTemplateTools();
                // The picked image is uploaded after the element has been updated and redrawn.
                uploadImageAssetToCloud(uri, raw, element);
                toast("图片已按模板尺寸转码并插入");
                source.recycle();
            }
        } catch (Exception error) {
            showError("图片导入失败", error.getMessage());
        }
    }

    /*
     * Builds every screen of the activity in code, with no layout resources. setShell and
     * setPageWithBottomAction each assemble a vertical root with an app bar, a scrolling content area
     * and the bottom navigation, then pass it to setSafeContentView, which pads it clear of the system
     * bars. Small factories (text, field, the button builders, round, clickableRound and the
     * layout-param helpers) give views a shared palette and rounded shapes; labels pass through t via
     * the Localized subclasses. uploadImageAssetToCloud posts a processed image through the cloud
     * client and, on success, copies the returned asset fields onto the template element and redraws
     * the editor. The page builders write selectedTab, systemBackAction and shellRoot.
     */
    /** Text view that localizes every text it is given. */
    private final class LocalizedTextView extends TextView {
        /**
         * An inner class, so the enclosing activity is the view's context.
         */
        LocalizedTextView() {
            super(MainActivity.this);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            // Spans are lost, because the text is converted with toString before it is passed to
            // t. Null is passed through unchanged instead of being converted.
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    /** Saves the processed image to the TagHub image library and links it to the template element. */
    private void uploadImageAssetToCloud(
            Uri sourceUri,
            TagHubImageCodec.Result processed,
            CloudTemplateDocument.Element imageElement) {
        // Both guards end the method silently: no request is sent and no toast is shown.
        if (!isTagHubSignedIn() || tagHubCloud == null) return;
        String filename = "Android ESL image";
        try {
            // Example: a last path segment of "photos/IMG_1.jpg" becomes "IMG_1.jpg" after the
            // slash cut. A null Uri or segment, or a blank result, keeps the default name.
            String raw = sourceUri == null || sourceUri.getLastPathSegment() == null
                    ? filename : sourceUri.getLastPathSegment();
            int slash = raw.lastIndexOf('/');
            if (slash >= 0) raw = raw.substring(slash + 1);
            if (!raw.isBlank()) filename = raw;
            // The dither name and the four colour names are fixed. The dimensions and data URLs
            // come unchanged from the processed result.
            JSONObject body = new JSONObject()
                    .put("name", filename)
                    .put("sourceDataUrl", processed.sourceDataUrl)
                    .put("ditherDataUrl", processed.ditherDataUrl)
                    .put("sourceWidth", processed.sourceWidth)
                    .put("sourceHeight", processed.sourceHeight)
                    .put("pixelWidth", processed.pixelWidth)
                    .put("pixelHeight", processed.pixelHeight)
                    .put("dither", "atkinson")
                    .put("colors", new JSONArray()
                            .put("White").put("Red").put("Black").put("Yellow"));
            // The outcome comes only through the callback. The template element already holds the
            // image locally, so both onError and a missing item leave it in place without an asset
            // id.
            tagHubCloud.post("/api/v1/images", tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override public void onSuccess(JSONObject json) {
                            // A success response without an "item" object is ignored, and no toast
                            // is shown.
                            JSONObject item = json.optJSONObject("item");
                            if (item == null) return;
                            // Each server field replaces the local value when present. The
                            // processed result fills in any field the response leaves out.
                            imageElement.setImageAsset(
                                    item.optString("id"),
                                    item.optString("dither_data_url", processed.ditherDataUrl),
                                    item.optString("source_data_url", processed.sourceDataUrl),
                                    item.optInt("pixel_width", processed.pixelWidth),
                                    item.optInt("pixel_height", processed.pixelHeight));
                            // Needed so the editor redraws with the asset data just written to the
                            // element.
                            nativeTemplateEditor.invalidate();
                            toast("图片已保存到图片空间");
                        }
                        @Override public void onError(String message) {
                            toast("图片已插入模板，但未能保存到图片空间");
                        }
                    });
        } catch (JSONException ignored) {
            toast("图片已插入模板，但图片空间保存失败");
        }
    }

    /** Preserve intentional padding while moving all content below system bars. */
    private void setSafeContentView(View view) {
        // The padding is read once, before the listener exists, so repeated inset dispatches add
        // to this baseline instead of piling onto padding added earlier.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, rawInsets) -> {
            int systemTop;
            int systemBottom;
            // API 30 and above read the typed system-bar insets. Older levels use the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = rawInsets.getInsets(WindowInsets.Type.systemBars());
                systemTop = bars.top;
                systemBottom = bars.bottom;
            } else {
                systemTop = rawInsets.getSystemWindowInsetTop();
                systemBottom = rawInsets.getSystemWindowInsetBottom();
            }

            // Only add the part of each system bar that actually overlaps the view.
            final int[] screenLocation = new int[2];
            target.getLocationOnScreen(screenLocation);
            // Example: screen height 2400, view top 0, height 2400 gives leadingExtra 0 and
            // trailingExtra 0, so the full bar heights are added. A view starting at y=120 with a
            // 63 px status bar gets 63−120, clamped to 0.
            final int leadingExtra = Math.max(0, screenLocation[1]);
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final int trailingExtra = Math.max(
                    0, screenHeight - screenLocation[1] - target.getHeight());

            target.setPadding(
                    left,
                    top + Math.max(0, systemTop - leadingExtra),
                    right,
                    bottom + Math.max(0, systemBottom - trailingExtra));
            // The insets are returned unconsumed, so child views still receive them.
            return rawInsets;
        });
        // The listener is attached before setContentView, and requestApplyInsets follows it, so
        // the first dispatch already runs the padding logic.
        setContentView(view);
        view.requestApplyInsets();
    }

    private void setShell(String title, View content, int tab) {
        selectedTab = tab;
        // Tab 0 has no back target; any other tab stores showDashboard.
        systemBackAction = tab == 0 ? null : this::showDashboard;
        LinearLayout root = vertical();
        shellRoot = root;
        root.setBackgroundColor(TH_CANVAS);
        root.setClipChildren(false);
        // A null back runnable makes the app bar show the logo instead of a back button.
        root.addView(appBar(title, null), match(dp(76)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, matchWrap());
        // Height 0 with weight 1 lets the scroll area take all the space between the app bar and
        // the navigation.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bottomNav(tab), match(dp(92)));
        setSafeContentView(root);
    }

    /**
     * Does not change selectedTab. The bottom navigation keeps highlighting the tab of the last
     * shell page, and the action button sits directly above it.
     */
    private void setPageWithBottomAction(String title, View content, Button action,
                                         Runnable back) {
        systemBackAction = back;
        LinearLayout root = vertical();
        root.setBackgroundColor(TH_CANVAS);
        root.setClipChildren(false);
        View appBar = appBar(title, back);
        appBar.setBackgroundColor(TH_CANVAS);
        root.addView(appBar, match(dp(76)));
        // A ScrollView passed in is used as is, changing only its padding clipping and overscroll
        // mode. Any other content is wrapped in a new ScrollView set up like the one in setShell.
        if (content instanceof ScrollView) {
            ((ScrollView) content).setClipToPadding(false);
            content.setOverScrollMode(View.OVER_SCROLL_NEVER);
            root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setClipChildren(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(content, matchWrap());
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        LinearLayout bottomArea = vertical();
        bottomArea.setClipChildren(false);
        bottomArea.setClipToPadding(false);
        bottomArea.setPadding(dp(14), dp(8), dp(14), dp(12));
        bottomArea.setBackgroundColor(TH_CANVAS);
        bottomArea.addView(action, match(dp(52)));
        bottomArea.addView(bottomNav(selectedTab), margin(matchWrap(), 0, 8, 0, 0));
        root.addView(bottomArea, matchWrap());
        setSafeContentView(root);
    }

    /**
     * With back null the left slot holds the logo; otherwise it holds a back button that runs
     * back. The empty 48-unit spacer on the right mirrors the left slot so the weighted heading
     * stays centred.
     */
    private View appBar(String title, Runnable back) {
        LinearLayout bar = horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), dp(8), dp(14), dp(4));
        bar.setBackgroundColor(TH_CANVAS);

        if (back != null) {
            ImageButton backButton = new ImageButton(this);
            backButton.setImageResource(R.drawable.ic_th_back);
            backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backButton.setColorFilter(ink);
            backButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            backButton.setBackground(clickableRound(Color.WHITE, 24, 1, Color.WHITE));
            backButton.setElevation(dp(1));
            backButton.setContentDescription(t("返回"));
            backButton.setOnClickListener(v -> back.run());
            bar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.taghub_app_mark);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setPadding(dp(6), dp(6), dp(6), dp(6));
            logo.setBackground(round(Color.WHITE, 24, 1, Color.WHITE));
            logo.setElevation(dp(1));
            bar.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }

        TextView heading = text(title, 20, ink, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(heading, new LinearLayout.LayoutParams(0, dp(56), 1));
        View spacer = new View(this);
        bar.addView(spacer, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return bar;
    }

    /**
     * current selects the highlighted item, from 0 to 2. Any other value highlights none and
     * leaves every icon ink.
     */
    private View bottomNav(int current) {
        LinearLayout wrapper = vertical();
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        wrapper.setPadding(dp(18), dp(4), dp(18), dp(14));
        wrapper.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout nav = horizontal();
        nav.setPadding(dp(4), dp(4), dp(4), dp(4));
        nav.setBackground(round(Color.WHITE, 32, 1, Color.WHITE));
        nav.setElevation(dp(4));
        String[] labels = { "工作台", "功能", "我的" };
        int[] icons = { R.drawable.ic_th_grid, R.drawable.ic_th_layers, R.drawable.ic_th_person };
        // labels, icons and actions are indexed together and must each hold the three entries the
        // loop bound expects.
        Runnable[] actions = { this::showDashboard, this::showFunctions, this::showProfile };
        for (int i = 0; i < 3; i++) {
            LinearLayout item = vertical();
            item.setGravity(Gravity.CENTER);
            // Only the current item gets the pale rounded background and gold icon and label.
            if (i == current) item.setBackground(round(Color.rgb(236, 236, 241), 28, 0, 0));

            ImageView icon = new ImageView(this);
            icon.setImageResource(icons[i]);
            icon.setColorFilter(i == current ? TH_GOLD : ink);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            item.addView(icon, new LinearLayout.LayoutParams(dp(25), dp(25)));

            TextView label = text(labels[i], 11, i == current ? TH_GOLD : ink,
                    i == current ? Typeface.BOLD : Typeface.NORMAL);
            label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(dp(78), dp(24)));
            // A per-iteration copy of i, because a lambda can capture only an effectively final
            // local.
            int tab = i;
            item.setOnClickListener(v -> actions[tab].run());
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        wrapper.addView(nav, match(dp(66)));
        return wrapper;
    }

    /**
     * A tappable card: a gold-tinted icon, a bold title of up to two lines, a muted subtitle of up
     * to three, and a chevron. The weighted labels column takes the width left between the icon
     * and the chevron.
     */
    private View actionRow(String title, String subtitle, int iconRes, Runnable action) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.setMinimumHeight(dp(104));
        row.setBackground(clickableRound(Color.WHITE, 18, 1, line));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(gold);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout labels = vertical();
        labels.setPadding(dp(12), 0, 0, 0);
        TextView heading = text(title, 17, ink, Typeface.BOLD);
        heading.setMaxLines(2);
        labels.addView(heading, matchWrap());
        TextView sub = text(subtitle, 13, muted, Typeface.NORMAL);
        sub.setMaxLines(3);
        labels.addView(sub, margin(matchWrap(), 0, 4, 0, 0));
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView chevron = new ImageView(this);
        chevron.setImageResource(android.R.drawable.ic_media_next);
        chevron.setColorFilter(muted);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(30)));

        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * The row stays clickable. It is only dimmed to 0.62 alpha and shows a toast instead of
     * running an action.
     */
    private View disabledRow(String title, String subtitle) {
        View row = actionRow(title, subtitle, android.R.drawable.ic_lock_idle_lock,
                () -> toast("当前功能不可用"));
        row.setAlpha(0.62f);
        return row;
    }

    /**
     * The title gets a fixed 90-wide column. The value takes the rest of the width, right-aligned
     * on one line and cut with an ellipsis.
     */
    private View infoRow(String title, String value) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(title, 14, ink, Typeface.NORMAL),
                new LinearLayout.LayoutParams(dp(90), dp(64)));
        TextView v = text(value, 13, muted, Typeface.NORMAL);
        v.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(v, new LinearLayout.LayoutParams(0, dp(64), 1));
        return row;
    }

    /**
     * Adds the label and input into one column and sets a minimum height of dp(82), even when the
     * label fits on one line.
     */
    private View formRow(String title, EditText input) {
        LinearLayout row = vertical();
        row.setPadding(0, dp(3), 0, dp(5));
        TextView label = text(title, 13, ink, Typeface.BOLD);
        label.setMaxLines(2);
        row.addView(label, matchWrap());
        row.addView(input, margin(match(dp(50)), 0, 4, 0, 0));
        row.setMinimumHeight(dp(82));
        return row;
    }

    /**
     * Same structure as labeledField, but with a taller label (31) and field (56), for any View
     * rather than only an EditText.
     */
    private View bindField(String label, View field) {
        LinearLayout wrapper = vertical();
        wrapper.addView(text(label, 13, ink, Typeface.BOLD), match(dp(31)));
        wrapper.addView(field, match(dp(56)));
        return wrapper;
    }

    private Button pickerButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(ink);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, line));
        return button;
    }

    private TextView sectionTitle(String value) {
        TextView heading = text(value, 21, ink, Typeface.BOLD);
        heading.setGravity(Gravity.BOTTOM);
        heading.setPadding(dp(2), 0, 0, dp(12));
        return heading;
    }

    private View emptyState(String title, String subtitle) {
        LinearLayout box = vertical();
        box.setGravity(Gravity.CENTER);
        box.addView(text(title, 16, ink, Typeface.BOLD), centered(dp(38)));
        TextView sub = text(subtitle, 12, muted, Typeface.NORMAL);
        sub.setGravity(Gravity.CENTER);
        box.addView(sub, centered(dp(52)));
        return box;
    }

    private View labeledField(String label, EditText field) {
        LinearLayout wrapper = vertical();
        wrapper.addView(text(label, 13, ink, Typeface.BOLD), match(dp(28)));
        wrapper.addView(field, match(dp(50)));
        return wrapper;
    }

    /**
     * The hint is passed to t here because a plain EditText does not do it; the initial value is
     * set as given. A null value becomes empty text.
     */
    private EditText field(String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(t(hint));
        field.setText(value == null ? "" : value);
        field.setTextSize(16);
        field.setIncludeFontPadding(false);
        field.setSingleLine(true);
        field.setPadding(dp(13), 0, dp(13), 0);
        field.setTextColor(ink);
        field.setHintTextColor(Color.rgb(145, 139, 128));
        field.setBackground(round(Color.WHITE, 14, 1, Color.rgb(215, 208, 196)));
        return field;
    }

    /**
     * Starts from the gold-on-obsidian state lists, so a disabled button shows grey text on a grey
     * fill with no change in calling code.
     */
    private Button primaryButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(obsidianButtonText());
        button.setIncludeFontPadding(false);
        button.setBackground(goldGradientBackground(16));
        return button;
    }

    /** Obsidian gradient with a gold border; darker when pressed, grey when disabled. */
    private Drawable goldGradientBackground(int radiusDp) {
        int goldBorder = Color.argb(120, 252, 199, 20);
        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { TH_OBSIDIAN, TH_OBSIDIAN_LIFT });
        normal.setCornerRadius(dp(radiusDp));
        normal.setStroke(Math.max(1, dp(1)), goldBorder);

        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { Color.rgb(8, 8, 12), Color.rgb(28, 28, 32) });
        pressed.setCornerRadius(dp(radiusDp));
        pressed.setStroke(Math.max(1, dp(1)), Color.argb(170, 252, 199, 20));

        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(Color.rgb(220, 220, 224));
        disabled.setCornerRadius(dp(radiusDp));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    /**
     * The states mirror the background: grey when disabled, light gold otherwise.
     */
    private ColorStateList obsidianButtonText() {
        return new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
                new int[] { Color.rgb(92, 92, 99), TH_GOLD_LIGHT });
    }

    /**
     * Keeps primaryButton's size, weight and font padding. A plain ink text colour replaces the
     * state list, so this variant does not grey its text when disabled.
     */
    private Button outlineButton(String label) {
        Button button = primaryButton(label);
        button.setTextColor(ink);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, gold));
        return button;
    }

    /**
     * Same reuse as outlineButton, with red text and a red border on white.
     */
    private Button destructiveOutlineButton(String label) {
        Button button = primaryButton(label);
        button.setTextColor(red);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, red));
        return button;
    }

    /**
     * TextView's setMinWidth/setMinHeight and View's setMinimumWidth/setMinimumHeight are separate
     * limits, and both pairs are cleared so the button can shrink to its text.
     */
    private Button compactButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setTextColor(ink);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(clickableRound(
                Color.WHITE, 12, 1, Color.rgb(245, 190, 82)));
        return button;
    }

    /**
     * Wider side padding than compactButton and centred text. The width is left to
     * inlinePillParams, which wraps content.
     */
    private Button inlinePill(String label) {
        Button button = compactButton(label);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * The start margin is set only for a positive value. Zero or a negative value leaves no
     * margin, for the first pill in a row.
     */
    private LinearLayout.LayoutParams inlinePillParams(int leftMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        if (leftMarginDp > 0) params.setMarginStart(dp(leftMarginDp));
        return params;
    }

    private View dialogWrap(View child) {
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(20), dp(10), dp(20), dp(4));
        wrap.addView(child, matchWrap());
        return wrap;
    }

    /**
     * Has no size of its own; the caller's layout params set its thickness.
     */
    private View divider() {
        View divider = new View(this);
        divider.setBackgroundColor(line);
        return divider;
    }

    /**
     * Built as a LocalizedTextView, so value passes through t as it is set. Font padding is
     * removed and line spacing raised by dp(1).
     */
    private TextView text(String value, int size, int color, int style) {
        TextView view = new LocalizedTextView();
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(1), 1);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * A stroke of 0 or less skips the border and leaves a plain filled shape.
     */
    private GradientDrawable round(int fill, int radius, int stroke, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke > 0) drawable.setStroke(dp(stroke), strokeColor);
        return drawable;
    }

    /**
     * The two colours run from the top-left corner to the bottom-right.
     */
    private GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { start, end });
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The mask uses the same radius, so the translucent dark ripple stays inside the rounded
     * corners of the content.
     */
    private RippleDrawable clickableRound(int fill, int radius, int stroke, int strokeColor) {
        GradientDrawable content = round(fill, radius, stroke, strokeColor);
        GradientDrawable mask = round(Color.WHITE, radius, 0, Color.TRANSPARENT);
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 17, 17, 17)), content, mask);
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams centered(int height) {
        LinearLayout.LayoutParams params = match(height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Width 0 with a weight shares the row's width. Only the left margin is set, and it passes
     * through dp.
     */
    private LinearLayout.LayoutParams weight(float value, int leftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value);
        params.setMargins(dp(leftMargin), 0, 0, 0);
        return params;
    }

    /**
     * Changes and returns the same params object, so it can wrap a helper call inline. The four
     * values pass through dp.
     */
    private LinearLayout.LayoutParams margin(LinearLayout.LayoutParams params, int left, int top, int right, int bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /*
     * Builds the parts of TagHub's main screen that other screens share, and keeps the activity's
     * local data lists in step with SharedPreferences. loadLocalData reads five JSON arrays into the
     * in-memory lists. It cleans them up: non-local templates, duplicate tasks and devices, old
     * portrait 4.2" NFC sizes and stale built-in templates. If anything changed, it writes them back
     * through saveLocalData. The UI helpers route every user-facing string through t or ui, using the
     * current uiLanguage. Back presses run systemBackAction when one is set.
     */
    /**
     * Converts dp to pixels and rounds to the nearest pixel; for example, 16 at density 2.75 gives
     * 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String t(String chinese) {
        return UiStrings.translate(chinese, uiLanguage);
    }

    /**
     * Picks between a translation and the given English text. "en" always gets the English. "zh"
     * always gets t's result. Any other language gets t's result only if it differs from the
     * Chinese input; otherwise it falls back to the English. For example, if uiLanguage is "fr"
     * and t gives back the Chinese text unchanged, the English is shown instead.
     */
    private String ui(String chinese, String english) {
        if (!"en".equals(uiLanguage)) {
            String translated = t(chinese);
            if (!translated.equals(chinese) || "zh".equals(uiLanguage)) {
                return translated;
            }
        }
        return english;
    }

    /**
     * Logo plus two text lines. onBrandSurface switches the border and text colours to white tones
     * for dark backgrounds, and to line and ink tones for light ones.
     */
    private View brandLockup(boolean onBrandSurface) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.taghub_app_mark);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setBackground(round(Color.BLACK, 12, 1, onBrandSurface ? Color.WHITE : line));
        row.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout words = vertical();
        words.setPadding(dp(10), 0, 0, 0);
        TextView title = text("TagHub", 22, onBrandSurface ? Color.WHITE : ink, Typeface.BOLD);
        words.addView(title, match(dp(28)));
        TextView subtitle = text(ui("独立 BLE + NFC 电子价签工作台", "Standalone BLE + NFC ESL workspace"), 9,
                onBrandSurface ? Color.rgb(224, 222, 216) : muted, Typeface.BOLD);
        subtitle.setLetterSpacing(0.035f);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setMaxLines(2);
        words.addView(subtitle, match(dp(26)));
        // Zero width with weight 1 makes the text column take whatever space is left beside the
        // 48dp logo.
        row.addView(words, new LinearLayout.LayoutParams(0, dp(56), 1));
        return row;
    }

    private View languageToggle(Runnable onChanged) {
        TextView view = new TextView(this);
        view.setText(languageName());
        view.setTextSize(13);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(Color.rgb(215, 155, 22));
        view.setGravity(Gravity.CENTER);
        view.setBackground(clickableRound(Color.rgb(255, 254, 252), 20, 1, line));
        view.setContentDescription(ui("\u5207\u6362\u754c\u9762\u8bed\u8a00", "Change interface language"));
        // Tapping opens the picker. onChanged is passed through so the caller can rebuild its
        // screen once a language is chosen.
        view.setOnClickListener(item -> showLanguagePicker(onChanged));
        return view;
    }

    private GradientDrawable loginGradient() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.rgb(5, 5, 5), Color.rgb(23, 21, 15), Color.rgb(54, 38, 7)
        });
    }

    /**
     * On the login screen the bars go dark and the visibility flags are cleared, so the system
     * icons draw light. Elsewhere the bars use soft and set the light flags, so the icons draw
     * dark.
     */
    private void setSystemBarsForLogin(boolean login) {
        Window window = getWindow();
        if (window == null) return;
        if (login) {
            window.setStatusBarColor(Color.rgb(5, 5, 5));
            window.setNavigationBarColor(Color.rgb(45, 33, 8));
            window.getDecorView().setSystemUiVisibility(0);
        } else {
            window.setStatusBarColor(soft);
            window.setNavigationBarColor(soft);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    private String languageName() {
        return UiStrings.languageName(uiLanguage);
    }

    /**
     * Arabic and Farsi lay the window out right to left; every other code is left to right.
     */
    private void applyLanguageDirection() {
        boolean rtl = "ar".equals(uiLanguage) || "fa".equals(uiLanguage);
        getWindow().getDecorView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * A missing, blank or placeholder saved host, in any of its three spellings (bare, http or
     * https), is replaced by a fixed default. The placeholder check ignores case and surrounding
     * space. Any other value is returned trimmed, with its original case.
     */
    private String defaultLoginHost() {
        String saved = preferences.getString("host", "");
        String normalizedSaved = saved == null ? "" : saved.trim().toLowerCase(Locale.US);
        if (normalizedSaved.isBlank()
                || normalizedSaved.equals("demo.vendor.example")
                || normalizedSaved.equals("http://demo.vendor.example")
                || normalizedSaved.equals("https://demo.vendor.example")) {
            return DEFAULT_SERVER;
        }
        return saved.trim();
    }

    private void showLanguagePicker(Runnable onChanged) {
        new AlertDialog.Builder(this)
                .setTitle(t("\u8bed\u8a00\u8bbe\u7f6e"))
                .setItems(UiStrings.languageNames(), (dialog, index) -> {
                    uiLanguage = UiStrings.LANGUAGE_CODES[index];
                    // Direction and the saved preference are updated before onChanged runs, so the
                    // rebuilt screen already sees the new language and layout direction.
                    applyLanguageDirection();
                    preferences.edit().putString("language", uiLanguage).apply();
                    onChanged.run();
                })
                .setNegativeButton(t("取消"), null)
                .show();
    }

    private LocalizedDialogBuilder dialogBuilder() {
        return new LocalizedDialogBuilder();
    }

    private void toast(String message) {
        Toast.makeText(this, t(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns a server or sign-in error message into text the user can read. Google, OAuth and
     * browser errors are passed through unchanged. Known error codes and Chinese phrases map to
     * fixed messages. Messages ending in an HTTP status are classified by their wording and
     * status. Anything else is reported as a network failure, and a null message is treated as
     * empty.
     */
    private String localizedAuthError(String message) {
        String text = message == null ? "" : message.trim();
        if (text.contains("Google OAuth error")
                || text.contains("Google token exchange failed")
                || text.contains("Unable to open browser")
                || text.contains("Google 拒绝了授权")) {
            return text;
        }
        if (text.contains("ACCOUNT_EXISTS_LINK_REQUIRED")
                || text.contains("OAUTH_EMAIL_EXISTS_LINK_REQUIRED")
                || text.contains("该邮箱已注册 TagHub 账号")) {
            return ui("\u8be5\u90ae\u7bb1\u5df2\u6ce8\u518c TagHub \u8d26\u53f7\uff0c\u8bf7\u5148\u7528\u539f\u65b9\u5f0f\u767b\u5f55\u540e\u5728\u201c\u6211\u7684\u201d\u4e2d\u7ed1\u5b9a\u6b64\u5feb\u6377\u767b\u5f55\u65b9\u5f0f\u3002",
                    "This email already has a TagHub account. Sign in with your existing method first, then link this provider in Account.");
        }
        if (text.contains("IDENTITY_BOUND_OTHER") || text.contains("已绑定到其他 TagHub 账号")) {
            return ui("\u8be5\u7b2c\u4e09\u65b9\u8d26\u53f7\u5df2\u7ed1\u5b9a\u5230\u5176\u4ed6 TagHub \u8d26\u53f7\u3002",
                    "This sign-in method is already linked to another TagHub account.");
        }
        if (text.contains("LAST_LOGIN_METHOD") || text.contains("无法解绑唯一的登录方式")) {
            return ui("\u65e0\u6cd5\u89e3\u7ed1\u552f\u4e00\u7684\u767b\u5f55\u65b9\u5f0f\uff0c\u8bf7\u5148\u7ed1\u5b9a\u5176\u4ed6\u65b9\u5f0f\u3002",
                    "You cannot unlink your only sign-in method. Link another method first.");
        }
        if (text.contains("已取消登录")) {
            return ui("\u5df2\u53d6\u6d88\u767b\u5f55\u3002", "Sign-in was canceled.");
        }
        if (text.contains("尚未配置 Google")) {
            return ui("\u5c1a\u672a\u914d\u7f6e Google \u5ba2\u6237\u7aef ID\u3002", "Google Client ID is not configured.");
        }
        if (text.contains("第三方登录回调验证失败")) {
            return ui("\u7b2c\u4e09\u65b9\u767b\u5f55\u56de\u8c03\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "OAuth callback verification failed. Please try again.");
        }
        if (text.contains("Google 登录换取令牌失败")) {
            return ui("Google \u767b\u5f55\u6362\u53d6\u4ee4\u724c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "Failed to exchange Google sign-in token. Please try again.");
        }
        // Matches a trailing "(HTTP nnn)", optionally preceded by a bracketed tag and followed by
        // a period. For example, "Bad code [x1] (HTTP 400)." gives status 400 and the detail "Bad
        // code".
        Matcher statusMatcher = Pattern
                .compile("(?:\\[[^\\]]+\\]\\s*)?\\(HTTP (\\d{3})\\)\\.?$").matcher(text);
        if (statusMatcher.find()) {
            int status = Integer.parseInt(statusMatcher.group(1));
            String detail = text.substring(0, statusMatcher.start()).trim();
            // The checks run in order and the first hit wins. A 401 always means a wrong email or
            // password, even when the detail mentions something else.
            if (detail.contains("邮箱或密码错误") || status == 401) return t("邮箱或密码错误");
            if (detail.contains("验证码")) return t("验证码错误或已过期");
            if (detail.contains("邮箱验证") || detail.contains("未验证")) return t("请先完成邮箱验证");
            if (detail.contains("已注册") || detail.contains("已存在") || status == 409) return t("该邮箱已注册");
            if (detail.contains("锁定") || detail.contains("禁用") || status == 423) return t("账号已被锁定，请稍后再试或联系管理员。");
            if (detail.contains("频繁") || status == 429) return t("尝试次数过多，请稍后再试。");
            if (detail.isEmpty() || detail.startsWith("TagHub account request failed")) return t("请求失败，请稍后重试。");
            // The server's own detail is shown as is in Chinese mode, or in other languages when
            // it contains no Han characters. Chinese detail shown under another language is
            // replaced by the generic failure text.
            return "zh".equals(uiLanguage) || !Pattern.compile("\\p{IsHan}").matcher(detail).find()
                    ? detail : t("请求失败，请稍后重试。");
        }
        return t("网络连接失败，请检查网络后重试。");
    }

    private void showError(String title, String message) {
        dialogBuilder().setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }

    private void updateEditorFont() {
        // Shows the price scale as a size out of 64; for example, priceScale 0.75 displays "48".
        if (editorFontValue != null) editorFontValue.setText(String.valueOf(Math.round(editingTemplate.priceScale * 64)));
    }

    private int pendingTaskCount() {
        int count = 0;
        // A task counts as pending while its status text does not contain 完成.
        for (TaskItem item : tasks) if (!item.status.contains("完成")) count++;
        return count;
    }

    /**
     * Rebuilds all five lists from preferences, clearing them first so repeated calls never
     * duplicate entries. A JSONException from any stored array ends parsing there. Lists not yet
     * reached stay empty and are then filled by the defaults further down.
     */
    private void loadLocalData() {
        products.clear();
        templates.clear();
        nfcTemplates.clear();
        tasks.clear();
        localEslDevices.clear();
        boolean templatesRewritten = false;
        boolean nfcTemplatesRewritten = false;
        boolean tasksRewritten = false;
        try {
            JSONArray savedProducts = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < savedProducts.length(); i++) {
                JSONObject item = savedProducts.optJSONObject(i);
                if (item != null) products.add(Product.fromLocal(item));
            }
            JSONArray savedTemplates = new JSONArray(preferences.getString("templates", "[]"));
            for (int i = 0; i < savedTemplates.length(); i++) {
                JSONObject item = savedTemplates.optJSONObject(i);
                if (item != null) templates.add(TemplateModel.fromJson(item.toString()));
            }
            // Runs before the built-in reconciliation below, so only designs loaded from storage
            // are filtered; bundled templates are added afterwards.
            templatesRewritten |= keepLocalTemplatesOnly();

            JSONArray savedNfcTemplates = new JSONArray(preferences.getString("nfc_templates", "[]"));
            for (int i = 0; i < savedNfcTemplates.length(); i++) {
                JSONObject item = savedNfcTemplates.optJSONObject(i);
                if (item != null) {
                    TemplateModel template = TemplateModel.fromJson(item.toString());
                    // Stored 4.2" NFC templates at 300x400 are turned into the 400x300 landscape
                    // form used by the starters. The flag makes sure the corrected size is saved.
                    if (isLegacyPortrait42NfcTemplate(template)) {
                        template.pixelWidth = 400;
                        template.pixelHeight = 300;
                        template.orientation = 0;
                        nfcTemplatesRewritten = true;
                    }
                    nfcTemplates.add(template);
                }
            }

            JSONArray savedTasks = new JSONArray(preferences.getString("tasks", "[]"));
            Map<String, TaskItem> tasksByCode = new LinkedHashMap<>();
            for (int i = 0; i < savedTasks.length(); i++) {
                JSONObject item = savedTasks.optJSONObject(i);
                if (item != null) {
                    TaskItem task = TaskItem.fromLocal(item);
                    String key = task.eslCode.toUpperCase(Locale.US);
                    // Tasks are keyed by their upper-cased eslCode, and the first task for a code
                    // wins. Later duplicates, blank codes and tasks with the 手机模板待同步 status are
                    // dropped, and the dropping triggers a rewrite.
                    if ("手机模板待同步".equals(task.status) || key.isBlank() || tasksByCode.containsKey(key)) {
                        tasksRewritten = true;
                        continue;
                    }
                    tasksByCode.put(key, task);
                }
            }
            tasks.addAll(tasksByCode.values());
            JSONArray savedDevices = new JSONArray(preferences.getString("ble_devices", "[]"));
            Map<String, LocalEslDevice> devicesByCode = new LinkedHashMap<>();
            for (int i = 0; i < savedDevices.length(); i++) {
                JSONObject item = savedDevices.optJSONObject(i);
                if (item != null) {
                    LocalEslDevice device = LocalEslDevice.fromJson(item);
                    // Devices are keyed by address, or by code when the address is blank. A later
                    // entry with the same key replaces the earlier one's value but keeps its
                    // position in the LinkedHashMap.
                    String key = device.address.isBlank() ? device.code : device.address;
                    if (!key.isBlank()) devicesByCode.put(key.toUpperCase(Locale.US), device);
                }
            }
            localEslDevices.addAll(devicesByCode.values());
        } catch (JSONException ignored) {
        }

        boolean removedSystemBle = false;
        boolean systemTemplatesChanged = false;
        // Walks backwards so that removing an item does not shift the indexes still to be visited.
        for (int i = templates.size() - 1; i >= 0; i--) {
            String id = templates.get(i).id;
            if (id != null && (id.startsWith("system-ble-builtin-") || id.startsWith("bundled-"))) {
                templates.remove(i);
                removedSystemBle = true;
                systemTemplatesChanged = true;
            }
        }
        // Each bundled template is matched to a local one by id or by tagHubTemplateId. A
        // non-blank bundled hash that differs from the local one replaces the local template. A
        // local template with no hash but an identical design just takes the bundled hash.
        // Templates with no match are appended.
        for (TemplateModel bundled : TagHubBuiltinTemplates.load(this)) {
            boolean exists = false;
            for (int i = 0; i < templates.size(); i++) {
                TemplateModel local = templates.get(i);
                if (bundled.id.equals(local.id) || bundled.id.equals(local.tagHubTemplateId)) {
                    exists = true;
                    if (!bundled.contentHash.isBlank() && !bundled.contentHash.equals(local.contentHash)) {
                        templates.set(i, bundled);
                        systemTemplatesChanged = true;
                    } else if (local.contentHash.isBlank() && bundled.designJson.equals(local.designJson)) {
                        local.contentHash = bundled.contentHash;
                        systemTemplatesChanged = true;
                    }
                    break;
                }
            }
            if (!exists) {
                templates.add(bundled);
                systemTemplatesChanged = true;
            }
        }
        // Guarantees at least one template, so callers can always find a first template to edit.
        if (templates.isEmpty()) {
            TemplateModel template = new TemplateModel();
            templates.add(template);
        }
        if (nfcTemplates.isEmpty()) nfcTemplates.addAll(createStarterNfcTemplates());
        // Preferences are rewritten only when loading changed something, so a clean load causes no
        // write.
        if (templatesRewritten || tasksRewritten || nfcTemplatesRewritten || removedSystemBle || systemTemplatesChanged) {
            saveLocalData();
        }
    }

    /**
     * Removes templates not marked localDesign and clears any cloud id or code on the rest. It
     * returns true when it changed anything, so the caller knows to save.
     */
    private boolean keepLocalTemplatesOnly() {
        boolean changed = false;
        for (int index = templates.size() - 1; index >= 0; index--) {
            TemplateModel template = templates.get(index);
            if (!template.localDesign) {
                templates.remove(index);
                changed = true;
            } else if (template.cloudTemplateId != 0 || !template.cloudTemplateCode.isBlank()) {
                // Local designs keep no cloud template binding.
                template.cloudTemplateId = 0;
                template.cloudTemplateCode = "";
                changed = true;
            }
        }
        return changed;
    }

    /**
     * All five keys go into one editor and are written with apply. If serializing any item throws
     * JSONException, none of the keys are written.
     */
    private void saveLocalData() {
        JSONArray savedProducts = new JSONArray();
        JSONArray savedTemplates = new JSONArray();
        JSONArray savedNfcTemplates = new JSONArray();
        JSONArray savedTasks = new JSONArray();
        JSONArray savedDevices = new JSONArray();
        try {
            for (Product product : products) savedProducts.put(product.toLocalJson());
            for (TemplateModel template : templates) savedTemplates.put(template.toJson());
            for (TemplateModel template : nfcTemplates) savedNfcTemplates.put(template.toJson());
            for (TaskItem task : tasks) savedTasks.put(task.toJson());
            for (LocalEslDevice device : localEslDevices) savedDevices.put(device.toJson());
            preferences.edit()
                    .putString("products", savedProducts.toString())
                    .putString("templates", savedTemplates.toString())
                    .putString("nfc_templates", savedNfcTemplates.toString())
                    .putString("tasks", savedTasks.toString())
                    .putString("ble_devices", savedDevices.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * The four arrays are parallel by index and must stay the same length. For example, index 3
     * gives the id "nfc-starter-nfc-42bwr" with a 400x300 size.
     */
    private List<TemplateModel> createStarterNfcTemplates() {
        String[] labels = {"2.13\"", "2.66\"", "2.9\"", "4.2\"", "5.83\"", "7.5\""};
        String[] types = {"NFC-213BWRY", "NFC-266BWRY", "NFC-29BWRY", "NFC-42BWR", "NFC-583BWR", "NFC-75BWR"};
        int[] widths = {128, 296, 128, 400, 480, 480};
        int[] heights = {250, 152, 296, 300, 648, 800};
        List<TemplateModel> starters = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            TemplateModel template = new TemplateModel();
            template.id = "nfc-starter-" + types[i].toLowerCase(Locale.US);
            template.templateName = labels[i] + " NFC " + t("本地模板");
            template.sizeLabel = labels[i];
            template.typeCode = types[i];
            template.pixelWidth = widths[i];
            template.pixelHeight = heights[i];
            // Defaults are independent local starter designs, never cloud bindings.
            template.cloudTemplateId = 0;
            template.cloudTemplateCode = "";
            template.localDesign = true;
            starters.add(template);
        }
        return starters;
    }

    /**
     * Matches the 4.2" size either by its label or by an NFC-42 type code, but only with the
     * portrait 300x400 pixel size. A null typeCode counts as empty.
     */
    private static boolean isLegacyPortrait42NfcTemplate(TemplateModel template) {
        String code = template.typeCode == null ? "" : template.typeCode.toUpperCase(Locale.US);
        return ("4.2\"".equals(template.sizeLabel) || code.contains("NFC-42"))
                && template.pixelWidth == 300
                && template.pixelHeight == 400;
    }

    private static String normalizeHost(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) value = "http://" + value;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * The first matching fragment wins, so the order of checks decides ambiguous codes. For
     * example, "BLE-29BWR" gives 2.9". An unmatched type returns the untranslated 其他.
     */
    private static String sizeFromType(String type) {
        if (type.contains("-15")) return "1.54\"";
        if (type.contains("-21")) return "2.13\"";
        if (type.contains("-26")) return "2.66\"";
        if (type.contains("-29")) return "2.9\"";
        if (type.contains("-35")) return "3.5\"";
        if (type.contains("-37")) return "3.7\"";
        if (type.contains("-42")) return "4.2\"";
        if (type.contains("-58")) return "5.83\"";
        if (type.contains("-75")) return "7.5\"";
        if (type.contains("-102")) return "10.2\"";
        return "其他";
    }

    /**
     * Formats to two decimals with a dot separator; for example, "3" gives "3.00". Unparsable
     * text, and null, which throws inside the try, give "0.00".
     */
    private static String money(String raw) {
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(raw.trim()));
        } catch (Exception ignored) {
            return "0.00";
        }
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    @Override
    public void onBackPressed() {
        handleSystemBack();
    }

    /**
     * The action is read into a local variable so that the instance being run is the one that was
     * checked, even if running it changes systemBackAction.
     */
    private void handleSystemBack() {
        Runnable action = systemBackAction;
        if (action != null) {
            action.run();
            return;
        }
        finish();
    }

    /*
     * Holds the screen's nested models and UI helpers, plus the lifecycle hooks that start and stop
     * its background work. Product and TaskItem each read and write three JSON shapes: server API
     * keys, local storage keys, and TagHub keys that accept either naming. The Localized widgets and
     * dialog builder pass every text they show through t. The activity owns a two-thread executor, a
     * main-thread Handler for periodic TagHub sync, and several clients and controllers. onResume
     * starts the periodic sync when signed in, onPause stops it and the NFC reader, and onDestroy
     * shuts everything down.
     */
    /**
     * A product row whose fields all default to "" and whose prices default to "0.00", so no field
     * is null on any creation path.
     */
    private static final class Product {
        String code = "";
        String name = "";
        String internalCode = "";
        String spec = "";
        String grade = "";
        String unit = "";
        String price = "0.00";
        String vipPrice = "0.00";
        String originalPrice = "0.00";
        String origin = "";
        String manufacturer = "";
        String image = "";
        String qrCode = "";
        String field1 = "";
        String field2 = "";
        String field3 = "";
        String field4 = "";
        String field5 = "";
        String field6 = "";
        String field7 = "";
        String field8 = "";
        String field9 = "";
        String field10 = "";
        String field11 = "";
        String field12 = "";
        String field13 = "";
        String field14 = "";
        String field15 = "";
        String field16 = "";
        /**
         * Set when the local copy has changes; every server and TagHub parse clears it.
         */
        boolean dirty;
        /**
         * Set when the record came from a server or TagHub parse; fromLocal reads it back from
         * storage and defaults to false.
         */
        boolean serverKnown;

        /**
         * Maps server keys (product_*) to fields, marks the result clean and known to the server,
         * and replaces blank prices with "0.00".
         */
        static Product fromServer(JSONObject item) {
            Product product = new Product();
            product.code = nullable(item, "product_code");
            product.name = nullable(item, "product_name");
            product.internalCode = nullable(item, "product_inner_code");
            // The inner code may arrive under either key; product_inner_code wins when it is not
            // blank.
            if (product.internalCode.isBlank()) product.internalCode = nullable(item, "inner_code");
            product.spec = nullable(item, "product_spec");
            product.grade = nullable(item, "product_grade");
            product.unit = nullable(item, "product_unit");
            product.price = nullable(item, "product_price");
            product.vipPrice = nullable(item, "product_vip_price");
            product.originalPrice = nullable(item, "product_origin_price");
            product.origin = nullable(item, "product_origin");
            product.manufacturer = nullable(item, "product_mfrs");
            product.image = nullable(item, "product_image");
            product.qrCode = nullable(item, "product_qrcode");
            product.field1 = nullable(item, "field1");
            product.field2 = nullable(item, "field2");
            product.field3 = nullable(item, "field3");
            product.field4 = nullable(item, "field4");
            product.field5 = nullable(item, "field5");
            product.field6 = nullable(item, "field6");
            product.field7 = nullable(item, "field7");
            product.field8 = nullable(item, "field8");
            product.field9 = nullable(item, "field9");
            product.field10 = nullable(item, "field10");
            product.field11 = nullable(item, "field11");
            product.field12 = nullable(item, "field12");
            product.field13 = nullable(item, "field13");
            product.field14 = nullable(item, "field14");
            product.field15 = nullable(item, "field15");
            product.field16 = nullable(item, "field16");
            product.dirty = false;
            product.serverKnown = true;
            // Unlike fromLocal, this turns a blank or JSON-null price into "0.00", so server rows
            // always carry a price string.
            if (product.price.isBlank()) product.price = "0.00";
            if (product.vipPrice.isBlank()) product.vipPrice = "0.00";
            if (product.originalPrice.isBlank()) product.originalPrice = "0.00";
            return product;
        }

        /**
         * Checks isNull first because org.json's optString turns a JSON null into the text "null"
         * instead of the fallback. This way both a missing key and a null value give "".
         */
        private static String nullable(JSONObject item, String key) {
            return item.isNull(key) ? "" : item.optString(key, "");
        }

        /**
         * Fills only blank fields in this server copy from the cached local copy. Server "" with
         * cached "a.png" keeps "a.png". Code, name, spec, unit, prices and origin are not merged,
         * so they always take the server value, even when it is blank. A null cache changes
         * nothing.
         */
        void keepUnavailableFields(Product cached) {
            if (cached == null) return;
            if (internalCode.isBlank()) internalCode = cached.internalCode;
            if (grade.isBlank()) grade = cached.grade;
            if (manufacturer.isBlank()) manufacturer = cached.manufacturer;
            if (image.isBlank()) image = cached.image;
            if (qrCode.isBlank()) qrCode = cached.qrCode;
            if (field1.isBlank()) field1 = cached.field1;
            if (field2.isBlank()) field2 = cached.field2;
            if (field3.isBlank()) field3 = cached.field3;
            if (field4.isBlank()) field4 = cached.field4;
            if (field5.isBlank()) field5 = cached.field5;
            if (field6.isBlank()) field6 = cached.field6;
            if (field7.isBlank()) field7 = cached.field7;
            if (field8.isBlank()) field8 = cached.field8;
            if (field9.isBlank()) field9 = cached.field9;
            if (field10.isBlank()) field10 = cached.field10;
            if (field11.isBlank()) field11 = cached.field11;
            if (field12.isBlank()) field12 = cached.field12;
            if (field13.isBlank()) field13 = cached.field13;
            if (field14.isBlank()) field14 = cached.field14;
            if (field15.isBlank()) field15 = cached.field15;
            if (field16.isBlank()) field16 = cached.field16;
        }

        /**
         * Local storage form. It uses the same keys fromLocal reads and keeps dirty and
         * serverKnown, which toServerJson leaves out.
         */
        JSONObject toLocalJson() throws JSONException {
            return new JSONObject()
                .put("code", code)
                .put("name", name)
                .put("internalCode", internalCode)
                .put("spec", spec)
                .put("grade", grade)
                .put("unit", unit)
                .put("price", price)
                .put("vipPrice", vipPrice)
                .put("originalPrice", originalPrice)
                .put("origin", origin)
                .put("manufacturer", manufacturer)
                .put("image", image)
                .put("qrCode", qrCode)
                .put("field1", field1)
                .put("field2", field2)
                .put("field3", field3)
                .put("field4", field4)
                .put("field5", field5)
                .put("field6", field6)
                .put("field7", field7)
                .put("field8", field8)
                .put("field9", field9)
                .put("field10", field10)
                .put("field11", field11)
                .put("field12", field12)
                .put("field13", field13)
                .put("field14", field14)
                .put("field15", field15)
                .put("field16", field16)
                .put("dirty", dirty)
                .put("serverKnown", serverKnown);
        }

        /**
         * Reverses toLocalJson. Missing text keys give "" and missing prices "0.00", but a stored
         * blank price stays blank.
         */
        static Product fromLocal(JSONObject item) {
            Product product = new Product();
            product.code = item.optString("code");
            product.name = item.optString("name");
            product.internalCode = item.optString("internalCode");
            product.spec = item.optString("spec");
            product.grade = item.optString("grade");
            product.unit = item.optString("unit");
            product.price = item.optString("price", "0.00");
            product.vipPrice = item.optString("vipPrice", "0.00");
            product.originalPrice = item.optString("originalPrice", "0.00");
            product.origin = item.optString("origin");
            product.manufacturer = item.optString("manufacturer");
            product.image = item.optString("image");
            product.qrCode = item.optString("qrCode");
            product.field1 = item.optString("field1");
            product.field2 = item.optString("field2");
            product.field3 = item.optString("field3");
            product.field4 = item.optString("field4");
            product.field5 = item.optString("field5");
            product.field6 = item.optString("field6");
            product.field7 = item.optString("field7");
            product.field8 = item.optString("field8");
            product.field9 = item.optString("field9");
            product.field10 = item.optString("field10");
            product.field11 = item.optString("field11");
            product.field12 = item.optString("field12");
            product.field13 = item.optString("field13");
            product.field14 = item.optString("field14");
            product.field15 = item.optString("field15");
            product.field16 = item.optString("field16");
            product.dirty = item.optBoolean("dirty", false);
            product.serverKnown = item.optBoolean("serverKnown", false);
            return product;
        }
        /**
         * Accepts either the local key or the server key for each field, local first. The fallback
         * applies only when the key is absent, so a present empty "code" stays empty.
         */
        static Product fromTagHub(JSONObject item) {
            Product p = new Product();
            // The nested optString is evaluated first and serves only as the fallback value.
            p.code = item.optString("code", item.optString("product_code"));
            // Without a name the product code is shown instead.
            p.name = item.optString("name", item.optString("product_name", p.code));
            p.internalCode = item.optString("internalCode", item.optString("product_inner_code"));
            p.spec = item.optString("spec", item.optString("product_spec"));
            p.grade = item.optString("grade", item.optString("product_grade"));
            p.unit = item.optString("unit", item.optString("product_unit"));
            // Prices fall back to "0.00" only when both keys are absent.
            p.price = item.optString("price", item.optString("product_price", "0.00"));
            p.vipPrice = item.optString("vipPrice", item.optString("product_vip_price", "0.00"));
            p.originalPrice = item.optString("originalPrice", item.optString("product_origin_price", "0.00"));
            p.origin = item.optString("origin", item.optString("product_origin"));
            p.manufacturer = item.optString("manufacturer", item.optString("product_mfrs"));
            p.image = item.optString("image", item.optString("product_image"));
            p.qrCode = item.optString("qrCode", item.optString("product_qrcode"));
            // The sixteen extra fields exist under one key name in both shapes; i runs 1..16 and
            // the switch routes each value to its field.
            for (int i = 1; i <= 16; i++) {
                String key = "field" + i;
                String v = item.optString(key, "");
                switch (i) {
                    case 1: p.field1=v; break; case 2: p.field2=v; break; case 3: p.field3=v; break; case 4: p.field4=v; break;
                    case 5: p.field5=v; break; case 6: p.field6=v; break; case 7: p.field7=v; break; case 8: p.field8=v; break;
                    case 9: p.field9=v; break; case 10: p.field10=v; break; case 11: p.field11=v; break; case 12: p.field12=v; break;
                    case 13: p.field13=v; break; case 14: p.field14=v; break; case 15: p.field15=v; break; case 16: p.field16=v; break;
                }
            }
            p.serverKnown = true; p.dirty = false;
            return p;
        }
        /**
         * Writes the server key names, the same ones fromServer reads, so a product survives the
         * round trip. The local-only flags are not sent.
         */
        JSONObject toServerJson() {
            JSONObject item = new JSONObject();
            try {
                item.put("product_code", code);
                item.put("product_name", name);
                item.put("product_inner_code", internalCode);
                item.put("product_spec", spec);
                item.put("product_grade", grade);
                item.put("product_unit", unit);
                item.put("product_price", price);
                item.put("product_vip_price", vipPrice);
                item.put("product_origin_price", originalPrice);
                item.put("product_origin", origin);
                item.put("product_mfrs", manufacturer);
                item.put("product_image", image);
                item.put("product_qrcode", qrCode);
                item.put("field1", field1); item.put("field2", field2); item.put("field3", field3); item.put("field4", field4);
                item.put("field5", field5); item.put("field6", field6); item.put("field7", field7); item.put("field8", field8);
                item.put("field9", field9); item.put("field10", field10); item.put("field11", field11); item.put("field12", field12);
                item.put("field13", field13); item.put("field14", field14); item.put("field15", field15); item.put("field16", field16);
            } catch (JSONException ignored) {}
            return item;
        }
    }

    /**
     * A binding task that links a label code to a product and template. The status is free text
     * and starts as the default pending text.
     */
    private static final class TaskItem {
        String eslCode = "";
        String productCode = "";
        String templateName = "";
        String templateId = "";
        String serverTaskId = "";
        String status = "待触发";


        /**
         * The label code comes from esl_code, or code when that is absent. Neither serverTaskId
         * nor templateId is set on this path.
         */
        static TaskItem fromServer(JSONObject item) {
            TaskItem task = new TaskItem();
            task.eslCode = item.optString("esl_code", item.optString("code"));
            task.productCode = item.optString("product_code");
            JSONArray products = item.optJSONArray("products");
            // When product_code is blank, the first entry of the products array supplies it, read
            // as product_code or else code. An empty array or a non-object first entry leaves it
            // blank.
            if (task.productCode.isBlank() && products != null && products.length() > 0) {
                JSONObject first = products.optJSONObject(0);
                if (first != null) {
                    task.productCode = first.optString("product_code", first.optString("code"));
                }
            }
            task.templateName = item.optString("template_name", item.optString("template"));
            // A missing or blank status_name both end as the default status text.
            task.status = item.optString("status_name", "待触发");
            if (task.status.isBlank()) task.status = "待触发";
            return task;
        }

        /**
         * Reads back exactly the keys toJson writes, with the default status when none is stored.
         */
        static TaskItem fromLocal(JSONObject item) {
            TaskItem task = new TaskItem();
            task.eslCode = item.optString("eslCode");
            task.productCode = item.optString("productCode");
            task.templateName = item.optString("templateName");
            task.templateId = item.optString("templateId");
            task.serverTaskId = item.optString("serverTaskId");
            task.status = item.optString("status", "待触发");
            return task;
        }
        /**
         * The task id comes from id, or task_id when that is absent. Here a missing status becomes
         * "pending" instead of the default text used by the other two parsers.
         */
        static TaskItem fromTagHub(JSONObject item) {
            TaskItem task = new TaskItem();
            task.serverTaskId = item.optString("id", item.optString("task_id"));
            task.eslCode = item.optString("esl_code", item.optString("code"));
            task.productCode = item.optString("product_code");
            task.templateName = item.optString("template_name");
            task.templateId = item.optString("template_id");
            task.status = item.optString("status", "pending");
            return task;
        }

        /**
         * Local storage form of a task; its keys match fromLocal.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("eslCode", eslCode)
                .put("productCode", productCode)
                .put("templateName", templateName)
                .put("templateId", templateId)
                .put("serverTaskId", serverTaskId)
                .put("status", status);
        }
    }

    /**
     * Runs the CharSequence forms of title, message, the two buttons and the item lists through t,
     * then returns this so calls can still be chained. Setters that are not overridden go straight
     * to the base builder.
     */
    private final class LocalizedDialogBuilder extends AlertDialog.Builder {
        LocalizedDialogBuilder() { super(MainActivity.this); }
        @Override public AlertDialog.Builder setTitle(CharSequence title) { super.setTitle(title == null ? null : t(title.toString())); return this; }
        @Override public AlertDialog.Builder setMessage(CharSequence message) { super.setMessage(message == null ? null : t(message.toString())); return this; }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence text, android.content.DialogInterface.OnClickListener listener) { super.setPositiveButton(text == null ? null : t(text.toString()), listener); return this; }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence text, android.content.DialogInterface.OnClickListener listener) { super.setNegativeButton(text == null ? null : t(text.toString()), listener); return this; }
        /**
         * Items are mapped one to one, so the index the listener receives still points at the
         * caller's original array.
         */
        @Override
        public AlertDialog.Builder setItems(CharSequence[] items, android.content.DialogInterface.OnClickListener listener) {
            super.setItems(translated(items), listener);
            return this;
        }
        @Override
        public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, android.content.DialogInterface.OnClickListener listener) {
            super.setSingleChoiceItems(translated(items), checkedItem, listener);
            return this;
        }

        /**
         * Returns a new array of the same length and order. A null array or a null entry passes
         * through as null.
         */
        private CharSequence[] translated(CharSequence[] items) {
            if (items == null) return null;
            CharSequence[] out = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = items[i] == null ? null : t(items[i].toString());
            }
            return out;
        }
    }

    /**
     * Periodic sync and NFC reading run only while the screen is in the foreground, and both stop
     * before the base class pauses.
     */
    @Override protected void onPause() {
        stopTagHubPeriodicSync();
        if (nfc != null) nfc.stopReader(this);
        super.onPause();
    }

    /**
     * Runs after super.onResume so the activity is fully resumed before sync restarts.
     */
    @Override protected void onResume() {
        super.onResume();
        // Coming back while the sign-in is still pending means no callback arrived, so the flag is
        // cleared and the pending attempt is cancelled.
        if (oauthInProgress && GoogleOAuthManager.isPending()) {
            oauthInProgress = false;
            GoogleOAuthManager.cancelPendingIfReturningWithoutCallback();
        }
        // Restarts the sync that onPause stopped, but only for a signed-in TagHub session.
        if (isTagHubSignedIn()) startTagHubPeriodicSync();
    }

    /**
     * Each client and controller may never have been created, hence the null checks before
     * shutting it down.
     */
    @Override protected void onDestroy() {
        stopTagHubPeriodicSync();
        // Passing null removes every pending callback and message on this handler, not only the
        // sync ones.
        tagHubSyncHandler.removeCallbacksAndMessages(null);
        backgroundExecutor.shutdownNow();
        if (api != null) api.shutdown();
        if (templateApi != null) templateApi.shutdown();
        if (tagHubApi != null) tagHubApi.shutdown();
        if (tagHubCloud != null) tagHubCloud.shutdown();
        if (ble != null) ble.close();
        if (nfc != null) nfc.shutdown(this);
        super.onDestroy();
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow$(e) so the compiler treats
        // the path as ended.
        throw (T) thrown;
    }
}
