/*
 * Renders a factory test screen into an ARGB pixel array. The screen has a row of four colour
 * swatches, a centred model label, the lowercase barcode text and its Code 128 symbol. layout
 * looks up a fixed Layout in MEASURED by "WxH". Two extra sizes come from scaling a measured
 * neighbour, and any other size scales the 296x128 layout and centres it. renderPixels draws onto
 * a temporary Bitmap from that Layout, calls drawText for both labels, then draws code128Modules
 * output as one-pixel-wide black runs.
 */
package com.dormevex.tagcloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Draws the standard TagHub factory screen natively, with layouts measured per display dimensions.
final class TagHubFactoryScreen {
    /**
     * Each entry gives the widths of alternating bars and spaces, starting with a bar, and is
     * indexed by Code 128 symbol value; code128Modules expands them into modules.
     */
    private static final String[] PATTERNS = (
        "212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 221312 231212 "
            + "112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 "
            + "311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 "
            + "112313 132113 132311 211313 231113 231311 112133 112331 132131 113123 113321 133121 "
            + "313121 211331 231131 213113 213311 213131 311123 311321 331121 312113 312311 332111 "
            + "314111 221411 431111 111224 111422 121124 121421 141122 141221 112214 112412 122114 "
            + "122411 142112 142211 241211 221114 413111 241112 134111 111242 121142 121241 114212 "
            + "124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 131141 114113 "
            + "114311 411113 411311 113141 114131 311141 411131 211412 211214 211232 2331112"
    ).split(" ");

    private TagHubFactoryScreen() {}

    /**
     * Keyed by "widthxheight", for example "296x128". It is filled once in the static block and
     * only read afterwards. Exact-size lookups return these shared instances, so they must not be
     * changed.
     */
    private static final Map<String, Layout> MEASURED = new HashMap<>();

    /**
     * model and id need at least four entries each and bar at least three, or the indexing throws.
     */
    private static Layout layoutOf(
            int y0, int y1, int[][] swatches, boolean white,
            float[] model, float[] id, int[] bar) {
        return new Layout(y0, y1, swatches, white,
            new Text(model[0], model[1], model[2], model[3]),
            new Text(id[0], id[1], id[2], id[3]),
            bar[0], bar[1], bar[2]);
    }

    static {
        // Rows: y0, y1, swatches{{white,red,yellow,black}...}, white-right-outline,
        //       model{size,xScale,x,baseline}, id{size,xScale,x,baseline}, bar{x,y,height}
        MEASURED.put("200x200", layoutOf(45, 66, new int[][]{{20, 60}, {60, 100}, {100, 140}, {140, 181}}, false,
            new float[]{25.6f, 0.806f, 103.5f, 100f}, new float[]{20.6f, 0.909f, 7f, 164f}, new int[]{7, 176, 17}));
        MEASURED.put("250x128", layoutOf(31, 47, new int[][]{{47, 86}, {86, 125}, {125, 164}, {165, 204}}, true,
            new float[]{18.8f, 0.891f, 119.5f, 70f}, new float[]{12.4f, 0.921f, 8f, 106f}, new int[]{7, 110, 15}));
        MEASURED.put("296x152", layoutOf(22, 48, new int[][]{{50, 99}, {99, 148}, {148, 197}, {198, 247}}, true,
            new float[]{20.2f, 0.946f, 142.5f, 75f}, new float[]{18.1f, 0.894f, 10f, 128f}, new int[]{8, 134, 15}));
        MEASURED.put("296x128", layoutOf(15, 41, new int[][]{{46, 97}, {97, 148}, {148, 199}, {200, 251}}, true,
            new float[]{20.2f, 0.946f, 147.5f, 71f}, new float[]{20.6f, 0.868f, 9f, 101f}, new int[]{10, 107, 15}));
        MEASURED.put("384x184", layoutOf(50, 76, new int[][]{{65, 125}, {125, 186}, {186, 247}, {247, 307}}, false,
            new float[]{20.2f, 0.946f, 180.5f, 114f}, new float[]{20.6f, 0.861f, 19f, 152f}, new int[]{19, 158, 17}));
        MEASURED.put("400x300", layoutOf(70, 97, new int[][]{{72, 133}, {133, 194}, {195, 256}, {256, 317}}, true,
            new float[]{26.9f, 1.043f, 196.5f, 140f}, new float[]{26.1f, 0.958f, 16f, 246f}, new int[]{15, 256, 25}));
        MEASURED.put("648x480", layoutOf(131, 172, new int[][]{{163, 243}, {243, 324}, {324, 405}, {405, 486}}, false,
            new float[]{41.7f, 0.788f, 324f, 244f}, new float[]{40.3f, 0.898f, 33f, 394f}, new int[]{31, 416, 30}));
        MEASURED.put("800x480", layoutOf(108, 169, new int[][]{{99, 249}, {249, 400}, {400, 551}, {551, 702}}, false,
            new float[]{71.3f, 0.783f, 401f, 246f}, new float[]{53.6f, 0.904f, 40f, 401f}, new int[]{38, 418, 40}));
    }

    private static final class Text {
        final float size;
        final float xScale;
        final float x;
        final float baseline;

        Text(float size, float xScale, float x, float baseline) {
            this.size = size;
            this.xScale = xScale;
            this.x = x;
            this.baseline = baseline;
        }
    }

    private static final class Layout {
        final int y0;
        final int y1;
        /**
         * Each pair is a left and right x bound sharing the y0 to y1 band. The pairs come in
         * white, red, yellow, black order, matching the colour array in renderPixels.
         */
        final int[][] swatches;
        /**
         * Decides whether the first, white swatch also gets a black line on its right edge; the
         * top, bottom and left edges are always outlined.
         */
        final boolean whiteRightOutline;
        final Text model;
        final Text id;
        final int barX;
        final int barY;
        final int barH;

        Layout(int y0, int y1, int[][] swatches, boolean whiteRightOutline, Text model, Text id,
                int barX, int barY, int barH) {
            this.y0 = y0;
            this.y1 = y1;
            this.swatches = swatches;
            this.whiteRightOutline = whiteRightOutline;
            this.model = model;
            this.id = id;
            this.barX = barX;
            this.barY = barY;
            this.barH = barH;
        }

        /**
         * Positions are multiplied by sx or sy and rounded to whole pixels, and text sizes are
         * multiplied by sTextSize. xScale is kept as is, and bar height is floored at 8. For
         * example, scaled(0.8, 0.8, 0.8) on 800x480 gives y0 = round(86.4) = 86 and a model size
         * of 57.04.
         */
        Layout scaled(float sx, float sy, float sTextSize) {
            int[][] swatchesScaled = new int[swatches.length][2];
            for (int i = 0; i < swatches.length; i++) {
                swatchesScaled[i][0] = Math.round(swatches[i][0] * sx);
                swatchesScaled[i][1] = Math.round(swatches[i][1] * sx);
            }
            return new Layout(
                Math.round(y0 * sy), Math.round(y1 * sy), swatchesScaled, whiteRightOutline,
                new Text(model.size * sTextSize, model.xScale,
                    Math.round(model.x * sx), Math.round(model.baseline * sy)),
                new Text(id.size * sTextSize, id.xScale,
                    Math.round(id.x * sx), Math.round(id.baseline * sy)),
                Math.round(barX * sx), Math.round(barY * sy), Math.max(8, Math.round(barH * sy)));
        }
    }

    private static Layout layout(int width, int height) {
        Layout exact = MEASURED.get(width + "x" + height);
        // An exact size match returns the shared measured instance directly.
        if (exact != null) return exact;
        if (width == 416 && height == 240) {
            // Stretches 384x184 unevenly: sx is about 1.083 and sy about 1.304. Text sizes grow by
            // the smaller factor, about 1.083.
            return MEASURED.get("384x184").scaled(416f / 384f, 240f / 184f, Math.min(416f / 384f, 240f / 184f));
        }
        if (width == 640 && height == 384) {
            // 640x384 is exactly 0.8 of 800x480 in both axes.
            return MEASURED.get("800x480").scaled(0.8f, 0.8f, 0.8f);
        }
        // Other sizes: scale the 296x128 layout uniformly and center it.
        float scale = Math.min(width / 296f, height / 128f);
        Layout base = MEASURED.get("296x128").scaled(scale, scale, scale);
        int dx = Math.round((width - 296f * scale) / 2f);
        int dy = Math.round((height - 128f * scale) / 2f);
        // Only positions are shifted; text sizes and bar height keep their scaled values.
        int[][] swatchesShifted = new int[base.swatches.length][2];
        for (int i = 0; i < swatchesShifted.length; i++) {
            swatchesShifted[i][0] = base.swatches[i][0] + dx;
            swatchesShifted[i][1] = base.swatches[i][1] + dx;
        }
        return new Layout(
            base.y0 + dy, base.y1 + dy, swatchesShifted, base.whiteRightOutline,
            new Text(base.model.size, base.model.xScale, base.model.x + dx, base.model.baseline + dy),
            new Text(base.id.size, base.id.xScale, base.id.x + dx, base.id.baseline + dy),
            base.barX + dx, base.barY + dy, base.barH);
    }

    // A model name starting with "ESL-" wins over the product name; the result is cut at the first space.
    static String modelName(String modelName, String productName) {
        // ("ESL-29 BWR", "Tag") gives "ESL-29", and ("X1", "Tag Pro") gives "Tag". productName is
        // not trimmed, and a space at index 0 is not cut because the check needs space > 0.
        String model = modelName == null ? "" : modelName.trim();
        String product = model.startsWith("ESL-") ? model : (productName == null ? "" : productName);
        int space = product.indexOf(' ');
        return space > 0 ? product.substring(0, space) : product;
    }

    static int[] renderPixels(int width, int height, String modelDisplay, String barcode) {
        // Non-positive sizes are clamped to 1 so the Bitmap can be created, and the layout is
        // chosen for the clamped size.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        // Lowercased with the root locale, so the printed ID and the encoded bars use the same
        // locale-independent text.
        String safeBarcode = barcode == null ? "" : barcode.toLowerCase(Locale.ROOT);
        Bitmap b = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        Layout screenLayout = layout(safeWidth, safeHeight);
        Paint fill = new Paint();
        // With anti-aliasing off, swatch and bar edges are drawn in pure colours with no blended
        // pixels.
        fill.setAntiAlias(false);
        fill.setStyle(Paint.Style.FILL);
        int[] colors = {Color.WHITE, Color.RED, Color.YELLOW, Color.BLACK};
        // Bounded by both arrays, so a layout with more or fewer than four swatches does not index
        // out of range.
        for (int i = 0; i < screenLayout.swatches.length && i < colors.length; i++) {
            fill.setColor(colors[i]);
            canvas.drawRect(screenLayout.swatches[i][0], screenLayout.y0,
                            screenLayout.swatches[i][1], screenLayout.y1, fill);
        }
        // On the white background, the white swatch shows only through this one-pixel black
        // outline drawn just inside its edges.
        if (screenLayout.swatches.length > 0) {
            int x0 = screenLayout.swatches[0][0];
            int width0 = screenLayout.swatches[0][1] - x0;
            fill.setColor(Color.BLACK);
            canvas.drawRect(x0, screenLayout.y0, x0 + width0, screenLayout.y0 + 1, fill);
            canvas.drawRect(x0, screenLayout.y1 - 1, x0 + width0, screenLayout.y1, fill);
            canvas.drawRect(x0, screenLayout.y0, x0 + 1, screenLayout.y1, fill);
            if (screenLayout.whiteRightOutline) {
                canvas.drawRect(x0 + width0 - 1, screenLayout.y0, x0 + width0, screenLayout.y1, fill);
            }
        }
        drawText(canvas, modelDisplay, screenLayout.model, true);
        // The model label is centred on its x, while the ID is left-aligned at its x.
        drawText(canvas, safeBarcode, screenLayout.id, false);
        boolean[] bars = code128Modules(safeBarcode);
        if (bars.length > 0) {
            int barHeight = Math.max(8, screenLayout.barH);
            // Bar height is at least 8 px. The top is raised when needed so the bars end at the
            // bottom edge: barY 107, height 15 and screen height 115 give y = 100.
            int y = Math.min(screenLayout.barY, safeHeight - barHeight);
            fill.setColor(Color.BLACK);
            // Each module is one pixel wide, starting at barX, and consecutive true modules merge
            // into one rectangle. Bars past the right edge are clipped by the canvas.
            for (int i = 0; i < bars.length; ) {
                if (!bars[i]) { i++; continue; }
                int start = i;
                while (i < bars.length && bars[i]) i++;
                canvas.drawRect(screenLayout.barX + start, y, screenLayout.barX + i, y + barHeight, fill);
            }
        }
        // Copied row-major with stride safeWidth, so the pixel at (x, y) is at index y * safeWidth
        // + x.
        int[] pixels = new int[safeWidth * safeHeight];
        b.getPixels(pixels, 0, safeWidth, 0, 0, safeWidth, safeHeight);
        // Frees the bitmap's native memory right away; the copied array stays valid.
        b.recycle();
        return pixels;
    }

    private static void drawText(Canvas canvas, String value, Text style, boolean centered) {
        if (value == null || value.isEmpty()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paint.setTextSize(style.size);
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);
        // Strings with zero measured width, such as all spaces, draw nothing.
        if (bounds.width() <= 0) return;
        // The bounds offset is multiplied by xScale because the scale is applied after the
        // translate. Centred text thus puts the middle of its glyph box on style.x.
        float x = centered
            ? style.x - (bounds.left + bounds.width() / 2f) * style.xScale
            : style.x - bounds.left * style.xScale;
        // Text is stretched horizontally by the layout's xScale.
        canvas.save();
        canvas.translate(x, style.baseline);
        canvas.scale(style.xScale, 1f);
        canvas.drawText(value, 0, 0, paint);
        canvas.restore();
    }

    // Code 128 modules using Code Set B, switching to Set C for runs of four or more digits.
    // Empty if the text is empty or has characters outside printable ASCII.
    static boolean[] code128Modules(String text) {
        // For example, "1234" has a run of 4 at position 0, giving START C (105), then 12 and 34.
        // The checksum is (105 + 12*1 + 34*2) % 103 = 185 % 103 = 82, followed by STOP.
        if (text == null || text.isEmpty()) return new boolean[0];
        int count = text.length();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            char character = text.charAt(i);
            if (character < 32 || character >= 127) return new boolean[0];
            values[i] = character;
        }
        List<Integer> codes = new ArrayList<>();
        int position = 0;
        boolean inC = false;
        while (position < count) {
            int run = 0;
            // Counts the digits in a row from the current position; it is counted again on every
            // pass.
            while (position + run < count && values[position + run] >= '0' && values[position + run] <= '9') {
                run++;
            }
            if (!inC && run >= 4) {
                if (position == 0) {
                    codes.add(105); // START C
                } else {
                    // Mid-string, an odd digit run puts one digit in Set B first so the rest pair
                    // up. At position 0 nothing is moved: "12345" pairs 12 and 34, then switches
                    // to B for the final 5.
                    if (run % 2 == 1) {
                        codes.add(values[position] - 32); // align even: one Set B digit first
                        position++;
                    }
                    codes.add(99); // CODE C
                }
                inC = true;
            } else if (inC && run < 2) {
                codes.add(100); // CODE B
                inC = false;
            }
            if (inC) {
                // Each pair of digits forms one value from 0 to 99.
                codes.add((values[position] - 48) * 10 + (values[position + 1] - 48));
                position += 2;
            } else {
                // Position 0 reaches this branch only when the text does not start with four
                // digits, so a single start code is ever emitted.
                if (position == 0) codes.add(104); // START B
                codes.add(values[position] - 32);
                position += 1;
            }
        }
        // The start code has weight 1, and every later symbol, including the switch codes, is
        // weighted by its index.
        int sum = codes.get(0);
        for (int i = 1; i < codes.size(); i++) sum += codes.get(i) * i;
        codes.add(sum % 103);
        codes.add(106); // STOP
        List<Boolean> bars = new ArrayList<>();
        for (int code : codes) {
            boolean bar = true;
            for (char width : PATTERNS[code].toCharArray()) {
                int wd = width - '0';
                // Each width digit adds that many modules of the current colour, then the colour
                // flips for the next digit.
                for (int i = 0; i < wd; i++) bars.add(bar);
                bar = !bar;
            }
        }
        boolean[] out = new boolean[bars.size()];
        for (int i = 0; i < out.length; i++) out[i] = bars.get(i);
        return out;
    }
}
