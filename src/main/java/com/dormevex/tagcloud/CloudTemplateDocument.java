/*
 * Holds one label template as two JSON objects: template metadata (code, name, type code, pixel
 * size) and a canvas description whose "objects" array is wrapped, in drawing order, as Element
 * instances. A document comes from a server response (fromResponse) or a local TemplateModel
 * (fromLocal). The add methods append elements with default geometry, and applyTemplateData fills
 * bound text from a model. Each Element edits its JSONObject directly, but changes to the list
 * itself (adds, deletes, reordering) reach the canvas JSON only when fabricJson rewrites
 * "objects".
 */
package com.dormevex.tagcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudTemplateDocument {
    final JSONObject template;
    final JSONObject fabric;
    final int width;
    final int height;
    final String code;
    final String name;
    final String typeCode;
    /**
     * Order is drawing order, bottom first; a workspace element at index 0 stays at the bottom
     * (see reorder).
     */
    final List<Element> elements = new ArrayList<>();

    /**
     * Missing sizes fall back to 384 by 184, and null entries in "objects" are skipped. Elements
     * keep references to the parsed objects, so editing an Element edits the canvas JSON it came
     * from.
     */
    private CloudTemplateDocument(JSONObject template, JSONObject fabric) {
        this.template = template;
        this.fabric = fabric;
        width = template.optInt("width", 384);
        height = template.optInt("height", 184);
        code = template.optString("code");
        name = template.optString("name", "Cloud template");
        typeCode = template.optString("type_code", "ESL-35BWRY");
        JSONArray array = fabric.optJSONArray("objects");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    elements.add(new Element(object));
                }
            }
        }
    }

    static CloudTemplateDocument fromResponse(JSONObject response) throws JSONException {
        // Re-parsing the text gives a separate object, so later edits never touch the caller's
        // response.
        JSONObject detail = new JSONObject(response.toString());
        // "json" may be a nested object or a JSON-encoded string; a missing or blank value gives
        // an empty white canvas.
        Object jsonValue = detail.opt("json");
        JSONObject fabric;
        if (jsonValue instanceof JSONObject) {
            fabric = new JSONObject(jsonValue.toString());
        } else if (jsonValue instanceof String && !((String) jsonValue).isBlank()) {
            fabric = new JSONObject((String) jsonValue);
        } else {
            fabric = new JSONObject()
                    .put("version", "5.3.0")
                    .put("objects", new JSONArray())
                    .put("background", "#ffffff");
        }
        return new CloudTemplateDocument(detail, fabric);
    }

    static CloudTemplateDocument fromLocal(TemplateModel model) throws JSONException {
        JSONObject template = new JSONObject()
                .put("code", model.id)
                .put("name", model.templateName)
                .put("type_code", model.typeCode)
                .put("width", model.pixelWidth)
                .put("height", model.pixelHeight);
        // A blank design gives an empty canvas, and the empty-elements check below then adds the
        // starter layout.
        JSONObject fabric = model.designJson == null || model.designJson.isBlank()
                ? new JSONObject().put("version", "5.3.0").put("objects", new JSONArray()).put("background", "#FFFFFF")
                : new JSONObject(model.designJson);
        CloudTemplateDocument document = new CloudTemplateDocument(template, fabric);
        if (document.elements.isEmpty()) {
            document.addStarterElements(model);
        }
        // This always runs, so bound elements in a stored design also show the model's current
        // values.
        document.applyTemplateData(model);
        return document;
    }

    String fabricJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Element element : elements) {
            array.put(element.json);
        }
        // Replaces "objects" on every call, mutating the shared canvas object, so deletions and
        // reordering done on the list show up in the output.
        fabric.put("objects", array);
        return fabric.toString();
    }

    String background() {
        return fabric.optString("background", "#FFFFFF");
    }

    void setBackground(String color) {
        try {
            // A JSONException is swallowed, leaving the background unchanged.
            fabric.put("background", color);
        } catch (JSONException ignored) {
        }
    }

    Element addText(String binding) {
        // The width is half the canvas but at least 90 (192 for the default 384). The text starts
        // as the sample for the binding until applyTemplateData runs.
        JSONObject json = baseObject("textbox", 18, 18, Math.max(90, width / 2), 24);
        try {
            json.put("fontFamily", "sans-serif");
            json.put("fontWeight", "normal");
            json.put("fontSize", 20);
            json.put("text", sampleForBinding(binding));
            json.put("textAlign", "left");
            json.put("lineHeight", 1.16);
            json.put("splitByGrapheme", true);
            json.put("minWidth", 20);
            json.put("bind", binding);
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    Element addPrice() {
        // Position and size are fractions of the canvas; on 384 by 184 this gives left 199.68, top
        // 77.28, size 115.2 by 55.2.
        JSONObject json = baseObject("hprice", width * 0.52, height * 0.42, width * 0.30, height * 0.30);
        try {
            json.put("text", "28.80");
            json.put("fontFamily1", "Impact");
            json.put("fontFamily2", "Impact");
            // fontSize1 is the main digit size and fontSize2 the smaller one, kept in step by
            // Element.setFontSize.
            json.put("fontSize1", 46);
            json.put("fontSize2", 20);
            json.put("prefix", "");
            json.put("suffix", "");
            json.put("dot", ".");
            json.put("decimal_size", 2);
            json.put("decimal_mode", "floor");
            json.put("bind", "#pp");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    Element addBarcode() {
        // The height is 17% of the canvas but at least 20; for 184 that is 31.28, also used as
        // barHeight.
        JSONObject json = baseObject("barcode", 16, height * 0.68, width * 0.46, Math.max(20, height * 0.17));
        try {
            json.put("text", "12345678");
            json.put("format", "CODE128");
            json.put("lineColor", "#000000");
            json.put("backgroundColor", "#FFFFFF");
            json.put("barWidth", 1.5);
            json.put("barHeight", Math.max(20, height * 0.17));
            json.put("bind", "#pc");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    Element addQrCode() {
        // The square side is 24% of the shorter canvas side, at least 34. For 384 by 184 it is
        // 44.16, so left = 384 − 44.16 − 14 = 325.84, a 14-pixel margin from the right and top.
        float target = Math.max(34, Math.min(width, height) * 0.24f);
        JSONObject json = baseObject("qrcode", width - target - 14, 14, target, target);
        try {
            json.put("text", "https://example.com");
            json.put("backgroundColor", "#FFFFFF");
            json.put("errorLevel", "L");
            json.put("qrVersion", 5);
            json.put("qrScale", 1);
            json.put("margin", 0);
            json.put("bind", "#pqr");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    Element addRectangle() {
        JSONObject json = baseObject("rect", width * 0.16, height * 0.16, Math.max(36, width * 0.28), Math.max(22, height * 0.18));
        try {
            json.put("fill", "#000000");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    Element addCircle() {
        // Width and height are equal, so the circle is round; for 184 high, 0.22 × 184 = 40.48.
        float target = Math.max(24, Math.min(width, height) * 0.22f);
        JSONObject json = baseObject("circle", width * 0.62, height * 0.16, target, target);
        try {
            json.put("fill", "#FF0000");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    /**
     * The image is fitted inside 42% of the canvas, keeping its aspect ratio, and centred.
     */
    Element addImage(String fileUrl, int imageWidth, int imageHeight) {
        float maxW = width * 0.42f;
        float maxH = height * 0.42f;
        // A non-positive image height is treated as a square image.
        float ratio = imageHeight <= 0 ? 1 : (float) imageWidth / imageHeight;
        float targetW = maxW;
        float targetH = targetW / Math.max(0.05f, ratio);
        // Example on 384 by 184 with an 800 by 400 image: box 161.28 by 77.28 and ratio 2 give
        // height 80.64, too tall, so height becomes 77.28 and width 154.56, at left 114.72, top
        // 53.36.
        if (targetH > maxH) {
            targetH = maxH;
            targetW = targetH * ratio;
        }
        JSONObject json = baseObject("image", (width - targetW) / 2, (height - targetH) / 2, targetW, targetH);
        try {
            json.put("src", fileUrl);
            json.put("bind", "#pim");
            json.put("objectFit", "contain");
        } catch (JSONException ignored) {
        }
        Element element = new Element(json);
        elements.add(element);
        return element;
    }

    /**
     * Each element is created at its default size, then moved and scaled to fractions of the
     * canvas. resizeTo changes scaleX and scaleY, not the stored width and height.
     */
    private void addStarterElements(TemplateModel model) {
        Element name = addText(model.nameBinding);
        name.moveTo(width * 0.08f, height * 0.07f);
        name.resizeTo(width * 0.84f, height * 0.20f);
        // For a 184-pixel canvas, round(27.6) gives 28, above the floor of 14.
        name.setFontSize(Math.max(14, Math.round(height * 0.15f)));
        name.setBold(true);

        Element spec = addText(model.specBinding);
        spec.moveTo(width * 0.08f, height * 0.30f);
        spec.resizeTo(width * 0.46f, height * 0.13f);
        spec.setFontSize(Math.max(10, Math.round(height * 0.075f)));

        Element price = addPrice();
        price.moveTo(width * 0.50f, height * 0.32f);
        price.resizeTo(width * 0.42f, height * 0.30f);
        // The low 24 bits of the int colour become six upper-case hex digits, so 0xFFFF0000 gives
        // "#FF0000" and alpha is dropped.
        price.setFill(String.format("#%06X", 0xFFFFFF & model.priceColor));

        Element code = addText(model.codeBinding);
        code.moveTo(width * 0.08f, height * 0.70f);
        code.resizeTo(width * 0.28f, height * 0.16f);
        code.setFontSize(Math.max(10, Math.round(height * 0.09f)));
        code.setBold(true);

        Element barcode = addBarcode();
        barcode.moveTo(width * 0.38f, height * 0.70f);
        barcode.resizeTo(width * 0.54f, height * 0.18f);
    }

    /**
     * Elements with no binding keep their content. Barcodes and QR codes get a value too, because
     * they also store it in "text".
     */
    void applyTemplateData(TemplateModel model) {
        for (Element element : elements) {
            String binding = element.binding();
            if (binding == null || binding.isBlank()) continue;
            if ("image".equals(element.type()) && "#pim".equals(binding)) {
                // Model images replace the source only when the asset id or the source is blank,
                // so an element holding both keeps its image.
                if (element.imageAssetId().isBlank() || element.imageSource().isBlank()) {
                    element.setImageSource(model.image);
                }
                continue;
            }
            element.setBoundText(valueForBinding(binding, model));
        }
    }

    /**
     * Tokens are substituted inside the binding, so a binding can mix several tokens with literal
     * text.
     */
    private static String valueForBinding(String binding, TemplateModel model) {
        if (binding == null || binding.isBlank()) return "";
        String resolved = binding;
        // Longer tokens come before their prefixes: "#pvp" and "#pop" before "#pp" and "#po", and
        // "#pim" before "#pi". Otherwise "#pop" would become the origin followed by "p".
        for (String token : new String[]{"#pvp", "#pop", "#pqr", "#pim", "#pn", "#pc", "#pi", "#ps", "#pg", "#pu", "#pp", "#po", "#pm", "#ec", "#kc"}) {
            resolved = resolved.replace(token, valueForToken(token, model));
        }
        // Going from the highest index down stops "#f1" from matching inside "#f12" before "#f12"
        // itself is replaced.
        for (int index = model.customFields.length - 1; index >= 0; index--) {
            resolved = resolved.replace("#f" + (index + 1), model.customFields[index] == null ? "" : model.customFields[index]);
        }
        // An unchanged string means no token matched, so the placeholder sample is shown instead.
        return resolved.equals(binding) ? sampleForBinding(binding) : resolved;
    }

    private static String valueForToken(String token, TemplateModel model) {
        if ("#pn".equals(token)) return model.name;
        if ("#pc".equals(token) || "#pi".equals(token)) return model.productCode;
        if ("#ps".equals(token)) return model.subtitle;
        if ("#pg".equals(token)) return model.grade;
        if ("#pu".equals(token)) return model.unit;
        if ("#pp".equals(token)) return model.price;
        if ("#pvp".equals(token)) return model.vipPrice;
        if ("#pop".equals(token)) return model.originalPrice;
        if ("#po".equals(token)) return model.origin;
        if ("#pm".equals(token)) return model.manufacturer;
        // With no QR value, QR codes and "#ec" fall back to the product code.
        if ("#pqr".equals(token) || "#ec".equals(token)) return model.qrCode.isBlank() ? model.productCode : model.qrCode;
        if ("#kc".equals(token)) return model.stock;
        if ("#pim".equals(token)) return model.image;
        return token;
    }

    void delete(Element element) {
        // The workspace element cannot be deleted. remove matches by reference, because Element
        // does not override equals.
        if (element != null && !element.isWorkspace()) elements.remove(element);
    }

    /**
     * The element is removed and then reinserted, so indexes below are positions in the shortened
     * list.
     */
    void reorder(Element element, String direction) {
        if (element == null || element.isWorkspace()) return;
        int index = elements.indexOf(element);
        if (index < 0) return;
        elements.remove(index);
        // The lowest allowed slot is 1 when a workspace sits at the bottom, so nothing is placed
        // beneath it.
        int min = elements.isEmpty() || !elements.get(0).isWorkspace() ? 0 : 1;
        int target = min;
        // Any direction other than front, back or up moves down one. Example: [ws, A, B, C] with B
        // down gives index 2, list [ws, A, C], target max(1, 1) = 1, result [ws, B, A, C].
        if ("front".equals(direction)) target = elements.size();
        else if ("back".equals(direction)) target = min;
        else if ("up".equals(direction)) target = Math.min(elements.size(), index + 1);
        else target = Math.max(min, index - 1);
        elements.add(target, element);
    }

    /**
     * These are the properties every new element shares; the add methods then override fill, text
     * and other fields.
     */
    private static JSONObject baseObject(String type, double x, double y, double w, double h) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", "5.3.0");
            json.put("originX", "left");
            json.put("originY", "top");
            json.put("left", x);
            json.put("top", y);
            json.put("width", w);
            json.put("height", h);
            json.put("fill", "#000000");
            json.put("stroke", JSONObject.NULL);
            json.put("strokeWidth", 0);
            json.put("scaleX", 1);
            json.put("scaleY", 1);
            json.put("angle", 0);
            json.put("flipX", false);
            json.put("flipY", false);
            json.put("opacity", 1);
            json.put("visible", true);
            json.put("backgroundColor", "");
            // A random id per element keeps ids distinct and never equal to "workspace".
            json.put("id", UUID.randomUUID().toString());
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Only exact single tokens get a specific sample; composite bindings give "Text" unless they
     * start with "#f".
     */
    static String sampleForBinding(String binding) {
        if ("#pn".equals(binding)) return "Product name";
        if ("#pc".equals(binding)) return "12345678";
        if ("#pi".equals(binding)) return "INNER-001";
        if ("#ps".equals(binding)) return "Specification";
        if ("#pg".equals(binding)) return "Grade A";
        if ("#pu".equals(binding)) return "unit";
        if ("#pp".equals(binding)) return "28.80";
        if ("#pvp".equals(binding)) return "24.80";
        if ("#pop".equals(binding)) return "32.00";
        if ("#po".equals(binding)) return "Origin";
        if ("#pm".equals(binding)) return "Manufacturer";
        if ("#pqr".equals(binding)) return "https://example.com";
        if ("#ec".equals(binding)) return "123456";
        if ("#kc".equals(binding)) return "100";
        if (binding != null && binding.startsWith("#f")) return "Custom";
        return "Text";
    }

    /**
     * Getters read from the wrapped object with defaults, and setters write into it, ignoring
     * JSONException.
     */
    static final class Element {
        final JSONObject json;

        Element(JSONObject json) {
            this.json = json;
        }

        String type() {
            return json.optString("type");
        }

        String id() {
            return json.optString("id");
        }

        String binding() {
            return json.optString("bind");
        }

        void setBinding(String bind) {
            try {
                json.put("bind", bind);
                if (isTextLike()) {
                    // Only text, textbox and price elements reset their text; barcodes and QR
                    // codes keep their old value until applyTemplateData runs.
                    json.put("text", CloudTemplateDocument.sampleForBinding(bind));
                }
            } catch (JSONException ignored) {
            }
        }

        void setBoundText(String value) {
            try {
                json.put("text", value == null ? "" : value);
            } catch (JSONException ignored) {
            }
        }

        void setImageSource(String value) {
            try {
                json.put("src", value == null ? "" : value);
            } catch (JSONException ignored) {
            }
        }

        /**
         * After this call the asset id is set, so applyTemplateData replaces the source only if
         * the source is blank.
         */
        void setImageAsset(String assetId, String src, String originalSrc, int imageWidth, int imageHeight) {
            try {
                json.put("assetId", assetId == null ? "" : assetId);
                json.put("src", src == null ? "" : src);
                json.put("originalSrc", originalSrc == null ? "" : originalSrc);
                json.put("imageWidth", imageWidth);
                json.put("imageHeight", imageHeight);
                json.put("objectFit", "contain");
            } catch (JSONException ignored) {
            }
        }

        String imageAssetId() {
            return json.optString("assetId", "");
        }

        String imageSource() {
            return json.optString("src", "");
        }

        void setText(String value) {
            try {
                // Clearing the binding makes applyTemplateData skip this element, so typed text is
                // not overwritten.
                json.put("bind", "");
                json.put("text", value == null ? "" : value.stripTrailing());
            } catch (JSONException ignored) {
            }
        }

        float left() { return (float) json.optDouble("left"); }
        float top() { return (float) json.optDouble("top"); }
        /**
         * The floor of 1 keeps resizeTo from dividing by zero, and missing sizes read as 20.
         */
        float baseWidth() { return Math.max(1, (float) json.optDouble("width", 20)); }
        float baseHeight() { return Math.max(1, (float) json.optDouble("height", 20)); }
        float scaleX() { return (float) json.optDouble("scaleX", 1); }
        float scaleY() { return (float) json.optDouble("scaleY", 1); }
        /**
         * The visible size is the stored size times the scale, so width 192 at scaleX 0.5 shows as
         * 96.
         */
        float actualWidth() { return baseWidth() * scaleX(); }
        float actualHeight() { return baseHeight() * scaleY(); }

        void moveTo(float x, float y) {
            try {
                json.put("left", x);
                json.put("top", y);
            } catch (JSONException ignored) {
            }
        }

        void resizeTo(float width, float height) {
            try {
                // The stored width and height stay fixed and only the scale changes, with a floor
                // of 0.05. Example: base width 192 resized to 322.56 gives scaleX 1.68.
                json.put("scaleX", Math.max(0.05f, width / baseWidth()));
                json.put("scaleY", Math.max(0.05f, height / baseHeight()));
            } catch (JSONException ignored) {
            }
        }

        void resizeWidthTo(float width) {
            // Keeps the current visible height while changing the width.
            resizeTo(width, actualHeight());
        }

        float angle() {
            return (float) json.optDouble("angle", 0);
        }

        void setAngle(float value) {
            // Java's % keeps the sign, so −30 stays −30 and becomes 330; 725 becomes 5.
            float normalized = value % 360f;
            if (normalized < 0) normalized += 360f;
            try {
                json.put("angle", normalized);
            } catch (JSONException ignored) {
            }
        }

        String textAlign() {
            String value = json.optString("textAlign", "left");
            // Any stored value other than center or right reads as left, matching what the setter
            // writes.
            return "center".equals(value) || "right".equals(value) ? value : "left";
        }

        void setTextAlign(String value) {
            try {
                json.put("textAlign", "center".equals(value) || "right".equals(value) ? value : "left");
            } catch (JSONException ignored) {
            }
        }

        int fontSize() {
            return "hprice".equals(type()) ? json.optInt("fontSize1", 46) : json.optInt("fontSize", 20);
        }

        void setFontSize(int size) {
            try {
                if ("hprice".equals(type())) {
                    json.put("fontSize1", size);
                    // The small size tracks about 43% of the main size with a floor of 10; 46
                    // gives round(19.78) = 20, the addPrice default.
                    json.put("fontSize2", Math.max(10, Math.round(size * 0.43f)));
                } else {
                    json.put("fontSize", size);
                }
            } catch (JSONException ignored) {
            }
        }

        void setBold(boolean bold) {
            try {
                json.put("fontWeight", bold ? "bold" : "normal");
            } catch (JSONException ignored) {
            }
        }

        boolean isBold() {
            return "bold".equalsIgnoreCase(json.optString("fontWeight"));
        }

        String fill() {
            return json.optString("fill", "#000000");
        }

        void setFill(String color) {
            try {
                json.put("fill", color);
                // Barcodes draw their bars with lineColor, so the fill colour is copied there.
                if ("barcode".equals(type())) json.put("lineColor", color);
            } catch (JSONException ignored) {
            }
        }

        String displayText() {
            String binding = binding();
            // The fallback applies only when the "text" key is absent.
            String fallback = binding.isBlank() ? "Text" : CloudTemplateDocument.sampleForBinding(binding);
            return json.optString("text", fallback);
        }

        boolean isWorkspace() {
            return "workspace".equals(id());
        }

        boolean isTextLike() {
            return "text".equals(type()) || "textbox".equals(type()) || "hprice".equals(type());
        }

        boolean isPlainText() {
            return "text".equals(type()) || "textbox".equals(type());
        }

        /**
         * Returns a fixed display label for each known type and the raw type string otherwise.
         */
        String label() {
            if ("hprice".equals(type())) return "价格";
            if ("barcode".equals(type())) return "条码";
            if ("qrcode".equals(type())) return "二维码";
            if ("textbox".equals(type()) || "text".equals(type())) return "文字";
            if ("image".equals(type())) return "图片";
            if ("rect".equals(type())) return "矩形";
            if ("circle".equals(type())) return "圆形";
            return type();
        }
    }
}
