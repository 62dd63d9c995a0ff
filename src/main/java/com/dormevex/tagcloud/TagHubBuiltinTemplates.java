/*
 * Builds the built-in template list from the app's assets. load reads a manifest, creates one
 * TemplateModel per listed design file with its SHA-256 content hash, and skips any entry that
 * fails. If a 640×384 ESL-75MBWRY template is present, load also adds an 800×480 variant whose
 * design JSON is rescaled by scaleDesignJson.
 */
package com.dormevex.tagcloud;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TagHubBuiltinTemplates {
    private static final String DIR = "taghub_builtin";
    static final String VARIANT_750_800X480_ID = "system-ble-std-750-800x480";

    /**
     * Never throws. A missing or unparsable manifest yields whatever was collected, usually an
     * empty list, and a bad item is skipped without affecting the others.
     */
    static List<TemplateModel> load(Context context) {
        List<TemplateModel> templates = new ArrayList<>();
        TemplateModel variantSource = null;
        try {
            JSONObject manifest = new JSONObject(new String(read(context, DIR + "/builtin-ble-manifest.json"),
                    StandardCharsets.UTF_8));
            JSONArray items = manifest.optJSONArray("items");
            if (items == null) {
                return templates;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    // A missing designFile or id key, or an unreadable asset, throws here and
                    // drops only this item.
                    byte[] json = read(context, DIR + "/" + item.getString("designFile"));
                    TemplateModel template = new TemplateModel();
                    template.id = item.getString("id");
                    template.tagHubTemplateId = template.id;
                    template.templateName = item.optString("name", template.id);
                    // Absent optional keys keep the TemplateModel's own defaults, since each
                    // current field value is passed as the fallback.
                    template.typeCode = item.optString("typeCode", template.typeCode);
                    template.sizeLabel = item.optString("sizeLabel", template.sizeLabel);
                    template.pixelWidth = item.optInt("pixelWidth", template.pixelWidth);
                    template.pixelHeight = item.optInt("pixelHeight", template.pixelHeight);
                    template.designJson = new String(json, StandardCharsets.UTF_8);
                    template.contentHash = sha256(json);
                    template.localDesign = true;
                    templates.add(template);
                    // When several templates match, the last one listed becomes the source for the
                    // variant.
                    if ("ESL-75MBWRY".equals(template.typeCode) && template.pixelWidth == 640 && template.pixelHeight == 384) {
                        variantSource = template;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        if (variantSource != null) {
            TemplateModel variant = new TemplateModel();
            variant.id = VARIANT_750_800X480_ID;
            // An empty tagHubTemplateId marks the variant as having no backend template of its
            // own, unlike the manifest items.
            variant.tagHubTemplateId = "";
            variant.templateName = "750-4M-BLE · ESL-75MBWRY · 800×480";
            variant.typeCode = variantSource.typeCode;
            variant.sizeLabel = "7.5\"";
            variant.pixelWidth = 800;
            variant.pixelHeight = 480;
            variant.orientation = 0;
            // Both factors are 1.25, so a left of 100 becomes 125.0 and a fontSize of 20 becomes
            // 25.0.
            variant.designJson = scaleDesignJson(variantSource.designJson, 800.0 / 640.0, 480.0 / 384.0);
            // The hash covers the rescaled JSON, so it differs from the source template's hash.
            variant.contentHash = sha256(variant.designJson.getBytes(StandardCharsets.UTF_8));
            variant.localDesign = true;
            templates.add(variant);
        }
        return templates;
    }

    /**
     * Scales only numeric geometry keys of each entry in the "objects" array. It returns the input
     * unchanged when there is nothing to scale, when the JSON is unparsable, or when the root has
     * no objects array. Null input becomes "{}".
     */
    static String scaleDesignJson(String designJson, double sx, double sy) {
        if (designJson == null || designJson.isBlank() || sx == 1.0 && sy == 1.0) {
            return designJson == null ? "{}" : designJson;
        }
        try {
            JSONObject root = new JSONObject(designJson);
            JSONArray objects = root.optJSONArray("objects");
            if (objects != null) {
                // Font sizes use the smaller factor so text cannot outgrow the tighter axis. With
                // sx 2 and sy 1.5, fonts scale by 1.5.
                double norm = Math.min(sx, sy);
                String[] hKeys = {"left", "width", "strokeWidth", "strokeDashOffset"};
                String[] vKeys = {"top", "height"};
                String[] tKeys = {"fontSize", "fontSize1", "fontSize2"};
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject obj = objects.optJSONObject(i);
                    if (obj == null) continue;
                    scaleKeys(obj, hKeys, sx);
                    scaleKeys(obj, vKeys, sy);
                    scaleKeys(obj, tKeys, norm);
                }
                return root.toString();
            }
        } catch (Exception ignored) {
        }
        return designJson;
    }

    /**
     * Rewrites the given keys on the object in place. Absent or non-numeric values are left alone,
     * and scaled values are stored as doubles even when they were integers.
     */
    private static void scaleKeys(JSONObject obj, String[] keys, double scale) {
        for (String key : keys) {
            Object val = obj.opt(key);
            if (val instanceof Number) {
                try {
                    obj.put(key, ((Number) val).doubleValue() * scale);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns 64 lower-case hex characters, or an empty string if hashing fails.
     */
    static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static byte[] read(Context context, String path) throws Exception {
        try (InputStream stream = context.getAssets().open(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            // Reads in 16 KiB chunks until the stream reports no more data. The asset stream is
            // closed by try-with-resources even on failure.
            while ((count = stream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
