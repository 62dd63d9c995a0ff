/*
 * Converts a rendered bitmap into the packed byte planes a display device expects. encode scales
 * the bitmap to the device size, maps every pixel to one of the device's colour codes with
 * quantize, applies any size-specific orientation fix, and then chooses a packer. The device's
 * fourColorPacked, colorCount and refreshScan settings decide the packing: one 2-bit plane, one
 * 1-bit plane, or separate white and colour 1-bit planes. The packers read the code array
 * row-major, so every stage must keep width times height entries in that order.
 */
package com.dormevex.tagcloud;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

final class NfcImageEncoder {
    private NfcImageEncoder() {
    }

    /**
     * One packed buffer and the plane slot it fills: 0 for the single or white plane, 1 for the
     * colour plane. The array reference is stored as passed.
     */
    static final class Plane {
        final int index;
        final byte[] data;

        Plane(int index, byte[] data) {
            this.index = index;
            this.data = data;
        }
    }

    /**
     * Returns one or two planes and never an empty list. Every branch works on the palette array
     * of device codes, not on ARGB values.
     */
    static List<Plane> encode(Bitmap rendered, NfcDeviceInfo device) {
        Bitmap input = rendered;
        if (rendered.getWidth() != device.width || rendered.getHeight() != device.height) {
            // With filtering off, scaling samples the nearest source pixel, so no blended
            // in-between colours reach quantize.
            input = Bitmap.createScaledBitmap(rendered, device.width, device.height, false);
        }
        int[] pixels = new int[device.width * device.height];
        input.getPixels(pixels, 0, device.width, 0, 0, device.width, device.height);
        // Quantizing comes before the orientation fixes because those only move the codes around;
        // neither one changes a value.
        int[] palette = quantize(pixels, device);
        if (needsHorizontalMirrorCorrection(device)) {
            palette = flipHorizontal(palette, device.width, device.height);
        }
        if (needsRotate180Correction(device)) {
            palette = rotate180(palette, device.width, device.height);
        }
        List<Plane> planes = new ArrayList<>();
        // refreshScan 0 selects column-major packing; any other value selects row-major packing.
        // The same choice is made in every branch below.
        if (device.fourColorPacked) {
            // Four-colour panels take a single plane with 2 bits per pixel.
            byte[] packed2 = device.refreshScan == 0
                    ? packTwoBitVertical(palette, device.width, device.height)
                    : packTwoBitHorizontal(palette, device.width, device.height);
            planes.add(new Plane(0, packed2));
            return planes;
        }
        if (device.colorCount <= 2) {
            int[] bits = new int[palette.length];
            for (int i = 0; i < palette.length; i++) {
                // In the 1-bit case a pixel sets its bit only when its code equals device.white,
                // so black and anything else becomes 0.
                bits[i] = palette[i] == device.white ? 1 : 0;
            }
            byte[] data = device.refreshScan == 0
                    ? packOneBitVertical(bits, device.width, device.height)
                    : packOneBitHorizontal(bits, device.width, device.height);
            planes.add(new Plane(0, data));
            return planes;
        }
        int[] whiteBits = new int[palette.length];
        int[] colorBits = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            int value = palette[i];
            // Bit 1 of a code drives the white plane and bit 0 drives the colour plane. The result
            // therefore depends on how the device assigns its black, white and red codes.
            boolean white = (value & 3) > 1;
            boolean color = (value & 1) == 1;
            whiteBits[i] = white ? 1 : 0;
            colorBits[i] = color ? 1 : 0;
        }
        byte[] whitePlane = device.refreshScan == 0
                ? packOneBitVertical(whiteBits, device.width, device.height)
                : packOneBitHorizontal(whiteBits, device.width, device.height);
        planes.add(new Plane(0, whitePlane));
        // The colour plane is packed only when device.size is not 1; otherwise the list holds just
        // the white plane at index 0.
        if (device.size != 1) {
            byte[] colorPlane = device.refreshScan == 0
                    ? packOneBitVertical(colorBits, device.width, device.height)
                    : packOneBitHorizontal(colorBits, device.width, device.height);
            planes.add(new Plane(1, colorPlane));
        }
        return planes;
    }

    /**
     * Maps each ARGB pixel to the nearest entry of a fixed RGB palette and outputs the device code
     * at the same index. A colorCount of 4 or more always uses four entries, 3 adds red to black
     * and white, and anything lower uses black and white only.
     */
    static int[] quantize(int[] pixels, NfcDeviceInfo device) {
        int[] output = new int[pixels.length];
        int[] palette = device.colorCount >= 4
                ? new int[]{0xff000000, 0xffffffff, 0xffff0000, 0xffffff00}
                : device.colorCount == 3
                ? new int[]{0xff000000, 0xffffffff, 0xffff0000}
                : new int[]{0xff000000, 0xffffffff};
        int[] codes = device.colorCount >= 4
                ? new int[]{device.black, device.white, device.red, device.yellow}
                : device.colorCount == 3
                ? new int[]{device.black, device.white, device.red}
                : new int[]{device.black, device.white};
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int alpha = Color.alpha(color);
            // Fully transparent pixels are treated as white, whatever RGB bits they carry.
            int r = alpha == 0 ? 255 : Color.red(color);
            int g = alpha == 0 ? 255 : Color.green(color);
            int b = alpha == 0 ? 255 : Color.blue(color);
            long best = Long.MAX_VALUE;
            int bestIndex = 0;
            for (int p = 0; p < palette.length; p++) {
                long dr = r - Color.red(palette[p]);
                long dg = g - Color.green(palette[p]);
                long db = b - Color.blue(palette[p]);
                // Weighted squared distance in RGB space.
                long distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
                // The strict comparison keeps the earlier palette entry on a tie, so black wins
                // over the others when distances are equal.
                if (distance < best) {
                    best = distance;
                    bestIndex = p;
                }
            }
            output[i] = codes[bestIndex];
        }
        return output;
    }

    static boolean needsHorizontalMirrorCorrection(NfcDeviceInfo device) {
        // This applies only to four-colour panels that are exactly 296 by 152, so it never
        // coincides with the 400 by 300 rotation.
        return device.fourColorPacked && device.width == 296 && device.height == 152;
    }

    // 400x300 panels expect the image rotated by 180 degrees before packing.
    static boolean needsRotate180Correction(NfcDeviceInfo device) {
        return device.width == 400 && device.height == 300;
    }

    /**
     * Builds a new array in which output index (y, x) reads source (h-1-y, w-1-x), which mirrors
     * both axes. The input is left unchanged.
     */
    static int[] rotate180(int[] pixels, int w, int h) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = pixels[(h - 1 - y) * w + (w - 1 - x)];
            }
        }
        return out;
    }

    /**
     * Mirrors each row into a new array. This is separate from the right-to-left read done by the
     * horizontal packers, so on a row-major panel the two reversals cancel.
     */
    static int[] flipHorizontal(int[] pixels, int width, int height) {
        int[] flipped = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dst = x;
                flipped[y * width + dst] = pixels[y * width + width - 1 - x];
            }
        }
        return flipped;
    }

    static byte[] packOneBitHorizontal(int[] bits, int width, int height) {
        // Rows are padded to whole bytes. For a width of 250 this gives 32 bytes, and the last
        // byte's six spare bits come out 0.
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        int o = 0;
        for (int y = 0; y < height; y++) {
            for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = byteIndex * 8 + bit;
                    // The row is read from right to left, so the MSB of byte 0 holds the rightmost
                    // pixel. Positions past the width make mirroredX negative and pack as 0.
                    int mirroredX = width - 1 - x;
                    int source = mirroredX >= 0 ? bits[y * width + mirroredX] : 0;
                    value |= (source & 1) << (7 - bit);
                }
                data[o++] = (byte) value;
            }
        }
        return data;
    }

    static byte[] packOneBitVertical(int[] bits, int width, int height) {
        // Column-major layout: each column is padded to whole bytes from top to bottom. A height
        // of 300 gives 38 bytes per column, with the final four bits set to 0.
        int bytesPerColumn = (height + 7) / 8;
        byte[] data = new byte[bytesPerColumn * width];
        int o = 0;
        for (int x = 0; x < width; x++) {
            for (int byteIndex = 0; byteIndex < bytesPerColumn; byteIndex++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int y = byteIndex * 8 + bit;
                    int source = y < height ? bits[y * width + x] : 0;
                    value |= (source & 1) << (7 - bit);
                }
                data[o++] = (byte) value;
            }
        }
        return data;
    }

    static byte[] packTwoBitHorizontal(int[] values, int width, int height) {
        // Width is rounded up to a multiple of 8 and then divided by 4 pixels per byte. A width of
        // 296 gives 74 bytes per row, and 250 gives 64, leaving the last six dots as padding.
        int bytesPerRow = (width + 7) / 8 * 8 / 4;
        byte[] data = new byte[bytesPerRow * height];
        int o = 0;
        for (int y = 0; y < height; y++) {
            for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
                int value = 0;
                for (int dot = 0; dot < 4; dot++) {
                    int x = byteIndex * 4 + dot;
                    int mirroredX = width - 1 - x;
                    // Like the 1-bit row packer, this reads right to left and pads with code 0.
                    // Only the low two bits of each code are kept.
                    int source = mirroredX >= 0 ? values[y * width + mirroredX] : 0;
                    value |= (source & 3) << (6 - dot * 2);
                }
                data[o++] = (byte) value;
            }
        }
        return data;
    }

    static byte[] packTwoBitVertical(int[] values, int width, int height) {
        // Column-major, 2 bits per pixel, 4 pixels per byte, MSB first.
        int bytesPerColumn = (height + 7) / 8 * 8 / 4;
        byte[] data = new byte[width * bytesPerColumn];
        int dataIdx = 0;
        for (int x = 0; x < width; x++) {
            for (int by = 0; by < bytesPerColumn; by++) {
                int v = 0;
                for (int dot = 0; dot < 4; dot++) {
                    int y = by * 4 + dot;
                    // Rows past the height are padded with code 0. The height is first rounded up
                    // to a multiple of 8, so padding can add whole extra bytes to each column.
                    int source = y < height ? values[y * width + x] : 0;
                    v |= (source & 3) << (6 - dot * 2);
                }
                data[dataIdx++] = (byte) v;
            }
        }
        return data;
    }
}
