/*
 * Runs a serial link. init opens the port from the config's path and baud rate. start then
 * launches a reader thread and a handler thread, and that handler's looper carries both outgoing
 * writes and the delivery of received data. The reader appends each chunk to a shared buffer and
 * restarts a 10 ms delayed message. Only when no new chunk arrives within that delay does the
 * handler pass the gathered bytes to the DataCallback as one block. The order is init, then start,
 * then write, because write uses the handler that start creates.
 */
package cn.com.garrovel.baselib.serialport;

import android.devkit.api.SerialPort;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortManager {

    private static final String TAG = "SerialPortManager";
    private static final int MSG_RECEIVED_DATA = 1;
    private static final int MSG_WRITE_DATA = 2;

    private Config mConfig;
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Holds the bytes gathered since the last delivery. The reader thread grows it and the handler
     * thread swaps it for a new empty array.
     */
    private byte[] mDataBuffer = new byte[0];
    private DataCallback mDataCallback;
    private ReadThread mReadThread;
    private HandlerThread mAssemblyHandlerThread;
    private Looper mAssemblyLooper;
    private AssemblyHandler mAssemblyHandler;


    public SerialPortManager(Config config, DataCallback dataCallback) {
        mConfig = config;
        mDataCallback = dataCallback;
    }

    /**
     * Exceptions from the port constructor reach the caller and leave the streams null, so a
     * reader started afterwards returns at once.
     */
    public void init() throws IOException, SecurityException {
        mSerialPort = new SerialPort(mConfig.getPath(), mConfig.getBaudrate(), 0);
        mInputStream = mSerialPort.getInputStream();
        mOutputStream = mSerialPort.getOutputStream();
    }

    public void start() {
        // A second call does nothing while the reader exists. Once close has nulled mReadThread,
        // start builds fresh threads.
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
            mAssemblyHandlerThread=new HandlerThread("AssemblyHandlerThread");
            mAssemblyHandlerThread.start();
            // getLooper waits until the handler thread has prepared its looper, so the handler
            // below is bound to a running queue.
            mAssemblyLooper=mAssemblyHandlerThread.getLooper();
            mAssemblyHandler=new AssemblyHandler(mAssemblyLooper);
        }
    }

    /**
     * Stops the reader, releases the port and streams, then quits the looper. Quitting drops any
     * queued writes or deliveries instead of running them.
     */
    public void close() {

        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mAssemblyLooper != null) {
            mAssemblyLooper.quit();
        }
        if (mAssemblyHandler != null) {
            mAssemblyHandler.removeCallbacksAndMessages(null);
        }
        if (mAssemblyHandlerThread != null) {
            mAssemblyHandlerThread.quit();
        }
    }

    /**
     * Queues the bytes so that writes run on the handler thread in turn with frame delivery, not
     * on the caller's thread. start must have run first.
     */
    public void write(byte[] bytes) {
        mAssemblyHandler.obtainMessage(MSG_WRITE_DATA,bytes).sendToTarget();
    }
    private void handlerWriteData(byte[] bytes){
        // A null stream, before init or after close, makes the write a no-op, and write errors are
        // only printed.
        if (mOutputStream != null) {
            try {
                mOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Cancels any pending delivery, swaps in an empty buffer, then hands the old array and its
     * length to the callback on the handler thread.
     */
    private void handleReceivedData(){
        mAssemblyHandler.removeMessages(MSG_RECEIVED_DATA);
        byte[] data = mDataBuffer;
        mDataBuffer = new byte[0];
        if (mDataCallback != null)
            mDataCallback.onDataReceived(data, data.length);
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            int size = 1024;
            byte[] buffer = new byte[size];
            while (!isInterrupted()) {

                int len;
                try {
                    if (mInputStream == null) {
                        Log.e(TAG, "mInputStream == null ");
                        return;
                    }

                    int available = 0;
                    // Polls available() until it reports bytes, so the read below starts only once
                    // data is waiting. It returns if close has nulled the stream.
                    while (available == 0) {
                        if (null == mInputStream) {
                            return;
                        }
                        available = mInputStream.available();
                    }

                    // Reads up to 1024 bytes, and subArrays keeps only the filled part. For
                    // example, a 7-byte read appends 7 bytes, not 1024.
                    len = mInputStream.read(buffer);
                    if (len > 0) {
                        mDataBuffer = Utils.mergerArrays(mDataBuffer, Utils.subArrays(buffer, 0, len));
                        // Restart the 10 ms timer; the buffered frame is delivered once the port goes quiet.
                        mAssemblyHandler.removeMessages(MSG_RECEIVED_DATA);
                        mAssemblyHandler.sendEmptyMessageDelayed(MSG_RECEIVED_DATA, 10L);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception");
                    break;
                }
            }
        }
    }

    private class AssemblyHandler extends Handler {
        AssemblyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECEIVED_DATA:
                    handleReceivedData();
                    break;
                case MSG_WRITE_DATA:
                    handlerWriteData((byte[]) msg.obj);
                    break;
            }
        }
    }
}
