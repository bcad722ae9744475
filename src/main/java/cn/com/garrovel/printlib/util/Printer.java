package cn.com.garrovel.printlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Printer {
    /**
     * ESC/POS raster image command GS v 0 for bitmap scaled to width dots: mode, bytes per row
     * and rows (both low byte first), then each row at one bit a dot, leftmost dot in the high
     * bit, a dot set where the pixel is dark.
     */
    public static byte[] POS_PrintPicture(Bitmap bitmap, int width, int mode) {
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        data[4] = (byte) bytesPerRow;
        data[5] = (byte) (bytesPerRow >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = scaled.getPixel(x, y);
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (gray < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
