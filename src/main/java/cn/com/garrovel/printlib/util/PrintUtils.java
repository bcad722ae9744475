/*
 * Turns strings and bitmaps into printer bytes. bitmap2Bytes gets packed one-bit rows from
 * PrintPic and places an 8-byte raster header before each row.
 */
package cn.com.garrovel.printlib.util;

import android.graphics.Bitmap;

public class PrintUtils {
    public static byte[] stringToBytes(String data, int width) {
        // Pads with spaces until the default-charset byte length reaches width; longer strings are
        // returned unchanged.
        while (data.getBytes().length < width) {
            data = data + " ";
        }
        return data.getBytes();
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        PrintPic pg = new PrintPic();
        pg.initCanvas(bitmap.getWidth(), bitmap.getHeight());
        pg.initPaint();
        pg.drawImage(0, 0, bitmap);
        byte[] data = pg.printDraw();
        // Each row takes 8 header bytes plus width/8 data bytes; a 200x200 bitmap gives 200 × (8 +
        // 25) = 6600 bytes.
        byte[] codecontent = new byte[bitmap.getHeight() * 8 + data.length];
        // raster bitmap command per row: GS v 0, bytes per row, one row high
        byte[] rowHeader = {0x1D, 0x76, 0x30, 0x00, (byte) (width / 8), 0x00, 0x01, 0x00};
        int k = 0;
        for (int m = 0; m < bitmap.getHeight(); m++) {// height
            // Start of row m, since every earlier row took width/8 + 8 bytes.
            int _p = m * ((width / 8) + 8);// index
            for (int z = 0; z < (rowHeader.length + (width / 8)); z++) {
                if (z < rowHeader.length) {// copy head command
                    codecontent[_p + z] = rowHeader[z];
                } else {
                    codecontent[_p + z] = data[k];
                    k++;
                }
            }
        }
        return codecontent;
    }
}
