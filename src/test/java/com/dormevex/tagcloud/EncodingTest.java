/*
 * Checks the byte layouts the app produces for electronic labels, using fixed pixel inputs and
 * exact expected bytes. It covers the BLE payload from BleLocalImageEncoder, the command
 * CloudApiClient.parseCommand picks out of a cloud reply, the fitted and dithered picture from
 * TagHubImageCodec, and the bit planes NfcImageEncoder builds for NFC labels. The NFC tests share
 * two helpers: nfcLabel fills an NfcDeviceInfo, and nfcEncode paints a white picture whose leading
 * pixels, in row-major order, are the given colours.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    @Test
    public void bleImageIsPackedTwoBitsLeftToRightWithPaddedRows() throws Exception {
        // A 250 by 128 white picture; pixels 0 to 3 and 249 sit in row 0, and pixel 250 starts row
        // 1.
        int[] pixels = new int[250 * 128];
        Arrays.fill(pixels, Color.WHITE);
        pixels[0] = Color.BLACK;
        pixels[1] = Color.RED;
        pixels[3] = Color.YELLOW;
        pixels[249] = 0x00000000;
        pixels[250] = Color.rgb(200, 30, 20);
        byte[] payload = BleLocalImageEncoder.encodeBySize(pixels, 250, 128);
        // Four header bytes, then 128 rows of 64 bytes each; 250 pixels at two bits need 63 bytes,
        // so each row carries extra padding.
        assertEquals(4 + 64 * 128, payload.length);
        // The header holds the width and then the height, each as a two-byte big-endian value.
        assertArrayEquals(new byte[]{0, (byte) 250, 0, (byte) 128}, Arrays.copyOf(payload, 4));
        // 0x1B is 00 01 10 11, with the leftmost pixel in the top two bits: black is code 0, red
        // 1, the untouched white pixel 2 and yellow 3.
        assertEquals((byte) 0x1B, payload[4]);
        // Pixels 248 and 249 (transparent, so white), then the row's padding of code 0.
        assertEquals((byte) 0xA0, payload[4 + 62]);
        assertEquals((byte) 0x00, payload[4 + 63]);
        // Row 1 starts at offset 64; 0x6A is 01 10 10 10, so the dull red rgb(200, 30, 20) is
        // coded as red (1) and the whites follow.
        assertEquals((byte) 0x6A, payload[4 + 64]);
    }

    @Test
    public void blePanelsAreTheLandscapeTemplateSizes() throws Exception {
        // With orientation 0 this type resolves to a size that has a profile; with orientation 1
        // it resolves to the portrait size, 128 by 296 as the later encode call uses, and that
        // size has none.
        TemplateModel template = new TemplateModel();
        template.typeCode = "ESL-29BWRY";
        template.applyTypeResolution();
        assertTrue(BleLocalImageEncoder.supports(template));
        template.orientation = 1;
        template.applyTypeResolution();
        assertFalse(BleLocalImageEncoder.supports(template));
        // A null template is reported as unsupported rather than raising an error.
        assertFalse(BleLocalImageEncoder.supports(null));
        assertTrue(BleLocalImageEncoder.hasProfile(800, 480));
        assertFalse(BleLocalImageEncoder.hasProfile(960, 640));
        try {
            // encode refuses a template without a profile with this fixed message instead of
            // producing bytes.
            BleLocalImageEncoder.encode(template, new int[128 * 296], 128, 296);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("该模板尺寸没有本地 BLE 编码配置。", expected.getMessage());
        }
        try {
            // A ten-entry array cannot hold 296 by 128 pixels, and the refusal names the size.
            BleLocalImageEncoder.encodeBySize(new int[10], 296, 128);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("296×128"));
        }
    }

    @Test
    public void commandIsTheFirstUsableOneForTheLabel() {
        // The first entry is for another label. The matching entry differs only in letter case,
        // and its first command has an empty service, so the second command is the one taken.
        String reply = "[{\"esl_code\":\"OTHER\",\"cmds\":[{\"service\":\"s0\",\"value\":\"v0\"}]},"
                + "{\"esl_code\":\"a7901f16\",\"cmds\":[{\"service\":\"\",\"value\":\"x\"},{\"service\":\"s1\",\"b64dat\":\"QUJD\"}]}]";
        CloudApiClient.Command command = CloudApiClient.parseCommand(reply, "A7901F16");
        assertEquals("s1", command.serviceUuid);
        // When there is no value field, the command's value comes from b64dat.
        assertEquals("QUJD", command.value);
        // A bare command object with no esl_code is accepted as it is.
        CloudApiClient.Command plain = CloudApiClient.parseCommand("{\"service\":\"s2\",\"value\":\"dg==\"}", "A7901F16");
        assertEquals("s2", plain.serviceUuid);
        // Text that is not JSON, empty text, and an array whose only entry names another label all
        // give null rather than throwing.
        assertNull(CloudApiClient.parseCommand("no task", "A7901F16"));
        assertNull(CloudApiClient.parseCommand("", "A7901F16"));
        assertNull(CloudApiClient.parseCommand("[{\"esl_code\":\"OTHER\",\"service\":\"s\",\"value\":\"v\"}]", "A7901F16"));
    }

    @Test
    public void pictureIsFittedToTheTemplateAndDitheredToThePanelColours() throws Exception {
        android.graphics.Bitmap grey = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        // Fitting 200 by 100 into 296 by 128 uses the smaller scale, 128 / 100 = 1.28, which gives
        // 256 by 128 and keeps the aspect ratio.
        TagHubImageCodec.Result result = TagHubImageCodec.process(grey, 296, 128);
        assertEquals(200, result.sourceWidth);
        assertEquals(100, result.sourceHeight);
        assertEquals(256, result.pixelWidth);
        assertEquals(128, result.pixelHeight);
        assertTrue(result.sourceDataUrl.startsWith("data:image/png;base64,"));
        // Strips the data URL prefix up to the comma and decodes the PNG so the dithered pixels
        // can be read back.
        byte[] png = android.util.Base64.decode(result.ditherDataUrl.substring(result.ditherDataUrl.indexOf(',') + 1), android.util.Base64.DEFAULT);
        android.graphics.Bitmap dithered = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[256 * 128];
        dithered.getPixels(pixels, 0, 256, 0, 0, 256, 128);
        long black = Arrays.stream(pixels).filter(p -> p == Color.BLACK).count();
        // Every dithered pixel is exactly one of the four panel colours.
        assertTrue(Arrays.stream(pixels).allMatch(p -> p == Color.BLACK || p == Color.WHITE || p == Color.RED || p == Color.YELLOW));
        // Atkinson spreads the grey into a mix of black and white rather than one flat colour.
        assertTrue(black > pixels.length / 4 && black < pixels.length * 3 / 4);
        // process leaves the caller's bitmap usable afterwards.
        assertTrue(!grey.isRecycled());
    }

    private static NfcDeviceInfo nfcLabel(int width, int height, int colors, int size, int scan, boolean packed) {
        NfcDeviceInfo info = new NfcDeviceInfo();
        info.width = width;
        info.height = height;
        info.colorCount = colors;
        info.size = size;
        info.refreshScan = scan;
        info.fourColorPacked = packed;
        return info;
    }

    private static java.util.List<NfcImageEncoder.Plane> nfcEncode(NfcDeviceInfo label, int... firstPixels) {
        // The array becomes an ARGB bitmap of the label's own size, so the encoder sees exactly
        // these pixels.
        int[] pixels = new int[label.width * label.height];
        Arrays.fill(pixels, Color.WHITE);
        System.arraycopy(firstPixels, 0, pixels, 0, firstPixels.length);
        return NfcImageEncoder.encode(android.graphics.Bitmap.createBitmap(pixels, label.width, label.height,
                android.graphics.Bitmap.Config.ARGB_8888), label);
    }

    @Test
    public void nfcThreeColourLabelGetsWhiteAndColourPlanesReadRightToLeft() {
        // On a 16 by 2 three-colour label, pixel 0 is black and pixel 1 is red; each plane is one
        // bit per pixel, so 32 bits fill 4 bytes.
        java.util.List<NfcImageEncoder.Plane> planes = nfcEncode(nfcLabel(16, 2, 3, 2, 1, false), Color.BLACK, Color.RED);
        assertEquals(2, planes.size());
        // Row 0 is bytes 0 and 1, read from pixel 15 down to pixel 0, so pixels 1 and 0 land in
        // the two low bits of byte 1; the white plane clears both, giving 0xFC.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFC, (byte) 0xFF, (byte) 0xFF}, planes.get(0).data);
        // The colour plane sets only the red pixel's bit, which is 0x02 in byte 1.
        assertArrayEquals(new byte[]{0x00, 0x02, 0x00, 0x00}, planes.get(1).data);
        // With size 1, the same label yields a single plane.
        assertEquals(1, nfcEncode(nfcLabel(16, 2, 3, 1, 1, false), Color.BLACK).size());
    }

    @Test
    public void nfcTwoColourLabelGetsOneColumnMajorPlane() {
        // With a width of 2, the third pixel given (red) falls at column 0, row 1, right under the
        // black one.
        java.util.List<NfcImageEncoder.Plane> planes = nfcEncode(nfcLabel(2, 8, 2, 2, 0, false), Color.BLACK, Color.WHITE, Color.RED);
        assertEquals(1, planes.size());
        // Column 0 holds black then red (both not white), column 1 is all white.
        assertArrayEquals(new byte[]{(byte) 0x3F, (byte) 0xFF}, planes.get(0).data);
    }

    @Test
    public void nfcFourColourLabelGetsOneTwoBitPlane() {
        NfcDeviceInfo label = nfcLabel(4, 4, 4, 2, 0, true);
        java.util.List<NfcImageEncoder.Plane> planes = nfcEncode(label, Color.BLACK, Color.YELLOW, Color.RED, Color.WHITE);
        assertEquals(1, planes.size());
        // Column-major, four pixels a byte, columns padded to eight rows: column 0 is black then
        // three whites (codes 0, 2, 2, 2), column 1 yellow then three whites.
        assertEquals((byte) 0x2A, planes.get(0).data[0]);
        // Rows 4 to 7 of column 0 are padding and are coded 0.
        assertEquals((byte) 0x00, planes.get(0).data[1]);
        // Column 1 starts at byte 2; 0xEA is 11 10 10 10, so yellow is code 3, followed by three
        // whites.
        assertEquals((byte) 0xEA, planes.get(0).data[2]);
        NfcDeviceInfo wide = nfcLabel(400, 300, 4, 2, 1, true);
        // A 400 by 300 panel takes the picture turned half a turn: the first pixel moves to the
        // end of the last row, which the row packer reads first.
        byte[] turned = nfcEncode(wide, Color.BLACK).get(0).data;
        // Each 400-pixel row packs into 100 bytes, so the last row starts 100 bytes from the end;
        // 0x2A is black (0) followed by three whites.
        assertEquals((byte) 0x2A, turned[turned.length - 100]);
    }
}
