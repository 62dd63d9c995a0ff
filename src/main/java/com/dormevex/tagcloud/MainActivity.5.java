/*
 * Pushes locally held products, task statuses, templates and device bindings to the TagHub cloud
 * through TagHubCloudClient callbacks. The bulk syncs walk a shared list by index, and each
 * callback starts the next index, so the next request is only sent once the previous one has
 * answered. onComplete runs when the index passes the end or when shouldStopTagHubSync asks to
 * stop. Per-device sync uploads the device, then the template, then the binding, and saves the
 * binding and task ids the server returns onto the device. Bulk errors are recorded and skipped,
 * while per-device errors are dropped.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private TagHubCloudClient tagHubCloud;

    /**
     * The bulk syncs read these lists by index across callbacks and re-check size at every step,
     * so items added or removed mid-sync shift which entries are visited.
     */
    private final List<Product> products = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * The stop check comes before the end check, so a stop request ends the chain at once.
     * Example: with three products where the second has a blank code, index 0 is posted, index 1
     * is skipped without a request, index 2 is posted, and index 3 runs onComplete.
     */
    private void syncTagHubProducts(int index, Runnable onComplete) {
        if (shouldStopTagHubSync()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (index >= products.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        Product product = products.get(index);
        if (product == null || product.code.isBlank()) {
            syncTagHubProducts(index + 1, onComplete);
            return;
        }
        tagHubCloud.post("/api/v1/products", tagHubToken(), product.toServerJson(),
                new TagHubCloudClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The flags change only on success, so a failed product keeps its previous
                        // serverKnown and dirty values.
                        product.serverKnown = true;
                        product.dirty = false;
                        syncTagHubProducts(index + 1, onComplete);
                    }

                    @Override
                    public void onError(String message) {
                        recordTagHubSyncError(message);
                        syncTagHubProducts(index + 1, onComplete);
                    }
                });
    }

    /**
     * Only tasks with a serverTaskId are patched, and each local status label is translated
     * through cloudTaskStatus before sending.
     */
    private void syncTagHubTaskStatuses(int index, Runnable onComplete) {
        if (shouldStopTagHubSync()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (index >= tasks.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        TaskItem task = tasks.get(index);
        if (task == null || task.serverTaskId.isBlank()) {
            syncTagHubTaskStatuses(index + 1, onComplete);
            return;
        }
        try {
            JSONObject body = new JSONObject().put("status", cloudTaskStatus(task.status));
            tagHubCloud.patch("/api/v1/tasks/" + task.serverTaskId, tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            syncTagHubTaskStatuses(index + 1, onComplete);
                        }

                        @Override
                        public void onError(String message) {
                            recordTagHubSyncError(message);
                            syncTagHubTaskStatuses(index + 1, onComplete);
                        }
                    });
        } catch (JSONException error) {
            // A body that cannot be built counts as a sync error, and the chain still moves on so
            // onComplete is always reached.
            recordTagHubSyncError("Unable to prepare a task sync request.");
            syncTagHubTaskStatuses(index + 1, onComplete);
        }
    }

    // Maps a local (Chinese or English) status label to the cloud's status value.
    private String cloudTaskStatus(String status) {
        // The checks run in order, so completed beats failed and failed beats processing. For
        // example, "processing failed" maps to "failed". Null or unmatched labels become
        // "pending", and the lowercasing leaves the Chinese markers unchanged.
        String value = status == null ? "" : status.toLowerCase(Locale.US);
        if (value.contains("完成") || value.contains("completed")) return "completed";
        if (value.contains("失败") || value.contains("错误") || value.contains("failed")) return "failed";
        if (value.contains("处理") || value.contains("processing")) return "processing";
        return "pending";
    }

    /**
     * This is fire-and-forget: the status is sent as given without mapping, the call is a no-op
     * when signed out or without a cloud task id, and both the outcome and JSON errors are
     * discarded.
     */
    private void syncTagHubTaskStatus(LocalEslDevice device, String status, String errorMessage) {
        if (device == null || device.cloudTaskId.isBlank() || !isTagHubSignedIn()) return;
        try {
            JSONObject body = new JSONObject().put("status", status);
            if (errorMessage != null && !errorMessage.isBlank()) {
                body.put("errorMessage", errorMessage);
            }
            tagHubCloud.patch("/api/v1/tasks/" + device.cloudTaskId, tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {}

                        @Override
                        public void onError(String message) {}
                    });
        } catch (JSONException ignored) {
        }
    }

    private void syncTemplateAndBinding(LocalEslDevice device, Product product, TemplateModel template) {
        if (!isTagHubSignedIn() || tagHubCloud == null) return;
        // The device is synced first so that the binding posted afterwards can use the device's
        // cloudId.
        syncDeviceToTagHub(device, () -> syncTemplateAndBindingAfterDevice(device, product, template));
    }

    private void syncTemplateAndBindingAfterDevice(LocalEslDevice device, Product product, TemplateModel template) {
        try {
            // Built-in templates already exist on the server; bind directly without uploading.
            if (!template.tagHubTemplateId.isBlank() && template.tagHubTemplateId.startsWith("system-")) {
                postTagHubBinding(device, product, template);
                return;
            }
            // When the template has no TagHub id, the local id is used. Transport is NFC if
            // typeCode starts with NFC in any case, otherwise BLE. A blank designJson is sent as
            // an empty object, but malformed JSON throws and ends this sync through the catch
            // below.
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
            tagHubCloud.post("/api/v1/templates", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item != null) {
                        // The server's id replaces the stored one. The binding is only posted when
                        // the response contains an item, so a success without one stops the chain
                        // silently.
                        template.tagHubTemplateId = item.optString("id", template.tagHubTemplateId);
                        postTagHubBinding(device, product, template);
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    private void postTagHubBinding(LocalEslDevice device, Product product, TemplateModel template) {
        try {
            // Transport is always BLE here, whatever transport the template upload used. The
            // taskId returned for this binding is what syncTagHubTaskStatus later patches.
            JSONObject body = new JSONObject()
                    .put("transport", "BLE")
                    .put("deviceId", device.cloudId)
                    .put("productCode", product.code)
                    .put("templateId", template.tagHubTemplateId)
                    .put("createTask", true);
            tagHubCloud.post("/api/v1/bindings", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The ids are taken from "item", or else from the first entry of "items".
                    // Top-level fields are only consulted for ids that are still blank, and each
                    // optString keeps the existing value when the key is absent.
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items != null ? items.optJSONObject(0) : null;
                    }
                    if (item != null) {
                        device.cloudBindingId = item.optString("bindingId", device.cloudBindingId);
                        device.cloudTaskId = item.optString("taskId", device.cloudTaskId);
                    }
                    if (device.cloudBindingId.isBlank()) {
                        device.cloudBindingId = response.optString("bindingId", device.cloudBindingId);
                    }
                    if (device.cloudTaskId.isBlank()) {
                        device.cloudTaskId = response.optString("taskId", device.cloudTaskId);
                    }
                    // The new ids are persisted even when none were found, so any earlier ids on
                    // the device are saved unchanged.
                    saveLocalData();
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Scans in list order and returns the first non-null device that is not bound, or null when
     * every device is bound or the list is empty.
     */
    private LocalEslDevice firstUnboundLocalDevice() {
        for (LocalEslDevice device : localEslDevices) {
            if (device != null && !device.isBound()) {
                return device;
            }
        }
        return null;
    }
}
