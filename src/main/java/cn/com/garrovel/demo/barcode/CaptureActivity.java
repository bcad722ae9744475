/*
 * Runs a camera barcode scanner. Each resume opens the default camera if the permission is held.
 * The preview starts only when the camera is open and the preview surface exists, so whichever of
 * openCamera and surfaceCreated comes second starts it. onPreviewFrame decodes each frame's
 * luminance with one reused ZXing reader until a code is found. Pausing releases the camera, and
 * the next resume opens it again.
 */
package cn.com.garrovel.demo.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import cn.com.garrovel.demo.BaseActivity;
import cn.com.garrovel.demo.R;

/**
 * Scans with the camera: preview frames are decoded until one holds a code, whose text and
 * format are then shown.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 1;
    /**
     * Reused for every frame and reset after each one, whether a code was found or not.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SurfaceHolder mHolder;
    /**
     * True from surfaceCreated until surfaceDestroyed, since setPreviewDisplay needs a live
     * surface.
     */
    private boolean mSurfaceCreated;
    /**
     * Null before opening, after a failed open and after onPause; startPreview and onPause both
     * check for it.
     */
    private Camera mCamera;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CaptureActivity.class));
    }

    @Override
    protected void initView() {
        super.initView();
        mHolder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once granted, onResume follows and opens the camera.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty result, which Android gives when the request is interrupted, counts as a
            // refusal too.
            showToast("No camera permission");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The frame callback is removed before the preview stops and the camera is released.
            // Nulling the field makes startPreview and a second onPause skip the released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCamera() {
        try {
            // Camera.open() either throws when the camera is busy or unavailable, or returns null
            // when there is no back-facing camera; both cases end in the failure message.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            showMsg("Camera open failure");
            return;
        }
        showMsg("Scanning......");
        startPreview();
    }

    /**
     * The preview starts once both the camera is open and the surface exists.
     */
    private void startPreview() {
        // Example: with permission already granted, onResume may open the camera before
        // surfaceCreated. This call then returns, and surfaceCreated starts the preview later.
        if (mCamera == null || !mSurfaceCreated) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            showMsg("Camera preview failure");
            return;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames are NV21: the luminance plane comes first.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame, unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Removing the callback stops decoding, so one scan shows one result; the preview
            // itself keeps running.
            camera.setPreviewCallback(null);
            showMsg(result.getBarcodeFormat() + ":" + result.getText());
            playSound();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_capture;
    }
}
