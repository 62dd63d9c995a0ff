/*
 * Scans one barcode with the camera for MainActivity. It asks for the camera permission itself,
 * shows the title it was given over the preview, decodes preview frames with ZXing (EAN, UPC,
 * Code 128 and QR) and returns the first value as the extra barcode_value with RESULT_OK. Back,
 * the cancel button, a refused permission or a camera that can't be opened return
 * RESULT_CANCELED. Its own texts follow the language passed in EXTRA_UI_LANGUAGE.
 */
package com.dormevex.tagcloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * The deprecated android.hardware.Camera API is used throughout, so its deprecation warnings are
 * silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class BarcodeScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    static final String EXTRA_UI_LANGUAGE = "com.dormevex.tagcloud.extra.UI_LANGUAGE";
    /**
     * onRequestPermissionsResult ignores any result whose request code is not this one.
     */
    private static final int REQUEST_CAMERA = 7303;
    /**
     * A single reader decodes every preview frame, using the hints set once in onCreate;
     * onPreviewFrame resets it after each frame that yields no code.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * This default only holds until onCreate replaces it with the normalized extra; t reads it for
     * every text shown.
     */
    private String language = "zh";
    private SurfaceView preview;
    /**
     * Non-null only between a successful openCamera and releaseCamera; openCamera, surfaceCreated
     * and onPreviewFrame all test it before use.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = UiStrings.normalizeLanguage(getIntent().getStringExtra(EXTRA_UI_LANGUAGE));
        // Only Arabic and Persian switch the window to right-to-left; every other language keeps
        // left-to-right.
        boolean rtl = "ar".equals(language) || "fa".equals(language);
        getWindow().getDecorView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the formats keeps the reader from trying every symbology on each frame, and
        // TRY_HARDER trades decoding speed for a better chance of reading a frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(this);
        // surfaceCreated attaches the preview to the camera only once both exist, whichever of the
        // two comes first.
        preview.getHolder().addCallback(this);
        root.addView(preview);
        String title = getIntent().getStringExtra("title");
        TextView titleView = new TextView(this);
        titleView.setText(title == null ? t("将条码放入框内") : title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(24, 48, 24, 24);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the width at the top.
        root.addView(titleView, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        View frame = new View(this);
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setStroke(6, Color.rgb(240, 173, 13));
        border.setCornerRadius(24);
        frame.setBackground(border);
        // The guide frame is 260 dp converted to pixels, e.g. 780 px at density 3. It is only
        // drawn; decoding reads the whole preview frame.
        int side = Math.round(260 * getResources().getDisplayMetrics().density);
        root.addView(frame, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        Button cancel = new Button(this);
        cancel.setText(t("取消"));
        cancel.setOnClickListener(view -> finishWith(null));
        root.addView(cancel, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        // When the permission is missing, the camera is opened from onRequestPermissionsResult
        // once it is granted, not here.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera has to be reopened on each resume because onPause releases it.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera as soon as the screen is left.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults, as from an interrupted request, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, t("需要相机权限才能扫描条码"), Toast.LENGTH_SHORT).show();
            finishWith(null);
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(null);
    }

    private void openCamera() {
        // Prevents a second open when both onResume and a permission grant reach this method.
        if (camera != null) return;
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera is busy; both cases end in the same cancel below.
            camera = Camera.open();
        } catch (RuntimeException unavailable) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, t("无法打开相机"), Toast.LENGTH_SHORT).show();
            finishWith(null);
            return;
        }
        // The callback is set before the preview starts, so every frame reaches onPreviewFrame.
        camera.setPreviewCallback(this);
        // After a resume the surface already exists and surfaceCreated will not fire again, so the
        // preview is attached here.
        if (preview.getHolder().getSurface() != null && preview.getHolder().getSurface().isValid()) {
            surfaceCreated(preview.getHolder());
        }
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // On first launch the surface can appear while the permission is still pending; openCamera
        // attaches it later.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception ignored) {
            // Frames still arrive through the preview callback without a visible preview.
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Decodes one NV21 frame from its luminance plane; a frame with no readable code is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Frames still queued after releaseCamera are dropped.
        if (data == null || camera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The first width*height bytes of an NV21 frame are its luminance plane, and the whole
            // frame is decoded without cropping or mirroring.
            PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance)));
            // The first decoded value ends the scan; any exception, including no code found,
            // leaves the scan running.
            finishWith(result.getText());
        } catch (Exception notFound) {
            reader.reset();
        }
    }

    private void finishWith(String value) {
        // The camera is released first, so no further frames call this method again.
        releaseCamera();
        if (value == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("barcode_value", value));
        }
        finish();
    }

    private String t(String chinese) {
        return UiStrings.translate(chinese, language);
    }
}
