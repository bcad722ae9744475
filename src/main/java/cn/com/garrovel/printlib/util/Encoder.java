/*
 * Renders text as a QR code bitmap. Builder gathers the colours, size and margin, and build copies
 * them into a fixed Encoder. encode asks ZXing's QRCodeWriter for a bit matrix of that size, with
 * UTF-8 and the margin as hints. It then paints each set cell in the code colour and every other
 * cell in the background colour.
 */
package cn.com.garrovel.printlib.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code into a bitmap of the configured size and colours.
 */
public class Encoder {
    private final int mBackgroundColor;
    private final int mCodeColor;
    private final int mWidth;
    private final int mHeight;
    /**
     * Passed as the MARGIN hint: the quiet zone around the code, in QR modules.
     */
    private final int mPadding;

    private Encoder(Builder builder) {
        mBackgroundColor = builder.mBackgroundColor;
        mCodeColor = builder.mCodeColor;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mPadding = builder.mPadding;
    }

    /**
     * Returns the QR code of content, or null when it cannot be encoded.
     */
    public Bitmap encode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, mPadding);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, mWidth, mHeight, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[mWidth * mHeight];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // Pixels are indexed row by row. Example: with width 200, the cell at x 3, y 2
                // lands at 2*200+3 = 403.
                pixels[y * mWidth + x] = matrix.get(x, y) ? mCodeColor : mBackgroundColor;
            }
        }
        // ARGB_8888 keeps each colour's alpha byte; the default colours use 0xff, fully opaque.
        return Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public static class Builder {
        private int mBackgroundColor = 0xffffffff;
        private int mCodeColor = 0xff000000;
        /**
         * Width and height start at 0; only their setters change them.
         */
        private int mWidth;
        private int mHeight;
        private int mPadding;

        public Builder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder setCodeColor(int color) {
            mCodeColor = color;
            return this;
        }

        public Builder setOutputBitmapWidth(int width) {
            mWidth = width;
            return this;
        }

        public Builder setOutputBitmapHeight(int height) {
            mHeight = height;
            return this;
        }

        public Builder setOutputBitmapPadding(int padding) {
            mPadding = padding;
            return this;
        }

        public Encoder build() {
            return new Encoder(this);
        }
    }
}
