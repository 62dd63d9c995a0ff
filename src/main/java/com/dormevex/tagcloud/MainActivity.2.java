/*
 * Builds the activity's hub screens in code, with no layout files: a grid of feature tiles and a
 * dashboard with live counts and recent refresh tasks. Small builders return finished views:
 * tinted icons, icon boxes, tiles, metric cards, link rows and a two-column grid. The screen
 * methods stack these into one vertical content view and hand it to setShell. After that,
 * applyShellCanvas paints the page background behind it. Each screen method records its name in
 * currentScreen. The dashboard reads the shared product, template, NFC template and device lists
 * to show counts, so their sizes on screen are only as fresh as the last call.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Shared palette used across both screens; TH_CANVAS is the flat page background painted by
     * applyShellCanvas.
     */
    private static final int TH_CANVAS = Color.rgb(242, 242, 247);
    private static final int TH_INK = Color.rgb(9, 9, 9);
    private static final int TH_GOLD = Color.rgb(240, 173, 13);
    private static final int TH_GOLD_LIGHT = Color.rgb(252, 199, 20);
    private static final int TH_VIOLET = Color.rgb(31, 31, 31);
    private LinearLayout shellRoot;
    /**
     * Accent for the numbered step badges in stepRow; it holds TH_GOLD, not a separate colour.
     */
    private final int blue = TH_GOLD;
    private final int navy = TH_INK;
    /**
     * Grey for secondary text and the chevron and arrow icons.
     */
    private final int muted = Color.rgb(87, 87, 87);
    /**
     * Used only for task rows whose status matches the failure check in showDashboard.
     */
    private final int red = Color.rgb(220, 60, 45);

    /**
     * Starts as "login" and is overwritten by each show method before it builds its view.
     */
    private String currentScreen = "login";
    /**
     * Shared in-memory lists; the dashboard turns their sizes into the metric card values each
     * time it is built.
     */
    private final List<Product> products = new ArrayList<>();
    private final List<TemplateModel> templates = new ArrayList<>();
    private final List<TemplateModel> nfcTemplates = new ArrayList<>();
    private final List<LocalEslDevice> localEslDevices = new ArrayList<>();

    /**
     * Builds one numbered step: a 34x34 dp badge and a text column that takes all remaining width
     * through weight 1. Title and body are each capped at two lines.
     */
    private View stepRow(String number, String title, String body) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView index = text(number, 14, Color.WHITE, Typeface.BOLD); index.setGravity(Gravity.CENTER);
        index.setBackground(round(blue, 20, 0, 0));
        row.addView(index, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout content = vertical(); content.setPadding(dp(12), 0, 0, 0);
        TextView heading = text(title, 14, navy, Typeface.BOLD); heading.setMaxLines(2); content.addView(heading, matchWrap());
        TextView detail = text(body, 11, muted, Typeface.NORMAL); detail.setMaxLines(2);
        content.addView(detail, margin(matchWrap(), 0, 3, 0, 0)); row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Called after setShell, so it styles whatever children shellRoot holds at that moment. Does
     * nothing if shellRoot is null.
     */
    private void applyShellCanvas(Drawable canvas) {
        if (shellRoot != null) {
            shellRoot.setBackground(canvas);
            // Non-scroll children are made transparent so the new canvas shows through them.
            // ScrollView children are left alone.
            for (int i = 0; i < shellRoot.getChildCount(); i++) {
                View v = shellRoot.getChildAt(i);
                if (!(v instanceof ScrollView)) v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Replaces the alpha channel and keeps RGB. The alpha is rounded from a 0..1 fraction: 0.11
     * gives 28 and 0.78 gives 199. Values outside 0..1 leave the 0..255 channel range.
     */
    private int withAlpha(int color, float alpha) {
        int a = Math.round(255 * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Icons are scaled to fit the bounds their parent's LayoutParams give them, and tinted through
     * a colour filter.
     */
    private ImageView tinted(int iconRes, int color, int paddingDp) {
        ImageView icon = new ImageView(this); icon.setImageResource(iconRes); icon.setColorFilter(color);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER); return icon;
    }

    /**
     * Draws a soft tile (the colour at 11% alpha) with the full-strength icon centred inside it.
     * When circle is true, sizeDp is passed as the corner value instead of radiusDp. For the
     * dashboard task icons both are 30.
     */
    private View iconBox(int iconRes, int color, int sizeDp, int iconDp, int radiusDp, boolean circle) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(round(withAlpha(color, 0.11f), circle ? sizeDp : radiusDp, 0, 0));
        box.addView(tinted(iconRes, color, iconDp), new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER));
        // LinearLayout params are set on the box itself, so callers can add it without passing
        // params. It is meant for LinearLayout parents only.
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return box;
    }

    /**
     * Fixed tile layout: an icon box and a right-aligned arrow, a heading of up to two ellipsized
     * lines, and up to four body lines. A 154 dp minimum height keeps short tiles level with their
     * neighbours.
     */
    private View featureTile(String title, String body, int iconRes, int iconColor, Runnable action) {
        LinearLayout tile = vertical();
        tile.setPadding(dp(16), dp(16), dp(16), dp(16));
        tile.setMinimumHeight(dp(154));
        // Padding clipping is turned off so content and shadows are not cut at the padded edge;
        // the parents in tileGrid also disable clipping.
        tile.setClipToPadding(false);
        tile.setBackground(clickableRound(Color.WHITE, 18, 1, Color.rgb(228, 228, 234)));
        tile.setElevation(dp(3));
        LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(iconBox(iconRes, iconColor, 38, 20, 12, false));
        // A zero-width spacer with weight 1 takes the free width and pushes the arrow to the far
        // edge.
        View flex = new View(this); header.addView(flex, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(tinted(R.drawable.ic_th_arrow, muted, 12), new LinearLayout.LayoutParams(dp(13), dp(13)));
        tile.addView(header, matchWrap());
        TextView heading = text(title, 16, TH_INK, Typeface.BOLD); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setLineSpacing(0, 1.12f); tile.addView(heading, margin(matchWrap(), 0, 12, 0, 0));
        TextView detail = text(body, 12, muted, Typeface.NORMAL); detail.setMaxLines(4); detail.setGravity(Gravity.TOP);
        detail.setLineSpacing(0, 1.28f); tile.addView(detail, margin(matchWrap(), 0, 8, 0, 0));
        // action is run on each click; it must be non-null or the click throws.
        tile.setOnClickListener(v -> action.run()); return tile;
    }

    /**
     * Lays views out two per row, each half the row width through weight 1 of a weight sum of 2.
     * The right cell has a 10 dp start gap. With an odd count the last row gets an invisible
     * filler, so the last tile stays half width. Five tiles become (0,1), (2,3), (4, filler).
     */
    private View tileGrid(View... views) {
        LinearLayout grid = vertical(); grid.setClipChildren(false); grid.setClipToPadding(false);
        for (int i = 0; i < views.length; i += 2) {
            // Baseline alignment is off so tiles of different text heights line up by their tops,
            // not their first text line.
            LinearLayout row = horizontal(); row.setClipChildren(false); row.setBaselineAligned(false); row.setWeightSum(2);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(views[i], left);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            right.setMarginStart(dp(10));
            if (i + 1 < views.length) row.addView(views[i + 1], right); else { View empty = new View(this); empty.setVisibility(View.INVISIBLE); row.addView(empty, right); }
            // Rows after the first get a 10 dp top margin, matching the horizontal gap between
            // cells.
            grid.addView(row, margin(matchWrap(), 0, i == 0 ? 0 : 10, 0, 0));
        }
        return grid;
    }

    /**
     * Bold heading centred vertically, so it lines up with badges placed beside it in fixed-height
     * rows.
     */
    private TextView thSectionTitle(String value, int size, int color) {
        TextView title = text(value, size, color, Typeface.BOLD); title.setGravity(Gravity.CENTER_VERTICAL); return title;
    }

    /**
     * Builds the function list. Two tile grids link to the device, binding, NFC, task, unbind,
     * template and product screens. A three-step workflow card follows, then the content goes into
     * the shell.
     */
    private void showFunctions() {
        currentScreen = "functions";
        LinearLayout content = vertical(); content.setClipChildren(false); content.setPadding(dp(16), dp(22), dp(16), dp(28));
        content.addView(text("\u5168\u90e8\u529f\u80fd", 28, TH_INK, Typeface.BOLD), matchWrap());
        content.addView(text("\u628a\u4e91\u7aef\u5de5\u4f5c\u53f0\u91cc\u7684\u6838\u5fc3\u6d41\u7a0b\u5e26\u5230\u95e8\u5e97\u73b0\u573a\u3002\u9009\u62e9\u4e00\u4e2a\u5165\u53e3\u5f00\u59cb\u64cd\u4f5c\u3002", 14, muted, Typeface.NORMAL), margin(matchWrap(), 0, 7, 0, 0));
        content.addView(thSectionTitle("\u8fde\u63a5\u4e0e\u5237\u65b0", 16, muted), margin(matchWrap(), 0, 22, 0, 11));
        // Five tiles, so the third row holds one tile plus a filler. The binding tile passes null
        // to showLocalBinding; the rest use method references.
        content.addView(tileGrid(
                featureTile("ESL \u8bbe\u5907", "\u641c\u7d22\u3001\u4e0a\u62a5\u5e76\u4fdd\u5b58 ESL \u72b6\u6001", R.drawable.ic_th_radio, TH_GOLD_LIGHT, this::showLocalDevices),
                featureTile("\u84dd\u7259\u7ed1\u5b9a", "\u626b\u63cf\u6216\u626b\u7801\u9009\u62e9 ESL\u3001\u5546\u54c1\u548c\u6a21\u677f", R.drawable.ic_th_link, TH_GOLD, () -> showLocalBinding(null)),
                featureTile("NFC \u5237\u65b0", "\u9009\u62e9 NFC \u6a21\u677f\u5e76\u8fd1\u573a\u5199\u5165", R.drawable.ic_th_nfc, TH_GOLD_LIGHT, this::showNfcWrite),
                featureTile("\u5237\u65b0\u4efb\u52a1", "\u9010\u6761\u9009\u62e9\u4efb\u52a1\u5e76\u5237\u65b0 ESL", R.drawable.ic_th_sync, TH_GOLD_LIGHT, this::showLocalTasks),
                featureTile("\u89e3\u7ed1", "\u9009\u62e9\u5df2\u7ed1\u5b9a\u4ef7\u7b7e\uff0c\u6062\u590d\u51fa\u5382\u753b\u9762\u5e76\u89e3\u9664\u7ed1\u5b9a", R.drawable.ic_th_unlink, TH_VIOLET, this::showUnbind)
        ), matchWrap());

        content.addView(thSectionTitle("\u6570\u636e\u4e0e\u8bbe\u8ba1", 16, muted), margin(matchWrap(), 0, 22, 0, 11));
        // Three tiles, so the second row is padded with a filler.
        content.addView(tileGrid(
                featureTile("\u6a21\u677f\u8bbe\u8ba1", "1.54\u2033\u20137.5\u2033 BLE \u5c3a\u5bf8\u6a21\u677f", R.drawable.ic_th_templates, TH_VIOLET, this::showTemplates),
                featureTile("NFC \u6a21\u677f", "\u521b\u5efa\u3001\u590d\u5236\u548c\u7f16\u8f91 NFC \u6a21\u677f", R.drawable.ic_th_templates, TH_GOLD_LIGHT, this::showNfcTemplates),
                featureTile("\u5546\u54c1\u8d44\u6599", "\u5546\u54c1\u5b57\u6bb5\u3001\u4ef7\u683c\u548c\u7ed1\u5b9a\u6570\u636e", R.drawable.ic_th_box, TH_GOLD, this::showProducts)
        ), matchWrap());

        content.addView(thSectionTitle("\u5de5\u4f5c\u65b9\u5f0f", 19, TH_INK), margin(matchWrap(), 0, 22, 0, 12));
        LinearLayout workflow = vertical(); workflow.setPadding(dp(16), dp(16), dp(16), dp(16)); workflow.setBackground(round(Color.WHITE, 20, 0, 0));
        String[][] steps = {{"1","\u626b\u63cf ESL","\u8bc6\u522b\u8bbe\u5907\u3001\u7535\u6c60\u3001\u7535\u91cf\u548c PID"},{"2","\u9009\u62e9\u5546\u54c1\u548c\u6a21\u677f","\u4f7f\u7528\u5df2\u9a8c\u8bc1\u7684\u7535\u5b50\u4ef7\u7b7e\u5c3a\u5bf8"},{"3","\u5237\u65b0\u5e76\u8ffd\u8e2a\u7ed3\u679c","\u5728\u4efb\u52a1\u5217\u8868\u67e5\u770b\u6210\u529f\u6216\u5931\u8d25\u539f\u56e0"}};
        // Each row has a 30 dp dark numbered circle and a text column weighted to fill the rest.
        // Rows after the first are spaced 14 dp apart.
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView number = text(steps[i][0], 15, Color.WHITE, Typeface.BOLD); number.setGravity(Gravity.CENTER); number.setBackground(round(TH_INK, 30, 0, 0));
            row.addView(number, new LinearLayout.LayoutParams(dp(30), dp(30)));
            LinearLayout copy = vertical(); copy.setPadding(dp(12), 0, 0, 0);
            copy.addView(text(steps[i][1], 14, TH_INK, Typeface.BOLD), matchWrap());
            copy.addView(text(steps[i][2], 11, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            workflow.addView(row, margin(matchWrap(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        content.addView(workflow, matchWrap());
        // Passes 1 as setShell's index, where the dashboard passes 0, then paints the flat canvas
        // colour.
        setShell("\u529f\u80fd", content, 1); applyShellCanvas(new ColorDrawable(TH_CANVAS));
    }

    /**
     * A white clickable card: a one-line heading in translucent gold, and the value in the accent
     * colour inside a fixed 44 dp box, so cards line up whatever their digit widths.
     */
    private View metricCard(String title, String value, int accent, Runnable action) {
        LinearLayout card = vertical(); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setClipToPadding(false);
        card.setBackground(clickableRound(Color.WHITE, 18, 0, 0)); card.setElevation(dp(3));
        TextView heading = text(title, 13, withAlpha(TH_GOLD, 0.78f), Typeface.NORMAL); heading.setMaxLines(1); heading.setLineSpacing(0, 1.15f); card.addView(heading, matchWrap());
        TextView number = text(value, 28, accent, Typeface.BOLD); number.setLineSpacing(0, 1.05f); card.addView(number, margin(match(dp(44)), 0, 8, 0, 0));
        card.setOnClickListener(v -> action.run()); return card;
    }

    /**
     * A full-width link row: an icon box, a weighted title and body column, and a trailing
     * chevron. The whole row runs action when clicked.
     */
    private View dashboardLinkRow(int iconRes, String title, String body, int iconColor, Runnable action) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(clickableRound(Color.WHITE, 17, 0, 0));
        row.addView(iconBox(iconRes, iconColor, 40, 20, 12, false));
        LinearLayout copy = vertical(); copy.setPadding(dp(13), 0, dp(8), 0);
        copy.addView(text(title, 14, TH_INK, Typeface.BOLD), matchWrap());
        copy.addView(text(body, 11, muted, Typeface.NORMAL), margin(matchWrap(), 0, 3, 0, 0));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tinted(R.drawable.ic_th_chevron, muted, 14), new LinearLayout.LayoutParams(dp(16), dp(16)));
        row.setOnClickListener(v -> action.run()); return row;
    }

    /**
     * Builds the dashboard from top to bottom: brand bar, hero with a primary scan button, metric
     * grid, up to three recent tasks, and shortcut rows. Then it applies a warm gradient canvas.
     */
    private void showDashboard() {
        currentScreen = "dashboard";
        setSystemBarsForLogin(false);
        LinearLayout content = vertical(); content.setClipChildren(false); content.setPadding(dp(16), dp(10), dp(16), dp(24));

        LinearLayout topBar = horizontal(); topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The brand takes all width left over by the status pill on the right.
        topBar.addView(brandLockup(false), new LinearLayout.LayoutParams(0, dp(56), 1));
        TextView syncBadge = text("\u4e91\u7aef\u5df2\u8fde\u63a5", 11, TH_GOLD, Typeface.BOLD); syncBadge.setGravity(Gravity.CENTER);
        syncBadge.setPadding(dp(11), dp(8), dp(11), dp(8)); syncBadge.setBackground(round(withAlpha(TH_GOLD, 0.10f), 30, 0, 0));
        topBar.addView(syncBadge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        content.addView(topBar, matchWrap());

        LinearLayout hero = vertical(); hero.setPadding(dp(18), dp(18), dp(18), dp(18));
        // Hero card is slightly translucent white (alpha 224) with a white stroke.
        hero.setBackground(round(Color.argb(224, 255, 255, 255), 24, 1, Color.WHITE)); hero.setElevation(dp(2));
        TextView kicker = text("\u4eca\u5929\uff0c\u8ba9\u4ef7\u7b7e\u52a8\u8d77\u6765\u3002", 28, TH_INK, Typeface.BOLD); hero.addView(kicker, matchWrap());
        TextView heroBody = text("\u4ece\u626b\u63cf ESL \u5230\u7ed1\u5b9a\u5546\u54c1\u3001\u6a21\u677f\uff0c\u518d\u5230\u73b0\u573a\u5237\u65b0\uff0c\u6240\u6709\u64cd\u4f5c\u90fd\u5728\u4e00\u4e2a\u5de5\u4f5c\u53f0\u5b8c\u6210\u3002", 14, muted, Typeface.NORMAL);
        hero.addView(heroBody, margin(matchWrap(), 0, 10, 0, 0));
        LinearLayout primary = horizontal(); primary.setGravity(Gravity.CENTER_VERTICAL); primary.setPadding(dp(16), 0, dp(16), 0);
        primary.setBackground(goldGradientBackground(16));
        primary.addView(tinted(R.drawable.ic_th_radio, TH_GOLD_LIGHT, 20), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView primaryLabel = text("\u5f00\u59cb\u626b\u63cf\u9644\u8fd1 ESL", 15, TH_GOLD_LIGHT, Typeface.BOLD); primaryLabel.setPadding(dp(12), 0, 0, 0);
        primary.addView(primaryLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        primary.addView(tinted(R.drawable.ic_th_arrow, TH_GOLD_LIGHT, 14), new LinearLayout.LayoutParams(dp(15), dp(15)));
        // The primary button opens the same device screen as the first metric card.
        primary.setOnClickListener(v -> showLocalDevices());
        hero.addView(primary, margin(match(dp(52)), 0, 14, 0, 0)); content.addView(hero, margin(matchWrap(), 0, 20, 0, 0));

        LinearLayout heading = horizontal(); heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(thSectionTitle("\u5de5\u4f5c\u533a\u6982\u89c8", 19, TH_INK), new LinearLayout.LayoutParams(0, dp(30), 1));
        TextView live = text("\u5b9e\u65f6", 11, TH_GOLD, Typeface.BOLD); live.setGravity(Gravity.CENTER); live.setPadding(dp(9), dp(5), dp(9), dp(5));
        live.setBackground(round(withAlpha(TH_GOLD, 0.10f), 30, 0, 0));
        heading.addView(live, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(26)));
        content.addView(heading, margin(matchWrap(), 0, 20, 0, 12));
        // Fetched once, so the task metric and the recent list always show the same set.
        List<LocalEslDevice> visibleTasks = visibleTaskDevices();
        // The template figure adds BLE and NFC templates together; three saved and two NFC shows
        // 5.
        content.addView(tileGrid(
                metricCard("\u9644\u8fd1 ESL", String.valueOf(localEslDevices.size()), TH_GOLD_LIGHT, this::showLocalDevices),
                metricCard("\u5546\u54c1", String.valueOf(products.size()), TH_GOLD, this::showProducts),
                metricCard("\u6a21\u677f", String.valueOf(templates.size() + nfcTemplates.size()), TH_VIOLET, this::showTemplates),
                metricCard("\u5237\u65b0\u4efb\u52a1", String.valueOf(visibleTasks.size()), TH_GOLD_LIGHT, this::showLocalTasks)
        ), matchWrap());

        LinearLayout recentHeading = horizontal(); recentHeading.setGravity(Gravity.CENTER_VERTICAL);
        recentHeading.addView(thSectionTitle("\u6700\u8fd1\u4efb\u52a1", 19, TH_INK), new LinearLayout.LayoutParams(0, dp(30), 1));
        TextView all = text("\u67e5\u770b\u5168\u90e8", 12, TH_GOLD, Typeface.BOLD); all.setOnClickListener(v -> showLocalTasks());
        recentHeading.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        content.addView(recentHeading, margin(matchWrap(), 0, 24, 0, 12));
        // The empty state gets a fixed 170 dp height, so the page layout stays stable when there
        // are no tasks.
        if (visibleTasks.isEmpty()) content.addView(emptyState("\u8fd8\u6ca1\u6709\u5237\u65b0\u4efb\u52a1", "\u626b\u63cf\u5e76\u7ed1\u5b9a\u4e00\u53f0 ESL \u540e\uff0c\u8fd9\u91cc\u4f1a\u663e\u793a\u6700\u8fd1\u72b6\u6001"), match(dp(170)));
        else {
            LinearLayout taskCard = vertical(); taskCard.setPadding(dp(14), 0, dp(14), 0); taskCard.setBackground(round(Color.WHITE, 18, 0, 0));
            // Only the first three tasks are shown: five tasks give three rows and two dividers.
            int total = Math.min(3, visibleTasks.size());
            for (int i = 0; i < total; i++) {
                // device.status must be non-null, since contains is called on it. A status
                // matching the failure text turns the icon and label red; any other status is
                // gold.
                LocalEslDevice device = visibleTasks.get(i); int statusColor = device.status.contains("\u5931\u8d25") ? red : TH_GOLD;
                LinearLayout taskRow = horizontal(); taskRow.setGravity(Gravity.CENTER_VERTICAL); taskRow.setPadding(0, dp(13), 0, dp(13));
                taskRow.addView(iconBox(R.drawable.ic_th_sync, statusColor, 30, 16, 30, true));
                LinearLayout taskCopy = vertical(); taskCopy.setPadding(dp(12), 0, dp(8), 0);
                taskCopy.addView(text(device.code, 14, TH_INK, Typeface.BOLD), matchWrap());
                // When templateById returns null the row falls back to the device's sizeLabel, so
                // a task whose template is gone still shows a size.
                TemplateModel template = templateById(device.templateId);
                TextView templateName = text(ui("\u6a21\u677f\uff1a", "Template: ") + (template == null ? device.sizeLabel : template.templateName), 11, muted, Typeface.NORMAL);
                templateName.setMaxLines(1); templateName.setEllipsize(TextUtils.TruncateAt.END); taskCopy.addView(templateName, margin(matchWrap(), 0, 3, 0, 0));
                taskRow.addView(taskCopy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // A status that contains the completion text is shown as one fixed label. Any
                // other status is shown as it is.
                taskRow.addView(text(device.status.contains("\u5b8c\u6210") ? "\u5df2\u5b8c\u6210" : device.status, 11, statusColor, Typeface.BOLD), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                taskCard.addView(taskRow, matchWrap());
                // Dividers go only between rows. The 42 dp start inset is the 30 dp icon plus the
                // 12 dp text padding, so each line starts under the task text.
                if (i < total - 1) { View line = new View(this); line.setBackgroundColor(Color.rgb(228, 228, 232)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1)); lp.setMarginStart(dp(42)); taskCard.addView(line, lp); }
            }
            content.addView(taskCard, matchWrap());
        }

        content.addView(thSectionTitle("\u5e38\u7528\u5165\u53e3", 19, TH_INK), margin(matchWrap(), 0, 24, 0, 12));
        content.addView(dashboardLinkRow(R.drawable.ic_th_templates, "\u6a21\u677f\u8bbe\u8ba1", "\u6309 1.54\u2033\u20137.5\u2033 \u5c3a\u5bf8\u7ba1\u7406 BLE \u6a21\u677f", TH_VIOLET, this::showTemplates), matchWrap());
        content.addView(dashboardLinkRow(R.drawable.ic_th_box, "\u5546\u54c1\u8d44\u6599", "\u7ef4\u62a4\u4ef7\u683c\u3001\u89c4\u683c\u3001\u56fe\u7247\u548c\u7ed1\u5b9a\u5b57\u6bb5", TH_GOLD, this::showProducts), margin(matchWrap(), 0, 12, 0, 0));

        setShell("\u5de5\u4f5c\u53f0", content, 0);
        // Three stops with the canvas repeated twice: the warm tint fades into the canvas over the
        // top half, and the lower half is flat canvas.
        applyShellCanvas(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(255, 249, 230), TH_CANVAS, TH_CANVAS}));
    }

    /**
     * Entry point that only delegates to showFunctions, so both routes build the same screen.
     */
    private void showLocalRefreshHub() { showFunctions(); }
}
