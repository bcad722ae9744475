/*
 * Draws bitmaps onto a white ARGB_4444 canvas and packs the drawn area into one-bit raster rows.
 * initCanvas must run before drawImage, which records the bottom edge of the last image drawn;
 * printDraw then uses that edge as the row count. Each row becomes width/8 bytes with the leftmost
 * pixel in the high bit, and any pixel that is not exactly white becomes a 1.
 */
package cn.com.garrovel.printlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {
    private int width;
    private byte bitbuf[] = null;
    private Bitmap bm = null;
    private Canvas canvas = null;
    /**
     * Set to y plus the height of the last image drawn, not the largest bottom edge; zero means
     * nothing was drawn.
     */
    private float length = 0;
    private Paint paint = null;

    public void drawImage(float x, float y, String path) {
        try {
            Bitmap b = BitmapFactory.decodeFile(path);
            canvas.drawBitmap(b, x, y, null);
            // If the file cannot be decoded, the exception is caught and printed, and length keeps
            // its old value.
            length = y + b.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawImage(float x, float y, Bitmap b) {
        try {
            canvas.drawBitmap(b, x, y, null);
            length = y + b.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getLength() {
        return (int) length;
    }

    public int getWidth() {
        return width;
    }

    public void initCanvas(int w, int h) {
        bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);

        this.width = w;
        // Holds one packed row; w/8 truncates, so for w=203 a row has 25 bytes and the last 3
        // pixel columns are never printed.
        bitbuf = new byte[w / 8];
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);// Anti alias
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);// Empty rectangular
    }

    public byte[] printDraw() {
        // Returns null when nothing has been drawn.
        if (getLength() == 0) {
            return null;
        }
        // Crops the canvas to the drawn height, so rows below the last image are not emitted.
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, width, getLength());

        byte[] src = new byte[(width / 8) * (getLength())];
        int k = 0;
        for (int i = 0; i < getLength(); i++) {
            for (int j = 0; j < (width / 8); j++) {
                int bit0 = 0;
                int bit1 = 0;
                int bit2 = 0;
                int bit3 = 0;
                int bit4 = 0;
                int bit5 = 0;
                int bit6 = 0;
                int bit7 = 0;
                int bytetmp = 0;

                // The comparison is exact, so anti-aliased grey pixels print as black.
                bit0 = (bitmap.getPixel((j * 8) + 0, i) == Color.WHITE ? 0 : 1);
                bit1 = (bitmap.getPixel((j * 8) + 1, i) == Color.WHITE ? 0 : 1);
                bit2 = (bitmap.getPixel((j * 8) + 2, i) == Color.WHITE ? 0 : 1);
                bit3 = (bitmap.getPixel((j * 8) + 3, i) == Color.WHITE ? 0 : 1);
                bit4 = (bitmap.getPixel((j * 8) + 4, i) == Color.WHITE ? 0 : 1);
                bit5 = (bitmap.getPixel((j * 8) + 5, i) == Color.WHITE ? 0 : 1);
                bit6 = (bitmap.getPixel((j * 8) + 6, i) == Color.WHITE ? 0 : 1);
                bit7 = (bitmap.getPixel((j * 8) + 7, i) == Color.WHITE ? 0 : 1);
                // bit0 is the leftmost pixel and the most significant bit; for example black, six
                // whites, then black gives 0x81.
                bytetmp = (bit0 * 128) + bit1 * 64 + bit2 * 32 + bit3
                        * 16 + bit4 * 8 + bit5 * 4 + bit6 * 2 + bit7 * 1;
                bitbuf[j] = (byte) bytetmp;
            }
            for (int m = 0; m < (width / 8); m++) {
                src[k++] = bitbuf[m];
            }
        }
        return src;
    }
}
