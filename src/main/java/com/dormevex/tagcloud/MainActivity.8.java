/*
 * Part of the main activity that drives local ESL refresh tasks, TagHub account actions, and
 * working out the model a tag should be unbound as. A refresh goes in this order: pick a device,
 * scan over BLE until that tag is seen, render the template with its product on the UI thread,
 * encode the pixels on a worker thread, then hand the bytes back to the UI thread for the BLE
 * transfer. Every outcome writes a status onto the shared LocalEslDevice and persists it through
 * saveLocalData(). Batch refresh chains devices through an onComplete Runnable, so each device
 * starts only after the previous one finishes. Account methods clear the shared lists and
 * preference keys before returning to the login screen.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int TH_INK = Color.rgb(9, 9, 9); // #090909
    private final int blue = Color.rgb(240, 173, 13);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Two worker threads run image encoding, so at most two encodes proceed at once while the UI
     * thread stays responsive.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    private SharedPreferences preferences;
    private TagHubApiClient tagHubApi;
    private BleEslController ble;
    /**
     * Reset to false together with clearing linkedIdentities, so the identity list can be fetched
     * again after sign-out or account deletion.
     */
    private boolean linkedIdentitiesLoaded;

    private final List<LinkedIdentity> linkedIdentities = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Tags seen during the unbind scan; inferredUnbindSpec reads their advertised PID before
     * falling back to the stored one.
     */
    private final List<BleEslController.DeviceInfo> unbindNearby = new ArrayList<>();

    /**
     * Model key (type code plus pixel size) that unbindModelChoices deduplicates on and that
     * inferredUnbindSpec returns.
     */
    private static final class UnbindSpec {
        String typeCode = "";
        String sizeLabel = "";
        int width;
        int height;
    }

    /**
     * Carries the rendered pixel array with the width and height that BleLocalImageEncoder.encode
     * needs alongside it.
     */
    private static final class RenderedPixels {
        final int[] pixels;
        final int width;
        final int height;

        RenderedPixels(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Rebuilds the task list from scratch on every call, so stale rows never survive a status
     * change.
     */
    private void renderLocalTasks(LinearLayout list) {
        list.removeAllViews();
        int visible = 0;
        for (LocalEslDevice device : visibleTaskDevices()) {
            visible++;
            LinearLayout row = vertical();
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackground(clickableRound(0xFFFFFFFF, 18, 1, line));
            LinearLayout top = horizontal();
            TextView codeText = text("ESL " + device.code, 16, navy, Typeface.BOLD);
            top.addView(codeText, new LinearLayout.LayoutParams(0, dp(30), 1));
            // Any status containing the failure text is drawn in red; every other status uses the
            // accent colour.
            TextView status = text(device.status, 12, device.status.contains("失败") ? red : blue, Typeface.BOLD);
            status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            top.addView(status, new LinearLayout.LayoutParams(dp(100), dp(30)));
            row.addView(top, matchWrap());
            row.addView(text("商品 " + device.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 4, 0, 0));
            TemplateModel template = templateById(device.templateId);
            // If the bound template has since been deleted, the raw templateId is shown instead of
            // a name.
            String model = template == null ? device.templateId : template.templateName;
            row.addView(text("模板 " + model + " · " + device.sizeLabel, 12, muted, Typeface.NORMAL), matchWrap());
            Button refreshButton = compactButton("开始刷新");
            // Runs the permission check first, then passes a non-null device so the picker goes
            // straight to that device's scanner.
            refreshButton.setOnClickListener(view -> withBlePermissions(() -> showLocalTaskPicker(device)));
            row.addView(refreshButton, margin(match(dp(46)), 0, 8, 0, 0));
            Button deleteButton = compactButton(t("删除任务"));
            deleteButton.setTextColor(red);
            deleteButton.setBackground(round(0xFFFFFFFF, 23, 2, red));
            deleteButton.setOnClickListener(view -> dialogBuilder().setTitle(t("删除此刷新任务？"))
                    .setMessage(t("仅删除这条刷新任务，不会影响价签绑定和商品。"))
                    .setNegativeButton(t("取消"), null)
                    .setPositiveButton(t("删除"), (dialog, which) -> deleteLocalTask(device))
                    .show());
            row.addView(deleteButton, margin(match(dp(46)), 0, 8, 0, 0));
            list.addView(row, margin(matchWrap(), 0, 8, 0, 0));
        }
        // The counter exists only to choose the empty state; an empty visibleTaskDevices() result
        // shows the placeholder card.
        if (visible == 0) {
            list.addView(emptyState("暂无刷新任务", "先扫描 ESL，再绑定商品和模板。"), match(dp(190)));
        }
    }

    /**
     * With a device given, the multi-select dialog is skipped; with null, the user picks from
     * visibleTaskDevices() as captured when the dialog opens.
     */
    private void showLocalTaskPicker(LocalEslDevice preferred) {
        if (preferred != null) {
            showLocalTaskScanner(preferred);
            return;
        }
        List<LocalEslDevice> bound = visibleTaskDevices();
        if (bound.isEmpty()) {
            showError("暂无待刷新任务", "请先完成本地绑定。");
            return;
        }
        String[] labels = new String[bound.size()];
        // Every entry starts unchecked; the multi-choice listener writes into this array, which
        // the positive button reads back.
        boolean[] checked = new boolean[bound.size()];
        for (int i = 0; i < bound.size(); i++) {
            labels[i] = bound.get(i).code + " · " + bound.get(i).sizeLabel + " · " + bound.get(i).status;
        }
        dialogBuilder().setTitle("选择本地刷新任务")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始批量刷新", (dialog, which) -> {
                    // The selection keeps list order, so devices are refreshed top to bottom in
                    // the order shown.
                    List<LocalEslDevice> selected = new ArrayList<>();
                    for (int i = 0; i < bound.size(); i++) {
                        if (checked[i]) selected.add(bound.get(i));
                    }
                    if (selected.isEmpty()) {
                        toast("至少选择一个 ESL");
                        return;
                    }
                    runLocalBatchRefresh(selected, 0);
                })
                .show();
    }

    /**
     * Refreshes one device per call and recurses through the completion callback. For example,
     * with 3 devices the indexes run 0, 1, 2, and index 3 shows the done toast and reopens the
     * task list. A failure also calls onComplete, so it does not halt the batch.
     */
    private void runLocalBatchRefresh(List<LocalEslDevice> devices, int index) {
        if (index >= devices.size()) {
            toast("批量刷新完成");
            showLocalTasks();
            return;
        }
        showLocalTaskScanner(devices.get(index), () -> runLocalBatchRefresh(devices, index + 1));
    }

    private void showLocalTaskScanner(LocalEslDevice device) {
        showLocalTaskScanner(device, null);
    }

    /**
     * Bluetooth readiness is checked before the scan dialog is built; onComplete may be null for a
     * single refresh.
     */
    private void showLocalTaskScanner(LocalEslDevice device, Runnable onComplete) {
        ensureBluetoothReady(() -> startLocalTaskScannerDialog(device, onComplete));
    }

    /**
     * Opens a progress dialog and scans until the target tag is seen. The scan stops on the first
     * match, on the close button, and on any dismissal.
     */
    private void startLocalTaskScannerDialog(LocalEslDevice device, Runnable onComplete) {
        LinearLayout content = vertical();
        TextView status = text("正在寻找 " + device.code + "，请靠近该 ESL…", 13, muted, Typeface.NORMAL);
        content.addView(status, match(dp(44)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setMax(100);
        content.addView(progress, match(dp(12)));
        AlertDialog dialog = dialogBuilder().setTitle("开始本地刷新")
                .setView(dialogWrap(content))
                .setNegativeButton("关闭", (d, which) -> ble.stopScan())
                .create();
        // One-element array so the anonymous listener can mutate it; later advertisements after
        // the first match are ignored.
        boolean[] found = new boolean[]{false};
        ble.startScan(new BleEslController.ScanListener() {
            @Override public void onDevice(BleEslController.DeviceInfo info) {
                if (found[0]) return;
                // A tag counts as the target when either its code or its BLE address matches,
                // ignoring case, so a tag whose address changed is still found by code.
                if (device.code.equalsIgnoreCase(info.code) || device.address.equalsIgnoreCase(info.address)) {
                    found[0] = true;
                    ble.stopScan();
                    // The device record takes the latest scan info and is persisted before the
                    // transfer starts.
                    device.update(info);
                    saveLocalData();
                    refreshLocalTask(device, info, status, progress, dialog, onComplete);
                }
            }

            @Override public void onScanState(boolean scanning) {
                // Reached only when scanning ends with no match; the bar switches to determinate 0
                // and shows the empty-scan message.
                if (!scanning && !found[0]) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    status.setText(bleEmptyScanMessage());
                }
            }

            @Override public void onError(String message) {
                progress.setIndeterminate(false);
                progress.setProgress(0);
                status.setText(message);
            }
        });
        // Dismissing by any route, including the batch flow's dismiss(), stops the scan so it does
        // not keep running with no dialog.
        dialog.setOnDismissListener(d -> ble.stopScan());
        dialog.show();
    }

    /**
     * Single-refresh form; with no completion callback the success path shows its own result
     * dialog.
     */
    private void refreshLocalTask(LocalEslDevice device, BleEslController.DeviceInfo info, TextView status, ProgressBar progress, AlertDialog dialog) {
        refreshLocalTask(device, info, status, progress, dialog, null);
    }

    /**
     * Marks the device "刷新失败" or "已完成" and mirrors the result into markTaskStatus and
     * syncTagHubTaskStatus. When onComplete is given, each terminal path dismisses the dialog and
     * calls it exactly once.
     */
    private void refreshLocalTask(LocalEslDevice device, BleEslController.DeviceInfo info, TextView status, ProgressBar progress, AlertDialog dialog, Runnable onComplete) {
        TemplateModel template = templateById(device.templateId);
        Product product = productByCode(device.productCode);
        // A product or template deleted after binding can't be rendered, so the device is marked
        // failed at once without touching BLE.
        if (template == null || product == null) {
            status.setText("本地商品或模板已不存在，无法刷新。");
            device.status = "刷新失败";
            saveLocalData();
            if (onComplete != null) onComplete.run();
            return;
        }
        status.setText("正在本地渲染与编码…");
        final RenderedPixels rendered;
        try {
            // Rendering happens here on the calling thread; only encoding is moved to the
            // executor.
            rendered = renderTemplatePixelsOnUiThread(template, product);
        } catch (Exception error) {
            device.status = "刷新失败";
            markTaskStatus(device.code, "失败");
            syncTagHubTaskStatus(device, "failed", error.getMessage());
            saveLocalData();
            status.setText("本地编码失败：" + error.getMessage());
            // In batch mode the dialog closes and the next device starts; in single mode it stays
            // open showing the error.
            if (onComplete != null) {
                dialog.dismiss();
                onComplete.run();
            }
            return;
        }
        // Encoding runs off the UI thread; the BLE transfer is started back on it.
        backgroundExecutor.execute(() -> {
            byte[] image;
            try {
                image = BleLocalImageEncoder.encode(template, rendered.pixels, rendered.width, rendered.height);
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // The activity may have finished while the encode ran; its views and dialog
                    // would then be stale, so the result is dropped.
                    if (isFinishing() || isDestroyed()) return;
                    device.status = "刷新失败";
                    markTaskStatus(device.code, "失败");
                    syncTagHubTaskStatus(device, "failed", error.getMessage());
                    saveLocalData();
                    status.setText("本地编码失败：" + error.getMessage());
                    if (onComplete != null) {
                        dialog.dismiss();
                        onComplete.run();
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                status.setText("本地编码完成，正在连接 " + info.code + "…");
                // Transfer callbacks update the same status line and progress bar, with the stage
                // text passed through t() for display.
                ble.transferLocal(info, image, new BleEslController.TransferListener() {
                    @Override public void onStage(String stage, int percent) {
                        progress.setIndeterminate(false);
                        progress.setProgress(percent);
                        status.setText(t(stage) + "  " + percent + "%");
                    }

                    @Override public void onComplete(int batteryMillivolts, String message) {
                        progress.setIndeterminate(false);
                        progress.setProgress(100);
                        device.status = "已完成";
                        // A battery reading of 0 or less is treated as absent and does not
                        // overwrite the last known value.
                        if (batteryMillivolts > 0) device.batteryMillivolts = batteryMillivolts;
                        markTaskStatus(device.code, "完成");
                        syncTagHubTaskStatus(device, "completed", null);
                        saveLocalData();
                        // Batch mode skips the success dialog so the next device can start without
                        // user input.
                        if (onComplete != null) {
                            dialog.dismiss();
                            onComplete.run();
                            return;
                        }
                        dialogBuilder().setTitle("本地刷新成功")
                                .setMessage("ESL " + device.code + "\n" + device.sizeLabel)
                                .setPositiveButton("确定", (d, which) -> {
                                    dialog.dismiss();
                                    showLocalTasks();
                                })
                                .show();
                    }

                    @Override public void onError(String message) {
                        progress.setIndeterminate(false);
                        progress.setProgress(0);
                        status.setText("本地刷新失败：" + message);
                        device.status = "刷新失败";
                        markTaskStatus(device.code, "失败");
                        syncTagHubTaskStatus(device, "failed", message);
                        saveLocalData();
                        if (onComplete != null) {
                            dialog.dismiss();
                            onComplete.run();
                        }
                    }
                });
            });
        });
    }

    /**
     * Removes only the TagHub login keys; products, templates and local devices stay on the
     * device.
     */
    private void signOutTagHub() {
        stopTagHubPeriodicSync();
        linkedIdentities.clear();
        linkedIdentitiesLoaded = false;
        preferences.edit()
                .remove("taghub_email")
                .remove("taghub_access_token")
                .remove("taghub_refresh_token")
                .remove("taghub_has_password")
                .apply();
        showLogin();
    }

    /**
     * Sends a password reset for the entered address, pre-filled from the caller.
     */
    private void showForgotPassword(String prefilledEmail) {
        LinearLayout content = vertical();
        EditText emailInput = field("Email address", prefilledEmail);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        content.addView(text("我们会向你的邮箱发送密码重置链接。", 13, muted, Typeface.NORMAL), match(dp(48)));
        content.addView(emailInput, match(dp(52)));
        AlertDialog dialog = dialogBuilder().setTitle("找回 TagHub 密码")
                .setView(dialogWrap(content))
                .setNegativeButton("取消", null)
                .setPositiveButton("发送重置链接", null)
                .create();
        // The click handler is replaced after the dialog is shown, which stops AlertDialog's
        // automatic dismissal, so a blank address leaves the dialog open.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            String emailValue = emailInput.getText().toString().trim();
            if (emailValue.isBlank()) return;
            dialog.dismiss();
            tagHubApi.requestPasswordReset(emailValue, new TagHubApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    // The same message is shown whatever the server found, so it does not reveal
                    // whether the address is registered.
                    toast(ui("如果该邮箱已注册，重置链接已发送。", "If the address is registered, a reset link has been sent."));
                }

                @Override public void onError(String message) {
                    showError("发送失败", localizedAuthError(message));
                }
            });
        }));
        dialog.show();
    }

    /**
     * Password accounts confirm by typing the password; accounts without one must tick a checkbox
     * instead.
     */
    private void showDeleteAccountDialog() {
        // When the flag was never stored, the account is assumed to have a password.
        boolean hasPassword = preferences.getBoolean("taghub_has_password", true);
        LinearLayout content = vertical();
        content.addView(text("删除后，云端账号及关联数据将永久移除，本机账号数据也会清除。此操作无法撤销。", 13, muted, Typeface.NORMAL), matchWrap());
        // Only one of the two controls exists; the other stays null, and each later use checks
        // hasPassword first.
        final EditText passwordInput = hasPassword ? field("输入账号密码确认", "") : null;
        final CheckBox confirmCheck = hasPassword ? null : new CheckBox(this);
        if (hasPassword) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            content.addView(passwordInput, margin(match(dp(52)), 0, 12, 0, 0));
        } else {
            confirmCheck.setText(ui(
                    "我已确认永久删除此快捷登录账号及全部云端数据",
                    "I confirm permanent deletion of this social sign-in account and all cloud data"));
            confirmCheck.setTextColor(TH_INK);
            confirmCheck.setTextSize(13);
            content.addView(confirmCheck, margin(matchWrap(), 0, 12, 0, 0));
        }
        final TextView error = text("", 12, red, Typeface.NORMAL);
        content.addView(error, margin(matchWrap(), 0, 6, 0, 0));
        AlertDialog dialog = dialogBuilder().setTitle("删除账号")
                .setView(dialogWrap(content))
                .setNegativeButton("取消", null)
                .setPositiveButton("永久删除账号", null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            confirm.setTextColor(red);
            confirm.setOnClickListener(button -> {
                // Accounts without a password send an empty password with the flag set to
                // !hasPassword.
                String password = hasPassword ? passwordInput.getText().toString() : "";
                if (hasPassword && password.isEmpty()) return;
                if (!hasPassword && !confirmCheck.isChecked()) {
                    error.setText(ui("请先勾选上方确认框。", "Please check the confirmation box first."));
                    return;
                }
                // Disabled while the request is in flight to stop duplicate delete calls;
                // re-enabled only on error.
                confirm.setEnabled(false);
                error.setText("");
                String token = preferences.getString("taghub_access_token", "");
                tagHubApi.deleteAccount(password, !hasPassword, token, new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject data) {
                        dialog.dismiss();
                        clearAccountData();
                        showLogin();
                    }

                    @Override public void onError(String message) {
                        confirm.setEnabled(true);
                        error.setText(localizedAuthError(message));
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Clears every preference except the language, empties all in-memory lists, then reloads local
     * data from the now-cleared store.
     */
    private void clearAccountData() {
        stopTagHubPeriodicSync();
        linkedIdentities.clear();
        linkedIdentitiesLoaded = false;
        String language = preferences.getString("language", "");
        preferences.edit().clear().putString("language", language).apply();
        products.clear();
        templates.clear();
        nfcTemplates.clear();
        tasks.clear();
        localEslDevices.clear();
        loadLocalData();
    }

    /**
     * Returns a new list in localEslDevices order holding only devices whose isBound() is true.
     */
    private List<LocalEslDevice> boundLocalDevices() {
        List<LocalEslDevice> bound = new ArrayList<>();
        for (LocalEslDevice device : localEslDevices) {
            if (device.isBound()) bound.add(device);
        }
        return bound;
    }

    /**
     * Lists one entry per distinct encodable model. Templates are deduplicated on width, height
     * and type code, ignoring case, and the first template's sizeLabel is kept. For example, two
     * 296x128 templates typed "A" and "a" give one choice. Templates whose size has no encoder
     * profile are left out.
     */
    private List<UnbindSpec> unbindModelChoices() {
        List<UnbindSpec> models = new ArrayList<>();
        for (TemplateModel template : templates) {
            if (!BleLocalImageEncoder.hasProfile(template.pixelWidth, template.pixelHeight)) continue;
            boolean dup = false;
            for (UnbindSpec ex : models) {
                if (ex.width == template.pixelWidth
                        && ex.height == template.pixelHeight
                        && ex.typeCode.equalsIgnoreCase(template.typeCode)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                UnbindSpec m = new UnbindSpec();
                m.typeCode = template.typeCode;
                m.sizeLabel = template.sizeLabel;
                m.width = template.pixelWidth;
                m.height = template.pixelHeight;
                models.add(m);
            }
        }
        return models;
    }

    /**
     * Copies only the model fields of a device; the returned spec shares no state with it.
     */
    private static UnbindSpec specFromDevice(LocalEslDevice device) {
        UnbindSpec spec = new UnbindSpec();
        spec.typeCode = device.typeCode;
        spec.sizeLabel = device.sizeLabel;
        spec.width = device.pixelWidth;
        spec.height = device.pixelHeight;
        return spec;
    }

    /**
     * Returns null when no unambiguous size can be found. A bound, encodable record for this code
     * wins outright; otherwise the advertised PID is used to borrow the size from other tags.
     */
    private UnbindSpec inferredUnbindSpec(String code) {
        LocalEslDevice already = findLocalDevice(code);
        if (already != null && already.isBound() && already.pixelWidth > 0 && BleLocalImageEncoder.hasProfile(already.pixelWidth, already.pixelHeight)) {
            return specFromDevice(already);
        }
        // A PID from the current nearby scan is preferred over the one saved on the device record.
        String pid = "";
        for (BleEslController.DeviceInfo n : unbindNearby) {
            if (code.equalsIgnoreCase(n.code)) {
                pid = n.advertisedPid;
                break;
            }
        }
        if (pid == null || pid.isBlank()) {
            pid = already != null ? already.advertisedPid : "";
        }
        // Without a PID there is nothing to match on, so no model is inferred.
        if (pid == null || pid.isBlank()) return null;
        // Borrow the size from other bound tags with the same advertised PID, only if they all agree.
        LocalEslDevice match = null;
        // The tag itself is skipped, as are tags that are unbound or have no encoder profile, so
        // only usable peers vote.
        for (LocalEslDevice tag : localEslDevices) {
            if (code.equalsIgnoreCase(tag.code)) continue;
            if (!pid.equalsIgnoreCase(tag.advertisedPid)) continue;
            if (!tag.isBound() || tag.pixelWidth <= 0 || !BleLocalImageEncoder.hasProfile(tag.pixelWidth, tag.pixelHeight)) continue;
            if (match == null) {
                match = tag;
                continue;
            }
            // For example, two peers with the same PID at 250x122 type "B" give that spec, but a
            // third at 296x128 makes the result null.
            if (tag.pixelWidth != match.pixelWidth || tag.pixelHeight != match.pixelHeight
                    || !tag.typeCode.equalsIgnoreCase(match.typeCode)) {
                return null;
            }
        }
        // No qualifying peer with the same PID also yields null.
        return match == null ? null : specFromDevice(match);
    }

}
