/*
 * Holds display properties of a device with default values, and formats its resolution and color
 * names as text.
 */
package com.dormevex.tagcloud;

import java.util.ArrayList;
import java.util.List;

final class NfcDeviceInfo {
    String manufacturer = "Unknown";
    String uid = "";
    int width;
    int height;
    int colorCount = 3;
    int refreshScan;
    int size = 2;
    int black = 0;
    int white = 2;
    int red = 1;
    int yellow = 3;
    boolean pinRequired;
    boolean fourColorPacked;
    final List<String> colors = new ArrayList<>();

    String resolution() {
        return width + " × " + height;
    }

    /**
     * An explicit colors list takes priority; otherwise colorCount 4 or more gives four names, 3
     * gives three, and anything lower gives two.
     */
    String colorSummary() {
        if (!colors.isEmpty()) return String.join(" / ", colors);
        if (colorCount >= 4) return "黑 / 白 / 红 / 黄";
        if (colorCount == 3) return "黑 / 白 / 红";
        return "黑 / 白";
    }
}
