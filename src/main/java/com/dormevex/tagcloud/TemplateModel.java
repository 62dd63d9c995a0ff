/*
 * Holds one price-label template: product display values, sixteen custom fields, binding keys,
 * cloud identifiers and canvas layout. toJson writes every field under its own key, and fromJson
 * reads them back, keeping a field's default wherever its key is absent. copy chains the two to
 * build a separate model with its own custom-field array. When stored pixel sizes are missing or
 * not positive, fromJson calls applyTypeResolution, which picks a canvas size from the type code
 * and swaps it for orientation 1; aspectRatio then gives width over height.
 */
package com.dormevex.tagcloud;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Electronic price label template with its binding keys
 * (<code>#pn #ps #pu #pp #pc #pqr</code>) plus 16 custom fields.
 */
final class TemplateModel {
    String id = "local-35-default";
    String templateName = "3.5 inch price template";
    String sizeLabel = "3.5\"";
    String typeCode = "ESL-35BWRY";

    String name = "Product name";
    String subtitle = "Specification / unit";
    String productCode = "00000001";
    String price = "0.00";
    String internalCode = "";
    String grade = "";
    String unit = "unit";
    String vipPrice = "0.00";
    String originalPrice = "0.00";
    String origin = "";
    String manufacturer = "";
    String image = "";
    String qrCode = "";
    String stock = "";

    /**
     * A model made only by the constructor holds 16 nulls here; fromJson is what fills every slot
     * with an empty string.
     */
    String[] customFields = new String[16];

    String nameBinding = "#pn";
    String specBinding = "#ps";
    String unitBinding = "#pu";
    String codeBinding = "#pc";
    String barcodeBinding = "#pc";
    String qrBinding = "#pqr";
    String binding = "#pp";

    /** Cloud template id; 0 if unset. */
    int cloudTemplateId;
    String cloudTemplateCode = "";
    String tagHubTemplateId = "";
    /** Defaults to true for ids starting with "local-" when not stored. */
    boolean localDesign = true;
    /** Canvas size in pixels; derived from the type code when missing. */
    int pixelWidth = 384;
    int pixelHeight = 184;
    int orientation; // 1 swaps width and height
    int priceColor = 0xFFC90000;
    float priceX = 0.60f;
    float priceY = 0.43f;
    float priceScale = 1.0f;
    int alignment = 1;
    String designJson = "";
    String contentHash = "";

    /**
     * JSONObject.put rejects non-finite numbers, so a NaN or infinite priceX, priceY or priceScale
     * makes this throw, which copy turns into a default model.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("templateName", templateName);
        o.put("sizeLabel", sizeLabel);
        o.put("typeCode", typeCode);
        o.put("name", name);
        o.put("subtitle", subtitle);
        o.put("productCode", productCode);
        o.put("price", price);
        o.put("internalCode", internalCode);
        o.put("grade", grade);
        o.put("unit", unit);
        o.put("vipPrice", vipPrice);
        o.put("originalPrice", originalPrice);
        o.put("origin", origin);
        o.put("manufacturer", manufacturer);
        o.put("image", image);
        o.put("qrCode", qrCode);
        o.put("stock", stock);
        // Keys are one-based: index 0 is written as customField1 and index 15 as customField16,
        // matching what fromJson reads.
        for (int i = 0; i < customFields.length; i++) o.put("customField" + (i + 1), customFields[i]);
        o.put("nameBinding", nameBinding);
        o.put("specBinding", specBinding);
        o.put("unitBinding", unitBinding);
        o.put("codeBinding", codeBinding);
        o.put("barcodeBinding", barcodeBinding);
        o.put("qrBinding", qrBinding);
        o.put("binding", binding);
        o.put("cloudTemplateId", cloudTemplateId);
        o.put("cloudTemplateCode", cloudTemplateCode);
        o.put("tagHubTemplateId", tagHubTemplateId);
        o.put("localDesign", localDesign);
        o.put("pixelWidth", pixelWidth);
        o.put("pixelHeight", pixelHeight);
        o.put("orientation", orientation);
        o.put("priceColor", priceColor);
        o.put("priceX", priceX);
        o.put("priceY", priceY);
        o.put("priceScale", priceScale);
        o.put("alignment", alignment);
        o.put("designJson", designJson);
        o.put("contentHash", contentHash);
        return o;
    }

    /**
     * Never throws: null or blank input returns the defaults, and text that fails to parse is
     * caught below, also leaving the defaults.
     */
    static TemplateModel fromJson(String value) {
        TemplateModel m = new TemplateModel();
        // Filled before the blank check so that even the defaults-only result carries empty
        // strings rather than nulls.
        Arrays.fill(m.customFields, "");
        if (value == null || value.isBlank()) return m;
        try {
            JSONObject o = new JSONObject(value);
            m.id = o.optString("id", m.id);
            m.templateName = o.optString("templateName", m.templateName);
            m.sizeLabel = o.optString("sizeLabel", m.sizeLabel);
            m.typeCode = o.optString("typeCode", m.typeCode);
            m.name = o.optString("name", m.name);
            m.subtitle = o.optString("subtitle", m.subtitle);
            m.productCode = o.optString("productCode", m.productCode);
            m.price = o.optString("price", m.price);
            m.internalCode = o.optString("internalCode", m.internalCode);
            m.grade = o.optString("grade", m.grade);
            m.unit = o.optString("unit", m.unit);
            m.vipPrice = o.optString("vipPrice", m.vipPrice);
            m.originalPrice = o.optString("originalPrice", m.originalPrice);
            m.origin = o.optString("origin", m.origin);
            m.manufacturer = o.optString("manufacturer", m.manufacturer);
            m.image = o.optString("image", m.image);
            m.qrCode = o.optString("qrCode", m.qrCode);
            m.stock = o.optString("stock", m.stock);
            for (int i = 0; i < m.customFields.length; i++) {
                // A missing custom field becomes an empty string rather than keeping any earlier
                // value.
                m.customFields[i] = o.optString("customField" + (i + 1), "");
            }
            m.nameBinding = o.optString("nameBinding", m.nameBinding);
            m.specBinding = o.optString("specBinding", m.specBinding);
            m.unitBinding = o.optString("unitBinding", m.unitBinding);
            m.codeBinding = o.optString("codeBinding", m.codeBinding);
            m.barcodeBinding = o.optString("barcodeBinding", m.barcodeBinding);
            m.qrBinding = o.optString("qrBinding", m.qrBinding);
            m.binding = o.optString("binding", m.binding);
            m.cloudTemplateId = o.optInt("cloudTemplateId", m.cloudTemplateId);
            m.cloudTemplateCode = o.optString("cloudTemplateCode", m.cloudTemplateCode);
            m.tagHubTemplateId = o.optString("tagHubTemplateId", m.tagHubTemplateId);
            m.contentHash = o.optString("contentHash", "");
            // Reads after id on purpose, since the fallback depends on the id just loaded: a
            // stored id of local-7 with no localDesign key gives true, while c-12 gives false.
            m.localDesign = o.optBoolean("localDesign", m.id.startsWith("local-"));
            // Sizes default to 0 rather than the field defaults so that a missing size is detected
            // below; orientation is read before the check because applyTypeResolution swaps by it.
            m.pixelWidth = o.optInt("pixelWidth", 0);
            m.pixelHeight = o.optInt("pixelHeight", 0);
            m.orientation = o.optInt("orientation", 0);
            // If either side is invalid, both are replaced: width 400 with height 0 and type code
            // ESL-42 yields 400 by 300.
            if (m.pixelWidth <= 0 || m.pixelHeight <= 0) {
                m.applyTypeResolution();
            }
            m.priceColor = o.optInt("priceColor", m.priceColor);
            m.priceX = (float) o.optDouble("priceX", m.priceX);
            m.priceY = (float) o.optDouble("priceY", m.priceY);
            m.priceScale = (float) o.optDouble("priceScale", m.priceScale);
            m.alignment = o.optInt("alignment", m.alignment);
            m.designJson = o.optString("designJson", "");
        } catch (JSONException ignored) {
        }
        return m;
    }

    /**
     * The JSON round trip gives the copy a fresh customFields array; if serialization throws, a
     * plain constructor model is returned instead, with null custom fields.
     */
    TemplateModel copy() {
        try {
            return fromJson(toJson().toString());
        } catch (JSONException e) {
            return new TemplateModel();
        }
    }

    /**
     * Tests run in order and the first matching fragment wins, so a code holding both -15 and -35
     * gets 200 by 200. A null type code or one with no listed fragment falls back to 384 by 184.
     */
    void applyTypeResolution() {
        String code = typeCode == null ? "" : typeCode.toUpperCase(Locale.ROOT);
        if (code.contains("-15")) { pixelWidth = 200; pixelHeight = 200; }
        else if (code.contains("-21")) { pixelWidth = 250; pixelHeight = 128; }
        else if (code.contains("-26")) { pixelWidth = 296; pixelHeight = 152; }
        else if (code.contains("-29")) { pixelWidth = 296; pixelHeight = 128; }
        else if (code.contains("-35")) { pixelWidth = 384; pixelHeight = 184; }
        else if (code.contains("-37")) { pixelWidth = 416; pixelHeight = 240; }
        else if (code.contains("-42")) { pixelWidth = 400; pixelHeight = 300; }
        else if (code.contains("-58")) { pixelWidth = 648; pixelHeight = 480; }
        else if (code.contains("-75")) { pixelWidth = 640; pixelHeight = 384; }
        else if (code.contains("-102")) { pixelWidth = 960; pixelHeight = 640; }
        else { pixelWidth = 384; pixelHeight = 184; }
        // The swap follows the table, so orientation 1 turns ESL-29 into 128 by 296; stored sizes
        // that skip this method are never swapped.
        if (orientation == 1) {
            int t = pixelWidth;
            pixelWidth = pixelHeight;
            pixelHeight = t;
        }
    }

    /**
     * For 384 by 184 this gives about 2.087; a height of zero or less yields 1 to avoid dividing
     * by it.
     */
    float aspectRatio() {
        return pixelHeight <= 0 ? 1f : (float) pixelWidth / pixelHeight;
    }
}
