package cn.com.garrovel.printlib;

import android.graphics.Bitmap;

public interface PrintOperation {
    /**
     * open/close
     */
    boolean initStart();

    /**
     * Powers the printer off and discards pending callbacks; safe to call when never started.
     */
    void close();

    /**
     * write raw bytes to the printer
     */
    void write(byte[] data, Callback callback);

    /**
     * init command
     */
    void init();

    /**
     * query printer's current status
     */
    void checkPaper(Callback callback);

    /**
     * print text .just gb2312 encoding
     */
    void printText(String data, Callback callback);

    /**
     * print barcode
     */
    void printBarcode(String data, Callback callback);

    /**
     * print qrcode
     */
    void printQrCode(String data, Callback callback);

    /**
     * print picture
     */
    void printImg(Bitmap bitmap, Callback callback);

    /**
     * lite paper
     */
    void feedPaper(Callback callback);

    /**
     * print align
     */
    void setAlign(int align);

    /**
     * Exactly one of these methods is called per write made with a non-null callback.
     */
    interface Callback {
        void onSuccess(byte[] data);

        void onFailure(byte[] data);

        void onTimeout();
    }
}
