/*
 * Builds this activity's screens in code for binding ESL labels to products and templates, and for
 * listing and running BLE refresh tasks. Picker dialogs fill a BindSelection, and each choice
 * refreshes the compatibility hint. The task screen draws the shared tasks list, which
 * refreshCloudTasks merges with server tasks and markTaskStatus updates after a transfer. The
 * scanner dialog chains a BLE scan, a server command request, the BLE transfer and an
 * acknowledgement back to the server. Product uploads run one at a time through syncDirtyProducts,
 * which hands off to downloadCloudData once the list is used up, and most cloud paths return early
 * while session is null.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private MobileApiClient api;
    private BleEslController ble;
    private MobileApiClient.Session session;
    /**
     * Colours reused across the views built here. The field called blue holds an amber tone and
     * serves as the highlight and success colour, while red marks errors and mismatches.
     */
    private final int blue = Color.rgb(240, 173, 13);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int soft = Color.rgb(247, 245, 235);
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Names the screen currently shown; showTasks sets it to "tasks".
     */
    private String currentScreen = "login";
    /**
     * In-memory lists that the screens read. tasks is rewritten by refreshCloudTasks and edited by
     * markTaskStatus, and both then persist it through saveLocalData.
     */
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TaskItem> tasks = new ArrayList<>();

    /**
     * Returns a static card with a bold title and the four binding rules as rows, each row capped
     * at three lines.
     */
    private View flowCard() {
        LinearLayout box = vertical();
        box.setPadding(dp(14), dp(12), dp(14), dp(12));
        box.setBackground(round(Color.rgb(247, 245, 235), 13, 1, line));
        TextView title = text("绑定规则", 14, navy, Typeface.BOLD);
        box.addView(title, matchWrap());
        String[] tips = new String[]{
                "1. ESL 设备编码必须来自目标价签",
                "2. 商品 ID 必须已存在于当前店铺",
                "3. 模板尺寸必须匹配 ESL 型号",
                "4. 绑定后到“刷新任务”开始蓝牙传输"
        };
        for (String tip : tips) {
            TextView row = text(tip, 12, muted, Typeface.NORMAL);
            row.setMaxLines(3);
            box.addView(row, margin(matchWrap(), 0, 7, 0, 0));
        }
        return box;
    }

    /**
     * With no products it offers a jump to the product form instead of an empty picker. Each entry
     * shows name and code on two lines, and names is built in list order so the dialog index maps
     * straight back into products.
     */
    private void chooseProduct(BindSelection selection, Button productButton, TextView complete) {
        if (products.isEmpty()) {
            dialogBuilder()
                    .setTitle("暂无商品")
                    .setMessage("请先在手机上新建商品。")
                    .setPositiveButton("去新建", (d, w) -> showProductForm(null))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        String[] names = new String[products.size()];
        for (int i = 0; i < products.size(); i++) {
            names[i] = products.get(i).name + "\n" + products.get(i).code;
        }
        dialogBuilder()
                .setTitle("选择商品")
                .setItems(names, (d, which) -> {
                    // Relies on products keeping the same order and size while the dialog is open,
                    // since the index is used directly.
                    selection.product = products.get(which);
                    productButton.setText(selection.product.name + "  ·  " + selection.product.code);
                    updateCompatibility(selection, complete);
                })
                .show();
    }

    /**
     * Same pattern as chooseProduct for templates; an empty list leads to chooseTemplateSize, and
     * entries show name, size label and type code.
     */
    private void chooseTemplate(BindSelection selection, Button templateButton, TextView complete) {
        if (templates.isEmpty()) {
            dialogBuilder()
                    .setTitle("暂无模板")
                    .setMessage("请先选择尺寸并新建模板。")
                    .setPositiveButton("新建模板", (d, w) -> chooseTemplateSize())
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        String[] names = new String[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            TemplateModel model = templates.get(i);
            names[i] = model.templateName + "\n" + model.sizeLabel + "  ·  " + model.typeCode;
        }
        dialogBuilder()
                .setTitle("选择适配模板")
                .setItems(names, (d, which) -> {
                    selection.template = templates.get(which);
                    templateButton.setText(selection.template.templateName + "  ·  " + selection.template.sizeLabel);
                    updateCompatibility(selection, complete);
                })
                .show();
    }

    /**
     * Only the template decides the hint: none chosen gives a muted prompt, a template for which
     * resolveCloudTemplate finds a match gives the accent-coloured ready message, and anything
     * else is shown in red. The ESL code and product play no part.
     */
    private void updateCompatibility(BindSelection selection, TextView complete) {
        if (selection.template == null) {
            complete.setText("请选择与 ESL 型号一致的模板尺寸。");
            complete.setTextColor(muted);
            return;
        }
        boolean supported = resolveCloudTemplate(selection.template) != null;
        complete.setText("已选择 " + selection.template.sizeLabel + " / " + selection.template.typeCode
                + (supported ? "，已匹配云端底稿，可创建 BLE 任务。" : "，尚无同尺寸云端底稿。"));
        complete.setTextColor(resolveCloudTemplate(selection.template) != null ? blue : red);
    }

    /**
     * Mutable holder that the picker dialogs fill in; each field stays null until its choice is
     * made.
     */
    private static final class BindSelection {
        String eslCode;
        Product product;
        TemplateModel template;
    }

    /**
     * Without a session it offers login and builds nothing. Both tabs re-render the same taskBox
     * with a different filter, and the first render runs before the cloud request replies, so it
     * shows the locally held tasks.
     */
    private void showTasks() {
        if (session == null) {
            showCloudRequired();
            return;
        }
        currentScreen = "tasks";
        LinearLayout body = vertical();
        body.setPadding(dp(16), dp(10), dp(16), dp(28));
        LinearLayout tabs = horizontal();
        Button pending = compactButton("待触发");
        Button error = compactButton("错误");
        tabs.addView(pending, weight(1, 0));
        tabs.addView(error, weight(1, 8));
        body.addView(tabs, match(dp(50)));
        LinearLayout taskBox = vertical();
        body.addView(taskBox, matchWrap());
        renderTasks(taskBox, false);
        pending.setOnClickListener(v -> renderTasks(taskBox, false));
        error.setOnClickListener(v -> renderTasks(taskBox, true));
        Button refresh = primaryButton("扫描并开始");
        // The scanner opens only once withBlePermissions runs its callback.
        refresh.setOnClickListener(v -> withBlePermissions(this::showTaskScanner));
        setPageWithBottomAction("蓝牙刷新任务", body, refresh, this::showFunctions);
        refreshCloudTasks();
    }

    private void showCloudRequired() {
        dialogBuilder()
                .setTitle("需要登录云端")
                .setMessage("登录 TagHub 账号后，可以在手机与电脑之间同步商品、模板和 ESL 任务。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去登录", (d, w) -> showLogin())
                .show();
    }

    /**
     * Checks run in order: session, BLE hardware, then adapter state. If the adapter is off it
     * asks the system to turn it on with request code 1002 and returns, so scanning has to be
     * started again.
     */
    private void showTaskScanner() {
        if (session == null) {
            return;
        }
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
            return;
        }
        LinearLayout body = vertical();
        TextView status = text("正在扫描附近 ESL…", 13, muted, Typeface.NORMAL);
        body.addView(status, match(dp(42)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        body.addView(progress, match(dp(12)));
        LinearLayout deviceBox = vertical();
        body.addView(deviceBox, margin(matchWrap(), 0, 10, 0, 0));
        AlertDialog dialog = dialogBuilder()
                .setTitle("选择要刷新的 ESL")
                .setView(dialogWrap(body))
                .setNegativeButton("关闭", (d, w) -> ble.stopScan())
                .create();
        // Holds the addresses already listed, so repeated advertisements from one device never add
        // a second button.
        final java.util.List<String> found = new java.util.ArrayList<>();
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                // Only a scan that stops with nothing found switches the bar to an empty
                // determinate state; if devices were found the list stays as it is.
                if (!scanning && found.isEmpty()) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    status.setText("未发现 ESL，请靠近设备后重试。");
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                if (found.contains(device.address)) {
                    return;
                }
                found.add(device.address);
                Button button = pickerButton(device.code + "  ·  RSSI " + device.rssi + "  ·  点击刷新");
                // A tap stops the scan and clears the list so no second device can be picked
                // mid-transfer. The command is then requested from the server by the device's
                // code, not its address.
                button.setOnClickListener(v -> {
                    ble.stopScan();
                    deviceBox.removeAllViews();
                    progress.setIndeterminate(true);
                    status.setText("正在从服务器领取 " + device.code + " 的刷新图像…");
                    api.getBleCommand(session, device.code, new MobileApiClient.CommandCallback() {
                        @Override
                        public void onReady(CloudApiClient.Command command) {
                            // The transfer pairs the scanned device with the server's command;
                            // each stage reports a percent, which replaces the indeterminate bar.
                            ble.transfer(device, command, new BleEslController.TransferListener() {
                                @Override
                                public void onStage(String stage, int percent) {
                                    progress.setIndeterminate(false);
                                    progress.setProgress(percent);
                                    status.setText(stage + "  " + percent + "%");
                                }

                                @Override
                                public void onComplete(int batteryMv, String firmware) {
                                    progress.setProgress(100);
                                    status.setText("刷新完成");
                                    // The local task is marked and saved before the server is
                                    // told, and the acknowledgement passes true with an empty
                                    // message.
                                    markTaskStatus(device.code, "完成");
                                    api.acknowledgeBle(session, device.code, true, "");
                                    // The battery line appears only for a positive voltage and the
                                    // version only for non-blank firmware; for example batteryMv
                                    // 2950 with null firmware adds just one line ending in "2950
                                    // mV".
                                    String battery = batteryMv > 0 ? "\n" + t("电池：") + batteryMv + " mV" : "";
                                    String version = firmware == null || firmware.isBlank()
                                            ? "" : "\n" + t("版本：") + firmware;
                                    dialogBuilder()
                                            .setTitle("ESL 刷新成功")
                                            .setMessage(device.code + battery + version)
                                            .setPositiveButton("确定", (dialogButton, value) -> {
                                                // Dismissing the scanner fires its dismiss listener,
                                                // which stops the scan again, and showTasks rebuilds
                                                // the screen so the new status is visible.
                                                dialog.dismiss();
                                                showTasks();
                                            })
                                            .show();
                                }

                                @Override
                                public void onError(String message) {
                                    progress.setIndeterminate(false);
                                    progress.setProgress(0);
                                    status.setText("刷新失败：" + message);
                                    // The "错误" status puts this task under the error tab, and the
                                    // failure message is passed on to the server.
                                    markTaskStatus(device.code, "错误");
                                    api.acknowledgeBle(session, device.code, false, message);
                                }
                            });
                        }

                        @Override
                        public void onNoTask(String message) {
                            progress.setIndeterminate(false);
                            progress.setProgress(0);
                            status.setText(message);
                        }

                        @Override
                        public void onError(String message) {
                            progress.setIndeterminate(false);
                            progress.setProgress(0);
                            status.setText("读取任务失败：" + message);
                        }
                    });
                });
                deviceBox.addView(button, margin(match(dp(54)), 0, 6, 0, 0));
            }

            @Override
            public void onError(String message) {
                progress.setIndeterminate(false);
                progress.setProgress(0);
                status.setText(message);
            }
        });
        // Any dismissal, the back key included, stops scanning; the listener is attached before
        // the dialog is shown.
        dialog.setOnDismissListener(d -> ble.stopScan());
        dialog.show();
    }

    /**
     * Compares codes without regard to case and updates every matching entry, then saves even when
     * nothing matched.
     */
    private void markTaskStatus(String eslCode, String newStatus) {
        for (TaskItem item : tasks) {
            if (eslCode.equalsIgnoreCase(item.eslCode)) {
                item.status = newStatus;
            }
        }
        saveLocalData();
    }

    private void renderTasks(LinearLayout box, boolean errorOnly) {
        box.removeAllViews();
        int shown = 0;
        for (TaskItem item : tasks) {
            // Status text alone decides the tab: anything containing "错" or "失败" is an error. For
            // example "错误" goes to the error tab, while "完成" counts as not an error and so appears
            // under the pending tab.
            boolean isError = item.status.toLowerCase(Locale.US).contains("错")
                    || item.status.toLowerCase(Locale.US).contains("失败");
            if (errorOnly != isError) {
                continue;
            }
            shown++;
            LinearLayout card = vertical();
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout top = horizontal();
            TextView code = text("ESL " + item.eslCode, 16, navy, Typeface.BOLD);
            code.setMaxLines(2);
            // The code label takes the remaining width through weight 1, while the status is a
            // fixed 150 dp column aligned to the right.
            top.addView(code, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView status = text(item.status, 12, isError ? red : blue, Typeface.BOLD);
            status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            status.setMaxLines(2);
            top.addView(status, new LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(top, matchWrap());
            card.addView(text("商品 " + item.productCode, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 5, 0, 0));
            TextView templateText = text("模板 " + item.templateName, 12, muted, Typeface.NORMAL);
            templateText.setMaxLines(2);
            card.addView(templateText, margin(matchWrap(), 0, 4, 0, 0));
            card.setMinimumHeight(dp(102));
            box.addView(card, margin(matchWrap(), 0, 8, 0, 0));
        }
        // Shows an empty-state panel whose wording depends on the tab when the filter leaves no
        // cards.
        if (shown == 0) {
            box.addView(emptyState(
                    errorOnly ? "没有错误任务" : "暂无待触发任务",
                    errorOnly ? "失败的 BLE 任务会显示在这里。" : "完成商品与模板绑定后，刷新任务会显示在这里。"
            ), match(dp(190)));
        }
    }

    private void refreshCloudTasks() {
        refreshCloudTasks(null, null);
    }

    /**
     * Without a session neither done nor state is touched. Otherwise done runs after every server
     * reply, whether success, error or a reply with no list, and state records a failure only on
     * error.
     */
    private void refreshCloudTasks(Runnable done, SyncState state) {
        if (session == null) {
            return;
        }
        api.getBleTasks(session, "1001", new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray array = data.optJSONArray("list");
                if (array == null) {
                    if (done != null) {
                        done.run();
                    }
                    return;
                }
                // Locally finished tasks are kept; server tasks replace entries with the same ESL code.
                Map<String, TaskItem> merged = new LinkedHashMap<>();
                // Keeps local tasks whose status is final (complete, error or failed), except the
                // "手机模板待同步" status, keyed by upper-case ESL code. Local tasks that are not final
                // are dropped and come back only if the server lists them.
                for (TaskItem old : tasks) {
                    boolean keepLocal = !"手机模板待同步".equals(old.status)
                            && (old.status.contains("完成")
                            || old.status.contains("错误")
                            || old.status.contains("失败"));
                    if (keepLocal && !old.eslCode.isBlank()) {
                        merged.put(old.eslCode.toUpperCase(Locale.US), old);
                    }
                }
                // Server tasks overwrite local ones under the same key while the LinkedHashMap
                // keeps the first position; for example a local "ab12" marked complete and a
                // server task AB12 leave one AB12 entry, the server's, in the local entry's slot.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    TaskItem task = TaskItem.fromServer(object);
                    // Tasks with a blank ESL code are skipped, so they never appear in the list.
                    if (!task.eslCode.isBlank()) {
                        merged.put(task.eslCode.toUpperCase(Locale.US), task);
                    }
                }
                // tasks is final, so its contents are replaced in place, which keeps any code
                // holding the list seeing the merged data.
                tasks.clear();
                tasks.addAll(merged.values());
                saveLocalData();
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onError(String message) {
                if (state != null) {
                    state.fail("下载刷新任务：" + message);
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Both overloads only show a toast; with startupSync false the second does nothing at all.
     */
    private void syncAll() {
        toast("纯本地模式无需同步");
    }

    private void syncAll(boolean startupSync) {
        if (startupSync) {
            toast("纯本地模式无需同步");
        }
    }

    /**
     * Tallies for one sync run. fail counts every failure but keeps only the first message, so
     * failures "A" then "B" give failures 2 and firstError "A".
     */
    private static final class SyncState {
        final boolean userInitiated;
        int uploadedProducts;
        int finishedDownloads;
        int failures;
        String firstError = "";

        SyncState(boolean userInitiated) {
            this.userInitiated = userInitiated;
        }

        void fail(String message) {
            failures++;
            if (firstError.isBlank()) {
                firstError = message;
            }
        }
    }

    /**
     * Uploads the dirty products one after another by recursing from the callbacks, so the next
     * starts only after the previous reply, and a failure does not stop the chain. When index
     * passes the end, or the list is empty, it moves on to downloadCloudData with the same state.
     */
    private void syncDirtyProducts(List<Product> dirty, int index, SyncState state) {
        if (index >= dirty.size()) {
            downloadCloudData(state);
            return;
        }
        Product product = dirty.get(index);
        uploadProduct(product, new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Clearing dirty and setting serverKnown makes later uploads of this product go
                // through updateProduct instead of create.
                product.dirty = false;
                product.serverKnown = true;
                state.uploadedProducts++;
                saveLocalData();
                syncDirtyProducts(dirty, index + 1, state);
            }

            @Override
            public void onError(String message) {
                state.fail("商品 " + product.code + "：" + message);
                syncDirtyProducts(dirty, index + 1, state);
            }
        });
    }

    /**
     * Products the server already knows are updated. New ones are created, and when the create
     * error is one that shouldRetryProductAsUpdate accepts, an update is tried instead. The
     * caller's callback receives exactly one final result either way.
     */
    private void uploadProduct(Product product, MobileApiClient.Callback callback) {
        if (product.serverKnown) {
            api.updateProduct(session, product.toServerJson(), callback);
            return;
        }
        api.createProduct(session, product.toServerJson(), new MobileApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                if (MobileApiClient.shouldRetryProductAsUpdate(message)) {
                    api.updateProduct(session, product.toServerJson(), callback);
                } else {
                    callback.onError(message);
                }
            }
        });
    }

}
