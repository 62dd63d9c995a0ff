/*
 * Builds two screens of the activity: the unbind screen, where a tag is chosen from the bound
 * list, a nearby BLE scan or a barcode/manual ID, and a detail page for one locally saved tag. All
 * unbind choices live in fields; every click changes a field and then calls showUnbind again,
 * which rebuilds the whole page from those fields. The final action always passes through a
 * confirmation dialog and withBlePermissions before beginUnbind runs. The unbind button is enabled
 * only when a code is selected, nothing is running and effectiveUnbindSpec resolves a model.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Model and size data used to reset a tag that has no usable local record; its fields start as
     * empty strings and zero sizes, not null.
     */
    private static final class UnbindSpec {
        String typeCode = "";
        String sizeLabel = "";
        int width;
        int height;
    }
    /**
     * Palette shared by every view built here; go by the rgb values, not the names, when changing
     * colours.
     */
    private final int blue=Color.rgb(240,173,13), navy=Color.rgb(9,9,9), line=Color.rgb(214,209,189), muted=Color.rgb(87,87,87), selected=Color.rgb(255,247,214), red=Color.rgb(220,60,45);
    private String currentScreen="login";
    private int unbindMode=0; // 0 = bound list, 1 = nearby scan, 2 = barcode
    private String unbindSelectedCode="";
    private String unbindManualCode="";
    private int unbindPickedModel=-1; // index when PID can't infer
    /**
     * Results of the nearby scan, one row each in mode 1, also consulted in barcode mode to decide
     * whether to show the "recognized" hint.
     */
    private final List<BleEslController.DeviceInfo> unbindNearby=new ArrayList<>();
    private boolean unbindScanning;
    private boolean unbindRunning;
    /**
     * Progress state; the view fields point at the widgets of the most recent rebuild and are
     * replaced each time showUnbind runs while an unbind is in progress.
     */
    private int unbindPercent;
    private TextView unbindPercentView;
    private ProgressBar unbindProgressBar;
    private TextView unbindStageView;
    private String unbindStageText="";
    private String unbindResultText="";
    private boolean unbindResultOk;
    /**
     * Resolves the model to reset with: no selection gives null, a PID-inferred spec wins,
     * otherwise the picked index is used if it is in range. Example: nothing inferred, 4 choices,
     * unbindPickedModel 2 gives choices.get(2); with the default -1 it gives null and the unbind
     * button stays disabled.
     */
    private UnbindSpec effectiveUnbindSpec(){
        if(unbindSelectedCode.isEmpty())return null;
        UnbindSpec inferred=inferredUnbindSpec(unbindSelectedCode);
        if(inferred!=null)return inferred;
        List<UnbindSpec> choices=unbindModelChoices();
        if(unbindPickedModel>=0&&unbindPickedModel<choices.size())return choices.get(unbindPickedModel);
        return null;
    }
    /**
     * True only when a local record exists for the selected code and that record reports itself
     * bound.
     */
    private boolean isUnbindBoundTarget(){
        LocalEslDevice device=findLocalDevice(unbindSelectedCode);
        return device!=null&&device.isBound();
    }
    /**
     * Ignored while an unbind runs so the target cannot change mid-operation; clearing the picked
     * model and result stops a model chosen for the previous tag, or its old outcome, carrying
     * over to the new one.
     */
    private void selectUnbindCode(String code){
        if(unbindRunning)return;
        unbindSelectedCode=normalizeEslCode(code);
        unbindPickedModel=-1;
        unbindResultText="";
    }
    /**
     * Rebuilds the full unbind page from the fields; sections appear in the order mode tabs,
     * progress, mode content, selected tag, result, then the bottom action.
     */
    private void showUnbind(){
        currentScreen="unbind";
        LinearLayout page=vertical(); page.setPadding(dp(16),dp(10),dp(16),dp(28));
        TextView hint=text("选择价签的方式：已绑定列表、扫描附近，或扫描/输入价签 ID 条码（出厂画面或标签上）。价签需在附近并保持蓝牙开启。解绑会把价签恢复为出厂画面；若本地有绑定记录则一并解除。",
                13,muted,Typeface.NORMAL); hint.setPadding(dp(14),dp(12),dp(14),dp(12)); hint.setBackground(round(selected,14,1,blue)); page.addView(hint, margin(matchWrap(),0,0,0,12));
        LinearLayout modes=horizontal();
        String[] mode={"已绑定价签","附近扫描","条码扫描"};
        // One tab per mode; the active tab gets the gradient, and each tab after the first gets an
        // 8 margin through weight(1,8), so three tabs share the width evenly.
        for(int i=0;i<mode.length;i++){
            final int m=i;
            Button b=compactButton(mode[i]);
            if(i==unbindMode){b.setTextColor(Color.WHITE); b.setBackground(gradient(Color.rgb(252,199,20),navy,12));}
            // Mode switching is blocked during an unbind, so the page cannot leave the progress
            // view while the operation is active.
            b.setOnClickListener(v->{if(unbindRunning)return; unbindMode=m; showUnbind();});
            modes.addView(b,weight(1,i==0?0:8));
        }
        page.addView(modes, match(dp(46)));
        // The progress card is drawn only while unbindRunning is set, and it starts from the
        // stored percent and stage text so a rebuild keeps the current progress.
        if(unbindRunning){
            LinearLayout progressCard=vertical(); progressCard.setPadding(dp(14),dp(12),dp(14),dp(12));
            progressCard.setBackground(round(Color.WHITE,18,1,line));
            LinearLayout progressTop=horizontal();
            progressTop.addView(text("解绑进度",15,navy,Typeface.BOLD), new LinearLayout.LayoutParams(0,dp(28),1));
            unbindPercentView=text(unbindPercent+"%",15,blue,Typeface.BOLD);
            progressTop.addView(unbindPercentView,new LinearLayout.LayoutParams(dp(60),dp(28)));
            progressCard.addView(progressTop,matchWrap());
            unbindProgressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
            unbindProgressBar.setMax(100); unbindProgressBar.setProgress(unbindPercent);
            progressCard.addView(unbindProgressBar,match(dp(14)));
            unbindStageView=text(unbindStageText,12,muted,Typeface.NORMAL); progressCard.addView(unbindStageView,margin(matchWrap(),0,6,0,0));
            page.addView(progressCard, margin(matchWrap(),0,12,0,0));
        }
        // Mode 0 lists bound local devices; the template name falls back to the size label, and
        // then to a dash when the template is missing.
        if(unbindMode==0){
            page.addView(sectionTitle("已绑定的价签"), margin(match(dp(46)),0,8,0,0));
            List<LocalEslDevice> bound=boundLocalDevices();
            if(bound.isEmpty())page.addView(emptyState("当前没有已绑定的价签。可改用“扫描附近”或“扫描条码”。",""),match(dp(150)));
            for(LocalEslDevice d:bound){
                TemplateModel tp=templateById(d.templateId);
                String sub="模板："+(tp==null?(d.sizeLabel.isEmpty()?"—":d.sizeLabel):tp.templateName)
                        +" · "+d.sizeLabel+" · "+d.pixelWidth+"×"+d.pixelHeight;
                page.addView(unbindRow(d.code, sub, d.code.equalsIgnoreCase(unbindSelectedCode)), margin(matchWrap(),0,8,0,0));
            }
        }else if(unbindMode==1){
            page.addView(sectionTitle("附近扫描"), margin(match(dp(46)),0,8,0,0));
            Button scan=primaryButton(unbindScanning?"扫描中…":"扫描附近");
            scan.setTextColor(Color.WHITE); scan.setBackground(gradient(Color.rgb(252,199,20),navy,16));
            // The scan button is disabled during a scan or an unbind and dimmed to half opacity to
            // show that state.
            scan.setEnabled(!unbindScanning&&!unbindRunning); scan.setAlpha(scan.isEnabled()?1:.5f);
            scan.setOnClickListener(v->withBlePermissions(this::startUnbindScan));
            page.addView(scan, match(dp(50)));
            // The empty-state text distinguishes a scan in progress from no results yet.
            if(unbindNearby.isEmpty())page.addView(emptyState(unbindScanning?"正在扫描附近 ESL…":"尚未扫描到价签",""),match(dp(130)));
            for(BleEslController.DeviceInfo d:unbindNearby){
                LocalEslDevice local=findLocalDevice(d.code);
                // Each nearby row shows the advertised PID, the RSSI and whether a local bound
                // record exists for that code.
                String sub="PID "+d.advertisedPid+" · RSSI "+d.rssi+(local!=null&&local.isBound()?" · 已绑定":" · 未绑定");
                page.addView(unbindRow(d.code, sub, d.code.equalsIgnoreCase(unbindSelectedCode)), margin(matchWrap(),0,8,0,0));
            }
        }else{
            page.addView(sectionTitle("价签 ID 条码"), margin(match(dp(46)),0,8,0,0));
            Button scanBarcode=primaryButton("扫描条码");
            scanBarcode.setTextColor(Color.WHITE); scanBarcode.setBackground(gradient(Color.rgb(252,199,20),navy,16));
            scanBarcode.setEnabled(!unbindRunning);
            // Barcode results are normalized before being stored, so the text field shows the same
            // code that gets selected.
            scanBarcode.setOnClickListener(v->startBarcodeScan(value->{ unbindManualCode=normalizeEslCode(value); selectUnbindCode(unbindManualCode); showUnbind(); }));
            page.addView(scanBarcode, match(dp(50)));
            LinearLayout row=horizontal();
            EditText code=field("或手动输入价签 ID，如 A7901F16",unbindManualCode);
            code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            row.addView(code,new LinearLayout.LayoutParams(0,dp(48),1));
            Button use=compactButton("使用");
            // The raw typed text is kept so it survives the rebuild, but input that normalizes to
            // empty is rejected before any selection happens.
            use.setOnClickListener(v->{unbindManualCode=code.getText().toString(); if(normalizeEslCode(unbindManualCode).isEmpty())return; selectUnbindCode(unbindManualCode); showUnbind();});
            row.addView(use,margin(new LinearLayout.LayoutParams(dp(72),dp(48)),8,0,0,0));
            page.addView(row, margin(matchWrap(),0,10,0,0));
            // Shown only when the selected code is not among the nearby scan results, warning that
            // it will be searched for during the unbind.
            if(!unbindSelectedCode.isEmpty()&&!unbindNearbyContains(unbindSelectedCode))page.addView(text(
                ui("已识别 "+unbindSelectedCode+"。解绑时会自动扫描并连接该价签；也可先点“扫描附近”确认。",
                "Recognized "+unbindSelectedCode+". Unbind will scan for and connect to it; you can also use Nearby scan first to confirm."),
                12,Color.rgb(190,110,0),Typeface.NORMAL), margin(matchWrap(),0,8,0,0));
        }
        // Explains where the model will come from, checked in order: a bound local record, then
        // PID inference, otherwise a manual picker.
        if(!unbindSelectedCode.isEmpty()){
            page.addView(sectionTitle("已选价签"), margin(match(dp(46)),0,10,0,0));
            LinearLayout wrap=vertical(); wrap.setPadding(dp(14),dp(12),dp(14),dp(12)); wrap.setBackground(round(Color.WHITE,18,1,line));
            wrap.addView(text("ESL "+unbindSelectedCode,16,navy,Typeface.BOLD), match(dp(30)));
            UnbindSpec inferred=inferredUnbindSpec(unbindSelectedCode);
            if(isUnbindBoundTarget()){
                wrap.addView(text("有本地绑定记录，将使用记录中的型号/尺寸。",12,muted,Typeface.NORMAL), matchWrap());
            }else if(inferred!=null){
                wrap.addView(text(ui("未在本地绑定。已按 PID 推断型号：","Not bound locally. Model inferred from PID: ")+inferred.sizeLabel+" · "+inferred.width+"×"+inferred.height,12,muted,Typeface.NORMAL), matchWrap());
            }else{
                wrap.addView(text("该价签未在本地绑定，且无法判断型号。请选择型号/尺寸：",12,Color.rgb(190,110,0),Typeface.NORMAL), matchWrap());
                List<UnbindSpec> choices=unbindModelChoices();
                // The picker label shows the chosen spec only for an index inside the choice list;
                // any other value shows the prompt text.
                Button pick=pickerButton(unbindPickedModel>=0&&unbindPickedModel<choices.size()
                        ?choices.get(unbindPickedModel).sizeLabel+" · "+choices.get(unbindPickedModel).width+"×"+choices.get(unbindPickedModel).height
                        :"请选择型号");
                // The dialog items are built from the same choice list the index refers to;
                // picking one stores its position and rebuilds the page, which can enable the
                // unbind button.
                pick.setOnClickListener(v->{
                    if(unbindRunning)return;
                    CharSequence[] items=new CharSequence[choices.size()];
                    for(int i=0;i<items.length;i++)items[i]=choices.get(i).sizeLabel+" · "+choices.get(i).width+"×"+choices.get(i).height;
                    dialogBuilder().setTitle("型号/尺寸")
                            .setItems(items,(d,which)->{unbindPickedModel=which; showUnbind();}).show();
                });
                wrap.addView(pick, margin(match(dp(48)),0,8,0,0));
            }
            page.addView(wrap, matchWrap());
        }
        // A non-empty result text is what makes this card appear; its border and title colour
        // follow unbindResultOk.
        if(!unbindResultText.isEmpty()){
            page.addView(sectionTitle("结果"), margin(match(dp(46)),0,10,0,0));
            LinearLayout result=vertical(); result.setPadding(dp(14),dp(12),dp(14),dp(12));
            result.setBackground(round(Color.WHITE,18,1,unbindResultOk?blue:red));
            result.addView(text(unbindResultOk?"解绑成功":"解绑失败",16,unbindResultOk?blue:red,Typeface.BOLD), match(dp(30)));
            result.addView(text(unbindResultText,12,muted,Typeface.NORMAL), matchWrap());
            page.addView(result, matchWrap());
        }
        UnbindSpec spec=effectiveUnbindSpec();
        // Example: code "A7901F16" selected, nothing running, but no inferred spec and no pick
        // gives canUnbind false, so the button is disabled at 0.45 alpha.
        boolean canUnbind=!unbindRunning&&!unbindSelectedCode.isEmpty()&&spec!=null;
        Button unbind=primaryButton(unbindRunning?"正在解绑…":"恢复出厂画面并解绑");
        unbind.setTextColor(Color.rgb(252,199,20)); unbind.setBackground(round(navy,27,0,0));
        unbind.setEnabled(canUnbind); unbind.setAlpha(canUnbind?1:.45f);
        // The unbind starts only after the user confirms, and BLE permissions are requested before
        // beginUnbind is called.
        unbind.setOnClickListener(v->dialogBuilder().setTitle("恢复出厂画面并解绑？")
                .setMessage(ui("价签 "+unbindSelectedCode+"：这会把价签恢复为出厂画面，并解除本地绑定（如有）。请将价签放在附近。",
                        "ESL "+unbindSelectedCode+": this will reset the tag to its factory screen and remove its local binding, if any. Keep the ESL nearby."))
                .setNegativeButton("取消",null)
                .setPositiveButton("解绑",(d,w)->withBlePermissions(this::beginUnbind))
                .show());
        // Back from the unbind page goes to showFunctions.
        setPageWithBottomAction("解绑",page,unbind,this::showFunctions);
    }
    /**
     * Entry from the device detail page: forces the bound-list mode and selects the code, then
     * starts the unbind without going through the unbind screen's own dialog.
     */
    private void startUnbindForCode(String code){
        unbindMode=0; selectUnbindCode(code); withBlePermissions(this::beginUnbind);
    }
    /**
     * Confirmation used by the detail page; its strings go through t, unlike most strings on the
     * unbind screen.
     */
    private void confirmUnbindFor(String code){
        dialogBuilder().setTitle(t("清屏并解除绑定？"))
                .setMessage(t("请将价签放在附近。屏幕会写成出厂画面；不会重置价签固件。"))
                .setNegativeButton(t("取消"),null)
                .setPositiveButton(t("清屏并解绑"),(d,w)->startUnbindForCode(code))
                .show();
    }

    /**
     * A label/value row; the label takes weight 1 and the value takes weight 1.4 and is
     * right-aligned, with -2 giving wrap-content height.
     */
    private View detailLine(String label,String value){
        LinearLayout row=horizontal();row.setPadding(0,dp(7),0,dp(7));
        TextView l=text(label,13,muted,Typeface.NORMAL); row.addView(l,new LinearLayout.LayoutParams(0,-2,1));
        TextView v=text(value,13,navy,Typeface.BOLD); v.setGravity(Gravity.END);
        row.addView(v,new LinearLayout.LayoutParams(0,-2,1.4f));
        return row;
    }

    // Device/ESL detail page for a locally saved tag. Shows the device
    // status; offers unbind for a bound tag, or binding for a saved-but-unbound one.
    private void showLocalDeviceDetail(LocalEslDevice device, Runnable backAction){
        currentScreen="device-detail";
        LinearLayout page=vertical();page.setPadding(dp(16),dp(10),dp(16),dp(28));
        LinearLayout status=vertical();status.setPadding(dp(16),dp(10),dp(16),dp(10));
        status.setBackground(round(Color.WHITE,18,1,line));
        status.addView(text(t("设备状态"),15,navy,Typeface.BOLD),margin(matchWrap(),0,4,0,4));
        status.addView(detailLine(t("设备编号"),device.code),matchWrap());
        status.addView(detailLine("RSSI",String.valueOf(device.rssi)),matchWrap());
        // Battery and PID rows are omitted when the battery is not positive or the PID is blank.
        if(device.batteryMillivolts>0)status.addView(detailLine(t("电池"),device.batteryMillivolts+" mV"),matchWrap());
        if(!device.advertisedPid.isBlank())status.addView(detailLine("PID",device.advertisedPid),matchWrap());
        // An unbound saved device always shows the fixed "saved" label instead of its stored
        // status.
        status.addView(detailLine(t("保存状态"),t(device.isBound()?device.status:"已保存")),matchWrap());
        status.addView(detailLine(t("型号"),device.modelDisplay()),matchWrap());
        if(device.isBound()){
            status.addView(detailLine(t("商品"),device.productCode),matchWrap());
            TemplateModel tm=templateById(device.templateId);
            if(tm!=null)status.addView(detailLine(t("模板"),tm.templateName),matchWrap());
        }
        page.addView(status,matchWrap());
        // The unbind explanation card exists only for bound devices, matching the primary button's
        // unbind branch below.
        if(device.isBound()){
            LinearLayout unbind=vertical();unbind.setPadding(dp(16),dp(12),dp(16),dp(12));
            unbind.setBackground(round(Color.WHITE,18,1,line));
            unbind.addView(text(t("解除绑定"),15,navy,Typeface.BOLD),matchWrap());
            unbind.addView(text(t("价签必须在附近并保持蓝牙连接。此操作会写入出厂画面并解除本地商品/模板绑定；它不会重置价签固件。"),12,muted,Typeface.NORMAL),margin(matchWrap(),0,6,0,0));
            page.addView(unbind,margin(matchWrap(),0,12,0,0));
        }
        String buttonText=t(device.isBound()?"清屏并解除绑定":"蓝牙绑定");
        Button primary=primaryButton(buttonText);
        // The device's bound state at click time picks the action: confirm and unbind, or open the
        // binding flow.
        primary.setOnClickListener(v->{
            if(device.isBound())confirmUnbindFor(device.code);else showLocalBinding(device);
        });
        setPageWithBottomAction(t("ESL 状态"),page,primary,backAction);
    }
}
