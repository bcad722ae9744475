package cn.com.garrovel.printlib.util;

import android.graphics.Bitmap;

public class ImageProcessing {
    /**
     * Returns bitmap scaled to w by h pixels.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
