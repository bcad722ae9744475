/*
 * Drives CaptureActivity under Robolectric with a granted camera permission and the
 * surface-created callbacks fired by hand. The test then reads the activity's camera by reflection
 * and feeds it synthetic NV21 frames built from a QR matrix at the preview size. Each test checks
 * the message line and whether the success sound played.
 */
package cn.com.garrovel.demo;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.com.garrovel.demo.barcode.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The barcode screen, handed preview frames through the host's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private CaptureActivity mActivity;
    private Camera mCamera;
    private Camera.Size mSize;

    @Before
    public void setUp() throws Exception {
        // The permission is granted before setup, so the activity can open the camera during its
        // lifecycle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mActivity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The host makes no surface: tell the screen its preview surface exists.
        SurfaceView preview = mActivity.findViewById(R.id.sv_preview);
        // Every callback registered on the fake holder gets surfaceCreated, which is where the
        // screen starts using the preview surface.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera field is read by reflection, and its preview size fixes the frame geometry
        // for every test.
        Field camera = CaptureActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        mCamera = (Camera) camera.get(mActivity);
        mSize = mCamera.getParameters().getPreviewSize();
    }

    /**
     * An NV21 preview frame: luminance from the code's modules, neutral colour.
     */
    private byte[] frame(BitMatrix code) {
        // NV21 uses width*height luminance bytes plus half as many interleaved chroma bytes. For
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[mSize.width * mSize.height * 3 / 2];
        // A value of 128 is zero chroma, so the image stays grey-scale, and the loop then
        // overwrites only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < mSize.height; y++) {
            for (int x = 0; x < mSize.width; x++) {
                // Set modules become black (0) and the rest white (255). A null matrix gives an
                // all-white frame with nothing to decode.
                frame[y * mSize.width + x] = code != null && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private String messages() {
        return ((TextView) mActivity.findViewById(R.id.tv_msg)).getText().toString();
    }

    @Test
    public void frameWithACodeShowsItAndSounds() throws Exception {
        // The matrix is encoded at exactly the preview size, so each pixel maps one-to-one onto a
        // frame pixel.
        BitMatrix code = new QRCodeWriter().encode("garrovel-42", BarcodeFormat.QR_CODE, mSize.width, mSize.height);
        shadowOf(mCamera).invokePreviewCallback(frame(code));
        assertTrue(messages(), messages().contains(":QR_CODE:garrovel-42"));
        // The sound pool field is read directly, and the shadow reports whether the success
        // resource was played.
        assertTrue(shadowOf(mActivity.mSoundPool).wasResourcePlayed(R.raw.success));
    }

    @Test
    public void frameWithoutACodeWaitsForTheNext() throws Exception {
        // A blank frame must leave no result and no sound, and the following frame must still be
        // decoded.
        shadowOf(mCamera).invokePreviewCallback(frame(null));
        assertFalse(messages().contains("QR_CODE"));
        assertFalse(shadowOf(mActivity.mSoundPool).wasResourcePlayed(R.raw.success));
        BitMatrix code = new QRCodeWriter().encode("next", BarcodeFormat.QR_CODE, mSize.width, mSize.height);
        shadowOf(mCamera).invokePreviewCallback(frame(code));
        assertTrue(messages(), messages().contains(":QR_CODE:next"));
    }
}
