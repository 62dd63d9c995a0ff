/*
 * Builds the image payload that BleEslController writes to a BLE label. Each supported panel is a
 * landscape four-colour (black, white, red, yellow) size from the template table. The payload is a
 * 4-byte header, width and height as big-endian 16-bit values, followed by one 2-bit plane, row by
 * row from the top left, four pixels a byte with the first pixel in the high bits and each row
 * padded to a multiple of eight pixels. The codes are NfcDeviceInfo's: black 0, red 1, white 2 and
 * yellow 3.
 */
package com.dormevex.tagcloud;

final class BleLocalImageEncoder {
    /**
     * Panel sizes as {width, height}: 1.54", 2.13", 2.66", 2.9", 3.5", 3.7", 4.2", 5.83", 7.5" and
     * the 7.5" 800 by 480 variant.
     */
    static final int[][] PROFILES = {
            {200, 200}, {250, 128}, {296, 152}, {296, 128}, {384, 184},
            {416, 240}, {400, 300}, {648, 480}, {640, 384}, {800, 480}};

    private BleLocalImageEncoder() {
    }

    static boolean supports(TemplateModel template) {
        return template != null && hasProfile(template.pixelWidth, template.pixelHeight);
    }

    static boolean hasProfile(int width, int height) {
        for (int[] profile : PROFILES) {
            if (profile[0] == width && profile[1] == height) return true;
        }
        return false;
    }

    static byte[] encode(TemplateModel template, int[] argbPixels, int width, int height) throws Exception {
        if (!supports(template)) {
            throw new IllegalArgumentException("该模板尺寸没有本地 BLE 编码配置。");
        }
        return encodeBySize(argbPixels, width, height);
    }

    static byte[] encodeBySize(int[] argbPixels, int width, int height) throws Exception {
        if (!hasProfile(width, height) || argbPixels == null || argbPixels.length != width * height) {
            throw new IllegalArgumentException("屏幕尺寸不受支持：" + width + "×" + height);
        }
        NfcDeviceInfo panel = new NfcDeviceInfo();
        panel.width = width;
        panel.height = height;
        panel.colorCount = 4;
        // The horizontal packer reads each row right to left, so the rows are mirrored first.
        int[] codes = NfcImageEncoder.flipHorizontal(NfcImageEncoder.quantize(argbPixels, panel), width, height);
        byte[] plane = NfcImageEncoder.packTwoBitHorizontal(codes, width, height);
        byte[] payload = new byte[4 + plane.length];
        payload[0] = (byte) (width >>> 8);
        payload[1] = (byte) width;
        payload[2] = (byte) (height >>> 8);
        payload[3] = (byte) height;
        System.arraycopy(plane, 0, payload, 4, plane.length);
        return payload;
    }
}
