package cn.com.garrovel.baselib.serialport;

/**
 * Receives each frame read from the serial port; only the first size bytes of buffer are data.
 */
public interface DataCallback {
    void onDataReceived(byte[] buffer, int size);
}
