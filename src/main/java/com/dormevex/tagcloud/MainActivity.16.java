/*
 * Builds the template-editing part of the activity. A canvas view displays a
 * CloudTemplateDocument, and rows of insert buttons add elements to that document and select them.
 * A tools panel below is thrown away and rebuilt from the selected element whenever the canvas
 * reports a selection or document change, and after most edits. The insert buttons act on the doc
 * argument, while the panel callbacks act on the cloudTemplateDocument field, so both must refer
 * to the same document. Image listing goes through tagHubCloud, which is used only when the user
 * is signed in.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Colour used for section labels and headings in the tools panel.
     */
    private final int navy = Color.rgb(9, 9, 9);
    /**
     * Border colour passed to round() for the tools panel background.
     */
    private final int line = Color.rgb(214, 209, 189);
    /**
     * Colour for secondary hint text under the canvas and the image section.
     */
    private final int muted = Color.rgb(87, 87, 87);

    /**
     * Client for the image-space listing; chooseCloudImageAsset refuses to run while it is null or
     * the user is signed out.
     */
    private TagHubCloudClient tagHubCloud;
    /**
     * Set by addNativeCanvasEditor; renderCloudTemplateTools does nothing until it is assigned.
     */
    private NativeTemplateEditorView nativeTemplateEditor;
    /**
     * Document the panel callbacks edit; its width and height bound the alignment and position
     * clamps, and default an image's pixel size.
     */
    private CloudTemplateDocument cloudTemplateDocument;
    /**
     * Container whose children are all removed and re-added on every renderCloudTemplateTools
     * call.
     */
    private LinearLayout cloudTemplateTools;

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
        backgroundRow.addView(text("背景色", 14, navy, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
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

        cloudTemplateTools.addView(text(element.label() + "元素", 16, navy, Typeface.BOLD), match(dp(36)));

        LinearLayout align = vertical();
        align.addView(text("画布对齐", 14, navy, Typeface.NORMAL), match(dp(30)));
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
        rotation.addView(text("旋转", 14, navy, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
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
            layer.addView(text("图层顺序", 14, navy, Typeface.NORMAL), match(dp(30)));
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
            textAlign.addView(text("文字对齐", 14, navy, Typeface.NORMAL), match(dp(30)));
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
            size.addView(text("字号", 14, navy, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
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
            TextView fontSize = text(String.valueOf(element.fontSize()), 14, navy, Typeface.BOLD);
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
        colors.addView(text("颜色", 14, navy, Typeface.NORMAL), new LinearLayout.LayoutParams(0, dp(50), 1));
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
     * oversized elements. Only the canvas is redrawn.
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

}
