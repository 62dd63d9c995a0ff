/*
 * Turns a picture picked for a template into what the label can show: process fits it inside the
 * template's canvas with its aspect ratio kept, then Atkinson-dithers it to the four panel colours
 * white, red, black and yellow. Both the source and the dithered picture come back as PNG data
 * URLs, the form the template editor decodes and the image upload sends.
 */
package com.dormevex.tagcloud;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

final class TagHubImageCodec {
    /**
     * The panel colours in the order the upload names them.
     */
    static final int[] PALETTE = {Color.WHITE, Color.RED, Color.BLACK, Color.YELLOW};

    private TagHubImageCodec() {
    }

    static final class Result {
        String sourceDataUrl;
        String ditherDataUrl;
        int sourceWidth;
        int sourceHeight;
        int pixelWidth;
        int pixelHeight;
    }

    /**
     * Leaves source as it is; the caller owns and recycles it.
     */
    static Result process(Bitmap source, int targetWidth, int targetHeight) throws Exception {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            throw new IllegalArgumentException("图片无法读取");
        }
        Result result = new Result();
        result.sourceWidth = source.getWidth();
        result.sourceHeight = source.getHeight();
        double scale = Math.min((double) targetWidth / source.getWidth(), (double) targetHeight / source.getHeight());
        result.pixelWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
        result.pixelHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
        Bitmap fitted = Bitmap.createScaledBitmap(source, result.pixelWidth, result.pixelHeight, true);
        int[] pixels = new int[result.pixelWidth * result.pixelHeight];
        fitted.getPixels(pixels, 0, result.pixelWidth, 0, 0, result.pixelWidth, result.pixelHeight);
        if (fitted != source) fitted.recycle();
        atkinson(pixels, result.pixelWidth, result.pixelHeight);
        Bitmap dithered = Bitmap.createBitmap(pixels, result.pixelWidth, result.pixelHeight, Bitmap.Config.ARGB_8888);
        result.ditherDataUrl = pngDataUrl(dithered);
        dithered.recycle();
        result.sourceDataUrl = pngDataUrl(source);
        return result;
    }

    /**
     * Atkinson dithering in place: each pixel takes its nearest palette colour and passes 1/8 of
     * the error to each of six neighbours (two to the right, three below, one two rows down), so
     * 1/4 of it is dropped. Transparent pixels count as white.
     */
    static void atkinson(int[] pixels, int width, int height) {
        float[][] rgb = new float[3][pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            boolean clear = Color.alpha(pixels[i]) == 0;
            rgb[0][i] = clear ? 255 : Color.red(pixels[i]);
            rgb[1][i] = clear ? 255 : Color.green(pixels[i]);
            rgb[2][i] = clear ? 255 : Color.blue(pixels[i]);
        }
        int[][] spread = {{1, 0}, {2, 0}, {-1, 1}, {0, 1}, {1, 1}, {0, 2}};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int nearest = nearest(rgb[0][i], rgb[1][i], rgb[2][i]);
                pixels[i] = nearest;
                float[] error = {
                        (rgb[0][i] - Color.red(nearest)) / 8f,
                        (rgb[1][i] - Color.green(nearest)) / 8f,
                        (rgb[2][i] - Color.blue(nearest)) / 8f};
                for (int[] d : spread) {
                    int nx = x + d[0];
                    int ny = y + d[1];
                    if (nx < 0 || nx >= width || ny >= height) continue;
                    int n = ny * width + nx;
                    for (int c = 0; c < 3; c++) rgb[c][n] += error[c];
                }
            }
        }
    }

    private static int nearest(float r, float g, float b) {
        int best = PALETTE[0];
        float bestDistance = Float.MAX_VALUE;
        for (int color : PALETTE) {
            float dr = r - Color.red(color);
            float dg = g - Color.green(color);
            float db = b - Color.blue(color);
            float distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = color;
            }
        }
        return best;
    }

    private static String pngDataUrl(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
}
