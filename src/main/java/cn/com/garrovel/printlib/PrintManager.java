/*
 * Drives a printer on a serial port. initStart powers the printer and opens the port, and each
 * print method builds a command byte array and sends it through write; most print methods end the
 * array with a line feed and a buffer-status request. When write gets a callback, it sets a
 * waiting flag and arms a timeout on the main looper. The port's data thread delivers the reply to
 * onDataReceived, which cancels the timeout and posts success or failure to the main thread, where
 * the handler clears the flag and calls the callback. While the flag is set, every other write is
 * dropped.
 */
package cn.com.garrovel.printlib;

import android.devkit.api.Misc;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.printlib.util.Encoder;
import cn.com.garrovel.printlib.util.ImageProcessing;
import cn.com.garrovel.printlib.util.PrintUtils;
import cn.com.garrovel.printlib.util.Printer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PrintManager implements DataCallback, PrintOperation {

    private final static String TAG = "PrintManager";

    private SerialPortManager mSerialPortManager;
    private PrintOperation.Callback mCallback;


    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_FAILURE = 3;
    /**
     * Set by write only when a callback is given, and cleared by the three handlers or by close;
     * volatile because onDataReceived reads it on the port's data thread.
     */
    private volatile boolean mWaitingCallback = false;
    /**
     * Bound to the main looper, so timeout, success and failure callbacks all run on the main
     * thread whatever thread the reply arrived on.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    handleTimeout();
                    break;
                case MSG_SUCCESS:
                    handleSuccess((byte[]) msg.obj);
                    break;
                case MSG_FAILURE:
                    handleFailure((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Supplies port settings and the reply timeout in milliseconds; printQrCode and printImg raise
     * the timeout to 10000, and it keeps that value for every later write.
     */
    private Config mConfig;

    public PrintManager(Config config) {
        mConfig = config;
    }

    public PrintManager() {
        mConfig = new Config("/dev/ttyVK1", 115200);
    }

    private PrintOperation.Callback getCallback() {
        return mCallback == null ? null : mCallback;
    }

    private void handleSuccess(byte[] data) {
        // The flag is cleared before the callback runs, so the callback itself can start the next
        // write.
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onSuccess(data);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");
        }
    }

    private void handleFailure(byte[] data) {
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onFailure(data);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");
        }
    }

    private void handleTimeout() {
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    @Override
    public boolean initStart() {
        // A port left open by an earlier call is closed first; if init fails the port is never
        // started and false is returned.
        close();
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            Misc.printerEnable(true);
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
        mSerialPortManager.start();
        return true;
    }

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        // Replies to writes made without a callback, or arriving after a timeout, are dropped
        // here.
        if (!mWaitingCallback) return;// ignore not-waiting data
        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));

        // Keeps just the first size bytes of the buffer as the reply that is handed to the
        // callback.
        byte[] result = Utils.subArrays(buffer, 0, size);

        // since this method is called in another thread,
        // we post the result to the main thread
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        // Only the first reply byte decides the outcome: 0x20 or 0x0C goes to onFailure, and
        // anything else, for example 0x12, goes to onSuccess.
        if (result[0] != 0x20 && result[0] != 0x0C) {
            mainThreadHandler.obtainMessage(MSG_SUCCESS, result).sendToTarget();
        } else {
            mainThreadHandler.obtainMessage(MSG_FAILURE, result).sendToTarget();
        }
    }

    @Override
    public void close() {
        if (mSerialPortManager != null) {
            mSerialPortManager.close();
            Misc.printerEnable(false);
            mSerialPortManager = null;
        }
        // Drops a pending timeout and any queued success or failure, so no callback fires after
        // close.
        mainThreadHandler.removeCallbacksAndMessages(null);
        mWaitingCallback = false;
    }

    @Override
    public void write(byte[] data, Callback callback) {
        Log.e(TAG, "write: " + Utils.byteArray2HexString(data, true, true));
        // Any write, even one without a callback, is discarded while a reply is awaited; the
        // caller is not told beyond this log line.
        if (mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }
        mCallback = callback;
        // With a null callback nothing is armed, so the reply to this write is ignored.
        if (mCallback != null) {
            mainThreadHandler.removeMessages(MSG_TIMEOUT);
            // The timeout and the flag are set before the bytes go out, so a reply that arrives at
            // once is not dropped by onDataReceived.
            mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());
            mWaitingCallback = true;
        }
        // mSerialPortManager is created only by initStart and nulled by close, so write must come
        // between the two.
        mSerialPortManager.write(data);
    }

    /**
     * init command
     */
    @Override
    public void init() {
        write(Command.COMMAND_INIT, null);
    }

    /**
     * check paper
     */
    @Override
    public void checkPaper(Callback callback) {
        write(Command.COMMAND_CHECK_PAPER, callback);
    }

    /**
     * print text .just gb2312 encoding
     */
    @Override
    public void printText(String text, Callback callback) {
        try {
            // If GB2312 is unavailable, the exception is only printed: nothing is sent and the
            // callback is never called.
            write(addStatus(text.getBytes("GB2312")), callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * print barcode
     */
    @Override
    public void printBarcode(String data, Callback callback) {
        byte[] barcodeHeight = {0x1D, 0x68, 0x3C};
        byte[] barcodeCommand = {0x1D, 0x6B, 0x48, (byte) data.length()};
        byte[] barcodeWidth = {0x1D, 0x77, 0x02};
        byte[] bytes = PrintUtils.stringToBytes(data, data.length());
        // Bytes are merged in the order height, width, barcode header, data; for "123" this gives
        // 1D 68 3C 1D 77 02 1D 6B 48 03 followed by the three data bytes.
        byte[] temp = Utils.mergerArrays(Utils.mergerArrays(Utils.mergerArrays(barcodeHeight, barcodeWidth), barcodeCommand), bytes);

        byte[] result = addStatus(temp);
        write(result, callback);
    }

    /**
     * print qrcode
     */
    @Override
    public void printQrCode(String data, Callback callback) {
        long t0 = System.currentTimeMillis();
        // Renders the code into a 200x200 black-on-white bitmap with no padding, which
        // bitmap2Bytes turns into 200 raster rows of 25 bytes each.
        Encoder encoder = new Encoder.Builder()
                .setBackgroundColor(0xffffff)
                .setCodeColor(0xff000000)
                .setOutputBitmapWidth(200)
                .setOutputBitmapHeight(200)
                .setOutputBitmapPadding(0)
                .build();
        Bitmap bitmap = encoder.encode(data);

        byte[] result = PrintUtils.bitmap2Bytes(bitmap);
        result = addStatus(result);
        // A raster image is a large write, so the reply timeout is raised before sending.
        mConfig.setTimeout(10000);
        write(result, callback);

        long t1 = System.currentTimeMillis();
        Log.e(TAG, "cost time: " + (t1 - t0));

    }

    /**
     * print picture
     */
    @Override
    public void printImg(Bitmap bitmap, Callback callback) {
        long t0 = System.currentTimeMillis();
        // The bitmap is resized with ImageProcessing, and its new width is passed to
        // POS_PrintPicture for the raster conversion.
        bitmap = ImageProcessing.resizeImage(bitmap, 240, 320);
        byte[] result = Printer.POS_PrintPicture(bitmap, bitmap.getWidth(), 0);
        result = addStatus(result);
        mConfig.setTimeout(10000);
        write(result, callback);

        long t1 = System.currentTimeMillis();
        Log.e(TAG, "cost time: " + (t1 - t0));
    }

    /**
     * lite paper
     */
    @Override
    public void feedPaper(Callback callback) {
        write(addStatus(Command.COMMAND_FEED_PAPER), callback);
    }

    /**
     * print align
     */
    @Override
    public void setAlign(int align) {
        // Unknown codes fall back to left alignment; none of these writes waits for a reply.
        switch (align) {
            case Align.LEFT:
                write(Command.COMMAND_ALIGN_LEFT, null);
                break;
            case Align.CENTER:
                write(Command.COMMAND_ALIGN_CENTER, null);
                break;
            case Align.RIGHT:
                write(Command.COMMAND_ALIGN_RIGHT, null);
                break;
            default:
                write(Command.COMMAND_ALIGN_LEFT, null);
                break;
        }
    }

    /**
     * append a line feed and a status request (COMMAND_CHECK_PAPER2) to the end of each command,
     * so the printer answers with its current status.
     */
    private byte[] addStatus(byte[] data) {
        // For example, data {0x41} becomes 41 0A 10 04 04.
        return Utils.mergerArrays(addEnter(data), Command.COMMAND_CHECK_PAPER2);
    }

    /**
     * append '\n' for each command
     */
    private byte[] addEnter(byte[] data) {
        return Utils.mergerArrays(data, Command.COMMAND_ENTER);
    }
}
