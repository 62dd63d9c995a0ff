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
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    // Read-only thumbnail of a template; ignores touches and clicks.
    private static final class TemplatePreview extends NativeTemplateEditorView {
        TemplatePreview(Activity activity) {
            super(activity);
            setEnabled(false);
        }

        /**
         * Converts the local model into a document for drawing; a model that fails JSON conversion
         * leaves the preview with a null document rather than throwing out of card construction.
         */
        void setModel(TemplateModel model) {
            try {
                setDocument(CloudTemplateDocument.fromLocal(model));
            } catch (JSONException ex) {
                setDocument(null);
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Holds a rendered frame as ARGB ints in row-major order: pixel (x, y) sits at index y * width
     * + x, so a 4×2 image has 8 entries and (1, 1) is index 5.
     */
    private static final class RenderedPixels {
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
     * request code 1002 and returns without scanning, so it must be called again once Bluetooth is
     * on.
     */
    private void showLocalBleScanner(byte[] pixels, String typeCode, int width, int height) {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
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
     * Holds the TagHub access and refresh tokens under the keys read and written in
     * syncTemplateToCloud.
     */
    private SharedPreferences preferences;
    private MobileApiClient.Session session;

    private String loginUserName = "";
    private String loginPassword = "";

    /**
     * Template lists rendered as cards; copyTemplate inserts new entries at the head of whichever
     * list matches the nfc flag.
     */
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();

    private TagHubApiClient tagHubApi;
    private CloudTemplateDocument cloudTemplateDocument;
    private BleEslController ble;

    private TagHubCloudClient tagHubCloud;
    private CloudTemplateApiClient templateApi;

    private final int navy = Color.rgb(9, 9, 9);
    /**
     * Same value as navy; used for the dark background of the unbind pill.
     */
    private static final int TH_INK = Color.rgb(9, 9, 9);
    private static final int TH_GOLD_LIGHT = Color.rgb(252, 199, 20);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    /**
     * Screen key for the current page; openCloudTemplateEditor sets it to "cloud-template-editor".
     */
    private String currentScreen = "login";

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
            TextView name = text(template.templateName, 15, navy, Typeface.BOLD);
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
        if (template == null || !isTagHubSignedIn() || tagHubCloud == null || template.tagHubTemplateId.startsWith("system-")) return;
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
            String[] sizes = new String[]{"1.5\"", "2.13\"", "2.66\"", "2.9\"", "3.5\"", "3.7\"", "4.2\"", "5.83\"", "7.5\""};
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
                + document.width + "×" + document.height, 13, navy, Typeface.BOLD), match(dp(34)));
        addNativeCanvasEditor(editor, document);
        Button save = primaryButton("保存并同步云端模板");
        // The save button itself is passed along so that saveNativeCloudTemplate has a reference
        // to it.
        save.setOnClickListener(view -> saveNativeCloudTemplate(template, save));
        setPageWithBottomAction("原生模板编辑", scroll, save, this::showTemplates);
    }
}
