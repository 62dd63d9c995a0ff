/*
 * Builds the local ESL binding and refresh-task screens of an Android activity, with all views
 * made in code. On the binding screen the user picks a saved ESL from a list, a BLE scan or a
 * barcode, then a product and a template, and sees a compatibility line. Saving copies the
 * template's type, size and resolution onto the device record, persists it, syncs it and opens the
 * task list. The task list shows bound devices whose task key is not in the deleted set in
 * preferences, and can bulk-refresh the pending ones. The screens share the templates and
 * localEslDevices lists, preferences, currentScreen and systemBackAction.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
  /**
   * Theme colours as ARGB ints with a full alpha byte: the gold accent, near-black text and the
   * light page background.
   */
  private static final int TH_GOLD = 0xFFF0AD0D;
  private static final int TH_INK = 0xFF090909;
  private static final int TH_CANVAS = 0xFFF2F2F7;

  /**
   * Holds the gold accent value despite its name, and is used for matching compatibility text and
   * the task intro border.
   */
  private final int blue = TH_GOLD;
  private final int line = 0xFFD6D1BD;
  private final int muted = 0xFF575757;
  private final int selected = 0xFFFFF7D6;
  private final int red = 0xFFDC3C2D;

  private BleEslController ble;
  private SharedPreferences preferences;
  /**
   * Tag of the screen now shown, set at the start of each screen builder ("local-binding",
   * "local-tasks").
   */
  private String currentScreen = "login";
  /**
   * Replaced every time setPageWithBack builds a page, so it always holds the back action of the
   * latest page.
   */
  private Runnable systemBackAction;
  private int selectedTab = 0;
  private final List<TemplateModel> templates = new ArrayList<>();
  private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

  /**
   * Mutable holder shared by the picker callbacks of one binding screen; fields stay null until
   * chosen, and save refuses to run while product or template is null.
   */
  private static final class BindSelection {
    Product product;
    TemplateModel template;
    String eslCode;
  }

  // BLE-encodable templates, with the 800x480 ESL-75MBWRY ones listed first.
  private List<TemplateModel> bindingBleTemplates() {
    // Two passes keep the original order inside each group, e.g. [A other, B 75MBWRY 800×480, C
    // unsupported] returns [B, A]; null and unsupported templates are dropped.
    List<TemplateModel> targets = new ArrayList<>();
    List<TemplateModel> others = new ArrayList<>();
    for (TemplateModel template : templates) {
      if (template == null || !BleLocalImageEncoder.supports(template)) continue;
      if ("ESL-75MBWRY".equals(template.typeCode)
          && template.pixelWidth == 800 && template.pixelHeight == 480) {
        targets.add(template);
      } else {
        others.add(template);
      }
    }
    targets.addAll(others);
    return targets;
  }

  /**
   * Joins name, size label and resolution with " · ", e.g. "Shelf · 4.2 · 400×300".
   */
  private String bindingTemplateLabel(TemplateModel template) {
    return template.templateName + " · " + template.sizeLabel + " · "
        + template.pixelWidth + "×" + template.pixelHeight;
  }

  private String bindingDeviceLabel(LocalEslDevice device, boolean scanned) {
    return scanned
        ? ui(device.code + " · 已扫描", device.code + " · Scanned")
        : ui(device.code + " · 已保存，需重新扫描", device.code + " · Saved; scan again");
  }

  /**
   * Returns null on any exception, so callers must handle a missing preview; with no product it
   * fills demo name, code and price so the preview still shows text.
   */
  private Bitmap renderBindingPreview(TemplateModel template, Product product) {
    try {
      TemplateModel bound = applyProduct(template, product);
      if (product == null) {
        bound.name = t("TagHub 商品");
        bound.productCode = "DEMO-001";
        bound.price = "8.80";
      }
      NativeTemplateEditorView editor = new NativeTemplateEditorView(this);
      editor.setDocument(CloudTemplateDocument.fromLocal(bound));
      return editor.renderBitmap();
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Adds a bold caption above a white rounded card and stores the caption as the card's tag, so
   * code holding only the card can reach its caption.
   */
  private LinearLayout bindingSection(LinearLayout parent, String title) {
    TextView caption = text(title, 13, muted, Typeface.BOLD);
    caption.setPadding(dp(4), 0, 0, 0);
    parent.addView(caption, margin(matchWrap(), 0, 18, 0, 6));
    LinearLayout section = vertical();
    section.setPadding(dp(16), dp(14), dp(16), dp(14));
    section.setBackground(round(Color.WHITE, 14, 0, 0));
    section.setTag(caption);
    parent.addView(section, matchWrap());
    return section;
  }

  /**
   * The value view takes all width left over (weight 1) and is cut to two lines; a tap anywhere on
   * the row is forwarded to it, so the caller must set a click listener on the returned view or
   * the row does nothing.
   */
  private TextView bindingPickerRow(LinearLayout parent, String title, String value) {
    LinearLayout row = horizontal();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = text(title, 15, TH_INK, Typeface.NORMAL);
    row.addView(label, new LinearLayout.LayoutParams(-2, -2));
    TextView selection = text(value, 14, TH_GOLD, Typeface.NORMAL);
    selection.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    selection.setMaxLines(2);
    selection.setEllipsize(TextUtils.TruncateAt.END);
    selection.setPadding(dp(12), dp(6), 0, dp(6));
    row.addView(selection, new LinearLayout.LayoutParams(0, -2, 1));
    row.setOnClickListener(ignored -> selection.performClick());
    parent.addView(row, matchWrap());
    return selection;
  }

  /**
   * Minimum sizes are zeroed so the size comes only from padding and layout params, and the state
   * list animator is removed so pressing adds no elevation change.
   */
  private Button goldActionButton(String value) {
    Button button = new LocalizedButton();
    button.setAllCaps(false);
    button.setText(value);
    button.setTextSize(14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(obsidianButtonText());
    button.setPadding(dp(18), 0, dp(18), 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setStateListAnimator(null);
    button.setBackground(goldGradientBackground(999));
    return button;
  }

  /**
   * Layout: a fixed 76dp app bar, a scroll view taking all remaining height (weight 1), then a
   * 92dp bottom nav for selectedTab; fillViewport lets a short body stretch to the full height.
   */
  private void setPageWithBack(String title, View body, Runnable back) {
    systemBackAction = back;
    LinearLayout root = vertical();
    root.setBackgroundColor(TH_CANVAS);
    root.setClipChildren(false);
    View appBar = appBar(title, back);
    appBar.setBackgroundColor(TH_CANVAS);
    root.addView(appBar, match(dp(76)));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipChildren(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.addView(body, matchWrap());
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    root.addView(bottomNav(selectedTab), match(dp(92)));
    setSafeContentView(root);
  }

  /**
   * The device is kept in a one-slot array so the lambdas below can replace it after the screen is
   * built.
   */
  private void showLegacyLocalBinding(LocalEslDevice initialDevice) {
    currentScreen = "local-binding";
    BindSelection selection = new BindSelection();
    LocalEslDevice[] selectedDevice = new LocalEslDevice[] { initialDevice };
    LinearLayout body = vertical();
    body.setPadding(dp(16), dp(10), dp(16), dp(28));
    LinearLayout card = vertical();
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    card.setBackground(round(Color.WHITE, 18, 1, line));
    Button eslButton = pickerButton(initialDevice == null ? "请选择已保存的 ESL" : localDeviceLabel(initialDevice));
    Button scanEsl = compactButton("扫描附近");
    Button scanBarcode = compactButton("扫码");
    LinearLayout eslRow = horizontal();
    eslRow.addView(eslButton, new LinearLayout.LayoutParams(0, dp(50), 1));
    eslRow.addView(scanEsl, margin(new LinearLayout.LayoutParams(dp(82), dp(44)), 6, 3, 0, 0));
    eslRow.addView(scanBarcode, margin(new LinearLayout.LayoutParams(dp(66), dp(44)), 6, 3, 0, 0));
    card.addView(bindField("ESL 身份", eslRow), match(dp(98)));
    Button productButton = pickerButton("请选择本地商品");
    Button templateButton = pickerButton("请选择本地模板");
    card.addView(bindField("商品", productButton), match(dp(98)));
    card.addView(bindField("模板", templateButton), match(dp(98)));
    body.addView(card, matchWrap());
    TextView compatibility = text("请选择本地 ESL、商品和模板。", 12, muted, Typeface.NORMAL);
    compatibility.setPadding(dp(16), dp(12), dp(16), dp(12));
    compatibility.setBackground(round(Color.WHITE, 18, 1, line));
    body.addView(compatibility, margin(match(dp(72)), 0, 12, 0, 0));
    Button save = primaryButton("绑定并创建本地刷新任务");
    // Back from this page goes to the local refresh hub.
    setPageWithBottomAction("本地绑定", body, save, this::showLocalRefreshHub);

    eslButton.setOnClickListener(view -> chooseLocalDevice(selectedDevice, eslButton, compatibility));
    scanEsl.setOnClickListener(view -> withBlePermissions(() ->
        scanForLocalBinding(selectedDevice, eslButton, compatibility)));
    // A barcode only selects a device already in the local list, meaning it was saved by an
    // earlier BLE scan; otherwise an error is shown and the selection is kept.
    scanBarcode.setOnClickListener(view -> startBarcodeScan(code -> {
      LocalEslDevice device = findLocalDevice(normalizeEslCode(code));
      if (device == null) {
        showError("未找到本机 ESL", "条码 " + code + " 尚未通过 BLE 扫描保存身份，请先扫描附近价签。");
        return;
      }
      selectedDevice[0] = device;
      eslButton.setText(localDeviceLabel(device));
      updateLocalCompatibility(selectedDevice[0], selection, compatibility);
    }));
    productButton.setOnClickListener(view -> chooseProduct(selection, productButton, compatibility));
    templateButton.setOnClickListener(view -> chooseTemplate(selection, templateButton, compatibility));
    // Shows the compatibility line at once when the screen opens with a device already chosen.
    if (initialDevice != null) updateLocalCompatibility(initialDevice, selection, compatibility);

    // Save needs all three choices and a template the BLE encoder supports; the device record then
    // takes the template's type, size and resolution, so later labels follow the bound template
    // and not the BLE advert.
    save.setOnClickListener(view -> {
      if (selectedDevice[0] == null || selection.product == null || selection.template == null) {
        toast("请选择或扫描 ESL、商品和模板");
        return;
      }
      if (!BleLocalImageEncoder.supports(selection.template)) {
        showError("模板暂不可刷新", "该模板尺寸没有本地 BLE 编码配置。");
        return;
      }
      selectedDevice[0].productCode = selection.product.code;
      selectedDevice[0].templateId = selection.template.id;
      setUnboundGuard(selectedDevice[0].code, false);
      selectedDevice[0].typeCode = selection.template.typeCode;
      selectedDevice[0].sizeLabel = selection.template.sizeLabel;
      selectedDevice[0].pixelWidth = selection.template.pixelWidth;
      selectedDevice[0].pixelHeight = selection.template.pixelHeight;
      // Marks the task as pending, which is what pendingLocalTaskCount and the bulk refresh select
      // on.
      selectedDevice[0].status = "待刷新";
      // Local data is persisted before the cloud sync and before the task list is rendered from
      // it.
      saveLocalData();
      syncTemplateAndBinding(selectedDevice[0], selection.product, selection.template);
      toast("本地绑定成功，已创建待刷新任务");
      showLocalTasks();
    });
  }

  private String localDeviceLabel(LocalEslDevice device) {
    return device.code + " · " + device.modelDisplay();
  }

  /**
   * With no saved devices the list dialog is skipped and the scanner screen opens under BLE
   * permissions instead.
   */
  private void chooseLocalDevice(LocalEslDevice[] selectedDevice, Button button, TextView compatibility) {
    if (localEslDevices.isEmpty()) {
      withBlePermissions(this::showLocalDeviceScanner);
      return;
    }
    String[] labels = new String[localEslDevices.size()];
    for (int i = 0; i < localEslDevices.size(); i++) labels[i] = localDeviceLabel(localEslDevices.get(i));
    dialogBuilder()
        .setTitle("选择本机 ESL")
        .setItems(labels, (dialog, which) -> {
          selectedDevice[0] = localEslDevices.get(which);
          button.setText(localDeviceLabel(selectedDevice[0]));
          // Passes a null selection, so the message ignores any template already chosen and shows
          // the device-only text.
          updateLocalCompatibility(selectedDevice[0], null, compatibility);
        })
        .show();
  }

  private void scanForLocalBinding(LocalEslDevice[] selectedDevice, Button button, TextView compatibility) {
    LinearLayout column = vertical();
    TextView status = text("正在扫描附近 ESL…", 13, muted, Typeface.NORMAL);
    column.addView(status, match(dp(42)));
    LinearLayout results = vertical();
    column.addView(results, matchWrap());
    AlertDialog dialog = dialogBuilder()
        .setTitle("选择本机 ESL")
        .setView(dialogWrap(column))
        .setNegativeButton("关闭", (d, which) -> ble.stopScan())
        .create();
    // Addresses already shown; the listener may report one device many times, and this list keeps
    // each to one button.
    List<String> found = new ArrayList<>();
    ble.startScan(new BleEslController.ScanListener() {
      @Override public void onScanState(boolean scanning) {
        // The "none found" text appears only when scanning stops with no device reported.
        if (!scanning && found.isEmpty()) status.setText("未发现 ESL。");
      }

      @Override public void onDevice(BleEslController.DeviceInfo info) {
        if (found.contains(info.address)) return;
        found.add(info.address);
        // Each new device is saved into the local list before its button appears, so it stays
        // available after the dialog closes.
        LocalEslDevice device = upsertLocalDevice(info);
        Button item = pickerButton(localDeviceLabel(device));
        item.setOnClickListener(view -> {
          selectedDevice[0] = device;
          button.setText(localDeviceLabel(device));
          updateLocalCompatibility(device, null, compatibility);
          // The scan is stopped on item pick, on the close button and on dismiss, so it ends
          // however the dialog goes away.
          ble.stopScan();
          dialog.dismiss();
        });
        results.addView(item, margin(match(dp(54)), 0, 6, 0, 0));
      }

      @Override public void onError(String message) { status.setText(message); }
    });
    dialog.setOnDismissListener(d -> ble.stopScan());
    dialog.show();
  }

  /**
   * Match holds when the device type is blank, lacks the "ESL-" prefix, or equals the template
   * type ignoring case; e.g. device "ESL-29" against template "ESL-75MBWRY" is a mismatch shown in
   * red, naming the device's size label, or its type when the label is null, blank or the text
   * "null".
   */
  private void updateLocalCompatibility(
      LocalEslDevice device, BindSelection selection, TextView compatibility) {
    if (device == null) {
      compatibility.setText("请选择本机 ESL、商品和模板。");
      compatibility.setTextColor(muted);
      return;
    }
    if (selection != null && selection.template != null) {
      boolean match = device.typeCode.isBlank()
          || !device.typeCode.toUpperCase(Locale.ROOT).startsWith("ESL-")
          || device.typeCode.equalsIgnoreCase(selection.template.typeCode);
      compatibility.setText(match
          ? "已选择 " + device.code + " · " + selection.template.sizeLabel + "，型号记录将以本地模板为准。"
          : "尺寸不匹配：设备记录为 " + (device.sizeLabel == null || device.sizeLabel.isBlank()
              || "null".equals(device.sizeLabel) ? device.typeCode : device.sizeLabel)
              + "，模板为 " + selection.template.sizeLabel);
      compatibility.setTextColor(match ? blue : red);
      return;
    }
    compatibility.setText("已选择 " + device.code + " · " + device.modelDisplay()
        + "。BLE 广播没有分辨率时，将由绑定模板确认型号。");
    compatibility.setTextColor(muted);
  }

  private void showLocalTasks() { showLocalTasks(true); }

  /**
   * syncCloud is false when only re-rendering after a delete; the cloud sync runs only when signed
   * in to TagHub.
   */
  private void showLocalTasks(boolean syncCloud) {
    currentScreen = "local-tasks";
    LinearLayout body = vertical();
    body.setPadding(dp(16), dp(10), dp(16), dp(28));
    TextView intro = text("选择一个或多个已绑定的 ESL，按顺序完成蓝牙更新。", 13, muted, Typeface.NORMAL);
    intro.setPadding(dp(14), dp(12), dp(14), dp(12));
    intro.setBackground(round(selected, 14, 1, blue));
    body.addView(intro, margin(matchWrap(), 0, 0, 0, 12));
    // Counted once while building the page; at zero the bulk button is disabled and dimmed to 45%.
    int pendingCount = pendingLocalTaskCount();
    Button bulk = primaryButton("一键刷新全部待刷新任务（" + pendingCount + "）");
    bulk.setEnabled(pendingCount > 0);
    bulk.setAlpha(pendingCount > 0 ? 1f : 0.45f);
    bulk.setOnClickListener(view -> withBlePermissions(() -> startAllPendingLocalBatchRefresh()));
    body.addView(bulk, margin(match(dp(54)), 0, 0, 0, 12));
    LinearLayout taskList = vertical();
    body.addView(taskList, matchWrap());
    renderLocalTasks(taskList);
    Button scan = primaryButton("扫描附近并开始刷新");
    scan.setOnClickListener(view -> withBlePermissions(() -> showLocalTaskPicker(null)));
    setPageWithBottomAction("本地刷新任务", body, scan, this::showLocalRefreshHub);
    if (syncCloud && isTagHubSignedIn()) syncTagHubCloud(false);
  }

  /**
   * The key joins code, product code and template id with "|", so rebinding a device to another
   * product or template gives a new key and a deleted task shows again.
   */
  private String taskKey(LocalEslDevice device) {
    return device.code + "|" + device.productCode + "|" + device.templateId;
  }

  // Deleted task keys are stored newline-separated in preferences.
  private Set<String> deletedTaskKeys() {
    Set<String> keys = new HashSet<>();
    // An empty stored value gives an empty set, and empty segments are skipped.
    String text = preferences.getString("deleted_task_keys", "");
    if (!text.isEmpty()) {
      for (String key : text.split("\n")) {
        if (!key.isEmpty()) keys.add(key);
      }
    }
    return keys;
  }

  /**
   * A task is visible only for a bound device whose key is not in the deleted set.
   */
  private List<LocalEslDevice> visibleTaskDevices() {
    List<LocalEslDevice> devices = new ArrayList<>();
    Set<String> deleted = deletedTaskKeys();
    for (LocalEslDevice device : localEslDevices) {
      if (device.isBound() && !deleted.contains(taskKey(device))) devices.add(device);
    }
    return devices;
  }

  private void deleteLocalTask(LocalEslDevice device) {
    Set<String> deleted = deletedTaskKeys();
    deleted.add(taskKey(device));
    // The whole set is written back joined by newlines; apply saves without waiting, then the page
    // is rebuilt without a cloud sync.
    preferences.edit().putString("deleted_task_keys", TextUtils.join("\n", deleted)).apply();
    showLocalTasks(false);
  }

  private int pendingLocalTaskCount() {
    int pending = 0;
    for (LocalEslDevice device : visibleTaskDevices()) {
      // Any status not containing "完成" counts as pending, e.g. "待刷新";
      // startAllPendingLocalBatchRefresh uses the same test so its targets match this count.
      if (!device.status.contains("完成")) pending++;
    }
    return pending;
  }

  private void startAllPendingLocalBatchRefresh() {
    List<LocalEslDevice> targets = new ArrayList<>();
    for (LocalEslDevice device : visibleTaskDevices()) {
      if (!device.status.contains("完成")) targets.add(device);
    }
    if (targets.isEmpty()) {
      toast("暂无待刷新任务");
      return;
    }
    // The batch runs over the targets starting at index 0.
    runLocalBatchRefresh(targets, 0);
  }

  /**
   * Every setText call, including the framework's own calls, passes the text through t before it
   * is shown; null stays null.
   */
  private final class LocalizedButton extends Button {
    LocalizedButton() { super(MainActivity.this); }
    @Override public void setText(CharSequence text, BufferType type) {
      super.setText(text == null ? null : MainActivity.this.t(text.toString()), type);
    }
  }

}
