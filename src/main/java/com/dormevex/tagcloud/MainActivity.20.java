/*
 * Builds every screen of the activity in code, with no layout resources. setShell and
 * setPageWithBottomAction each assemble a vertical root with an app bar, a scrolling content area
 * and the bottom navigation, then pass it to setSafeContentView, which pads it clear of the system
 * bars. Small factories (text, field, the button builders, round, clickableRound and the
 * layout-param helpers) give views a shared palette and rounded shapes; labels pass through t via
 * the Localized subclasses. uploadImageAssetToCloud posts a processed image through the cloud
 * client and, on success, copies the returned asset fields onto the template element and redraws
 * the editor. The page builders write selectedTab, systemBackAction and shellRoot.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Fixed palette. The obsidian pair forms the primary-button gradient, the gold pair its border
     * and text, and TH_CANVAS is the page background shared by the roots, app bar and bottom area.
     */
    private static final int TH_OBSIDIAN = Color.rgb(20, 20, 24);

    private static final int TH_OBSIDIAN_LIFT = Color.rgb(39, 39, 42);

    private static final int TH_GOLD = Color.rgb(240, 173, 13);

    private static final int TH_GOLD_LIGHT = Color.rgb(252, 199, 20);

    private static final int TH_CANVAS = Color.rgb(242, 242, 247);
    /**
     * blue holds the gold value, not a blue. It colours action-row icons and the border of
     * outlineButton.
     */
    private final int blue = TH_GOLD;

    private final int navy = Color.rgb(9, 9, 9);

    private final int line = Color.rgb(214, 209, 189);

    private final int muted = Color.rgb(87, 87, 87);

    private final int red = Color.rgb(220, 60, 45);

    /**
     * Written only by setShell. setPageWithBottomAction reads it, so a detail page's bottom
     * navigation highlights the tab last shown through setShell.
     */
    private int selectedTab = 0;

    /**
     * setShell stores null for tab 0 and showDashboard for the other tabs. setPageWithBottomAction
     * stores its own back runnable, which may be null.
     */
    private Runnable systemBackAction;

    /**
     * Only setShell assigns this, so after setPageWithBottomAction it still refers to the previous
     * shell root, which is no longer the content view.
     */
    private LinearLayout shellRoot;

    /**
     * The success callback of uploadImageAssetToCloud invalidates this editor, so it must be set
     * before any upload completes.
     */
    private NativeTemplateEditorView nativeTemplateEditor;

    /**
     * May be null; uploadImageAssetToCloud then returns without sending anything.
     */
    private TagHubCloudClient tagHubCloud;

    /** Text view that localizes every text it is given. */
    private final class LocalizedTextView extends TextView {
        /**
         * An inner class, so the enclosing activity is the view's context.
         */
        LocalizedTextView() {
            super(MainActivity.this);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            // Spans are lost, because the text is converted with toString before it is passed to
            // t. Null is passed through unchanged instead of being converted.
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    /** Button that localizes every text it is given. */
    private final class LocalizedButton extends Button {
        LocalizedButton() {
            super(MainActivity.this);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(text == null ? null : t(text.toString()), type);
        }
    }

    /** Saves the processed image to the TagHub image library and links it to the template element. */
    private void uploadImageAssetToCloud(
            Uri sourceUri,
            TagHubImageCodec.Result processed,
            CloudTemplateDocument.Element imageElement) {
        // Both guards end the method silently: no request is sent and no toast is shown.
        if (!isTagHubSignedIn() || tagHubCloud == null) return;
        String filename = "Android ESL image";
        try {
            // Example: a last path segment of "photos/IMG_1.jpg" becomes "IMG_1.jpg" after the
            // slash cut. A null Uri or segment, or a blank result, keeps the default name.
            String raw = sourceUri == null || sourceUri.getLastPathSegment() == null
                    ? filename : sourceUri.getLastPathSegment();
            int slash = raw.lastIndexOf('/');
            if (slash >= 0) raw = raw.substring(slash + 1);
            if (!raw.isBlank()) filename = raw;
            // The dither name and the four colour names are fixed. The dimensions and data URLs
            // come unchanged from the processed result.
            JSONObject body = new JSONObject()
                    .put("name", filename)
                    .put("sourceDataUrl", processed.sourceDataUrl)
                    .put("ditherDataUrl", processed.ditherDataUrl)
                    .put("sourceWidth", processed.sourceWidth)
                    .put("sourceHeight", processed.sourceHeight)
                    .put("pixelWidth", processed.pixelWidth)
                    .put("pixelHeight", processed.pixelHeight)
                    .put("dither", "atkinson")
                    .put("colors", new JSONArray()
                            .put("White").put("Red").put("Black").put("Yellow"));
            // The outcome comes only through the callback. The template element already holds the
            // image locally, so both onError and a missing item leave it in place without an asset
            // id.
            tagHubCloud.post("/api/v1/images", tagHubToken(), body,
                    new TagHubCloudClient.Callback() {
                        @Override public void onSuccess(JSONObject json) {
                            // A success response without an "item" object is ignored, and no toast
                            // is shown.
                            JSONObject item = json.optJSONObject("item");
                            if (item == null) return;
                            // Each server field replaces the local value when present. The
                            // processed result fills in any field the response leaves out.
                            imageElement.setImageAsset(
                                    item.optString("id"),
                                    item.optString("dither_data_url", processed.ditherDataUrl),
                                    item.optString("source_data_url", processed.sourceDataUrl),
                                    item.optInt("pixel_width", processed.pixelWidth),
                                    item.optInt("pixel_height", processed.pixelHeight));
                            // Needed so the editor redraws with the asset data just written to the
                            // element.
                            nativeTemplateEditor.invalidate();
                            toast("图片已保存到图片空间");
                        }
                        @Override public void onError(String message) {
                            toast("图片已插入模板，但未能保存到图片空间");
                        }
                    });
        } catch (JSONException ignored) {
            toast("图片已插入模板，但图片空间保存失败");
        }
    }

    /** Preserve intentional padding while moving all content below system bars. */
    private void setSafeContentView(View view) {
        // The padding is read once, before the listener exists, so repeated inset dispatches add
        // to this baseline instead of piling onto padding added earlier.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, rawInsets) -> {
            int systemTop;
            int systemBottom;
            // API 30 and above read the typed system-bar insets. Older levels use the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = rawInsets.getInsets(WindowInsets.Type.systemBars());
                systemTop = bars.top;
                systemBottom = bars.bottom;
            } else {
                systemTop = rawInsets.getSystemWindowInsetTop();
                systemBottom = rawInsets.getSystemWindowInsetBottom();
            }

            // Only add the part of each system bar that actually overlaps the view.
            final int[] screenLocation = new int[2];
            target.getLocationOnScreen(screenLocation);
            // Example: screen height 2400, view top 0, height 2400 gives leadingExtra 0 and
            // trailingExtra 0, so the full bar heights are added. A view starting at y=120 with a
            // 63 px status bar gets 63−120, clamped to 0.
            final int leadingExtra = Math.max(0, screenLocation[1]);
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final int trailingExtra = Math.max(
                    0, screenHeight - screenLocation[1] - target.getHeight());

            target.setPadding(
                    left,
                    top + Math.max(0, systemTop - leadingExtra),
                    right,
                    bottom + Math.max(0, systemBottom - trailingExtra));
            // The insets are returned unconsumed, so child views still receive them.
            return rawInsets;
        });
        // The listener is attached before setContentView, and requestApplyInsets follows it, so
        // the first dispatch already runs the padding logic.
        setContentView(view);
        view.requestApplyInsets();
    }

    private void setShell(String title, View content, int tab) {
        selectedTab = tab;
        // Tab 0 has no back target; any other tab stores showDashboard.
        systemBackAction = tab == 0 ? null : this::showDashboard;
        LinearLayout root = vertical();
        shellRoot = root;
        root.setBackgroundColor(TH_CANVAS);
        root.setClipChildren(false);
        // A null back runnable makes the app bar show the logo instead of a back button.
        root.addView(appBar(title, null), match(dp(76)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, matchWrap());
        // Height 0 with weight 1 lets the scroll area take all the space between the app bar and
        // the navigation.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bottomNav(tab), match(dp(92)));
        setSafeContentView(root);
    }

    /**
     * Does not change selectedTab. The bottom navigation keeps highlighting the tab of the last
     * shell page, and the action button sits directly above it.
     */
    private void setPageWithBottomAction(String title, View content, Button action,
                                         Runnable back) {
        systemBackAction = back;
        LinearLayout root = vertical();
        root.setBackgroundColor(TH_CANVAS);
        root.setClipChildren(false);
        View appBar = appBar(title, back);
        appBar.setBackgroundColor(TH_CANVAS);
        root.addView(appBar, match(dp(76)));
        // A ScrollView passed in is used as is, changing only its padding clipping and overscroll
        // mode. Any other content is wrapped in a new ScrollView set up like the one in setShell.
        if (content instanceof ScrollView) {
            ((ScrollView) content).setClipToPadding(false);
            content.setOverScrollMode(View.OVER_SCROLL_NEVER);
            root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setClipChildren(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(content, matchWrap());
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        LinearLayout bottomArea = vertical();
        bottomArea.setClipChildren(false);
        bottomArea.setClipToPadding(false);
        bottomArea.setPadding(dp(14), dp(8), dp(14), dp(12));
        bottomArea.setBackgroundColor(TH_CANVAS);
        bottomArea.addView(action, match(dp(52)));
        bottomArea.addView(bottomNav(selectedTab), margin(matchWrap(), 0, 8, 0, 0));
        root.addView(bottomArea, matchWrap());
        setSafeContentView(root);
    }

    /**
     * With back null the left slot holds the logo; otherwise it holds a back button that runs
     * back. The empty 48-unit spacer on the right mirrors the left slot so the weighted heading
     * stays centred.
     */
    private View appBar(String title, Runnable back) {
        LinearLayout bar = horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), dp(8), dp(14), dp(4));
        bar.setBackgroundColor(TH_CANVAS);

        if (back != null) {
            ImageButton backButton = new ImageButton(this);
            backButton.setImageResource(R.drawable.ic_th_back);
            backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backButton.setColorFilter(navy);
            backButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            backButton.setBackground(clickableRound(Color.WHITE, 24, 1, Color.WHITE));
            backButton.setElevation(dp(1));
            backButton.setContentDescription(t("返回"));
            backButton.setOnClickListener(v -> back.run());
            bar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.taghub_app_mark);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setPadding(dp(6), dp(6), dp(6), dp(6));
            logo.setBackground(round(Color.WHITE, 24, 1, Color.WHITE));
            logo.setElevation(dp(1));
            bar.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }

        TextView heading = text(title, 20, navy, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(heading, new LinearLayout.LayoutParams(0, dp(56), 1));
        View spacer = new View(this);
        bar.addView(spacer, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return bar;
    }

    /**
     * current selects the highlighted item, from 0 to 2. Any other value highlights none and
     * leaves every icon navy.
     */
    private View bottomNav(int current) {
        LinearLayout wrapper = vertical();
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        wrapper.setPadding(dp(18), dp(4), dp(18), dp(14));
        wrapper.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout nav = horizontal();
        nav.setPadding(dp(4), dp(4), dp(4), dp(4));
        nav.setBackground(round(Color.WHITE, 32, 1, Color.WHITE));
        nav.setElevation(dp(4));
        String[] labels = { "工作台", "功能", "我的" };
        int[] icons = { R.drawable.ic_th_grid, R.drawable.ic_th_layers, R.drawable.ic_th_person };
        // labels, icons and actions are indexed together and must each hold the three entries the
        // loop bound expects.
        Runnable[] actions = { this::showDashboard, this::showFunctions, this::showProfile };
        for (int i = 0; i < 3; i++) {
            LinearLayout item = vertical();
            item.setGravity(Gravity.CENTER);
            // Only the current item gets the pale rounded background and gold icon and label.
            if (i == current) item.setBackground(round(Color.rgb(236, 236, 241), 28, 0, 0));

            ImageView icon = new ImageView(this);
            icon.setImageResource(icons[i]);
            icon.setColorFilter(i == current ? TH_GOLD : navy);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            item.addView(icon, new LinearLayout.LayoutParams(dp(25), dp(25)));

            TextView label = text(labels[i], 11, i == current ? TH_GOLD : navy,
                    i == current ? Typeface.BOLD : Typeface.NORMAL);
            label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(dp(78), dp(24)));
            // A per-iteration copy of i, because a lambda can capture only an effectively final
            // local.
            int tab = i;
            item.setOnClickListener(v -> actions[tab].run());
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        wrapper.addView(nav, match(dp(66)));
        return wrapper;
    }

    /**
     * A tappable card: a gold-tinted icon, a bold title of up to two lines, a muted subtitle of up
     * to three, and a chevron. The weighted labels column takes the width left between the icon
     * and the chevron.
     */
    private View actionRow(String title, String subtitle, int iconRes, Runnable action) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.setMinimumHeight(dp(104));
        row.setBackground(clickableRound(Color.WHITE, 18, 1, line));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(blue);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout labels = vertical();
        labels.setPadding(dp(12), 0, 0, 0);
        TextView heading = text(title, 17, navy, Typeface.BOLD);
        heading.setMaxLines(2);
        labels.addView(heading, matchWrap());
        TextView sub = text(subtitle, 13, muted, Typeface.NORMAL);
        sub.setMaxLines(3);
        labels.addView(sub, margin(matchWrap(), 0, 4, 0, 0));
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView chevron = new ImageView(this);
        chevron.setImageResource(android.R.drawable.ic_media_next);
        chevron.setColorFilter(muted);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(30)));

        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * The row stays clickable. It is only dimmed to 0.62 alpha and shows a toast instead of
     * running an action.
     */
    private View disabledRow(String title, String subtitle) {
        View row = actionRow(title, subtitle, android.R.drawable.ic_lock_idle_lock,
                () -> toast("当前功能不可用"));
        row.setAlpha(0.62f);
        return row;
    }

    /**
     * The title gets a fixed 90-wide column. The value takes the rest of the width, right-aligned
     * on one line and cut with an ellipsis.
     */
    private View infoRow(String title, String value) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(title, 14, navy, Typeface.NORMAL),
                new LinearLayout.LayoutParams(dp(90), dp(64)));
        TextView v = text(value, 13, muted, Typeface.NORMAL);
        v.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(v, new LinearLayout.LayoutParams(0, dp(64), 1));
        return row;
    }

    /**
     * Adds the label and input into one column and sets a minimum height of dp(82), even when the
     * label fits on one line.
     */
    private View formRow(String title, EditText input) {
        LinearLayout row = vertical();
        row.setPadding(0, dp(3), 0, dp(5));
        TextView label = text(title, 13, navy, Typeface.BOLD);
        label.setMaxLines(2);
        row.addView(label, matchWrap());
        row.addView(input, margin(match(dp(50)), 0, 4, 0, 0));
        row.setMinimumHeight(dp(82));
        return row;
    }

    /**
     * Same structure as labeledField, but with a taller label (31) and field (56), for any View
     * rather than only an EditText.
     */
    private View bindField(String label, View field) {
        LinearLayout wrapper = vertical();
        wrapper.addView(text(label, 13, navy, Typeface.BOLD), match(dp(31)));
        wrapper.addView(field, match(dp(56)));
        return wrapper;
    }

    private Button pickerButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(navy);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, line));
        return button;
    }

    private TextView sectionTitle(String value) {
        TextView heading = text(value, 21, navy, Typeface.BOLD);
        heading.setGravity(Gravity.BOTTOM);
        heading.setPadding(dp(2), 0, 0, dp(12));
        return heading;
    }

    private View emptyState(String title, String subtitle) {
        LinearLayout box = vertical();
        box.setGravity(Gravity.CENTER);
        box.addView(text(title, 16, navy, Typeface.BOLD), centered(dp(38)));
        TextView sub = text(subtitle, 12, muted, Typeface.NORMAL);
        sub.setGravity(Gravity.CENTER);
        box.addView(sub, centered(dp(52)));
        return box;
    }

    private View labeledField(String label, EditText field) {
        LinearLayout wrapper = vertical();
        wrapper.addView(text(label, 13, navy, Typeface.BOLD), match(dp(28)));
        wrapper.addView(field, match(dp(50)));
        return wrapper;
    }

    /**
     * The hint is passed to t here because a plain EditText does not do it; the initial value is
     * set as given. A null value becomes empty text.
     */
    private EditText field(String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(t(hint));
        field.setText(value == null ? "" : value);
        field.setTextSize(16);
        field.setIncludeFontPadding(false);
        field.setSingleLine(true);
        field.setPadding(dp(13), 0, dp(13), 0);
        field.setTextColor(navy);
        field.setHintTextColor(Color.rgb(145, 139, 128));
        field.setBackground(round(Color.WHITE, 14, 1, Color.rgb(215, 208, 196)));
        return field;
    }

    /**
     * Starts from the gold-on-obsidian state lists, so a disabled button shows grey text on a grey
     * fill with no change in calling code.
     */
    private Button primaryButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(obsidianButtonText());
        button.setIncludeFontPadding(false);
        button.setBackground(goldGradientBackground(16));
        return button;
    }

    /** Obsidian gradient with a gold border; darker when pressed, grey when disabled. */
    private Drawable goldGradientBackground(int radiusDp) {
        int goldBorder = Color.argb(120, 252, 199, 20);
        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { TH_OBSIDIAN, TH_OBSIDIAN_LIFT });
        normal.setCornerRadius(dp(radiusDp));
        normal.setStroke(Math.max(1, dp(1)), goldBorder);

        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { Color.rgb(8, 8, 12), Color.rgb(28, 28, 32) });
        pressed.setCornerRadius(dp(radiusDp));
        pressed.setStroke(Math.max(1, dp(1)), Color.argb(170, 252, 199, 20));

        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(Color.rgb(220, 220, 224));
        disabled.setCornerRadius(dp(radiusDp));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    /**
     * The states mirror the background: grey when disabled, light gold otherwise.
     */
    private ColorStateList obsidianButtonText() {
        return new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
                new int[] { Color.rgb(92, 92, 99), TH_GOLD_LIGHT });
    }

    /**
     * Keeps primaryButton's size, weight and font padding. A plain navy text colour replaces the
     * state list, so this variant does not grey its text when disabled.
     */
    private Button outlineButton(String label) {
        Button button = primaryButton(label);
        button.setTextColor(navy);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, blue));
        return button;
    }

    /**
     * Same reuse as outlineButton, with red text and a red border on white.
     */
    private Button destructiveOutlineButton(String label) {
        Button button = primaryButton(label);
        button.setTextColor(red);
        button.setBackground(clickableRound(Color.WHITE, 14, 1, red));
        return button;
    }

    /**
     * TextView's setMinWidth/setMinHeight and View's setMinimumWidth/setMinimumHeight are separate
     * limits, and both pairs are cleared so the button can shrink to its text.
     */
    private Button compactButton(String label) {
        Button button = new LocalizedButton();
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setTextColor(navy);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(clickableRound(
                Color.WHITE, 12, 1, Color.rgb(245, 190, 82)));
        return button;
    }

    /**
     * Wider side padding than compactButton and centred text. The width is left to
     * inlinePillParams, which wraps content.
     */
    private Button inlinePill(String label) {
        Button button = compactButton(label);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * The start margin is set only for a positive value. Zero or a negative value leaves no
     * margin, for the first pill in a row.
     */
    private LinearLayout.LayoutParams inlinePillParams(int leftMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        if (leftMarginDp > 0) params.setMarginStart(dp(leftMarginDp));
        return params;
    }

    private View dialogWrap(View child) {
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(20), dp(10), dp(20), dp(4));
        wrap.addView(child, matchWrap());
        return wrap;
    }

    /**
     * Has no size of its own; the caller's layout params set its thickness.
     */
    private View divider() {
        View divider = new View(this);
        divider.setBackgroundColor(line);
        return divider;
    }

    /**
     * Built as a LocalizedTextView, so value passes through t as it is set. Font padding is
     * removed and line spacing raised by dp(1).
     */
    private TextView text(String value, int size, int color, int style) {
        TextView view = new LocalizedTextView();
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(1), 1);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * A stroke of 0 or less skips the border and leaves a plain filled shape.
     */
    private GradientDrawable round(int fill, int radius, int stroke, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke > 0) drawable.setStroke(dp(stroke), strokeColor);
        return drawable;
    }

    /**
     * The two colours run from the top-left corner to the bottom-right.
     */
    private GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { start, end });
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The mask uses the same radius, so the translucent dark ripple stays inside the rounded
     * corners of the content.
     */
    private RippleDrawable clickableRound(int fill, int radius, int stroke, int strokeColor) {
        GradientDrawable content = round(fill, radius, stroke, strokeColor);
        GradientDrawable mask = round(Color.WHITE, radius, 0, Color.TRANSPARENT);
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 17, 17, 17)), content, mask);
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams centered(int height) {
        LinearLayout.LayoutParams params = match(height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Width 0 with a weight shares the row's width. Only the left margin is set, and it passes
     * through dp.
     */
    private LinearLayout.LayoutParams weight(float value, int leftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value);
        params.setMargins(dp(leftMargin), 0, 0, 0);
        return params;
    }

    /**
     * Changes and returns the same params object, so it can wrap a helper call inline. The four
     * values pass through dp.
     */
    private LinearLayout.LayoutParams margin(LinearLayout.LayoutParams params, int left, int top, int right, int bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

}
