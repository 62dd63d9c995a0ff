/*
 * Stand-in for an NFC shelf label (a device), as a Robolectric shadow of IsoDep: tests install it
 * with @Config(shadows = NfcLabelStandIn.class). tap() holds a label against the phone while the
 * app's reader mode is on; the label then answers the APDUs NfcEslController sends: application
 * select, power status, its device records (A0 with maker, colours and size, C1 with its UID, and
 * A1 with the scan order), the PIN check, the data chunks of its white and colour planes, the
 * refresh trigger and the refresh status. On refresh it decodes the planes into its panel's
 * pixels. phone() gives the phone an NFC adapter, on or off.
 */
package com.dormevex.tagcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(IsoDep.class)
public class NfcLabelStandIn extends ShadowIsoDep {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final int ISO_DEP = 3;

    /** A black, white and red label that takes a white plane and a colour plane, row by row. */
    static final class Label {
        final int width;
        final int height;
        final String pin;
        boolean unlocked;
        final byte[][] planes = new byte[2][];
        /** The panel's pixels after the last refresh, null before any. */
        int[] pixels;
        private int polls;

        Label(int width, int height, String pin) {
            this.width = width;
            this.height = height;
            this.pin = pin;
        }

        byte[] answer(byte[] command) {
            String hex = hex(command);
            if (hex.startsWith("00A4040007D2760000850101")) return OK;
            if (hex.startsWith("F0D801FE")) return join(new byte[]{0x01, 0x2C}, OK);
            if (hex.equals("00D1000000")) {
                return join(new byte[]{(byte) 0xA0, 7, 0x30, 0, 0x30, (byte) (height >> 8), (byte) height,
                        (byte) (width >> 8), (byte) width, (byte) 0xC1, 4, 0x12, 0x34, 0x56, 0x78}, OK);
            }
            if (hex.startsWith("F0D80000")) {
                return pin != null && !unlocked ? new byte[]{0x69, (byte) 0x85} : join(new byte[]{(byte) 0xA1, 2, 1, (byte) 0xE0}, OK);
            }
            if (command[0] == 0 && command[1] == 0x20) {
                unlocked = pin != null && pin.equals(new String(command, 5, command[4] & 0xFF, StandardCharsets.UTF_8));
                return unlocked ? OK : new byte[]{0x63, 0x00};
            }
            if (command[0] == (byte) 0xF0 && command[1] == (byte) 0xD2) {
                int plane = command[2];
                int offset = (command[3] & 0xFF) * 250;
                int size = (width + 7) / 8 * height;
                if (planes[plane] == null) planes[plane] = new byte[size];
                System.arraycopy(command, 5, planes[plane], offset, Math.min(250, size - offset));
                return OK;
            }
            if (hex.equals("F0D4058000")) {
                show();
                return OK;
            }
            if (hex.equals("F0DE000001")) return polls++ == 0 ? new byte[]{0x01, (byte) 0x90, 0x00} : new byte[]{0x00, (byte) 0x90, 0x00};
            return new byte[]{0x6D, 0x00};
        }

        /** Rows are sent right to left, most significant bit first; white bit set is white, colour bit set is red. */
        private void show() {
            int stride = (width + 7) / 8;
            int[] shown = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int i = 0; i < stride * 8; i++) {
                    int x = width - 1 - i;
                    if (x < 0) continue;
                    int shift = 7 - i % 8;
                    boolean white = planes[0] != null && ((planes[0][y * stride + i / 8] >> shift) & 1) == 1;
                    boolean red = planes[1] != null && ((planes[1][y * stride + i / 8] >> shift) & 1) == 1;
                    shown[y * width + x] = red ? Color.RED : white ? Color.WHITE : Color.BLACK;
                }
            }
            pixels = shown;
        }
    }

    private static Label held;

    /** Gives the phone NFC, switched on or off. */
    static void phone(Context context, boolean on) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on);
    }

    /** Holds the label against the phone's NFC area. */
    static void tap(Context context, Label label) {
        held = label;
        Tag tag = Tag.createMockTag(new byte[]{0x12, 0x34, 0x56, 0x78}, new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        return held.answer(command);
    }

    private static byte[] join(byte[] first, byte[] second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : Arrays.copyOf(data, Math.min(data.length, 16))) out.append(String.format("%02X", b & 0xFF));
        return out.toString();
    }
}
