/*
 * Drives the template designer and the NFC template screen against TagHubStandIn.shared():
 * creating templates, copying built-ins, renaming, editing elements, and inserting pictures from
 * the phone or from the cloud image library. open signs a fresh account in, starts the app after
 * its first sync, and opens a tile from the functions screen. Locally saved templates are read
 * back from the templates preference as a JSON array whose designJson holds the canvas objects;
 * the cloud copy carries design_json instead. canvasShows renders the on-screen canvas view to a
 * bitmap and checks it for one exact colour.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TemplateTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();
    private TagHubStandIn.Account account;

    private static SharedPreferences prefs() {
        return Ui.prefs();
    }

    private Activity open(String tile) throws Exception {
        account = cloud.addAccount("tpl" + System.nanoTime() + "@shop.test", "password1");
        Ui.storeSession(cloud, account);
        Activity activity = Ui.startSynced();
        Ui.tap(activity, "功能");
        Ui.tap(activity, tile);
        return activity;
    }

    private JSONObject cloudTemplateNamed(String name) {
        // Returns the first cloud template with that name, or null, so it can serve as a waitFor
        // condition.
        return account.templates.values().stream().filter(t -> t.optString("name").equals(name)).findFirst().orElse(null);
    }

    @Test
    public void newBleTemplateWithEveryElementIsSavedToTheCloudAndListedUnderItsSize() throws Exception {
        Activity activity = open("模板设计");
        Ui.tap(activity, "新建模板");
        Ui.chooseItem("1.5\"  ·  ESL-15MBWRY");
        for (String element : new String[]{"+ 文字", "+ 价格", "+ 条码", "+ 二维码", "+ 矩形", "+ 圆形"}) Ui.tap(activity, element);
        Ui.tap(activity, "保存模板");
        // The saved name starts with the size label 1.54".
        Ui.waitFor(() -> cloudTemplateNamed("1.54\" 手机模板") != null);
        JSONObject saved = cloudTemplateNamed("1.54\" 手机模板");
        // The width is 200 pixels.
        assertEquals(200, saved.getInt("pixel_width"));
        for (String type : new String[]{"textbox", "hprice", "barcode", "qrcode", "rect", "circle"}) {
            // Each button adds one object, whose type is the matching name in this list, in order.
            assertTrue(type, saved.getString("design_json").contains("\"type\":\"" + type + "\""));
        }
        Ui.tap(activity, "功能");
        Ui.tap(activity, "模板设计");
        Ui.tap(activity, "1.54\"");
        String list = Ui.text(activity);
        // Picking a size filters the list, so the 2.9 inch built-in is hidden.
        assertTrue(list, list.contains("1.54\" 手机模板") && !list.contains("Standard 2.9\""));
    }

    @Test
    public void builtInTemplatesAreListedAndEditingOneCopiesIt() throws Exception {
        Activity activity = open("模板设计");
        String list = Ui.text(activity);
        // Built-ins are listed by name, with model, type code and pixel size joined in the
        // subtitle.
        assertTrue(list, list.contains("Standard 2.9\"") && list.contains("750-4M-BLE · ESL-75MBWRY · 800×480"));
        Ui.tap(activity, "Standard 2.9\"");
        // Tapping a built-in stores an editable copy with the copy suffix added to its name; the
        // quote is backslash-escaped because the preference holds JSON text.
        assertTrue(prefs().getString("templates", "").contains("Standard 2.9\\\" 副本"));
        Ui.tap(activity, "重命名");
        Ui.dialogFields().get(0).setText("Shelf A");
        Ui.confirmDialog();
        Ui.tap(activity, "保存模板");
        Ui.waitFor(() -> cloudTemplateNamed("Shelf A") != null);
        assertTrue(prefs().getString("templates", "").contains("Shelf A"));
    }

    @Test
    public void copyPillMakesAnEditableCopy() throws Exception {
        Activity activity = open("模板设计");
        Ui.tap(activity, "复制");
        Ui.tap(activity, "保存模板");
        // The copy pill's copy is saved to the cloud under a name ending in the copy suffix.
        Ui.waitFor(() -> account.templates.values().stream().anyMatch(t -> t.optString("name").endsWith(" 副本")));
    }

    @Test
    public void nfcTemplateFromAStarterIsSavedAndCopied() throws Exception {
        Activity activity = open("NFC 模板");
        Ui.tap(activity, "新建 NFC 本地模板");
        Ui.chooseItem("2.9");
        Ui.tap(activity, "+ 文字");
        Ui.tap(activity, "保存 NFC 本地模板");
        Ui.waitFor(() -> account.templates.values().stream().anyMatch(t -> t.optString("transport").equals("NFC")
                && t.optString("id").startsWith("nfc-local-")));
        Ui.tap(activity, "功能");
        Ui.tap(activity, "NFC 模板");
        Ui.tap(activity, "复制");
        assertTrue(prefs().getString("nfc_templates", "").contains("nfc-copy-"));
    }

    private JSONObject selectedElementAfter(Activity activity, String... taps) throws Exception {
        for (String tap : taps) Ui.tap(activity, tap);
        Ui.tap(activity, "保存模板");
        String templates = prefs().getString("templates", "");
        org.json.JSONArray list = new org.json.JSONArray(templates);
        // Reads the first stored template; the tests here depend on the template they edit being
        // in that position.
        JSONObject design = new JSONObject(list.getJSONObject(0).getString("designJson"));
        org.json.JSONArray objects = design.getJSONArray("objects");
        // The last object is the one most recently added or kept; the result is null when the
        // design has no objects.
        return objects.length() == 0 ? null : objects.getJSONObject(objects.length() - 1);
    }

    @Test
    public void toolsPanelChangesTheSelectedElement() throws Exception {
        Activity activity = open("模板设计");
        Ui.tap(activity, "复制");
        JSONObject text = selectedElementAfter(activity, "+ 文字", "文字加粗");
        assertEquals("bold", text.getString("fontWeight"));
        Ui.tap(activity, "Standard 2.9\" 副本");
        // Deleting the new rectangle leaves the text box as the last object.
        JSONObject last = selectedElementAfter(activity, "+ 矩形", "删除所选元素");
        assertEquals("textbox", last.getString("type"));
    }

    private static byte[] png(int width, int height, int colour) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static Uri pictureOnThePhone() {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png(120, 60, Color.rgb(230, 40, 30))));
        return uri;
    }

    /** The canvas editor on the screen. */
    private static android.view.View canvas(Activity activity) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "原生电子价签模板画布", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws if no view with that content description is on screen.
        return found.get(0);
    }

    /** Draws the canvas editor as the screen shows it and tells whether any pixel has the colour. */
    private static boolean canvasShows(Activity activity, int colour) {
        android.view.View canvas = canvas(activity);
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new android.graphics.Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // The match is exact equality, so pixels of any other shade do not count.
        return java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel == colour);
    }

    @Test
    public void aTapOnAHiddenElementSelectsNothing() throws Exception {
        Activity activity = open("模板设计");
        // A full-size black rectangle with visible set to false covers the whole canvas.
        String design = "{\"background\":\"#FFFFFF\",\"objects\":[{\"type\":\"rect\",\"left\":0,\"top\":0,\"width\":296,"
                + "\"height\":128,\"fill\":\"#000000\",\"scaleX\":1,\"scaleY\":1,\"visible\":false}]}";
        account.templates.put("t-hidden", new JSONObject().put("id", "t-hidden").put("transport", "BLE").put("name", "Hidden box")
                .put("type_code", "ESL-29BWRY").put("size_label", "2.9\"").put("pixel_width", 296).put("pixel_height", 128)
                .put("design_json", design).put("hash", TagHubBuiltinTemplates.sha256(design.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        Ui.syncNow(activity);
        Ui.tap(activity, "功能");
        Ui.tap(activity, "模板设计");
        Ui.tap(activity, "Hidden box");
        android.view.View canvas = canvas(activity);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // A down and then an up at the canvas centre, right on the hidden rectangle.
            canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        }
        // The no-selection text is still shown, so the hidden rectangle was not selected.
        assertTrue(Ui.text(activity).contains("请选择一个元素"));
    }

    @Test
    public void pickedPictureIsDitheredInsertedAndUploaded() throws Exception {
        Activity activity = open("模板设计");
        Ui.tap(activity, "复制");
        Ui.tap(activity, "+ 图片");
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picture is requested through the system document picker, which returns a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pictureOnThePhone()));
        Ui.waitFor(() -> account.images.size() == 1);
        JSONObject image = account.images.get(0);
        assertTrue(image.getString("dither_data_url").startsWith("data:image/png;base64,"));
        // The 120 by 60 source keeps its 2:1 ratio after fitting.
        assertEquals(2, image.getInt("pixel_width") / image.getInt("pixel_height"));
        JSONObject inserted = selectedElementAfter(activity);
        assertEquals("image", inserted.getString("type"));
    }

    @Test
    public void imageLibrarySwapsInACloudImageAndTheCanvasShowsIt() throws Exception {
        Activity activity = open("模板设计");
        String logo = "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png(40, 20, Color.BLUE));
        account.images.add(new JSONObject().put("id", "i-1").put("name", "Logo").put("pixel_width", 40).put("pixel_height", 20)
                .put("dither_data_url", logo).put("source_data_url", logo));
        Ui.tap(activity, "复制");
        Ui.tap(activity, "+ 图片");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pictureOnThePhone()));
        // The uploaded picture brings the cloud to two images before the library is opened.
        Ui.waitFor(() -> account.images.size() == 2);
        Ui.tap(activity, "从图片空间选择");
        Ui.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        // Before the choice, no blue pixel is drawn; the blue logo appears only once it replaces
        // the inserted picture.
        assertFalse(canvasShows(activity, Color.BLUE));
        Ui.chooseItem("Logo");
        assertTrue(canvasShows(activity, Color.BLUE));
        JSONObject inserted = selectedElementAfter(activity);
        // The saved element's src is the library image's data URL.
        assertEquals(logo, inserted.getString("src"));
    }
}
