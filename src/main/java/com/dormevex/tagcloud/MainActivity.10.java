/*
 * Runs the unbind flow for electronic shelf labels (ESLs). It lists the labels bound to a
 * template, lets the user pick one or find it with a Bluetooth LE scan, and writes a rendered
 * factory screen to it. Only after the transfer reports completion does it clear the local product
 * and template binding, cancel the label's unfinished tasks and add its id to a comma-separated
 * "unbound_codes" preference. All unbind state lives in fields so `showUnbind` can rebuild the
 * screen at any time. `unbindRunning` blocks a second start, and scan callbacks re-render only
 * while `currentScreen` is "unbind" and no transfer is running.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    private final int blue = Color.rgb(240, 173, 13);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int selected = Color.rgb(255, 247, 214);

    private BleEslController ble;
    private SharedPreferences preferences;
    /**
     * Scan and transfer callbacks compare this with "unbind" before re-rendering, so a callback
     * that arrives after the user leaves does not redraw the unbind screen.
     */
    private String currentScreen = "login";

    /**
     * `completeUnbind` marks every entry for the unbound code as cancelled unless its status is
     * already terminal.
     */
    private final List<TaskItem> tasks = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();
    // Unbind screen state, kept across re-renders of the unbind screen.
    private String unbindSelectedCode = "";
    private String unbindManualCode = "";
    /**
     * -1 means no model is picked; `completeUnbind` resets it to -1 after a success.
     */
    private int unbindPickedModel = -1;
    private String unbindStageText = "";
    private String unbindResultText = "";
    private boolean unbindScanning;
    private boolean unbindRunning;
    private boolean unbindResultOk;
    private ProgressBar unbindProgressBar;
    private TextView unbindPercentView;
    private TextView unbindStageView;
    private int unbindPercent;
    /**
     * Holds at most one entry per code, compared case-insensitively, because `onDevice` skips
     * codes already present.
     */
    private final List<BleEslController.DeviceInfo> unbindNearby = new ArrayList<>();

    /**
     * `width` and `height` must have an encoder profile (`BleLocalImageEncoder.hasProfile`) before
     * any transfer starts; `typeCode` only selects the headline drawn on the factory screen.
     */
    private static final class UnbindSpec {
        String typeCode = "";
        int width;
        int height;
        String sizeLabel = "";
    }

    private void showTemplateBoundEsls(TemplateModel model) {
        currentScreen = "template-bound-esls";
        LinearLayout body = vertical();
        body.setPadding(dp(16), dp(10), dp(16), dp(28));
        TextView note = text(
                t("解绑会先通过蓝牙写入出厂画面；写入成功后才删除本地商品和模板绑定。此操作不会重置价签固件。"),
                13,
                muted,
                Typeface.NORMAL
        );
        note.setPadding(dp(14), dp(12), dp(14), dp(12));
        note.setBackground(round(selected, 14, 1, blue));
        body.addView(note, margin(matchWrap(), 0, 0, 0, 12));
        body.addView(text(t("使用此模板的价签"), 15, navy, Typeface.BOLD),
                margin(matchWrap(), 0, 0, 0, 8));
        int count = 0;
        for (LocalEslDevice d : localEslDevices) {
            // Skips labels that are unbound or bound to a different template, so only labels using
            // `model` appear.
            if (!d.isBound() || !model.id.equals(d.templateId)) continue;
            count++;
            LinearLayout row = vertical();
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            row.addView(text(d.code, 16, navy, Typeface.BOLD), matchWrap());
            row.addView(text(t("商品") + ": " + (d.productCode.isEmpty() ? t("无") : d.productCode)
                            + " · " + d.modelDisplay(),
                    12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
            // The callback reopens this list for the same model when the user backs out of the
            // detail screen.
            row.setOnClickListener(v -> showLocalDeviceDetail(d,
                    () -> showTemplateBoundEsls(model)));
            body.addView(row, margin(matchWrap(), 0, 0, 0, 8));
        }
        // `count` tracks the matching rows, so the placeholder appears only when no label uses
        // this template.
        if (count == 0) {
            body.addView(emptyState(
                    t("当前没有绑定此模板的价签。"),
                    ""), match(dp(150)));
        }
        Button unbind = primaryButton(t("解绑"));
        unbind.setOnClickListener(v -> showUnbind());
        setPageWithBottomAction(t("解绑价签"), body, unbind, this::showTemplates);
    }

    // --- Unbind ESL -----------------------------------------------------------

    private boolean unbindNearbyContains(String code) {
        // Linear scan with `equalsIgnoreCase`, so "ab12" matches a buffered "AB12".
        for (BleEslController.DeviceInfo d : unbindNearby) {
            if (code.equalsIgnoreCase(d.code)) return true;
        }
        return false;
    }

    private View unbindRow(String title, String detail, boolean picked) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(clickableRound(picked ? selected : Color.WHITE, 18, 1, picked ? blue : line));
        TextView dot = text(picked ? "●" : "○", 18, picked ? blue : muted, Typeface.BOLD);
        dot.setGravity(Gravity.CENTER);
        row.addView(dot, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout col = vertical();
        col.setPadding(dp(10), 0, 0, 0);
        col.addView(text(title, 16, navy, Typeface.BOLD), matchWrap());
        col.addView(text(detail, 12, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
        // Weight 1 with zero width makes the text column fill whatever space the fixed 30dp marker
        // leaves.
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(v -> {
            // The row title is used as the label code when the row is tapped.
            selectUnbindCode(title);
            showUnbind();
        });
        return row;
    }

    private void startUnbindScan() {
        // While a transfer runs, scanning is refused so the buffer that `beginUnbind` read is not
        // cleared.
        if (unbindRunning) return;
        if (!ble.isBluetoothAvailable()) {
            showError("蓝牙不可用", "这台手机不支持 Bluetooth Low Energy。");
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            // Only asks the system to enable Bluetooth; the scan does not start, so the user must
            // start it again afterwards.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
            return;
        }
        // The buffer is cleared and the scanning flag is rendered before the scan starts, so the
        // screen shows the scanning state with an empty list.
        unbindNearby.clear();
        unbindScanning = true;
        showUnbind();
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                if (!scanning) {
                    unbindScanning = false;
                    if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                // Only the first sighting of each code is kept; the matching local record is
                // refreshed from it and saved.
                if (!unbindNearbyContains(device.code)) {
                    unbindNearby.add(device);
                    LocalEslDevice local = findLocalDevice(device.code);
                    if (local != null) {
                        local.update(device);
                        saveLocalData();
                    }
                    // Re-rendering is skipped during a transfer, so the progress views are not
                    // rebuilt mid-unbind.
                    if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
                }
            }

            @Override
            public void onError(String message) {
                unbindScanning = false;
                toast(message);
                if ("unbind".equals(currentScreen) && !unbindRunning) showUnbind();
            }
        });
    }

    private void updateUnbindProgress(String stage, int percent) {
        // The stage and percent are stored in fields so a later `showUnbind` can restore them.
        // Each live view is updated only if it has been assigned.
        unbindStageText = t(stage);
        unbindPercent = percent;
        if (unbindProgressBar != null) unbindProgressBar.setProgress(percent);
        if (unbindPercentView != null) unbindPercentView.setText(percent + "%");
        if (unbindStageView != null) unbindStageView.setText(unbindStageText);
    }

    private void beginUnbind() {
        if (unbindRunning) return;
        String code = unbindSelectedCode;
        UnbindSpec spec = effectiveUnbindSpec();
        // Checks run in order: code, spec, encoder profile, Bluetooth. A failure at any of them
        // returns before `unbindRunning` is set, and the binding is not changed.
        if (code.isEmpty()) {
            toast("请先选择或输入价签 ID。");
            return;
        }
        if (spec == null) {
            unbindResultOk = false;
            unbindResultText = "无法判断这台价签的型号/尺寸，请先选择型号。";
            showUnbind();
            return;
        }
        if (!BleLocalImageEncoder.hasProfile(spec.width, spec.height)) {
            unbindResultOk = false;
            unbindResultText = "屏幕尺寸不受支持，未更改绑定。";
            showUnbind();
            return;
        }
        if (!ble.isBluetoothEnabled()) {
            requestEnableBluetooth();
            return;
        }
        unbindRunning = true;
        unbindPercent = 0;
        unbindResultText = "";
        unbindStageText = t("正在连接价签并清屏");
        showUnbind();
        BleEslController.DeviceInfo nearby = null;
        for (BleEslController.DeviceInfo d : unbindNearby) {
            if (code.equalsIgnoreCase(d.code)) {
                nearby = d;
                break;
            }
        }
        if (nearby != null) {
            // The scan stops before the transfer so scanning and the connection do not overlap.
            ble.stopScan();
            performUnbind(nearby, spec, code);
            return;
        }
        // Not in the current scan buffer — scan so the transfer can target the
        // nearby ESL. A device not found nearby leaves the local binding as is.
        boolean[] found = {false};
        updateUnbindProgress("正在查找附近价签 " + code + "…", 2);
        ble.startScan(new BleEslController.ScanListener() {
            @Override
            public void onScanState(boolean scanning) {
                // Fails only if the scan ends without a match while the unbind is still running;
                // after a success or failure, `unbindRunning` is already false.
                if (!scanning && !found[0] && unbindRunning) {
                    failUnbind("附近未找到这台价签，绑定保持不变。");
                }
            }

            @Override
            public void onDevice(BleEslController.DeviceInfo device) {
                if (!found[0] && code.equalsIgnoreCase(device.code)) {
                    found[0] = true;
                    ble.stopScan();
                    performUnbind(device, spec, code);
                }
            }

            @Override
            public void onError(String message) {
                // Setting `found` here stops a device reported after the error from starting a
                // transfer.
                found[0] = true;
                failUnbind(message);
            }
        });
    }

    private void performUnbind(BleEslController.DeviceInfo info, UnbindSpec spec, String code) {
        try {
            // The factory image is drawn at the spec's pixel size with the model name and label
            // code, encoded for that size, then sent; progress starts at 4% after the search's 2%.
            String headline = TagHubFactoryScreen.modelName(spec.typeCode, "");
            byte[] payload = BleLocalImageEncoder.encodeBySize(
                    TagHubFactoryScreen.renderPixels(spec.width, spec.height, headline, code),
                    spec.width, spec.height);
            updateUnbindProgress("正在写入出厂画面", 4);
            ble.transferLocal(info, payload, new BleEslController.TransferListener() {
                @Override
                public void onStage(String stage, int percent) {
                    // Stages arriving after a failure are ignored so they cannot overwrite the
                    // result.
                    if (unbindRunning) updateUnbindProgress(stage, percent);
                }

                @Override
                public void onComplete(int batteryMv, String deviceCode) {
                    // Completes using the code the user chose, not the code the device reports
                    // back.
                    completeUnbind(code, batteryMv);
                }

                @Override
                public void onError(String message) {
                    failUnbind(message);
                }
            });
        } catch (Exception e) {
            // Rendering or encoding errors end the unbind like a transfer error, with a fallback
            // text when the exception has no message.
            failUnbind(e.getMessage() == null ? "Unable to prepare the factory screen." : e.getMessage());
        }
    }

    // Device ids flagged unbound, stored as a comma-separated list.
    private boolean isUnboundGuard(String code) {
        if (code == null || code.isBlank()) return false;
        // Wrapping the list in commas makes matching whole-entry. For example, "AB1,CD2" becomes
        // ",AB1,CD2,", which contains ",CD2," but not ",D2,". The query is upper-cased with
        // `Locale.US`, matching how ids are stored.
        String set = "," + preferences.getString("unbound_codes", "") + ",";
        return set.contains("," + code.toUpperCase(Locale.US) + ",");
    }

    private void setUnboundGuard(String code, boolean unbound) {
        if (code == null || code.isBlank()) return;
        String id = code.toUpperCase(Locale.US);
        List<String> list = new ArrayList<>();
        // The list is rebuilt without blanks and without the id, then the id is re-added only when
        // `unbound` is true. This means ids never repeat and `false` removes the id; `apply()`
        // saves the list in the background.
        for (String existing : preferences.getString("unbound_codes", "").split(",")) {
            if (!existing.isBlank() && !existing.equals(id)) list.add(existing);
        }
        if (unbound) list.add(id);
        preferences.edit().putString("unbound_codes", TextUtils.join(",", list)).apply();
    }

    private void clearLocalBinding(LocalEslDevice d) {
        // Only binding fields are reset; the code, battery and status stay on the record.
        d.productCode = "";
        d.templateId = "";
        d.typeCode = "";
        d.sizeLabel = "";
        d.pixelWidth = 0;
        d.pixelHeight = 0;
        d.cloudTaskId = "";
    }

    // Unbind succeeded on-device: clear the local product and template binding,
    // cancel this ESL's unfinished tasks, and flag the ESL as unbound.
    private void completeUnbind(String code, int batteryMv) {
        LocalEslDevice d = findLocalDevice(code);
        if (d != null) {
            // A battery reading of 0 or less keeps the previous value. The status becomes "已解绑"
            // even if the record was no longer bound.
            if (batteryMv > 0) d.batteryMillivolts = batteryMv;
            if (d.isBound()) clearLocalBinding(d);
            d.status = "已解绑";
        }
        // Tasks and the guard are updated even when no local record exists for the code.
        for (TaskItem t : tasks) {
            if (code.equalsIgnoreCase(t.eslCode) && !isTerminalLocalStatus(t.status)) {
                t.status = "已取消";
            }
        }
        setUnboundGuard(code, true);
        saveLocalData();
        unbindRunning = false;
        unbindResultOk = true;
        unbindResultText = ui("出厂画面已写入，解绑完成", "Factory screen written; unbinding complete")
                + (batteryMv > 0 ? " · " + batteryMv + " mV" : "");
        // The selection and manual entry are cleared so the next unbind starts empty.
        unbindSelectedCode = "";
        unbindManualCode = "";
        unbindPickedModel = -1;
        if ("unbind".equals(currentScreen)) showUnbind();
    }

    private void failUnbind(String message) {
        // Stops any search scan still running. The local binding is never touched on failure.
        ble.stopScan();
        unbindRunning = false;
        unbindResultOk = false;
        unbindResultText = t(message);
        if ("unbind".equals(currentScreen)) showUnbind();
    }

}
