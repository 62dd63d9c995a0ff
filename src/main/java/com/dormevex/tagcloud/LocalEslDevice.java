/*
 * Local record of one electronic shelf label, merged from BLE scan results and cloud data and
 * persisted as JSON. update takes fresh scan fields, and updateFromCloud overlays cloud details.
 * toJson and fromJson round-trip every field, while fromTagHub builds a record from a cloud reply
 * whose keys differ. In both merges, blank incoming strings and non-positive numbers never
 * overwrite known values.
 */
package com.dormevex.tagcloud;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalEslDevice {
    String address = "";
    String code = "";
    String advertisedName = "";
    String advertisedPid = "";
    String advertisedVersion = "";
    /**
     * Signal strength from the latest scan; it is replaced on every update, even with zero.
     */
    int rssi;
    int batteryMillivolts;
    long lastSeen;
    String typeCode = "";
    String sizeLabel = "";
    int pixelWidth;
    int pixelHeight;
    String productCode = "";
    String templateId = "";
    /**
     * Default status until a binding or a cloud status replaces it.
     */
    String status = "未绑定";
    String cloudId = "";
    String cloudBindingId = "";
    String cloudTaskId = "";

    static LocalEslDevice from(BleEslController.DeviceInfo device) {
        LocalEslDevice local = new LocalEslDevice();
        local.update(device);
        return local;
    }

    /**
     * Non-blank scan strings replace stored ones, and blanks keep the old value. Battery changes
     * only on a positive reading, and lastSeen is stamped with the current time on every call.
     * Null input leaves the record unchanged.
     */
    void update(BleEslController.DeviceInfo device) {
        if (device == null) return;
        address = safe(device.address, address);
        code = safe(device.code, code);
        advertisedName = safe(device.advertisedName, advertisedName);
        advertisedPid = safe(device.advertisedPid, advertisedPid);
        advertisedVersion = safe(device.advertisedVersion, advertisedVersion);
        rssi = device.rssi;
        if (device.advertisedBatteryMillivolts > 0) {
            batteryMillivolts = device.advertisedBatteryMillivolts;
        }
        lastSeen = System.currentTimeMillis();
    }

    /**
     * Bound only when both a product code and a template ID are non-blank.
     */
    boolean isBound() {
        return !productCode.isBlank() && !templateId.isBlank();
    }

    /**
     * 尺寸 + 型号；都未知时返回待确认提示。
     */
    String modelDisplay() {
        // The text "null" or "undefined" counts as unknown, so sizeLabel "2.9" with typeCode
        // "null" shows just "2.9".
        String size = displayValue(sizeLabel);
        String type = displayValue(typeCode);
        if (!size.isEmpty() && !type.isEmpty()) {
            return size + " · " + type;
        }
        if (!size.isEmpty()) return size;
        if (!type.isEmpty()) return type;
        return "型号待确认（BLE 广播未携带分辨率）";
    }

    /**
     * Cloud values win where they are non-blank or positive, and local values are kept otherwise.
     * Name, version, rssi and the cloud IDs are left untouched, and lastSeen only moves forward.
     */
    void updateFromCloud(LocalEslDevice cloud) {
        if (cloud == null) return;
        address = safe(cloud.address, address);
        code = safe(cloud.code, code);
        advertisedPid = safe(cloud.advertisedPid, advertisedPid);
        typeCode = safe(cloud.typeCode, typeCode);
        sizeLabel = safe(cloud.sizeLabel, sizeLabel);
        if (cloud.pixelWidth > 0) pixelWidth = cloud.pixelWidth;
        if (cloud.pixelHeight > 0) pixelHeight = cloud.pixelHeight;
        if (cloud.batteryMillivolts > 0) batteryMillivolts = cloud.batteryMillivolts;
        if (cloud.productCode != null && !cloud.productCode.isBlank()) productCode = cloud.productCode;
        if (cloud.templateId != null && !cloud.templateId.isBlank()) templateId = cloud.templateId;
        if (cloud.status != null && !cloud.status.isBlank()) status = cloud.status;
        lastSeen = Math.max(lastSeen, cloud.lastSeen);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("address", address)
            .put("code", code)
            .put("advertisedName", advertisedName)
            .put("advertisedPid", advertisedPid)
            .put("advertisedVersion", advertisedVersion)
            .put("rssi", rssi)
            .put("batteryMillivolts", batteryMillivolts)
            .put("lastSeen", lastSeen)
            .put("typeCode", typeCode)
            .put("sizeLabel", sizeLabel)
            .put("pixelWidth", pixelWidth)
            .put("pixelHeight", pixelHeight)
            .put("productCode", productCode)
            .put("templateId", templateId)
            .put("status", status)
            .put("cloudId", cloudId)
            .put("cloudBindingId", cloudBindingId)
            .put("cloudTaskId", cloudTaskId);
    }

    /**
     * Missing keys become "" or 0, except status, which falls back to the default unbound text; a
     * record saved by toJson reads back with the same values.
     */
    static LocalEslDevice fromJson(JSONObject obj) {
        LocalEslDevice device = new LocalEslDevice();
        device.address = obj.optString("address");
        device.code = obj.optString("code");
        device.advertisedName = obj.optString("advertisedName");
        device.advertisedPid = obj.optString("advertisedPid");
        device.advertisedVersion = obj.optString("advertisedVersion");
        device.rssi = obj.optInt("rssi");
        device.batteryMillivolts = obj.optInt("batteryMillivolts");
        device.lastSeen = obj.optLong("lastSeen");
        device.typeCode = obj.optString("typeCode");
        device.sizeLabel = obj.optString("sizeLabel");
        device.pixelWidth = obj.optInt("pixelWidth");
        device.pixelHeight = obj.optInt("pixelHeight");
        device.productCode = obj.optString("productCode");
        device.templateId = obj.optString("templateId");
        device.status = obj.optString("status", "未绑定");
        device.cloudId = obj.optString("cloudId");
        device.cloudBindingId = obj.optString("cloudBindingId");
        device.cloudTaskId = obj.optString("cloudTaskId");
        return device;
    }

    /**
     * Each field tries the cloud key first and then a second key when the first is absent, e.g.
     * address from "ble_address", else "address"; the model code fills both advertisedPid and
     * typeCode.
     */
    static LocalEslDevice fromTagHub(JSONObject json) {
        LocalEslDevice device = new LocalEslDevice();
        device.cloudId = json.optString("id");
        device.address = json.optString("ble_address", json.optString("address"));
        device.code = json.optString("esl_code", json.optString("code"));
        device.advertisedPid = json.optString("model_code", json.optString("type_code"));
        device.typeCode = json.optString("model_code", json.optString("type_code"));
        device.sizeLabel = json.optString("size_label");
        device.pixelWidth = json.optInt("pixel_width");
        device.pixelHeight = json.optInt("pixel_height");
        device.batteryMillivolts = json.optInt("battery_mv");
        device.productCode = json.optString("product_code");
        device.templateId = json.optString("template_id");
        // Without a "status" key, a true "bound" flag selects one fallback status, and a false or
        // missing flag selects the other.
        device.status = json.optString("status", json.optBoolean("bound") ? "待刷新" : "已保存");
        // lastSeen is the time of parsing, not a time taken from the reply.
        device.lastSeen = System.currentTimeMillis();
        return device;
    }

    /**
     * Blank counts as missing, so whitespace never replaces a stored value.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String displayValue(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if ("null".equalsIgnoreCase(trimmed) || "undefined".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }
}
