/*
 * Builds the activity's screens in code: a product create/edit form, a BLE template list and an
 * NFC template list, each with size-filter chips, and the dialog that starts a new NFC template
 * from a starter size. Each show method records its screen name in currentScreen, builds a
 * vertical page, and hands it to setPageWithBottomAction with one bottom button and a back
 * handler. Products and NFC templates live in two in-memory lists that the form and the card
 * renderer read and change. Filter chips find the card list again through its view tag and rebuild
 * it for the chosen size.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;

/**
 * Holds the shared screen state and view helpers; the nested button and preview classes at the end
 * are used only by the chip and card builders here.
 */
public final class MainActivity extends Activity {
    /**
     * Ink colour for size chips: white text on an ink fill marks the selected chip, ink text on a
     * white fill marks the others.
     */
    private static final int TH_INK = Color.rgb(9, 9, 9);

    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);

    private final int muted = Color.rgb(87, 87, 87);
    private final int selected = Color.rgb(255, 247, 214);

    /**
     * May be null; showNfcTemplates checks for that before stopping the reader.
     */
    private NfcEslController nfc;
    /**
     * Starts as "login"; every show method here overwrites it before building its page.
     */
    private String currentScreen = "login";
    /**
     * Product form edits change entries of this list in place; new products go in at index 0.
     */
    private final List<Product> products = new ArrayList<>();
    /**
     * Source for the NFC card list; renderNfcTemplateCards reads it again on every filter change.
     */
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();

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
            product.dirty = false;
            product.serverKnown = false;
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
                TextView name = text(template.templateName, 15, navy, Typeface.BOLD);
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
     * Buttons whose text is always run through t before it is stored.
     */
    private final class LocalizedButton extends Button {
        LocalizedButton() {
            super(MainActivity.this);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    /**
     * A read-only editor view used as a thumbnail on template cards.
     */
    private static final class TemplatePreview extends NativeTemplateEditorView {
        TemplatePreview(Activity activity) {
            super(activity);
            // Disabled so the thumbnail is not edited in place.
            setEnabled(false);
        }

        /**
         * Shows the model through CloudTemplateDocument.fromLocal; if that throws JSONException,
         * the preview gets a null document and the card still builds.
         */
        void setModel(TemplateModel model) {
            try {
                setDocument(CloudTemplateDocument.fromLocal(model));
            } catch (JSONException e) {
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
}
