/*
 * Builds the Bluetooth binding screen, where one saved ESL device, one local product and one local
 * BLE template are joined into a binding that is saved as a pending refresh task. Per-screen
 * choices live in one-element arrays and a BindSelection that the click lambdas capture. Every
 * handler changes that state and then runs the shared refresh Runnable, which redraws the pickers,
 * hints and preview and enables the bind button. A nearby scan either confirms one known code
 * without a dialog or lists every device in a dialog, and each mode stops after 8 seconds.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Background colour of the binding page layout.
     */
    private static final int TH_CANVAS = Color.rgb(242, 242, 247);
    /**
     * BLE controller whose startScan and stopScan drive both scan modes; every new scan stops any
     * running one first.
     */
    private BleEslController ble;
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int selected = Color.rgb(255, 247, 214);
    /**
     * Also used as a signal: the compatibility note under the ESL picker is shown only while its
     * text colour equals this value.
     */
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Main-thread handler that holds the 8-second scan timeouts; removeCallbacks on it cancels a
     * pending timeout when a scan ends early.
     */
    private final Handler tagHubSyncHandler = new Handler(Looper.getMainLooper());
    private String currentScreen = "login";
    /**
     * Shared product list; the picker dialog and the barcode lookup index into it, so its order
     * must not change while a dialog is open.
     */
    private final List<Product> products = new ArrayList<>();
    /**
     * Saved ESL devices; the device dialog maps the tapped position straight back into this list.
     */
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Holds the product and template chosen on the binding screen; the pickers fill it, and
     * refresh and the bind action read it.
     */
    private static final class BindSelection {
        Product product;
        TemplateModel template;
        String eslCode;
    }

    /**
     * When fixedDevice is null, the first unbound saved device is preselected, and that can still
     * be null. Nothing is stored until the bind button succeeds.
     */
    private void showLocalBinding(LocalEslDevice fixedDevice) {
        currentScreen = "local-binding";
        BindSelection bind = new BindSelection();
        // These are one-element arrays because the lambdas below can only capture effectively
        // final locals but must still update this state.
        final LocalEslDevice[] selectedDeviceHolder = new LocalEslDevice[]{
                fixedDevice != null ? fixedDevice : firstUnboundLocalDevice()
        };
        // True only when the selected device was confirmed by a BLE scan on this screen. Picking
        // from the saved list or by barcode resets it to false.
        final boolean[] scannedHolder = new boolean[]{false};
        // Signal strength from the confirming scan; it is shown only while scannedHolder is true.
        final int[] rssiHolder = new int[]{0};
        final boolean[] bleScanningHolder = new boolean[]{false};
        final List<TemplateModel> eslTemplates = bindingBleTemplates();
        // The first local BLE template is preselected, so the template picker starts filled
        // whenever any template exists.
        if (!eslTemplates.isEmpty()) bind.template = eslTemplates.get(0);

        LinearLayout layout = vertical();
        layout.setBackgroundColor(TH_CANVAS);
        layout.setPadding(dp(16), dp(6), dp(16), dp(28));

        TextView intro = text(ui(
                "选择附近价签、本地商品和对应模板。绑定只保存待刷新任务，之后可在刷新任务列表中统一刷新。",
                "Choose a nearby ESL, a local product, and a matching template. Binding saves a refresh task; refresh it later from the task list."
        ), 13, muted, 0);
        intro.setPadding(dp(16), dp(14), dp(16), dp(14));
        intro.setBackground(round(Color.WHITE, 14, 0, 0));
        layout.addView(intro, matchWrap());

        LinearLayout eslSection = bindingSection(layout, "ESL 身份");
        TextView eslPicker = bindingPickerRow(eslSection, "选择已保存 ESL", "请选择 ESL");
        LinearLayout scanActions = horizontal();
        Button scanButton = goldActionButton("扫描附近");
        Button barcodeButton = goldActionButton("扫描条码");
        scanActions.addView(scanButton, new LinearLayout.LayoutParams(-2, dp(40)));
        scanActions.addView(barcodeButton, margin(new LinearLayout.LayoutParams(-2, dp(40)), 10, 0, 0, 0));
        eslSection.addView(scanActions, margin(matchWrap(), 0, 12, 0, 0));
        // Orange status line asking the user to confirm the chosen code by scanning; refresh hides
        // it when it is empty.
        TextView eslStatus = text("", 12, Color.rgb(255, 149, 0), 0);
        eslSection.addView(eslStatus, margin(matchWrap(), 0, 10, 0, 0));
        // Shown only while scanZeroHint is set, that is, after a scan ended without finding what
        // it looked for.
        TextView eslEmptyHint = text("", 12, Color.rgb(255, 149, 0), 0);
        eslEmptyHint.setPadding(dp(12), dp(10), dp(12), dp(10));
        eslEmptyHint.setBackground(round(selected, 12, 1, Color.rgb(255, 149, 0)));
        eslSection.addView(eslEmptyHint, margin(matchWrap(), 0, 8, 0, 0));
        // Filled by updateLocalCompatibility during refresh; it is visible only when that call
        // left it in the red colour.
        TextView eslNote = text("", 12, muted, 0);
        eslSection.addView(eslNote, margin(matchWrap(), 0, 6, 0, 0));

        LinearLayout productSection = bindingSection(layout, "选择本地商品");
        TextView productPicker = bindingPickerRow(productSection, "商品", "请选择本地商品");
        Button productBarcodeButton = goldActionButton("扫描商品条码");
        productBarcodeButton.setCompoundDrawablePadding(dp(8));
        // The icon lookup may return null, so the button keeps working without an icon in that
        // case.
        Drawable scanIcon = getDrawable(R.drawable.ic_th_barcode);
        if (scanIcon != null) {
            scanIcon.setTint(Color.WHITE);
            scanIcon.setBounds(0, 0, dp(18), dp(18));
            productBarcodeButton.setCompoundDrawables(scanIcon, null, null, null);
        }
        productSection.addView(productBarcodeButton, margin(match(dp(44)), 0, 12, 0, 0));

        LinearLayout templateSection = bindingSection(layout, "选择本地 BLE 模板");
        TextView templatePicker = bindingPickerRow(templateSection, "模板", "请选择本地模板");
        TextView templateHint = text("", 12, Color.rgb(255, 149, 0), 0);
        templateSection.addView(templateHint, margin(matchWrap(), 0, 6, 0, 0));

        // The preview section and the View stored in its tag are hidden together whenever no
        // template is chosen.
        LinearLayout preview = bindingSection(layout, "模板预览");
        preview.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setPadding(dp(8), dp(8), dp(8), dp(8));
        previewImage.setBackground(round(Color.WHITE, 16, 1, line));
        preview.addView(previewImage, new LinearLayout.LayoutParams(dp(320), dp(220)));
        TextView previewText = text("", 12, muted, 0);
        previewText.setGravity(Gravity.CENTER);
        preview.addView(previewText, margin(matchWrap(), 0, 8, 0, 0));
        LinearLayout submitSection = bindingSection(layout, "绑定操作");
        TextView submitHint = text(ui(
                "可立即绑定并刷到价签，或只绑定多台后稍后再批量刷新。",
                "Bind and refresh now, or bind several ESLs first and batch-refresh later."
        ), 12, muted, 0);
        submitHint.setPadding(0, 0, 0, dp(8));
        submitSection.addView(submitHint, matchWrap());
        Button bindOnly = goldActionButton("只绑定");
        bindOnly.setTextSize(16);
        submitSection.addView(bindOnly, match(dp(48)));

        // Set when a scan times out or stops with nothing found, and cleared when a new scan
        // starts or a device turns up.
        final boolean[] scanZeroHint = new boolean[]{false};
        // Single redraw routine that derives every label, hint and enabled state from the captured
        // holders and bind; each handler calls it after changing state.
        Runnable refresh = () -> {
            LocalEslDevice device = selectedDeviceHolder[0];
            // Example: a scanned device with code E1 and RSSI -58 is labelled "E1 · Scanned · RSSI
            // -58", while an unscanned one uses bindingDeviceLabel.
            eslPicker.setText(device == null
                    ? t("请选择 ESL")
                    : (scannedHolder[0]
                    ? ui(device.code + " · 已扫描 · RSSI " + rssiHolder[0], device.code + " · Scanned · RSSI " + rssiHolder[0])
                    : bindingDeviceLabel(device, false)));
            scanButton.setText(ui(bleScanningHolder[0] ? "停止扫描" : "扫描附近", bleScanningHolder[0] ? "Stop scan" : "Scan nearby"));
            // The scan button stays enabled even while scanning, because a second tap is how a
            // running scan is stopped.
            scanButton.setEnabled(true);
            scanButton.setAlpha(1f);
            eslStatus.setText(device == null || scannedHolder[0]
                    ? ""
                    : ui(
                    "已识别 " + device.code + "，请扫描附近设备确认 BLE 连接。",
                    "Recognized " + device.code + ". Scan nearby to confirm the BLE connection."
            ));
            eslStatus.setVisibility(eslStatus.getText().length() == 0 ? View.GONE : View.VISIBLE);
            eslEmptyHint.setText(scanZeroHint[0] ? bleEmptyScanMessage() : "");
            eslEmptyHint.setVisibility(scanZeroHint[0] ? View.VISIBLE : View.GONE);
            productPicker.setText(bind.product == null
                    ? t("请选择本地商品")
                    : (bind.product.code + " · " + bind.product.name));
            templatePicker.setText(bind.template == null
                    ? t("请选择本地模板")
                    : bindingTemplateLabel(bind.template));
            // Flags an ESL-75MBWRY template whose size is not 800×480; for example, 640×384 shows
            // the hint, while 800×480 hides it.
            boolean oversizedSample = bind.template != null
                    && "ESL-75MBWRY".equals(bind.template.typeCode)
                    && (bind.template.pixelWidth != 800 || bind.template.pixelHeight != 480);
            templateHint.setText(oversizedSample
                    ? ui(
                    "你的 750-4M-BLE 样品请选 800×480 模板。",
                    "For the 750-4M-BLE sample, choose 800×480."
            )
                    : "");
            templateHint.setVisibility(oversizedSample ? View.VISIBLE : View.GONE);
            updateLocalCompatibility(device, bind, eslNote);
            // The note is only shown if a device is selected and updateLocalCompatibility marked a
            // mismatch with the red colour.
            eslNote.setVisibility(device != null && eslNote.getCurrentTextColor() == red
                    ? View.VISIBLE : View.GONE);
            preview.setVisibility(bind.template == null ? View.GONE : View.VISIBLE);
            ((View) preview.getTag()).setVisibility(bind.template == null ? View.GONE : View.VISIBLE);
            if (bind.template != null) {
                // The preview bitmap is rendered again on every refresh from the current template
                // and product, and the product may still be null here.
                previewImage.setImageBitmap(renderBindingPreview(bind.template, bind.product));
                previewText.setText(bind.template.sizeLabel + " · " + bind.template.pixelWidth + "×" + bind.template.pixelHeight);
            }
            // The bind button is only active once device, product and template are all set;
            // performBind checks the same three again.
            boolean ready = device != null && bind.product != null && bind.template != null;
            bindOnly.setEnabled(ready);
            bindOnly.setAlpha(ready ? 1f : 0.4f);
        };
        // With no saved devices there is nothing to list, so the tap opens the device scanner
        // after BLE permissions are handled.
        eslPicker.setOnClickListener(v -> {
            if (localEslDevices.isEmpty()) {
                withBlePermissions(this::showLocalDeviceScanner);
                return;
            }
            String[] labels = new String[localEslDevices.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = bindingDeviceLabel(localEslDevices.get(i), false);
            dialogBuilder().setTitle("选择已保存 ESL")
                    .setItems(labels, (d, which) -> {
                        // A device picked from the saved list is not confirmed by BLE, so
                        // scannedHolder is cleared and the next scan will look for this code.
                        selectedDeviceHolder[0] = localEslDevices.get(which);
                        scannedHolder[0] = false;
                        refresh.run();
                    })
                    .show();
        });

        // Holds the stop routine of the current scan; each scan replaces it, and the timeout,
        // Close button and scan callbacks all run it.
        final Runnable[] stopBindingScan = new Runnable[1];
        // Callbacks from an earlier scan carry an older generation and are ignored.
        final int[] scanGeneration = new int[]{0};
        final boolean[] bindingFoundDevice = new boolean[]{false};
        // A tap during a scan cancels the pending timeout and runs the stop routine at once
        // instead of starting a new scan.
        scanButton.setOnClickListener(v -> {
            if (bleScanningHolder[0] && stopBindingScan[0] != null) {
                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                stopBindingScan[0].run();
                return;
            }
            ensureBluetoothReady(() -> {
                // Guards against a scan having started while Bluetooth was being made ready.
                if (bleScanningHolder[0]) return;
                final int scanId = ++scanGeneration[0];
                final LocalEslDevice boundDevice = selectedDeviceHolder[0];
                // Target mode is used when a device is selected but not yet confirmed: for
                // example, a barcode pick of E1 gives targetCode E1. With no device, or one
                // already confirmed, targetCode is null and the list dialog opens.
                final String targetCode = boundDevice == null || scannedHolder[0] ? null : boundDevice.code;
                // Stops any earlier scan before the state for this one is reset and the new scan
                // starts.
                ble.stopScan();
                bleScanningHolder[0] = true;
                bindingFoundDevice[0] = false;
                scanZeroHint[0] = false;
                refresh.run();
                if (targetCode != null) {
                    // Stop routine for target mode; the bleScanningHolder check makes it safe to
                    // run twice, for example by the timeout and by the scanner ending.
                    stopBindingScan[0] = () -> {
                        if (!bleScanningHolder[0]) return;
                        bleScanningHolder[0] = false;
                        ble.stopScan();
                        if (!bindingFoundDevice[0]) {
                            scanZeroHint[0] = true;
                            toast(ui(
                                    "未扫到价签 " + targetCode + "，请确认亮灯或靠近后重试",
                                    "Did not find " + targetCode + " nearby. Move closer and retry."
                            ));
                        }
                        refresh.run();
                    };
                    // Target scans give up after 8 seconds, then show the empty hint and a toast
                    // naming the code.
                    tagHubSyncHandler.postDelayed(stopBindingScan[0], 8000);
                    ble.startScan(new BleEslController.ScanListener() {
                        @Override
                        public void onScanState(boolean scanning) {
                            // When the scanner stops on its own during this scan, the timeout is
                            // cancelled and the same stop routine runs at once.
                            if (!scanning && scanId == scanGeneration[0] && bleScanningHolder[0]) {
                                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                                stopBindingScan[0].run();
                            }
                        }

                        @Override
                        public void onDevice(BleEslController.DeviceInfo info) {
                            if (scanId != scanGeneration[0] || !bleScanningHolder[0]) return;
                            // Every advertised device is saved through upsertLocalDevice, even
                            // those that do not match the target code.
                            LocalEslDevice discovered = upsertLocalDevice(info);
                            // The match ignores case; targetCode is never null in this branch.
                            if (!targetCode.equalsIgnoreCase(discovered.code)) return;
                            bindingFoundDevice[0] = true;
                            scanZeroHint[0] = false;
                            selectedDeviceHolder[0] = discovered;
                            scannedHolder[0] = true;
                            rssiHolder[0] = info.rssi;
                            // The flag is cleared before stopScan so that any later
                            // onScanState(false) and the timeout routine both return without
                            // acting again.
                            bleScanningHolder[0] = false;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            ble.stopScan();
                            refresh.run();
                            toast(ui(
                                    "已确认附近价签 " + discovered.code,
                                    "Confirmed nearby ESL " + discovered.code
                            ));
                        }

                        @Override
                        public void onError(String message) {
                            // Errors end the scan without the empty hint; only the generation
                            // check filters them, not the scanning flag.
                            if (scanId != scanGeneration[0]) return;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            bleScanningHolder[0] = false;
                            refresh.run();
                            toast(message);
                        }
                    });
                    return;
                }
                // List mode builds a dialog that grows one button per newly found device.
                LinearLayout scanBody = vertical();
                TextView scanTitle = text(ui(
                        "正在扫描附近 ESL…请点击要绑定的价签。",
                        "Scanning nearby ESLs… Tap the tag to bind."
                ), 13, muted, 0);
                scanTitle.setMaxLines(3);
                scanBody.addView(scanTitle, matchWrap());
                ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                progress.setIndeterminate(true);
                progress.setMax(100);
                scanBody.addView(progress, margin(match(dp(10)), 0, 8, 0, 8));
                LinearLayout devices = vertical();
                scanBody.addView(devices, matchWrap());
                AlertDialog scanDialog = dialogBuilder()
                        .setTitle(ui("选择附近 ESL", "Select nearby ESL"))
                        .setView(dialogWrap(scanBody))
                        .setNegativeButton(ui("关闭", "Close"), (d, which) -> {
                            // Close runs the stop routine; the dismiss listener then also stops
                            // the scan.
                            if (stopBindingScan[0] != null) {
                                tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                                stopBindingScan[0].run();
                            }
                        })
                        .create();
                // Addresses already listed in this scan, so each device gets only one button even
                // if it advertises many times.
                final List<String> nearbyAddresses = new ArrayList<>();
                // Stop routine for list mode: it hides the progress bar and, when nothing was
                // found, puts the empty-scan message in the dialog title.
                stopBindingScan[0] = () -> {
                    if (!bleScanningHolder[0]) return;
                    bleScanningHolder[0] = false;
                    ble.stopScan();
                    progress.setIndeterminate(false);
                    progress.setVisibility(View.GONE);
                    if (!bindingFoundDevice[0]) {
                        scanZeroHint[0] = true;
                        scanTitle.setText(bleEmptyScanMessage());
                    }
                    refresh.run();
                };
                // Any dismissal, whether Close, back or a device tap, cancels the timeout, stops
                // the scanner and redraws. It runs even if the scan had already ended.
                scanDialog.setOnDismissListener(d -> {
                    if (stopBindingScan[0] != null) {
                        tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                    }
                    bleScanningHolder[0] = false;
                    ble.stopScan();
                    refresh.run();
                });
                scanDialog.show();
                // The timeout is posted only after the dialog is shown, and it is the same routine
                // the Close button runs.
                tagHubSyncHandler.postDelayed(stopBindingScan[0], 8000);
                ble.startScan(new BleEslController.ScanListener() {
                    @Override
                    public void onScanState(boolean scanning) {
                        if (!scanning && scanId == scanGeneration[0] && bleScanningHolder[0]) {
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            stopBindingScan[0].run();
                            // After a natural end with results, the title asks the user to tap a
                            // device rather than showing the running count.
                            if (bindingFoundDevice[0]) {
                                scanTitle.setText(ui(
                                        "扫描已完成，请点击要绑定的价签。",
                                        "Scan complete. Tap an ESL to bind."
                                ));
                            }
                        }
                    }

                    @Override
                    public void onDevice(BleEslController.DeviceInfo info) {
                        if (scanId != scanGeneration[0] || !bleScanningHolder[0] || nearbyAddresses.contains(info.address)) return;
                        nearbyAddresses.add(info.address);
                        bindingFoundDevice[0] = true;
                        scanZeroHint[0] = false;
                        LocalEslDevice discovered = upsertLocalDevice(info);
                        // The secondary text uses the size label, falls back to the status, and is
                        // empty when both are blank.
                        String sizeText = discovered.sizeLabel != null && !discovered.sizeLabel.isBlank()
                                ? discovered.sizeLabel
                                : (discovered.status != null && !discovered.status.isBlank() ? discovered.status : "");
                        String boundText = discovered.isBound()
                                ? (sizeText.isEmpty()
                                ? ui("已绑定", "Bound")
                                : ui("已绑定 · " + sizeText, "Bound · " + sizeText))
                                : ui("未绑定", "Unbound");
                        Button item = pickerButton(discovered.code + " · RSSI " + info.rssi + " · " + boundText);
                        // Tapping a device marks it as scanned with its RSSI and dismisses the
                        // dialog; the dismiss listener then stops the scan and redraws again.
                        item.setOnClickListener(x -> {
                            selectedDeviceHolder[0] = discovered;
                            scannedHolder[0] = true;
                            rssiHolder[0] = info.rssi;
                            bleScanningHolder[0] = false;
                            tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                            ble.stopScan();
                            scanDialog.dismiss();
                            refresh.run();
                        });
                        devices.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
                        // Example: after three distinct addresses, the title reads "Found 3 nearby
                        // ESL(s). Tap one to select:".
                        scanTitle.setText(ui(
                                "已发现 " + nearbyAddresses.size() + " 台附近 ESL，请点击选择：",
                                "Found " + nearbyAddresses.size() + " nearby ESL(s). Tap one to select:"
                        ));
                    }

                    @Override
                    public void onError(String message) {
                        if (scanId != scanGeneration[0]) return;
                        tagHubSyncHandler.removeCallbacks(stopBindingScan[0]);
                        bleScanningHolder[0] = false;
                        // The progress bar is hidden and the error text replaces the dialog title;
                        // any devices already listed stay tappable.
                        progress.setVisibility(View.GONE);
                        scanTitle.setText(message);
                        refresh.run();
                        toast(message);
                    }
                });
            });
        });

        // A scanned barcode only selects a device already saved by a BLE scan, found by its
        // normalized code. The result stays unconfirmed, so the next scan looks for it.
        barcodeButton.setOnClickListener(v -> startBarcodeScan(code -> {
            LocalEslDevice found = findLocalDevice(normalizeEslCode(code));
            if (found == null) {
                showError("未找到本机 ESL", "条码 " + code + " 尚未通过 BLE 扫描保存身份，请先扫描附近价签。");
                return;
            }
            selectedDeviceHolder[0] = found;
            scannedHolder[0] = false;
            refresh.run();
        }));
        productPicker.setOnClickListener(v -> {
            if (products.isEmpty()) {
                // With no products, the picker falls back to chooseProduct, given a new Button
                // that is never added to the layout.
                chooseProduct(bind, new Button(this), eslNote);
                return;
            }
            String[] items = new String[products.size()];
            for (int i = 0; i < items.length; i++) items[i] = products.get(i).code + " · " + products.get(i).name;
            dialogBuilder().setTitle("商品")
                    .setItems(items, (d, which) -> {
                        bind.product = products.get(which);
                        refresh.run();
                    })
                    .show();
        });

        productBarcodeButton.setOnClickListener(v -> {
            startBarcodeScan(code -> {
                // The barcode is trimmed and uppercased with Locale.ROOT, then compared with each
                // product's code and internal code in the same form; the first match in list order
                // wins.
                String needle = code.trim().toUpperCase(Locale.ROOT);
                Product match = null;
                for (Product p : products) {
                    if (needle.equals(p.code.trim().toUpperCase(Locale.ROOT))
                            || needle.equals(p.internalCode.trim().toUpperCase(Locale.ROOT))) {
                        match = p;
                        break;
                    }
                }
                if (match != null) {
                    bind.product = match;
                    refresh.run();
                    toast(ui("商品条码已匹配：", "Product barcode matched: ") + match.name + " · " + code);
                } else {
                    showError(ui("未找到商品", "Product not found"),
                            ui("没有与条码匹配的本地商品：", "No local product matches barcode ") + code);
                }
            });
        });

        templatePicker.setOnClickListener(v -> {
            if (eslTemplates.isEmpty()) {
                // Without BLE templates, the picker falls back to chooseTemplate with a Button
                // that is never shown.
                chooseTemplate(bind, new Button(this), eslNote);
                return;
            }
            String[] items = new String[eslTemplates.size()];
            for (int i = 0; i < items.length; i++) items[i] = bindingTemplateLabel(eslTemplates.get(i));
            dialogBuilder().setTitle("模板")
                    .setItems(items, (d, which) -> {
                        bind.template = eslTemplates.get(which);
                        refresh.run();
                    })
                    .show();
        });
        // Runs only after performBind has validated the choices, so the device, product and
        // template are all non-null here. It copies the template's type, size and pixels onto the
        // device and marks it pending refresh.
        Runnable bindOnlyAction = () -> {
            selectedDeviceHolder[0].productCode = bind.product.code;
            selectedDeviceHolder[0].templateId = bind.template.id;
            setUnboundGuard(selectedDeviceHolder[0].code, false);
            selectedDeviceHolder[0].typeCode = bind.template.typeCode;
            selectedDeviceHolder[0].sizeLabel = bind.template.sizeLabel;
            selectedDeviceHolder[0].pixelWidth = bind.template.pixelWidth;
            selectedDeviceHolder[0].pixelHeight = bind.template.pixelHeight;
            selectedDeviceHolder[0].status = "待刷新";
            // Local data is saved before syncTemplateAndBinding, and the screen then moves to the
            // task list, so the new pending task is visible right away.
            saveLocalData();
            syncTemplateAndBinding(selectedDeviceHolder[0], bind.product, bind.template);
            toast("本地绑定成功，已创建待刷新任务");
            showLocalTasks();
        };
        // Checks that all three choices are set and that BleLocalImageEncoder supports the
        // template size, then asks for confirmation before replacing an existing binding.
        Runnable performBind = () -> {
            LocalEslDevice selectedDevice = selectedDeviceHolder[0];
            if (selectedDevice == null || bind.product == null || bind.template == null) {
                toast("请选择或扫描 ESL、商品和模板");
                return;
            }
            if (!BleLocalImageEncoder.supports(bind.template)) {
                showError("模板暂不可刷新", "该模板尺寸没有本地 BLE 编码配置。");
                return;
            }
            if (selectedDevice.isBound()) {
                // The dialog names the existing size, or the device status when no size label is
                // stored.
                String existingSize = selectedDevice.sizeLabel == null || selectedDevice.sizeLabel.isBlank()
                        ? selectedDevice.status : selectedDevice.sizeLabel;
                dialogBuilder()
                        .setTitle(ui("覆盖已有绑定？", "Overwrite existing binding?"))
                        .setMessage(ui(
                                "价签 " + selectedDevice.code + " 当前已绑定（" + existingSize
                                        + " / 商品 " + selectedDevice.productCode + "）。是否覆盖为当前新绑定？",
                                "ESL " + selectedDevice.code + " is already bound (" + existingSize
                                        + " / product " + selectedDevice.productCode + "). Replace its binding?"
                        ))
                        .setNegativeButton(ui("取消", "Cancel"), null)
                        .setPositiveButton(ui("覆盖绑定", "Replace"), (d, which) -> bindOnlyAction.run())
                        .show();
                return;
            }
            bindOnlyAction.run();
        };
        // The button is disabled until refresh finds everything chosen, but performBind still
        // checks again in case it runs anyway.
        bindOnly.setOnClickListener(v -> performBind.run());
        // This first refresh fills every label and hides the empty hints before the page is shown.
        refresh.run();
        // Back from this page returns to the local refresh hub, not to the previous screen.
        setPageWithBack("蓝牙绑定", layout, this::showLocalRefreshHub);
    }
}
