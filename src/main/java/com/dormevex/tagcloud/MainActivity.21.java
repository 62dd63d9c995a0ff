/*
 * Builds the parts of TagHub's main screen that other screens share, and keeps the activity's
 * local data lists in step with SharedPreferences. loadLocalData reads five JSON arrays into the
 * in-memory lists. It cleans them up: non-local templates, duplicate tasks and devices, old
 * portrait 4.2" NFC sizes and stale built-in templates. If anything changed, it writes them back
 * through saveLocalData. The UI helpers route every user-facing string through t or ui, using the
 * current uiLanguage. Back presses run systemBackAction when one is set.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette shared by the view helpers: navy for text on light surfaces, line for borders, muted
     * for secondary text and soft for the non-login system bars.
     */
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int soft = Color.rgb(247, 245, 235);
    private SharedPreferences preferences;
    /**
     * Language code used by t, ui and the RTL check. The picker changes it and saves it under the
     * "language" preference key.
     */
    private String uiLanguage = "zh";
    /**
     * Set by the current screen when it wants to handle back itself. When it is null, back closes
     * the activity.
     */
    private Runnable systemBackAction;
    /**
     * These five lists are the in-memory copy of the preference keys products, templates,
     * nfc_templates, tasks and ble_devices. loadLocalData refills them and saveLocalData writes
     * them back as a whole.
     */
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();
    private TemplateModel editingTemplate;
    private TextView editorFontValue;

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
     * for dark backgrounds, and to line and navy tones for light ones.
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
        TextView title = text("TagHub", 22, onBrandSurface ? Color.WHITE : navy, Typeface.BOLD);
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
            return "203.0.113.10";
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

}
