/*
 * Keeps the app's local products, templates, tasks and ESL devices in step with the TagHub cloud
 * by pulling and merging remote data and by pushing local records. A main-thread Handler reruns
 * the sync every 30 seconds while signed in. Templates arrive either by comparing a manifest with
 * local hashes and fetching changed ones one at a time, or by paged listing that falls back to
 * single-item requests on timeout. Uploads run as chained callbacks: devices, then BLE templates,
 * NFC templates, products and task statuses, each step starting only after the previous one
 * finishes. All chains share tagHubSyncFirstError, and a recorded auth error makes the later steps
 * stop early.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Client that issues every cloud GET and POST below; its callbacks are what move each
     * recursive chain on to its next step.
     */
    private TagHubCloudClient tagHubCloud;

    /**
     * Only handleTagHubCloudSyncFailure is shown writing this flag, and it clears it.
     */
    private boolean tagHubSyncInFlight;

    // ==================== TagHub Cloud Sync ====================

    private final Handler tagHubSyncHandler = new Handler(Looper.getMainLooper());

    /**
     * The first sync error of a run, or the latest auth error, which always overrides it; blank
     * means no error yet. shouldStopTagHubSync reads it.
     */
    private String tagHubSyncFirstError = "";

    /**
     * Reposts itself after every run while signed in. Once signed out it runs one last time
     * without reposting, which ends the loop until startTagHubPeriodicSync schedules it again.
     */
    private final Runnable tagHubSyncTicker = new Runnable() {
        @Override
        public void run() {
            if (isTagHubSignedIn()) {
                syncTagHubCloud(false);
                // Reposts straight after starting the sync and does not wait for it, so the 30 s
                // spacing is counted from the start of each sync.
                tagHubSyncHandler.postDelayed(this, 30000L);
            }
        }
    };

    /**
     * Screen key; a failed sync redraws the profile screen only while this equals "profile".
     */
    private String currentScreen = "login";

    private final List<Product> products = new ArrayList<>();

    /**
     * BLE templates; mergeTagHubTemplates puts every item whose transport is not "NFC" here, and
     * vanished-template removal never leaves this list empty.
     */
    private final List<TemplateModel> templates = new ArrayList<>();

    /**
     * Templates whose cloud transport is "NFC"; findTemplateByTagHubId searches this list after
     * the BLE list.
     */
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();

    private final List<TaskItem> tasks = new ArrayList<>();

    /**
     * Besides being uploaded, the templateId of each device keeps that template from being pruned
     * as vanished.
     */
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Queues each manifest entry that is missing locally or differs from its local copy, downloads
     * the queue in order, then prunes vanished templates, reports skips, saves, and runs done
     * last.
     */
    private void applyTagHubTemplateManifest(
        String token,
        JSONArray manifest,
        boolean userInitiated,
        Runnable done
    ) {
        // Holds every valid remote id, changed or not, so unchanged templates are never seen as
        // vanished.
        Set<String> cloudTemplateIds = new HashSet<>();
        List<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject item = manifest.optJSONObject(i);
            if (item == null || item.optString("id").isBlank()) {
                continue;
            }
            String id = item.optString("id");
            cloudTemplateIds.add(id);
            TemplateModel local = findTemplateByTagHubId(id);
            // The hash is always compared, but name and size label only count when the manifest
            // gives them. Example: local hash "abc", manifest hash "abc", blank name and size →
            // not queued; a missing manifest hash reads as "" and queues any template whose local
            // hash differs from "".
            if (local == null
                || !item.optString("hash").equals(local.contentHash)
                || !item.optString("name").isBlank() && !item.optString("name").equals(local.templateName)
                || !item.optString("size_label").isBlank() && !item.optString("size_label").equals(local.sizeLabel)) {
                pending.add(item);
            }
        }
        Log.i("TagHubSync", "templates manifest: " + cloudTemplateIds.size()
            + " remote, " + pending.size() + " new/changed");
        List<String> skipped = new ArrayList<>();
        // Pruning uses the manifest ids, not the downloads, so it still runs when fetches fail or
        // the chain stops early.
        fetchTagHubTemplatesById(token, pending, 0, skipped, () -> {
            removeVanishedTagHubTemplates(cloudTemplateIds);
            reportSkippedTemplates(skipped);
            saveLocalData();
            done.run();
        });
    }

    /**
     * Downloads the queued entries one request at a time, recursing with index + 1 from each
     * callback. It ends when the index passes the list or an auth error has been recorded.
     */
    private void fetchTagHubTemplatesById(
        String token,
        List<JSONObject> pending,
        int index,
        List<String> skipped,
        Runnable done
    ) {
        if (index >= pending.size() || shouldStopTagHubSync()) {
            done.run();
            return;
        }
        JSONObject entry = pending.get(index);
        String id = entry.optString("id");
        String path;
        try {
            // URLEncoder encodes a space as '+', which is replaced with %20 for a path segment;
            // e.g. id "a b" gives "/api/v1/templates/a%20b".
            path = "/api/v1/templates/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20");
        } catch (Exception encodeError) {
            // If encoding throws, the raw id is used unchanged.
            path = "/api/v1/templates/" + id;
        }
        tagHubCloud.get(path, token, 20000, new TagHubCloudClient.DetailedCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The detail may be wrapped in "item" or be the whole response.
                JSONObject detail = response.optJSONObject("item");
                if (detail == null) {
                    detail = response;
                }
                JSONArray single = new JSONArray();
                single.put(detail);
                // Wrapping the detail in a one-element array reuses the list merge, which replaces
                // the local model with a new object.
                mergeTagHubTemplates(single);
                // Looked up again after the merge because the list now holds a new object.
                TemplateModel merged = findTemplateByTagHubId(id);
                if (merged != null) {
                    // Stamp the cloud hash so the next sync can skip unchanged templates.
                    merged.contentHash = entry.optString("hash");
                }
                fetchTagHubTemplatesById(token, pending, index + 1, skipped, done);
            }

            @Override
            public void onFailure(String message, boolean timedOut, int httpStatus) {
                // An auth failure ends the whole chain at once. The error is recorded so the other
                // chains stop too, and this id is not counted as skipped.
                if (isTagHubUnauthorized(message)) {
                    recordTagHubSyncError(message);
                    done.run();
                    return;
                }
                // Any other failure keeps the local copy, records the id for the toast, and moves
                // on to the next entry.
                skipped.add(id);
                Log.w("TagHubSync", "template " + id + " (" + entry.optString("name")
                        + ") download failed, kept local copy"
                        + (timedOut ? " [timeout]" : "") + (httpStatus > 0 ? " [HTTP " + httpStatus + "]" : ""));
                fetchTagHubTemplatesById(token, pending, index + 1, skipped, done);
            }
        });
    }

    /**
     * Pulls the full template list 12 at a time, moving the offset on by the number of items
     * actually returned.
     */
    private void syncTagHubTemplatesPaged(
        String token,
        boolean userInitiated,
        int offset,
        List<String> skipped,
        Runnable done
    ) {
        tagHubCloud.get(
            "/api/v1/templates?limit=12&offset=" + offset,
            token,
            new TagHubCloudClient.DetailedCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray page = response.optJSONArray("items");
                    mergeTagHubTemplates(page);
                    JSONObject pagination = response.optJSONObject("pagination");
                    // Stops when pagination is missing, hasMore is false, or the page is empty;
                    // the empty-page check keeps a server that sends hasMore with no items from
                    // looping on the same offset.
                    if (pagination != null
                        && pagination.optBoolean("hasMore", false)
                        && page != null
                        && page.length() > 0) {
                        syncTagHubTemplatesPaged(token, userInitiated, offset + page.length(), skipped, done);
                        return;
                    }
                    finishPagedTemplateSync(skipped, done);
                }

                @Override
                public void onFailure(String message, boolean timedOut, int httpStatus) {
                    // A timed-out page is retried as single-item requests covering its 12 offsets.
                    if (timedOut) {
                        Log.w("TagHubSync", "template page offset=" + offset
                                + " timed out; falling back to per-item fetch");
                        syncTagHubTemplateItems(token, userInitiated, offset,
                                offset + 12, skipped, done);
                        return;
                    }
                    // Any other failure ends the chain here without calling done; the failure
                    // handler decides what the user sees.
                    handleTagHubCloudSyncFailure(userInitiated, message);
                }
            }
        );
    }

    /**
     * Fetches offsets itemOffset up to but not including pageEnd one by one, then resumes paging
     * at pageEnd. Example: page offset 24 times out → items 24..35 are fetched singly, then paging
     * restarts at 36.
     */
    private void syncTagHubTemplateItems(
        String token,
        boolean userInitiated,
        int itemOffset,
        int pageEnd,
        List<String> skipped,
        Runnable done
    ) {
        if (itemOffset >= pageEnd) {
            syncTagHubTemplatesPaged(token, userInitiated, pageEnd, skipped, done);
            return;
        }
        tagHubCloud.get(
            "/api/v1/templates?limit=1&offset=" + itemOffset,
            token,
            20000,
            new TagHubCloudClient.DetailedCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray item = response.optJSONArray("items");
                    mergeTagHubTemplates(item);
                    JSONObject pagination = response.optJSONObject("pagination");
                    boolean hasMore = pagination != null && pagination.optBoolean("hasMore", false);
                    // Ends the whole sync early if the item is empty or the server reports no
                    // more; otherwise it moves to the next offset.
                    if (item != null && item.length() != 0 && hasMore) {
                        syncTagHubTemplateItems(token, userInitiated, itemOffset + 1, pageEnd, skipped, done);
                        return;
                    }
                    finishPagedTemplateSync(skipped, done);
                }

                @Override
                public void onFailure(String message, boolean timedOut, int httpStatus) {
                    // Non-timeout failures abort like the paged path does; a timeout skips only
                    // this offset, labelled "offset N" in the skipped list.
                    if (!timedOut) {
                        handleTagHubCloudSyncFailure(userInitiated, message);
                        return;
                    }
                    skipped.add("offset " + itemOffset);
                    Log.w("TagHubSync", "skipped template at offset=" + itemOffset + " [timeout]");
                    syncTagHubTemplateItems(token, userInitiated, itemOffset + 1, pageEnd, skipped, done);
                }
            }
        );
    }

    /**
     * Ends the paged path. Unlike the manifest path, it prunes no vanished templates.
     */
    private void finishPagedTemplateSync(List<String> skipped, Runnable done) {
        reportSkippedTemplates(skipped);
        saveLocalData();
        done.run();
    }

    /**
     * Nothing is shown for an empty list; otherwise a long toast with the count, in the UI
     * language chosen by ui.
     */
    private void reportSkippedTemplates(List<String> skipped) {
        if (skipped.isEmpty()) {
            return;
        }
        Log.w("TagHubSync", "templates skipped: " + skipped);
        Toast.makeText(
            this,
            ui(skipped.size() + " 个模板下载失败，已跳过",
                skipped.size() + " template(s) failed to download and were skipped"),
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Linear search, BLE list first; the first template with a matching cloud id wins, else null.
     */
    private TemplateModel findTemplateByTagHubId(String tagHubId) {
        for (TemplateModel template : templates) {
            if (tagHubId.equals(template.tagHubTemplateId)) {
                return template;
            }
        }
        for (TemplateModel template : nfcTemplates) {
            if (tagHubId.equals(template.tagHubTemplateId)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Deletes local templates whose cloud id is no longer in the cloud listing, except templates
     * with no cloud id, built-ins the cloud did not serve, and templates still bound to a device
     * or task.
     */
    private void removeVanishedTagHubTemplates(Set<String> cloudTemplateIds) {
        if (cloudTemplateIds == null || cloudTemplateIds.isEmpty()) {
            // An empty cloud listing never wipes the local library.
            return;
        }
        // True if any remote id has the "system-" prefix, meaning the cloud lists built-ins in
        // this set.
        boolean cloudProvidedBuiltins = false;
        for (String remoteId : cloudTemplateIds) {
            if (remoteId != null && remoteId.startsWith("system-")) {
                cloudProvidedBuiltins = true;
                break;
            }
        }
        // Collects template references from devices and tasks; each template is checked against
        // both its local id and its cloud id.
        Set<String> referenced = new HashSet<>();
        for (LocalEslDevice device : localEslDevices) {
            if (device != null && device.templateId != null) {
                referenced.add(device.templateId);
            }
        }
        for (TaskItem task : tasks) {
            if (task != null && task.templateId != null) {
                referenced.add(task.templateId);
            }
        }
        List<String> removed = new ArrayList<>();
        // Iterator.remove allows deleting while looping over each list without a
        // ConcurrentModificationException.
        for (List<TemplateModel> group : Arrays.asList(templates, nfcTemplates)) {
            Iterator<TemplateModel> iterator = group.iterator();
            while (iterator.hasNext()) {
                TemplateModel template = iterator.next();
                // Templates with a blank cloud id are local-only and are never pruned.
                if (template == null || template.tagHubTemplateId.isBlank()) {
                    continue;
                }
                if (cloudTemplateIds.contains(template.tagHubTemplateId)) {
                    continue;
                }
                // Vanished built-ins are only pruned when the cloud explicitly
                // serves system templates.
                if (template.tagHubTemplateId.startsWith("system-")
                        && !cloudProvidedBuiltins) {
                    continue;
                }
                if (referenced.contains(template.id)
                        || referenced.contains(template.tagHubTemplateId)) {
                    // Never delete a template still used by a device or task.
                    Log.i("TagHubSync", "kept vanished template " + template.tagHubTemplateId
                            + " (still bound)");
                    continue;
                }
                removed.add(template.tagHubTemplateId);
                iterator.remove();
            }
        }
        // A default template is added when the BLE list ends up empty; the NFC list may stay
        // empty.
        if (templates.isEmpty()) {
            templates.add(new TemplateModel());
        }
        if (!removed.isEmpty()) {
            Log.i("TagHubSync", "removed templates no longer in cloud: " + removed);
        }
    }

    /**
     * Lowercases the message and looks for 401, expired-token or invalid-token phrases in English
     * or Chinese; null counts as not authorized. Example: "HTTP 401 Unauthorized" → true.
     */
    private boolean isTagHubUnauthorized(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return lower.contains("http 401")
            || lower.contains("unauthorized")
            || lower.contains("token expired")
            || lower.contains("expired token")
            || lower.contains("invalid token")
            || lower.contains("令牌已过期")
            || lower.contains("刷新令牌无效")
            || lower.contains("登录已过期");
    }

    /**
     * Clears the in-flight flag. An auth failure signs out and only shows a toast; otherwise the
     * profile screen is redrawn if it is open, and an error dialog appears only for user-started
     * syncs.
     */
    private void handleTagHubCloudSyncFailure(boolean userInitiated, String message) {
        tagHubSyncInFlight = false;
        if (isTagHubUnauthorized(message)) {
            signOutTagHub();
            toast(ui("云端会话已过期，请重新登录。", "Cloud session expired. Please sign in again."));
            return;
        }
        if ("profile".equals(currentScreen)) {
            showProfile();
        }
        if (userInitiated) {
            showError("云端同步失败", message);
        }
    }

    /**
     * Null becomes a generic message. Example: "timeout" is stored first, a later "HTTP 401"
     * replaces it, and a following "timeout" does not.
     */
    private void recordTagHubSyncError(String message) {
        String safeMessage = message == null ? "Cloud request failed." : message;
        if (isTagHubUnauthorized(safeMessage) || tagHubSyncFirstError.isBlank()) {
            tagHubSyncFirstError = safeMessage;
        }
    }

    /**
     * Only auth errors stop the chains; other recorded errors let them carry on item by item.
     */
    private boolean shouldStopTagHubSync() {
        return isTagHubUnauthorized(tagHubSyncFirstError);
    }

    /**
     * Removing first keeps repeated calls from stacking several tickers on the handler.
     */
    private void startTagHubPeriodicSync() {
        tagHubSyncHandler.removeCallbacks(tagHubSyncTicker);
        if (isTagHubSignedIn()) {
            tagHubSyncHandler.postDelayed(tagHubSyncTicker, 30000L);
        }
    }

    private void stopTagHubPeriodicSync() {
        tagHubSyncHandler.removeCallbacks(tagHubSyncTicker);
    }

    /**
     * Builds a new model from each JSON item, using defaults for missing fields, and replaces the
     * matching entry in the list chosen by transport or appends it.
     */
    private void mergeTagHubTemplates(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TemplateModel template = new TemplateModel();
            template.id = item.optString("id");
            template.tagHubTemplateId = template.id;
            template.templateName = item.optString("name", "TagHub template");
            template.typeCode = item.optString("type_code", "ESL-35BWRY");
            template.sizeLabel = item.optString("size_label", sizeFromType(template.typeCode));
            template.pixelWidth = item.optInt("pixel_width", 384);
            template.pixelHeight = item.optInt("pixel_height", 184);
            template.orientation = item.optInt("orientation", 0);
            JSONObject design = item.optJSONObject("design");
            // Design source in priority order: a "design" object, a "design" string, then
            // "design_json".
            String designJson = design != null ? design.toString() : item.optString("design", "");
            if (designJson.isBlank()) {
                designJson = item.optString("design_json", "");
            }
            template.designJson = designJson;
            // Only a string "design_json" is hashed; otherwise contentHash keeps whatever a new
            // TemplateModel starts with, and manifest fetches overwrite it anyway.
            Object designJsonValue = item.opt("design_json");
            if (designJsonValue instanceof String) {
                template.contentHash = TagHubBuiltinTemplates.sha256(
                        ((String) designJsonValue).getBytes(StandardCharsets.UTF_8));
            }
            template.localDesign = true;
            List<TemplateModel> target = "NFC".equalsIgnoreCase(item.optString("transport"))
                ? nfcTemplates : templates;
            boolean replaced = false;
            for (int j = 0; j < target.size(); j++) {
                TemplateModel existing = target.get(j);
                // Matches either the cloud id or the local id, so a local template uploaded under
                // its own id is replaced, not duplicated.
                if (template.id.equals(existing.tagHubTemplateId) || template.id.equals(existing.id)) {
                    target.set(j, template);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                target.add(template);
            }
        }
    }

    /**
     * Products are matched by code; a local product marked dirty keeps its local version and the
     * cloud copy is dropped.
     */
    private void mergeTagHubProducts(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Product product = Product.fromTagHub(item);
            Product existing = productByCode(product.code);
            if (existing == null) {
                products.add(product);
            } else if (!existing.dirty) {
                products.set(products.indexOf(existing), product);
            }
        }
    }

    /**
     * Matches cloud devices by code, or failing that by BLE address ignoring case, and keeps local
     * bindings and terminal statuses over cloud values.
     */
    private void mergeTagHubDevices(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LocalEslDevice incoming = LocalEslDevice.fromTagHub(item);
            LocalEslDevice existing = findLocalDevice(incoming.code);
            if (existing == null && !incoming.address.isBlank()) {
                for (LocalEslDevice candidate : localEslDevices) {
                    if (incoming.address.equalsIgnoreCase(candidate.address)) {
                        existing = candidate;
                        break;
                    }
                }
            }
            if (existing == null) {
                localEslDevices.add(incoming);
            } else {
                // Snapshot taken before updateFromCloud, which may overwrite these fields.
                String localProduct = existing.productCode;
                String localTemplate = existing.templateId;
                String localStatus = existing.status;
                existing.cloudId = incoming.cloudId;
                existing.updateFromCloud(incoming);
                if (!localProduct.isBlank()) {
                    existing.productCode = localProduct;
                }
                if (!localTemplate.isBlank()) {
                    existing.templateId = localTemplate;
                }
                // An unbound-guard device with no local binding has its binding cleared and its
                // local status restored.
                if (isUnboundGuard(existing.code) && localProduct.isBlank() && localTemplate.isBlank()) {
                    clearLocalBinding(existing);
                    existing.status = localStatus;
                }
                // A terminal local status is not downgraded by a non-terminal cloud status.
                if (isTerminalLocalStatus(localStatus) && !isTerminalLocalStatus(incoming.status)) {
                    existing.status = localStatus;
                }
            }
        }
    }

    /**
     * Upserts each task, keeping a terminal local status, then copies the task's product, template
     * and cloud task id onto the matching device unless it is an unbound guard.
     */
    private void mergeTagHubTasks(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TaskItem task = TaskItem.fromTagHub(item);
            TaskItem local = findTask(task.eslCode);
            if (local != null && isTerminalLocalStatus(local.status) && !isTerminalLocalStatus(task.status)) {
                task.status = local.status;
            }
            upsertTask(task);
            LocalEslDevice device = findLocalDevice(task.eslCode);
            if (device != null && !isUnboundGuard(device.code)) {
                String preservedStatus = device.status;
                device.productCode = task.productCode;
                device.templateId = task.templateId;
                device.cloudTaskId = task.serverTaskId;
                // Example: device status "completed", task status "pending" → the device keeps
                // "completed"; if the task is "failed", the device takes "failed".
                device.status = isTerminalLocalStatus(preservedStatus)
                    && !isTerminalLocalStatus(task.status)
                    ? preservedStatus : task.status;
            }
        }
    }

    /**
     * Case-insensitive match on ESL code; returns the first match, and null when the code is null.
     */
    private TaskItem findTask(String eslCode) {
        for (TaskItem task : tasks) {
            if (task != null && eslCode != null && eslCode.equalsIgnoreCase(task.eslCode)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Substring test, so "Failed to send" also counts as terminal; the Chinese phrases are
     * unaffected by lowercasing.
     */
    private boolean isTerminalLocalStatus(String status) {
        if (status == null) {
            return false;
        }
        String lower = status.toLowerCase(Locale.US);
        return lower.contains("完成") || lower.contains("失败") || lower.contains("错误")
            || lower.contains("completed") || lower.contains("failed");
    }

    /**
     * Runs the uploads in a fixed order, each step starting from the previous step's completion;
     * an auth error makes every later step finish at once.
     */
    private void syncTagHubLocalCatalog(Runnable done) {
        syncTagHubDeviceList(0, () ->
            syncTagHubTemplateList(templates, 0, "BLE", () ->
                syncTagHubTemplateList(nfcTemplates, 0, "NFC", () ->
                    syncTagHubProducts(0, () -> syncTagHubTaskStatuses(0, done)))));
    }

    /**
     * Uploads devices one at a time, skipping null entries or blank codes. Errors are recorded and
     * the chain still moves on, so done always runs.
     */
    private void syncTagHubDeviceList(int index, Runnable done) {
        if (shouldStopTagHubSync()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        if (index >= localEslDevices.size()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        LocalEslDevice device = localEslDevices.get(index);
        if (device == null || device.code.isBlank()) {
            syncTagHubDeviceList(index + 1, done);
            return;
        }
        try {
            JSONObject body = new JSONObject()
                .put("transport", "BLE")
                .put("eslCode", device.code)
                .put("bleAddress", device.address)
                .put("modelCode", device.typeCode.isBlank() ? device.advertisedPid : device.typeCode)
                .put("sizeLabel", device.sizeLabel)
                .put("pixelWidth", device.pixelWidth)
                .put("pixelHeight", device.pixelHeight)
                .put("batteryMv", device.batteryMillivolts)
                .put("status", device.isBound() ? device.status : "saved")
                .put("data", new JSONObject()
                    .put("advertisedName", device.advertisedName)
                    .put("advertisedPid", device.advertisedPid)
                    .put("advertisedVersion", device.advertisedVersion)
                    .put("rssi", device.rssi));
            tagHubCloud.post("/api/v1/devices", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Takes the id from "item" or the first entry of "items", and keeps the
                    // current cloudId if neither has one.
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items == null ? null : items.optJSONObject(0);
                    }
                    if (item != null) {
                        device.cloudId = item.optString("id", device.cloudId);
                    }
                    syncTagHubDeviceList(index + 1, done);
                }

                @Override
                public void onError(String message) {
                    recordTagHubSyncError(message);
                    syncTagHubDeviceList(index + 1, done);
                }
            });
        } catch (JSONException ignored) {
            // A failure building the body is recorded like a network error and the device is
            // skipped.
            recordTagHubSyncError("Unable to prepare a device sync request.");
            syncTagHubDeviceList(index + 1, done);
        }
    }

    /**
     * Uploads one template per call in list order with the given transport; built-ins and null
     * entries are skipped.
     */
    private void syncTagHubTemplateList(
        List<TemplateModel> source,
        int index,
        String transport,
        Runnable done
    ) {
        if (shouldStopTagHubSync()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        if (index >= source.size()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        TemplateModel template = source.get(index);
        if (template == null || template.tagHubTemplateId.startsWith("system-")) {
            // System built-ins are not uploaded.
            syncTagHubTemplateList(source, index + 1, transport, done);
            return;
        }
        try {
            JSONObject body = new JSONObject()
                .put("id", template.tagHubTemplateId.isBlank() ? template.id : template.tagHubTemplateId)
                .put("transport", transport)
                .put("name", template.templateName)
                .put("typeCode", template.typeCode)
                .put("sizeLabel", template.sizeLabel)
                .put("pixelWidth", template.pixelWidth)
                .put("pixelHeight", template.pixelHeight)
                .put("orientation", template.orientation)
                .put("design", template.designJson.isBlank()
                    ? new JSONObject() : new JSONObject(template.designJson));
            tagHubCloud.post("/api/v1/templates", tagHubToken(), body, new TagHubCloudClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item != null) {
                        template.tagHubTemplateId = item.optString("id", template.tagHubTemplateId);
                    }
                    syncTagHubTemplateList(source, index + 1, transport, done);
                }

                @Override
                public void onError(String message) {
                    recordTagHubSyncError(message);
                    syncTagHubTemplateList(source, index + 1, transport, done);
                }
            });
        } catch (JSONException ignored) {
            recordTagHubSyncError("Unable to prepare a template sync request.");
            syncTagHubTemplateList(source, index + 1, transport, done);
        }
    }

}
