/*
 * Stand-in for the phone's camera under Robolectric (a device). Tests install it with
 * @Config(shadows = CameraStandIn.class). While a preview runs it feeds the preview callback NV21
 * frames of what it is pointed at: a barcode that ZXing draws from a text, so the app's own
 * decoding runs. scan() plays the person who points the camera: it runs the BarcodeScanActivity
 * that the app started and hands its result back to the app.
 */
package com.dormevex.tagcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class CameraStandIn extends ShadowCamera {
    private static String seenText;
    private static BarcodeFormat seenFormat;

    /** Gives the phone a camera. */
    static void phone(android.content.Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Points the camera at a barcode of text, or at nothing when text is null. */
    static void pointAt(String text, BarcodeFormat format) {
        seenText = text;
        seenFormat = format;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (seenText == null) return;
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = frame(seenText, seenFormat, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isPreviewing()) invokePreviewCallback(frame);
        });
    }

    /** An NV21 frame: the barcode, black on white, across the middle of the picture. */
    static byte[] frame(String text, BarcodeFormat format, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xEB);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        try {
            int side = format == BarcodeFormat.QR_CODE ? height / 2 : 0;
            BitMatrix code = new MultiFormatWriter().encode(text, format, side > 0 ? side : width * 3 / 4, side > 0 ? side : height / 3);
            int left = (width - code.getWidth()) / 2;
            int top = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) frame[(top + y) * width + left + x] = 0x10;
                }
            }
        } catch (Exception unencodable) {
            throw new IllegalArgumentException(unencodable);
        }
        return frame;
    }

    /**
     * Runs the scanner that the app started, with the camera pointed at the barcode of text (or at
     * nothing, then pressing back), and hands the scanner's result back to the app.
     */
    static void scan(Activity app, String text, BarcodeFormat format) {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        pointAt(text, format);
        Activity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (!scanner.isFinishing()) scanner.onBackPressed();
        Intent result = shadowOf(scanner).getResultIntent();
        shadowOf(app).receiveResult(started.intent, shadowOf(scanner).getResultCode(), result);
        pointAt(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
