/*
 * Holds the screen's nested models and UI helpers, plus the lifecycle hooks that start and stop
 * its background work. Product and TaskItem each read and write three JSON shapes: server API
 * keys, local storage keys, and TagHub keys that accept either naming. The Localized widgets and
 * dialog builder pass every text they show through t. The activity owns a two-thread executor, a
 * main-thread Handler for periodic TagHub sync, and several clients and controllers. onResume
 * starts the periodic sync when signed in, onPause stops it and the NFC reader, and onDestroy
 * shuts everything down.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Tally for one sync pass: how many uploads and downloads finished, how many steps failed, and
     * the first error text to report.
     */
    private static final class SyncState {
        final boolean userInitiated;
        int uploadedProducts;
        int finishedDownloads;
        int failures;
        String firstError = "";
        SyncState(boolean userInitiated) { this.userInitiated = userInitiated; }
        /**
         * Counts every failure but keeps only the first non-blank message: fail("") then
         * fail("timeout") leaves failures at 2 and firstError as "timeout", while a later
         * fail("x") no longer replaces it.
         */
        void fail(String error) {
            failures++;
            if (firstError.isBlank()) firstError = error;
        }
    }

    /**
     * A product row whose fields all default to "" and whose prices default to "0.00", so no field
     * is null on any creation path.
     */
    private static final class Product {
        String code = "";
        String name = "";
        String internalCode = "";
        String spec = "";
        String grade = "";
        String unit = "";
        String price = "0.00";
        String vipPrice = "0.00";
        String originalPrice = "0.00";
        String origin = "";
        String manufacturer = "";
        String image = "";
        String qrCode = "";
        String field1 = "";
        String field2 = "";
        String field3 = "";
        String field4 = "";
        String field5 = "";
        String field6 = "";
        String field7 = "";
        String field8 = "";
        String field9 = "";
        String field10 = "";
        String field11 = "";
        String field12 = "";
        String field13 = "";
        String field14 = "";
        String field15 = "";
        String field16 = "";
        /**
         * Set when the local copy has changes; every server and TagHub parse clears it.
         */
        boolean dirty;
        /**
         * Set when the record came from a server or TagHub parse; fromLocal reads it back from
         * storage and defaults to false.
         */
        boolean serverKnown;

        /**
         * Maps server keys (product_*) to fields, marks the result clean and known to the server,
         * and replaces blank prices with "0.00".
         */
        static Product fromServer(JSONObject item) {
            Product product = new Product();
            product.code = nullable(item, "product_code");
            product.name = nullable(item, "product_name");
            product.internalCode = nullable(item, "product_inner_code");
            // The inner code may arrive under either key; product_inner_code wins when it is not
            // blank.
            if (product.internalCode.isBlank()) product.internalCode = nullable(item, "inner_code");
            product.spec = nullable(item, "product_spec");
            product.grade = nullable(item, "product_grade");
            product.unit = nullable(item, "product_unit");
            product.price = nullable(item, "product_price");
            product.vipPrice = nullable(item, "product_vip_price");
            product.originalPrice = nullable(item, "product_origin_price");
            product.origin = nullable(item, "product_origin");
            product.manufacturer = nullable(item, "product_mfrs");
            product.image = nullable(item, "product_image");
            product.qrCode = nullable(item, "product_qrcode");
            product.field1 = nullable(item, "field1");
            product.field2 = nullable(item, "field2");
            product.field3 = nullable(item, "field3");
            product.field4 = nullable(item, "field4");
            product.field5 = nullable(item, "field5");
            product.field6 = nullable(item, "field6");
            product.field7 = nullable(item, "field7");
            product.field8 = nullable(item, "field8");
            product.field9 = nullable(item, "field9");
            product.field10 = nullable(item, "field10");
            product.field11 = nullable(item, "field11");
            product.field12 = nullable(item, "field12");
            product.field13 = nullable(item, "field13");
            product.field14 = nullable(item, "field14");
            product.field15 = nullable(item, "field15");
            product.field16 = nullable(item, "field16");
            product.dirty = false;
            product.serverKnown = true;
            // Unlike fromLocal, this turns a blank or JSON-null price into "0.00", so server rows
            // always carry a price string.
            if (product.price.isBlank()) product.price = "0.00";
            if (product.vipPrice.isBlank()) product.vipPrice = "0.00";
            if (product.originalPrice.isBlank()) product.originalPrice = "0.00";
            return product;
        }

        /**
         * Checks isNull first because org.json's optString turns a JSON null into the text "null"
         * instead of the fallback. This way both a missing key and a null value give "".
         */
        private static String nullable(JSONObject item, String key) {
            return item.isNull(key) ? "" : item.optString(key, "");
        }

        /**
         * Fills only blank fields in this server copy from the cached local copy. Server "" with
         * cached "a.png" keeps "a.png". Code, name, spec, unit, prices and origin are not merged,
         * so they always take the server value, even when it is blank. A null cache changes
         * nothing.
         */
        void keepUnavailableFields(Product cached) {
            if (cached == null) return;
            if (internalCode.isBlank()) internalCode = cached.internalCode;
            if (grade.isBlank()) grade = cached.grade;
            if (manufacturer.isBlank()) manufacturer = cached.manufacturer;
            if (image.isBlank()) image = cached.image;
            if (qrCode.isBlank()) qrCode = cached.qrCode;
            if (field1.isBlank()) field1 = cached.field1;
            if (field2.isBlank()) field2 = cached.field2;
            if (field3.isBlank()) field3 = cached.field3;
            if (field4.isBlank()) field4 = cached.field4;
            if (field5.isBlank()) field5 = cached.field5;
            if (field6.isBlank()) field6 = cached.field6;
            if (field7.isBlank()) field7 = cached.field7;
            if (field8.isBlank()) field8 = cached.field8;
            if (field9.isBlank()) field9 = cached.field9;
            if (field10.isBlank()) field10 = cached.field10;
            if (field11.isBlank()) field11 = cached.field11;
            if (field12.isBlank()) field12 = cached.field12;
            if (field13.isBlank()) field13 = cached.field13;
            if (field14.isBlank()) field14 = cached.field14;
            if (field15.isBlank()) field15 = cached.field15;
            if (field16.isBlank()) field16 = cached.field16;
        }

        /**
         * Local storage form. It uses the same keys fromLocal reads and keeps dirty and
         * serverKnown, which toServerJson leaves out.
         */
        JSONObject toLocalJson() throws JSONException {
            return new JSONObject()
                .put("code", code)
                .put("name", name)
                .put("internalCode", internalCode)
                .put("spec", spec)
                .put("grade", grade)
                .put("unit", unit)
                .put("price", price)
                .put("vipPrice", vipPrice)
                .put("originalPrice", originalPrice)
                .put("origin", origin)
                .put("manufacturer", manufacturer)
                .put("image", image)
                .put("qrCode", qrCode)
                .put("field1", field1)
                .put("field2", field2)
                .put("field3", field3)
                .put("field4", field4)
                .put("field5", field5)
                .put("field6", field6)
                .put("field7", field7)
                .put("field8", field8)
                .put("field9", field9)
                .put("field10", field10)
                .put("field11", field11)
                .put("field12", field12)
                .put("field13", field13)
                .put("field14", field14)
                .put("field15", field15)
                .put("field16", field16)
                .put("dirty", dirty)
                .put("serverKnown", serverKnown);
        }

        /**
         * Reverses toLocalJson. Missing text keys give "" and missing prices "0.00", but a stored
         * blank price stays blank.
         */
        static Product fromLocal(JSONObject item) {
            Product product = new Product();
            product.code = item.optString("code");
            product.name = item.optString("name");
            product.internalCode = item.optString("internalCode");
            product.spec = item.optString("spec");
            product.grade = item.optString("grade");
            product.unit = item.optString("unit");
            product.price = item.optString("price", "0.00");
            product.vipPrice = item.optString("vipPrice", "0.00");
            product.originalPrice = item.optString("originalPrice", "0.00");
            product.origin = item.optString("origin");
            product.manufacturer = item.optString("manufacturer");
            product.image = item.optString("image");
            product.qrCode = item.optString("qrCode");
            product.field1 = item.optString("field1");
            product.field2 = item.optString("field2");
            product.field3 = item.optString("field3");
            product.field4 = item.optString("field4");
            product.field5 = item.optString("field5");
            product.field6 = item.optString("field6");
            product.field7 = item.optString("field7");
            product.field8 = item.optString("field8");
            product.field9 = item.optString("field9");
            product.field10 = item.optString("field10");
            product.field11 = item.optString("field11");
            product.field12 = item.optString("field12");
            product.field13 = item.optString("field13");
            product.field14 = item.optString("field14");
            product.field15 = item.optString("field15");
            product.field16 = item.optString("field16");
            product.dirty = item.optBoolean("dirty", false);
            product.serverKnown = item.optBoolean("serverKnown", false);
            return product;
        }
        /**
         * Accepts either the local key or the server key for each field, local first. The fallback
         * applies only when the key is absent, so a present empty "code" stays empty.
         */
        static Product fromTagHub(JSONObject item) {
            Product p = new Product();
            // The nested optString is evaluated first and serves only as the fallback value.
            p.code = item.optString("code", item.optString("product_code"));
            // Without a name the product code is shown instead.
            p.name = item.optString("name", item.optString("product_name", p.code));
            p.internalCode = item.optString("internalCode", item.optString("product_inner_code"));
            p.spec = item.optString("spec", item.optString("product_spec"));
            p.grade = item.optString("grade", item.optString("product_grade"));
            p.unit = item.optString("unit", item.optString("product_unit"));
            // Prices fall back to "0.00" only when both keys are absent.
            p.price = item.optString("price", item.optString("product_price", "0.00"));
            p.vipPrice = item.optString("vipPrice", item.optString("product_vip_price", "0.00"));
            p.originalPrice = item.optString("originalPrice", item.optString("product_origin_price", "0.00"));
            p.origin = item.optString("origin", item.optString("product_origin"));
            p.manufacturer = item.optString("manufacturer", item.optString("product_mfrs"));
            p.image = item.optString("image", item.optString("product_image"));
            p.qrCode = item.optString("qrCode", item.optString("product_qrcode"));
            // The sixteen extra fields exist under one key name in both shapes; i runs 1..16 and
            // the switch routes each value to its field.
            for (int i = 1; i <= 16; i++) {
                String key = "field" + i;
                String v = item.optString(key, "");
                switch (i) {
                    case 1: p.field1=v; break; case 2: p.field2=v; break; case 3: p.field3=v; break; case 4: p.field4=v; break;
                    case 5: p.field5=v; break; case 6: p.field6=v; break; case 7: p.field7=v; break; case 8: p.field8=v; break;
                    case 9: p.field9=v; break; case 10: p.field10=v; break; case 11: p.field11=v; break; case 12: p.field12=v; break;
                    case 13: p.field13=v; break; case 14: p.field14=v; break; case 15: p.field15=v; break; case 16: p.field16=v; break;
                }
            }
            p.serverKnown = true; p.dirty = false;
            return p;
        }
        /**
         * Writes the server key names, the same ones fromServer reads, so a product survives the
         * round trip. The local-only flags are not sent.
         */
        JSONObject toServerJson() {
            JSONObject item = new JSONObject();
            try {
                item.put("product_code", code);
                item.put("product_name", name);
                item.put("product_inner_code", internalCode);
                item.put("product_spec", spec);
                item.put("product_grade", grade);
                item.put("product_unit", unit);
                item.put("product_price", price);
                item.put("product_vip_price", vipPrice);
                item.put("product_origin_price", originalPrice);
                item.put("product_origin", origin);
                item.put("product_mfrs", manufacturer);
                item.put("product_image", image);
                item.put("product_qrcode", qrCode);
                item.put("field1", field1); item.put("field2", field2); item.put("field3", field3); item.put("field4", field4);
                item.put("field5", field5); item.put("field6", field6); item.put("field7", field7); item.put("field8", field8);
                item.put("field9", field9); item.put("field10", field10); item.put("field11", field11); item.put("field12", field12);
                item.put("field13", field13); item.put("field14", field14); item.put("field15", field15); item.put("field16", field16);
            } catch (JSONException ignored) {}
            return item;
        }
    }

    /**
     * A binding task that links a label code to a product and template. The status is free text
     * and starts as the default pending text.
     */
    private static final class TaskItem {
        String eslCode = "";
        String productCode = "";
        String templateName = "";
        String templateId = "";
        String serverTaskId = "";
        String status = "待触发";


        /**
         * The label code comes from esl_code, or code when that is absent. Neither serverTaskId
         * nor templateId is set on this path.
         */
        static TaskItem fromServer(JSONObject item) {
            TaskItem task = new TaskItem();
            task.eslCode = item.optString("esl_code", item.optString("code"));
            task.productCode = item.optString("product_code");
            JSONArray products = item.optJSONArray("products");
            // When product_code is blank, the first entry of the products array supplies it, read
            // as product_code or else code. An empty array or a non-object first entry leaves it
            // blank.
            if (task.productCode.isBlank() && products != null && products.length() > 0) {
                JSONObject first = products.optJSONObject(0);
                if (first != null) {
                    task.productCode = first.optString("product_code", first.optString("code"));
                }
            }
            task.templateName = item.optString("template_name", item.optString("template"));
            // A missing or blank status_name both end as the default status text.
            task.status = item.optString("status_name", "待触发");
            if (task.status.isBlank()) task.status = "待触发";
            return task;
        }

        /**
         * Reads back exactly the keys toJson writes, with the default status when none is stored.
         */
        static TaskItem fromLocal(JSONObject item) {
            TaskItem task = new TaskItem();
            task.eslCode = item.optString("eslCode");
            task.productCode = item.optString("productCode");
            task.templateName = item.optString("templateName");
            task.templateId = item.optString("templateId");
            task.serverTaskId = item.optString("serverTaskId");
            task.status = item.optString("status", "待触发");
            return task;
        }
        /**
         * The task id comes from id, or task_id when that is absent. Here a missing status becomes
         * "pending" instead of the default text used by the other two parsers.
         */
        static TaskItem fromTagHub(JSONObject item) {
            TaskItem task = new TaskItem();
            task.serverTaskId = item.optString("id", item.optString("task_id"));
            task.eslCode = item.optString("esl_code", item.optString("code"));
            task.productCode = item.optString("product_code");
            task.templateName = item.optString("template_name");
            task.templateId = item.optString("template_id");
            task.status = item.optString("status", "pending");
            return task;
        }

        /**
         * Local storage form of a task; its keys match fromLocal.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("eslCode", eslCode)
                .put("productCode", productCode)
                .put("templateName", templateName)
                .put("templateId", templateId)
                .put("serverTaskId", serverTaskId)
                .put("status", status);
        }
    }

    /**
     * A TextView whose text is always passed through t before display. A null text stays null.
     */
    private final class LocalizedTextView extends TextView {
        LocalizedTextView() { super(MainActivity.this); }
        /**
         * The setText(CharSequence, BufferType) overload is the one the other TextView setText
         * variants end in, so overriding it covers them too.
         */
        @Override public void setText(CharSequence text, BufferType type) {
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    private final class LocalizedButton extends Button {
        LocalizedButton() { super(MainActivity.this); }
        @Override public void setText(CharSequence text, BufferType type) {
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    /**
     * Runs the CharSequence forms of title, message, the two buttons and the item lists through t,
     * then returns this so calls can still be chained. Setters that are not overridden go straight
     * to the base builder.
     */
    private final class LocalizedDialogBuilder extends AlertDialog.Builder {
        LocalizedDialogBuilder() { super(MainActivity.this); }
        @Override public AlertDialog.Builder setTitle(CharSequence title) { super.setTitle(title == null ? null : t(title.toString())); return this; }
        @Override public AlertDialog.Builder setMessage(CharSequence message) { super.setMessage(message == null ? null : t(message.toString())); return this; }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence text, android.content.DialogInterface.OnClickListener listener) { super.setPositiveButton(text == null ? null : t(text.toString()), listener); return this; }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence text, android.content.DialogInterface.OnClickListener listener) { super.setNegativeButton(text == null ? null : t(text.toString()), listener); return this; }
        /**
         * Items are mapped one to one, so the index the listener receives still points at the
         * caller's original array.
         */
        @Override
        public AlertDialog.Builder setItems(CharSequence[] items, android.content.DialogInterface.OnClickListener listener) {
            super.setItems(translated(items), listener);
            return this;
        }
        @Override
        public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, android.content.DialogInterface.OnClickListener listener) {
            super.setSingleChoiceItems(translated(items), checkedItem, listener);
            return this;
        }

        /**
         * Returns a new array of the same length and order. A null array or a null entry passes
         * through as null.
         */
        private CharSequence[] translated(CharSequence[] items) {
            if (items == null) return null;
            CharSequence[] out = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = items[i] == null ? null : t(items[i].toString());
            }
            return out;
        }
    }

    /**
     * At most two background jobs run at once; more wait in the queue. onDestroy calls
     * shutdownNow, which interrupts running jobs and drops queued ones.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    private BleEslController ble;
    private NfcEslController nfc;
    private MobileApiClient api;
    private CloudTemplateApiClient templateApi;
    private TagHubCloudClient tagHubCloud;
    private TagHubApiClient tagHubApi;
    /**
     * Size and type data carried for an unbind; both dimensions start at 0 and both labels at "".
     */
    private static final class UnbindSpec { int width; int height; String typeCode = ""; String sizeLabel = ""; }
    /**
     * Set while an OAuth sign-in has left the screen, so onResume can tell a return without a
     * callback.
     */
    private boolean oauthInProgress;
    /**
     * Bound to the main looper, so posted sync callbacks run on the UI thread. onDestroy clears
     * everything still queued.
     */
    private final Handler tagHubSyncHandler = new Handler(Looper.getMainLooper());

    /**
     * Periodic sync and NFC reading run only while the screen is in the foreground, and both stop
     * before the base class pauses.
     */
    @Override protected void onPause() {
        stopTagHubPeriodicSync();
        if (nfc != null) nfc.stopReader(this);
        super.onPause();
    }

    /**
     * Runs after super.onResume so the activity is fully resumed before sync restarts.
     */
    @Override protected void onResume() {
        super.onResume();
        // Coming back while the sign-in is still pending means no callback arrived, so the flag is
        // cleared and the pending attempt is cancelled.
        if (oauthInProgress && GoogleOAuthManager.isPending()) {
            oauthInProgress = false;
            GoogleOAuthManager.cancelPendingIfReturningWithoutCallback();
        }
        // Restarts the sync that onPause stopped, but only for a signed-in TagHub session.
        if (isTagHubSignedIn()) startTagHubPeriodicSync();
    }

    /**
     * Each client and controller may never have been created, hence the null checks before
     * shutting it down.
     */
    @Override protected void onDestroy() {
        stopTagHubPeriodicSync();
        // Passing null removes every pending callback and message on this handler, not only the
        // sync ones.
        tagHubSyncHandler.removeCallbacksAndMessages(null);
        backgroundExecutor.shutdownNow();
        if (api != null) api.shutdown();
        if (templateApi != null) templateApi.shutdown();
        if (tagHubApi != null) tagHubApi.shutdown();
        if (tagHubCloud != null) tagHubCloud.shutdown();
        if (ble != null) ble.close();
        if (nfc != null) nfc.shutdown(this);
        super.onDestroy();
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow$(e) so the compiler treats
        // the path as ended.
        throw (T) thrown;
    }

    /**
     * Single-method callback, so a lambda can receive a chosen color string.
     */
    private interface ColorSetter { void set(String color); }

    /**
     * Account details of a linked sign-in; the text fields start as "".
     */
    private static final class LinkedIdentity {
        String provider = "";
        String email = "";
        String displayName = "";
        boolean isPrivateEmail;
    }

    /**
     * What the user picked for one bind: a product, a template and a label code.
     */
    private static final class BindSelection {
        Product product;
        TemplateModel template;
        String eslCode;
    }

    private interface BarcodeValueConsumer { void onBarcode(String code); }

    /**
     * A rendered bitmap as a flat int array with its size. The constructor stores the caller's
     * array reference without copying it.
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

    private interface BindingSetter { void set(String value); }

    private interface CanvasElementFactory { CloudTemplateDocument.Element create(); }

    /**
     * Read-only preview of a template. It starts disabled and refuses touches, so it only
     * displays.
     */
    private static final class TemplatePreview extends NativeTemplateEditorView {
        TemplatePreview(Activity activity) {
            super(activity);
            setEnabled(false);
        }

        /**
         * Returning false leaves every touch unhandled here, so the view never reacts to gestures
         * itself.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }

        /**
         * Calls super so click handling still runs, yet reports the click as not handled.
         */
        @Override public boolean performClick() {
            super.performClick();
            return false;
        }

        /**
         * Converts the model into a document for display. If the conversion throws JSONException,
         * the preview gets a null document instead of propagating the error.
         */
        void setModel(TemplateModel template) {
            try {
                setDocument(CloudTemplateDocument.fromLocal(template));
            } catch (JSONException ex) {
                setDocument(null);
            }
        }
    }
}
