/*
 * Shows the camera preview and tries to decode every frame until a code is found. The camera is
 * opened when the surface is created and released when it is destroyed. Frames arrive through
 * onPreviewFrame, and the first frame that decodes sets the result and finishes the activity. A
 * failure to open or set up the camera finishes it at once, with no result set.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * QR scanner: shows the camera preview and decodes its frames until a code is found, then
 * returns its text ("content") and its ZXing format name ("format"). Back cancels.
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String LOG_TAG = "ScannerActivity";
    /**
     * A single reader is reused for every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no argument opens the first back-facing camera. The catch below
            // also covers a device without one.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous picture focus is set only when the device lists it, so the call cannot be
            // rejected on other devices.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            // The preview must be attached to the holder before startPreview, or no frames are
            // drawn.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "surfaceCreated E: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null)
            return;
        // The callback is removed before the preview stops and the camera is released, so no frame
        // reaches a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Decodes the frame's luminance (the Y plane of the NV21 preview); the first code found is the result. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish(). This check keeps a second result from being set.
        if (isFinishing())
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // NV21 stores the luminance plane first, so the first width × height bytes form a
            // greyscale image that covers the whole frame.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
            Log.d(LOG_TAG, "onPreviewFrame found " + result.getBarcodeFormat());
            setResult(RESULT_OK, new Intent().putExtra("content", result.getText())
                    .putExtra("format", result.getBarcodeFormat().name()));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: the next one is tried
        }
    }
}
