package cn.com.garrovel.baselib.serialport;

/**
 * Serial port settings: device path, baud rate and how long a command waits for its reply.
 */
public class Config {
    private String mPath;
    private int mBaudrate;
    private int mTimeout = 3000;

    public Config(String path, int baudrate) {
        mPath = path;
        mBaudrate = baudrate;
    }

    public String getPath() {
        return mPath;
    }

    public int getBaudrate() {
        return mBaudrate;
    }

    /**
     * Reply timeout in milliseconds, 3000 unless set.
     */
    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }
}
