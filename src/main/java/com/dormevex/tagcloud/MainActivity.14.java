/*
 * Builds the app's screens in code for editing local templates, writing a rendered template to an
 * NFC price tag, and sending a locally encoded image over Bluetooth. Each screen method sets
 * currentScreen, builds a scrolling page of cards, and hands it to setPageWithBottomAction with
 * one primary button and a back action. The template and product lists are shared by all screens.
 * Editing works on a copy of a template and writes it back only on save. Both transfer screens
 * render the chosen template, merged with an optional product, into pixels before the hardware
 * step starts.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;

/**
 * Screen state lives in fields and the shared template and product lists, so each show method
 * rebuilds its whole view tree from that state rather than reusing views.
 */
public final class MainActivity extends Activity {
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

    /**
     * Document being edited on the template editor screen; the save handler serializes this
     * object, not editingTemplate, so canvas edits reach the saved model only through it.
     */
    private CloudTemplateDocument cloudTemplateDocument;
    /**
     * Set when the editor is opened and not read by the code here; the save handler uses the
     * captured nfc argument instead.
     */
    private boolean editingNfcTemplate;
    private TemplateModel editingTemplate;
    /**
     * May be null; every use checks it before calling stopReader or startReader.
     */
    private NfcEslController nfc;
    private final int blue = Color.rgb(240, 173, 13);
    private final int blueDark = Color.rgb(31, 31, 31);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int selected = Color.rgb(255, 247, 214);
    /**
     * Two worker threads for jobs that must not block the UI thread, such as Bluetooth image
     * encoding.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    /**
     * Plain string key naming the visible screen; each show method overwrites it first.
     */
    private String currentScreen = "login";
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    /**
     * NFC templates are kept apart from the normal list, so saving an NFC template never touches
     * templates and the reverse.
     */
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();

    /**
     * The nfc flag chooses the list to save into and the screen title; the blue flag only chooses
     * where save and back return, showLocalBle instead of showTemplates, and it hides the colour
     * field of the same name inside this method.
     */
    private void openLocalTemplateEditor(TemplateModel model, boolean nfc, boolean blue) {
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
                13, blueDark, Typeface.BOLD), new LinearLayout.LayoutParams(0, dp(40), 1f));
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
            else if (blue) showLocalBle();
            else showTemplates();
        });
        // The back action uses the same rule as after saving: NFC goes to the NFC list, a
        // Bluetooth edit goes back to showLocalBle, and anything else goes to the template list.
        setPageWithBottomAction(nfc ? "NFC 模板编辑" : "模板编辑", scroll, save,
                nfc ? this::showNfcTemplates : blue ? this::showLocalBle : this::showTemplates);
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
        previewWrap.addView(text("写屏预览", 15, navy, Typeface.BOLD), match(dp(34)));
        previewWrap.addView(preview, centered(dp(210)));
        page.addView(previewWrap, margin(matchWrap(), 0, 14, 0, 0));

        LinearLayout progressCard = vertical();
        progressCard.setPadding(dp(16), dp(14), dp(16), dp(16));
        progressCard.setBackground(round(Color.WHITE, 18, 1, line));
        TextView status = text("准备就绪。开始后请将手机 NFC 区域持续贴近价签。", 14, navy, Typeface.BOLD);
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
        intro.setBackground(round(selected, 18, 1, blue));
        intro.addView(text("全尺寸蓝牙本地直刷", 16, navy, Typeface.BOLD), match(dp(30)));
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
        // Opens the editor with blue set, so saving or going back returns to this screen.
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
        previewWrap.addView(text("本地直刷预览", 15, navy, Typeface.BOLD), match(dp(34)));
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
}
