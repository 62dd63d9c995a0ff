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
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private MobileApiClient api;
    private CloudTemplateDocument cloudTemplateDocument;
    private boolean editingNfcTemplate;
    private TemplateModel editingTemplate;
    private TextView editorFontValue;
    private TemplateEditorView editorView;
    private NativeTemplateEditorView nativeTemplateEditor;
    private MobileApiClient.Session session;
    private CloudTemplateApiClient templateApi;
    /**
     * Near-black text colour used for primary labels such as the editor row titles.
     */
    private final int navy = Color.rgb(9, 9, 9);
    /**
     * Border colour shared by the white rounded panels and cards.
     */
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Holds a screen key; showBind sets it to "bind" before building its page.
     */
    private String currentScreen = "login";
    /**
     * These credentials stay in memory and are sent with every template API call, alongside
     * session.baseUrl.
     */
    private String loginUserName = "";
    private String loginPassword = "";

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
        // The chosen document comes back through onActivityResult, tagged with request code 1003.
        startActivityForResult(picker, 1003);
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
        font.addView(text("价格字号", 14, navy, 0),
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
        color.addView(text("价格颜色", 14, navy, 0),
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
        row.addView(text(label, 14, navy, 0),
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
}
