/*
 * Drives the local shelf-label screens of an Android activity and keeps their data in step with a
 * remote service. Screen methods build their view trees in code and record which page is showing.
 * BLE scanning feeds each advertised label through upsertLocalDevice, which merges it into the
 * in-memory list, persists it and posts it to the cloud. A cloud sync is a chain of asynchronous
 * calls: an optional token refresh, then templates, products, BLE devices and BLE tasks, each
 * merged locally before the next request starts. tagHubSyncInFlight and tagHubSyncFirstError are
 * shared by that chain so that a second sync is refused while one runs, and a recorded error is
 * handled once at the end.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each screen method sets currentScreen before building its page, and the sync callbacks read that
 * value to decide which page, if any, to rebuild when their results arrive.
 */
public final class MainActivity extends Activity {
    private SharedPreferences preferences;
    private BleEslController ble;
    private TagHubApiClient tagHubApi;
    private TagHubCloudClient tagHubCloud;
    /**
     * Set when syncTagHubCloud starts a run and cleared on the fully successful path or when
     * sign-in is gone; while it is true, syncTagHubCloud refuses to start another run.
     */
    private boolean tagHubSyncInFlight;
    /**
     * Accent colour for hints and bound-state labels; it holds an amber value (240, 173, 13)
     * whatever the name says.
     */
    private final int blue = Color.rgb(240, 173, 13);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int selected = Color.rgb(255, 247, 214);

    /**
     * First error recorded during a sync run, with empty meaning none; it is cleared at the start
     * of each run and checked once after the last merge step.
     */
    private String tagHubSyncFirstError = "";
    /**
     * Compared against literals such as "dashboard", "local-tasks" and "profile" after
     * asynchronous work, so only the page still on screen is redrawn.
     */
    private String currentScreen = "login";

    /**
     * Newest first: upsertLocalDevice inserts new devices at index 0, and renderLocalDevices lists
     * them in this order.
     */
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Builds a menu page of rows, each opening one local screen; the binding row passes null
     * instead of a device.
     */
    private void showLegacyLocalRefreshHub() {
        currentScreen = "local-refresh";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView hintText = text("商品、模板和设备可以保存在手机；登录账号后也可以在设备之间同步。", 13, muted, Typeface.NORMAL);
        hintText.setPadding(dp(14), dp(12), dp(14), dp(12));
        hintText.setBackground(round(selected, 14, 1, blue));
        hintText.setMaxLines(5);
        page.addView(hintText, margin(matchWrap(), 0, 0, 0, 12));

        page.addView(actionRow("商品管理", "建立本地商品和字段数据", android.R.drawable.ic_menu_agenda, this::showProducts), matchWrap());
        page.addView(actionRow("ESL 设备", "扫描并保存 BLE 价签身份", android.R.drawable.ic_menu_search, this::showLocalDevices), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("本地绑定", "本地商品 + 本地模板 + ESL", android.R.drawable.ic_menu_share, () -> showLocalBinding(null)), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("本地刷新任务", "点击开始刷新已绑定的 ESL", android.R.drawable.ic_popup_sync, this::showLocalTasks), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("解绑", "选择已绑定价签，恢复出厂画面并解除绑定", android.R.drawable.ic_menu_close_clear_cancel, this::showUnbind), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("蓝牙本地模板", "编辑各尺寸本地蓝牙模板", android.R.drawable.ic_menu_edit, this::showTemplates), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("蓝牙直刷", "扫描附近 ESL 并直接更新屏幕", android.R.drawable.ic_menu_send, this::showLocalBle), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("NFC 模板", "编辑 NFC 模板", android.R.drawable.ic_menu_edit, this::showNfcTemplates), margin(matchWrap(), 0, 4, 0, 0));
        page.addView(actionRow("NFC 直接写屏", "贴近 NFC 价签直接刷新", android.R.drawable.ic_menu_send, this::showNfcWrite), margin(matchWrap(), 0, 4, 0, 0));
        setShell("本地刷新", page, 1);
    }

    /**
     * The scan button goes through withBlePermissions, so from here the scanner dialog opens only
     * after that check; the bottom action returns to showLocalRefreshHub.
     */
    private void showLocalDevices() {
        currentScreen = "local-devices";
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView hintText = text("扫描到的 ESL 会保存到设备列表。蓝牙广播会提供条码、电池和版本；屏幕尺寸在绑定模板时确认。", 13, muted, Typeface.NORMAL);
        hintText.setPadding(dp(14), dp(12), dp(14), dp(12));
        hintText.setBackground(round(selected, 14, 1, blue));
        hintText.setMaxLines(6);
        page.addView(hintText, margin(matchWrap(), 0, 0, 0, 12));
        LinearLayout list = vertical();
        page.addView(list, matchWrap());
        renderLocalDevices(list);
        Button scan = primaryButton("扫描并保存附近 ESL");
        scan.setOnClickListener(v -> withBlePermissions(this::showLocalDeviceScanner));
        setPageWithBottomAction("ESL 设备", page, scan, this::showLocalRefreshHub);
    }

    /**
     * Clears and refills the given container, so it can be called again whenever the list changes;
     * an empty list gets a 180dp placeholder instead of cards.
     */
    private void renderLocalDevices(LinearLayout list) {
        list.removeAllViews();
        if (localEslDevices.isEmpty()) {
            list.addView(emptyState("还没有保存的 ESL", "扫描附近设备即可将其加入设备列表。"), match(dp(180)));
            return;
        }
        for (LocalEslDevice device : localEslDevices) {
            LinearLayout item = vertical();
            item.setPadding(dp(14), dp(12), dp(14), dp(12));
            item.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout header = horizontal();
            TextView code = text("ESL " + device.code, 16, navy, Typeface.BOLD);
            header.addView(code, new LinearLayout.LayoutParams(0, dp(30), 1));
            // Bound devices show their own status text in the accent colour; unbound ones show a
            // fixed "saved" label in grey.
            TextView bindState = text(device.isBound() ? device.status : "已保存", 12, device.isBound() ? blue : muted, Typeface.BOLD);
            bindState.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            header.addView(bindState, new LinearLayout.LayoutParams(dp(110), dp(30)));
            item.addView(header, matchWrap());
            item.addView(text(device.modelDisplay(), 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            // Optional parts are dropped: RSSI -60, a blank PID and 2900 mV gives "RSSI -60 ·
            // 2900mV", and a battery value of 0 or less omits the voltage.
            item.addView(text("RSSI " + device.rssi + (device.advertisedPid.isBlank() ? "" : " · PID " + device.advertisedPid) + (device.batteryMillivolts > 0 ? " · " + device.batteryMillivolts + "mV" : ""), 11, muted, Typeface.NORMAL), matchWrap());
            if (device.isBound()) {
                item.addView(text("商品 " + device.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            }
            Button info = compactButton(t("ESL 状态"));
            // Hands showLocalDevices to the detail view as its follow-up action.
            info.setOnClickListener(v -> showLocalDeviceDetail(device, this::showLocalDevices));
            item.addView(info, margin(match(dp(38)), 0, 8, 0, 0));
            // Tapping the card outside the status button opens binding with this device.
            item.setOnClickListener(v -> showLocalBinding(device));
            list.addView(item, margin(matchWrap(), 0, 8, 0, 0));
        }
    }

    /**
     * Checks BLE support first, then whether Bluetooth is on. If it is off, it asks the system to
     * enable it with request code 1002 and returns without opening the dialog.
     */
    private void showLocalDeviceScanner() {
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
            return;
        }
        LinearLayout page = vertical();
        TextView status = text("正在扫描附近 ESL…扫描结果会自动保存到设备列表。", 13, muted, Typeface.NORMAL);
        status.setMaxLines(3);
        page.addView(status, matchWrap());
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setMax(100);
        page.addView(progress, margin(match(dp(10)), 0, 8, 0, 8));
        LinearLayout list = vertical();
        page.addView(list, matchWrap());

        // Addresses already reported in the current pass; repeated advertisements from one label
        // are ignored, so each label appears once in the list and in the count.
        final List<String> scanned = new ArrayList<>();
        // The neutral button gets a null listener here and its real one in the show listener
        // below. A listener given to the builder would dismiss the dialog, but Rescan must keep it
        // open.
        AlertDialog dialog = dialogBuilder()
                .setTitle("搜索并保存 ESL")
                .setView(dialogWrap(page))
                .setNeutralButton(ui("重新扫描", "Rescan"), null)
                .setNegativeButton("关闭", (dialogInterface, which) -> ble.stopScan())
                .create();
        // Resets the pass state and restarts scanning. It runs once on open and again for each
        // Rescan, and clearing scanned first lets labels already seen be listed again.
        Runnable startScan = () -> {
            scanned.clear();
            list.removeAllViews();
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);
            status.setText("正在扫描附近 ESL…扫描结果会自动保存到设备列表。");
            ble.startScan(new BleEslController.ScanListener() {
                // Only the stop transition matters: it hides the progress bar and writes a
                // summary, so 3 distinct addresses give "Found 3 ESL(s)".
                @Override public void onScanState(boolean scanning) {
                    if (scanning) return;
                    progress.setIndeterminate(false);
                    progress.setProgress(100);
                    progress.setVisibility(View.GONE);
                    if (scanned.isEmpty()) status.setText(bleEmptyScanMessage());
                    else status.setText(ui("扫描已完成，共发现 " + scanned.size() + " 台 ESL（点击任意价签去绑定）。", "Scan complete. Found " + scanned.size() + " ESL(s). Tap one to bind."));
                }
                @Override public void onDevice(BleEslController.DeviceInfo info) {
                    if (scanned.contains(info.address)) return;
                    scanned.add(info.address);
                    // Each new address is saved at once, so results are kept even if the dialog
                    // closes before the scan ends.
                    LocalEslDevice device = upsertLocalDevice(info);
                    Button item = pickerButton("已保存  " + device.code + " · RSSI " + device.rssi);
                    item.setOnClickListener(v -> {
                        // Stops scanning before dismissing; the dismiss listener also calls
                        // stopScan, so on this path the stop runs twice.
                        ble.stopScan();
                        dialog.dismiss();
                        showLocalBinding(device);
                    });
                    list.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
                    status.setText(ui("正在扫描附近 ESL…已发现 " + scanned.size() + " 台", "Scanning nearby ESLs…Found " + scanned.size()));
                }
                @Override public void onError(String message) {
                    progress.setVisibility(View.GONE);
                    status.setText(message);
                }
            });
        };
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> startScan.run()));
        // Every way of closing the dialog, including back or an outside tap, ends in dismiss and
        // so stops the scan.
        dialog.setOnDismissListener(d -> ble.stopScan());
        dialog.show();
        startScan.run();
    }

    /**
     * A blank address or code never counts as a match, matching ignores case ("AA:BB" equals
     * "aa:bb"), and the first match wins. New or updated, the device is saved and pushed to the
     * cloud before it is returned.
     */
    private LocalEslDevice upsertLocalDevice(BleEslController.DeviceInfo info) {
        // An already saved device matches by BLE address or by ESL code.
        LocalEslDevice existing = null;
        for (LocalEslDevice device : localEslDevices) {
            if ((!info.address.isBlank() && info.address.equalsIgnoreCase(device.address))
                    || (!info.code.isBlank() && info.code.equalsIgnoreCase(device.code))) {
                existing = device;
                break;
            }
        }
        if (existing == null) {
            existing = LocalEslDevice.from(info);
            // New devices go to the front, so the latest find tops the list.
            localEslDevices.add(0, existing);
        } else {
            existing.update(info);
        }
        saveLocalData();
        syncDeviceToTagHub(existing);
        return existing;
    }

    /**
     * Returns empty when preferences are not yet set, so callers never get null.
     */
    private String tagHubToken() {
        return preferences == null ? "" : preferences.getString("taghub_access_token", "");
    }

    private void syncDeviceToTagHub(LocalEslDevice device) {
        syncDeviceToTagHub(device, null);
    }

    /**
     * Returns without a request when there is no device, no sign-in, no cloud client or a blank
     * code. On success it takes "id" from "item", or else from the first entry of "items", keeps
     * the old cloudId when neither has one, saves, and only then runs afterSync.
     */
    private void syncDeviceToTagHub(LocalEslDevice device, Runnable afterSync) {
        if (device == null || !isTagHubSignedIn() || tagHubCloud == null || device.code.isBlank()) return;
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
                @Override public void onSuccess(JSONObject response) {
                    JSONObject item = response.optJSONObject("item");
                    if (item == null) {
                        JSONArray items = response.optJSONArray("items");
                        item = items == null ? null : items.optJSONObject(0);
                    }
                    if (item != null) {
                        device.cloudId = item.optString("id", device.cloudId);
                    }
                    saveLocalData();
                    if (afterSync != null) afterSync.run();
                }
                @Override public void onError(String message) { }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Entry point for a full sync. Without sign-in, a user-started sync opens login while a
     * background one just returns; a run already in flight is refused the same way, with a toast
     * only for the user.
     */
    private void syncTagHubCloud(boolean userInitiated) {
        if (!isTagHubSignedIn() || tagHubCloud == null) {
            if (userInitiated) showTagHubLogin();
            return;
        }
        if (tagHubSyncInFlight) {
            if (userInitiated) toast("云端同步正在进行，请稍候");
            return;
        }
        tagHubSyncInFlight = true;
        tagHubSyncFirstError = "";
        // Redraws the profile after the flag is set, so the page is rebuilt while the run is in
        // flight.
        if (userInitiated && "profile".equals(currentScreen)) showProfile();
        // Refresh the access token first when a refresh token is stored.
        String refreshToken = preferences.getString("taghub_refresh_token", "");
        // With a refresh token, the data requests wait for the refresh result; only an
        // unauthorized error aborts the run, and any other error continues with the access token
        // already stored.
        if (!refreshToken.isBlank()) {
            tagHubApi.refresh(refreshToken, new TagHubApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    String newAccessToken = response.optString("accessToken", "");
                    String newRefreshToken = response.optString("refreshToken", "");
                    SharedPreferences.Editor editor = preferences.edit();
                    // Each token is stored only when the reply carries a non-blank value, so a
                    // reply with only accessToken keeps the old refresh token.
                    if (!newAccessToken.isBlank()) editor.putString("taghub_access_token", newAccessToken);
                    if (!newRefreshToken.isBlank()) editor.putString("taghub_refresh_token", newRefreshToken);
                    editor.apply();
                    syncTagHubCloudRequests(userInitiated);
                }

                @Override public void onError(String message) {
                    if (isTagHubUnauthorized(message)) {
                        handleTagHubCloudSyncFailure(userInitiated, message);
                    } else {
                        syncTagHubCloudRequests(userInitiated);
                    }
                }
            });
            return;
        }
        syncTagHubCloudRequests(userInitiated);
    }

    /**
     * Runs the fetches in a fixed order: templates, products, BLE devices, BLE tasks, then the
     * local catalog step. Each request starts only inside the previous success callback, so any
     * failure stops the chain there. The token is read once, and every request uses that value.
     */
    private void syncTagHubCloudRequests(boolean userInitiated) {
        if (!isTagHubSignedIn() || tagHubCloud == null) {
            // This can be reached after the asynchronous refresh, when sign-in may have changed,
            // so the flag is cleared before returning.
            tagHubSyncInFlight = false;
            return;
        }
        tagHubSyncFirstError = "";
        String token = tagHubToken();
        syncTagHubTemplatesIncremental(token, userInitiated, () ->
                tagHubCloud.get("/api/v1/products", token, new TagHubCloudClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                mergeTagHubProducts(response.optJSONArray("items"));
                tagHubCloud.get("/api/v1/devices?transport=BLE", token, new TagHubCloudClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        mergeTagHubDevices(response.optJSONArray("items"));
                        tagHubCloud.get("/api/v1/tasks?transport=BLE", token, new TagHubCloudClient.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                mergeTagHubTasks(response.optJSONArray("items"));
                                // A non-blank tagHubSyncFirstError at this point sends the run to
                                // the failure handler, so the success toast and the last-sync
                                // timestamp are skipped.
                                syncTagHubLocalCatalog(() -> {
                                    saveLocalData();
                                    if (!tagHubSyncFirstError.isBlank()) {
                                        handleTagHubCloudSyncFailure(userInitiated, tagHubSyncFirstError);
                                        return;
                                    }
                                    if (userInitiated) toast("TagHub cloud data refreshed");
                                    preferences.edit().putLong("taghub_last_sync_at", System.currentTimeMillis()).apply();
                                    tagHubSyncInFlight = false;
                                    // Only the page still on screen is rebuilt, since the user may
                                    // have moved on while the requests ran.
                                    if ("dashboard".equals(currentScreen)) showDashboard();
                                    if ("local-tasks".equals(currentScreen)) showLocalTasks(false);
                                    if ("profile".equals(currentScreen)) showProfile();
                                });
                            }
                            @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
                        });
                    }
                    @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
                });
            }
            @Override public void onError(String message) { handleTagHubCloudSyncFailure(userInitiated, message); }
        }));
    }

    /**
     * Applies the manifest items and passes next along. When the reply has no items array, or the
     * server answers 404, it falls back to paged sync from 0 with a new empty list. Any other
     * failure goes to the failure handler, and next never runs.
     */
    private void syncTagHubTemplatesIncremental(String token, boolean userInitiated, Runnable next) {
        tagHubCloud.get("/api/v1/templates/manifest", token, 20000, new TagHubCloudClient.DetailedCallback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray items = response.optJSONArray("items");
                if (items == null) {
                    Log.w("TagHubSync", "manifest without items; using paged sync");
                    syncTagHubTemplatesPaged(token, userInitiated, 0, new ArrayList<>(), next);
                    return;
                }
                applyTagHubTemplateManifest(token, items, userInitiated, next);
            }

            @Override public void onFailure(String message, boolean retryable, int statusCode) {
                if (statusCode == 404) {
                    Log.i("TagHubSync", "templates manifest unavailable (old server); using paged sync");
                    syncTagHubTemplatesPaged(token, userInitiated, 0, new ArrayList<>(), next);
                    return;
                }
                handleTagHubCloudSyncFailure(userInitiated, message);
            }
        });
    }

}
