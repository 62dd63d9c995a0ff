package com.dormevex.tagcloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

/** Finds and taps what a person sees on the screen of a running activity. */
final class Ui {
    private Ui() {
    }

    static android.content.SharedPreferences prefs() {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("tagcloud_v1", android.content.Context.MODE_PRIVATE);
    }

    /** Stores a session of the account, as a sign-in on an earlier run left it. */
    static void storeSession(TagHubStandIn cloud, TagHubStandIn.Account account) throws Exception {
        prefs().edit().putString("taghub_email", account.email).putString("taghub_access_token", cloud.accessToken(account)).commit();
    }

    /** Starts the app and waits for the sync it runs at start. */
    static Activity startSynced() {
        Activity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getLong("taghub_last_sync_at", 0) > 0);
        return activity;
    }

    /** 我的 → 立即同步, then waits until the sync has finished. */
    static void syncNow(Activity activity) {
        prefs().edit().remove("taghub_last_sync_at").commit();
        tap(activity, "我的");
        tap(activity, "立即同步");
        waitFor(() -> prefs().getLong("taghub_last_sync_at", 0) > 0);
    }

    /** Opens 模板设计 and checks that each size chip lists its built-in, and 7.5" the 800×480 variant too. */
    static void assertBuiltInsListed(Activity activity) {
        tap(activity, "功能");
        tap(activity, "模板设计");
        tap(activity, "2.9\"");
        org.junit.Assert.assertTrue(text(activity).contains("Standard 2.9\""));
        tap(activity, "4.2\"");
        org.junit.Assert.assertTrue(text(activity).contains("Standard 4.2\""));
        tap(activity, "7.5\"");
        String list = text(activity);
        org.junit.Assert.assertTrue(list, list.contains("Standard 7.5\"") && list.contains("750-4M-BLE · ESL-75MBWRY · 800×480"));
    }

    static String text(Activity activity) {
        return text(activity.getWindow());
    }

    static String text(android.app.Dialog dialog) {
        return text(dialog.getWindow());
    }

    private static String text(android.view.Window window) {
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder();
        collect(window.getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || label.endsWith("…") && ((TextView) view).getText().toString().startsWith(label.substring(0, label.length() - 1)))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as the app's replies arrive. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The input fields on the activity's screen, in screen order. */
    static java.util.List<android.widget.EditText> fields(Activity activity) {
        ShadowLooper.idleMainLooper();
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        collectFields(activity.getWindow().getDecorView(), fields);
        return fields;
    }

    /** Types into the input field whose hint is hint. */
    static void type(View root, String hint, String value) {
        android.widget.EditText field = findField(root, hint);
        if (field == null) throw new AssertionError("no field " + hint);
        field.setText(value);
    }

    private static android.widget.EditText findField(View view, String hint) {
        if (view instanceof android.widget.EditText && hint.contentEquals(String.valueOf(((android.widget.EditText) view).getHint()))) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findField(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text the dialog on top shows. */
    static String dialogText() {
        ShadowLooper.idleMainLooper();
        return text(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Taps what shows label in the dialog on top. */
    static void tapInDialog(String label) {
        click(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), label);
    }

    /** Picks the first item containing part in the list dialog on top. */
    static void chooseItem(String part) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = org.robolectric.Shadows.shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(part)) {
                org.robolectric.Shadows.shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + part + " in " + java.util.Arrays.toString(items));
    }

    /** The input fields of the dialog on top, in screen order. */
    static java.util.List<android.widget.EditText> dialogFields() {
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        collectFields(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), fields);
        return fields;
    }

    private static void collectFields(View view, java.util.List<android.widget.EditText> out) {
        if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the positive button of the dialog on top. */
    static void confirmDialog() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view showing label, or the nearest clickable view around it. */
    static void tap(Activity activity, String label) {
        ShadowLooper.idleMainLooper();
        click(activity.getWindow().getDecorView(), label);
    }

    private static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) {
            StringBuilder shown = new StringBuilder();
            collect(root, shown);
            throw new AssertionError("no \"" + label + "\" shown:\n" + shown);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
