/*
 * Drives a magnetic card reader over a serial port, allowing one command at a time. write sends a
 * command, sets mWaitingCallback and arms a timeout message. onDataReceived sorts each reply and
 * posts it to mainThreadHandler, so every callback runs on the main looper. While a command is
 * pending, a reply is checked by LRC and passed to that command's Callback; any other frame is
 * treated as a swipe event. A successful swipe sends a request for encrypted track data with this
 * manager as the Callback. Its onSuccess then parses the tracks for the MagneticCallback.
 * initStart must succeed before any write, because write uses the serial manager that initStart
 * creates.
 */
package cn.com.garrovel.cardlib.contact.magnetic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.Command;
import cn.com.garrovel.cardlib.CommandFactory;
import cn.com.garrovel.cardlib.Operation;

import java.io.IOException;

public class MagneticManager implements MagneticOperation, DataCallback, Operation.Callback {
    private static final String TAG = "MagneticManager";
    private Config mConfig;
    private SerialPortManager mSerialPortManager;

    private MagneticCallback mMagneticCallback;
    private Callback mCallback;

    public MagneticManager(Config config, MagneticCallback callback) {
        mConfig = config;
        mMagneticCallback = callback;
    }

    public MagneticManager(MagneticCallback callback) {
        mConfig = new Config("/dev/ttyVK3", 9600);
        mMagneticCallback = callback;
    }

    @Override
    public boolean initStart() {
        // Closing first means calling initStart again releases the previous port, drops pending
        // messages and clears the busy flag.
        close();
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // On an IO or security failure it returns false and start is never called.
            return false;
        }
        mSerialPortManager.start();
        return true;
    }

    @Override
    public void getVersionMagnetic(Callback callback) {
        write(CommandFactory.createGetVersionMagneticCommand(), callback);
    }

    // 设置参数
    @Override
    public void setParameter(byte paremeter, Callback callback) {
        write(CommandFactory.createSetParameterCommand(paremeter), callback);
    }

    // 复位
    @Override
    public void reset(Callback callback) {
        write(CommandFactory.createResetCommand(), callback);
    }

    // 定义一个常量来搭配消息
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_FAILURE = 3;
    private static final int MSG_SWIPING_SUCCESS = 4;
    private static final int MSG_SWIPING_ERROR = 5;

    /**
     * This flag is true from an accepted write until that command's reply, failure or timeout is
     * handled on the main looper. It is volatile so onDataReceived sees updates made by the
     * handler.
     */
    protected volatile boolean mWaitingCallback = false;
    protected Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    handleTimeout();
                    break;
                case MSG_SWIPING_SUCCESS:
                    // 将数据传递给刷卡成功的回调函数
                    // 处理获取到的数据并执行相应的逻辑
                    handleSwipingSuccess((byte[]) msg.obj);
                    break;
                case MSG_SUCCESS:
                    // 将数据传递给成功的回调函数
                    // 处理获取到的数据并执行相应的逻辑
                    handleSuccess((byte[]) msg.obj);
                    break;
                case MSG_FAILURE:
                    // 将数据传递给失败的回调函数
                    // 处理获取到的数据并执行相应的逻辑
                    handleFailure((byte[]) msg.obj);
                    break;
                case MSG_SWIPING_ERROR:
                    // 将数据传递给刷卡失败的回调函数
                    // 处理获取到的数据并执行相应的逻辑
                    handleSwipingFailure((byte[]) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void write(byte[] command, Callback callback) {
        Log.e(TAG, "write: " + Utils.byteArray2HexString(command, true, true));
        // A write made while busy is dropped, and its callback is never invoked.
        if (mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }
        mCallback = callback;
        // Only one timeout message is kept pending, re-armed for mConfig.getTimeout() milliseconds
        // after each accepted write.
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());
        mWaitingCallback = true;
        mSerialPortManager.write(command);
    }

    @Override
    public void close() {
        if (mSerialPortManager != null) {
            mSerialPortManager.close();
            mSerialPortManager = null;
        }
        // Passing null removes every queued message, including the timeout, so no late callback
        // fires after close.
        mainThreadHandler.removeCallbacksAndMessages(null);
        mWaitingCallback = false;
    }

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));
        // Only the first size bytes of the buffer are used, since the buffer may hold stale bytes
        // beyond them.
        byte[] data = Utils.subArrays(buffer, 0, size);
        if (data == null || data.length == 0) {
            return;
        }
        // 检查数据是否符合预期，并通过回调接口将数据传递给调用者
        if (mWaitingCallback) {
            // Any non-empty reply cancels the timeout, even one that later fails the checksum.
            mainThreadHandler.removeMessages(MSG_TIMEOUT);
            // 计算校验值是否正确
            if (data[data.length - 1] == MagneticUtils.calculateLRC(data)) {
                // An error reply has 0x03 as its second byte and the error code as its third; the
                // length guard prevents out-of-range reads on short frames.
                if (data.length > 2 && data[1] == 0x03 && data[2] == Command.COMMAND_MAGNETIC_ERROR) {
                    // 操作失败
                    mainThreadHandler.obtainMessage(MSG_FAILURE, data).sendToTarget();
                } else {
                    // 操作成功
                    mainThreadHandler.obtainMessage(MSG_SUCCESS, data).sendToTarget();
                }
            } else {
                mainThreadHandler.obtainMessage(MSG_FAILURE, data).sendToTarget();
            }
        } else {
            // 刷卡操作
            if (data[0] == Command.COMMAND_MAGNETIC_SUCCESS) {
                mainThreadHandler.obtainMessage(MSG_SWIPING_SUCCESS, data).sendToTarget();
            } else if (data[0] == Command.COMMAND_MAGNETIC_ERROR) {
                mainThreadHandler.obtainMessage(MSG_SWIPING_ERROR, data).sendToTarget();
            }
        }
    }

    @Override
    public void onSuccess(byte[] data) {
        if (data == null || data.length < 2) {
            onFailure(data);
            return;
        }
        // 解析多磁道数据
        byte[] trackFull = new byte[1];
        trackFull[0] = data[1];
        // 长度
        int length = Integer.parseInt(Utils.byteArray2HexString(trackFull), 16);
        // The declared length must fit in the bytes after the two-byte header; otherwise the whole
        // frame is reported as a failure.
        if (length > data.length - 2) {
            onFailure(data);
            return;
        }

        byte[] track = new byte[length];
        for (int i = 0; i < length; i++) {
            track[i] = data[i + 2];
        }

        // 解析多磁道数据
        int countT = 0;
        byte[] track1 = null;
        byte[] track2 = null;
        byte[] track3 = null;

        // 磁道1数据
        if (countT + 1 < length && track[countT] == 0x73) {
            int trackLength = track[countT + 1] & 0xFF;
            // A zero length leaves the track null and advances the offset by three bytes, not two.
            if (trackLength == 0) {
                countT = countT + 3;
                track1 = null;
            } else {
                // The value must end within the payload before copying; an overrun fails the whole
                // read.
                if (countT + 2 + trackLength > length) {
                    onFailure(data);
                    return;
                }
                track1 = new byte[trackLength];
                for (int i = 0; i < trackLength; i++) {
                    track1[i] = track[countT + 2 + i];
                }
                countT = countT + trackLength + 2;
            }
        }

        // 磁道2数据
        if (countT + 1 < length && track[countT] == 0x41) {
            int trackLength = track[countT + 1] & 0xFF;
            if (trackLength == 0) {
                countT = countT + 3;
                track2 = null;
            } else {
                if (countT + 2 + trackLength > length) {
                    onFailure(data);
                    return;
                }
                track2 = new byte[trackLength];
                for (int i = 0; i < trackLength; i++) {
                    track2[i] = track[countT + 2 + i];
                }
                countT = countT + trackLength + 2;
            }
        }

        // 磁道3数据
        if (countT + 1 < length && track[countT] == 0x7E) {
            int trackLength = track[countT + 1] & 0xFF;
            // Track 3 is last, so the offset is not advanced after it.
            if (trackLength != 0) {
                if (countT + 2 + trackLength > length) {
                    onFailure(data);
                    return;
                }
                track3 = new byte[trackLength];
                for (int i = 0; i < trackLength; i++) {
                    track3[i] = track[countT + 2 + i];
                }
            }
        }

        // Success is reported even when no tag matched and all three tracks are null.
        if (mMagneticCallback != null) {
            mMagneticCallback.onSuccess(track1, track2, track3);
        }
    }

    @Override
    public void onFailure(byte[] errorInfo) {
        if (mMagneticCallback != null) {
            mMagneticCallback.onFailure(errorInfo);
        }
    }

    /**
     * When the encrypted-data request times out, handleTimeout reaches this empty method, so
     * MagneticCallback hears nothing.
     */
    @Override
    public void onTimeout() {
    }

    private void handleTimeout() {
        // Clearing the flag lets the next write through after a timeout.
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    /**
     * Returns the callback from the most recent accepted write.
     */
    private Callback getCallback() {
        if (mCallback != null) {
            return mCallback;
        } else {
            return null;
        }
    }

    private void handleSuccess(byte[] data) {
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

    private void handleSwipingSuccess(byte[] data) {
        // The swipe frame itself is discarded; only the follow-up request's reply reaches
        // onSuccess or onFailure here.
        write(CommandFactory.createGetMagneticEncryptDataCommand(), this);
    }

    private void handleSwipingFailure(byte[] data) {
        // A swipe error skips Callback and passes the raw frame straight to MagneticCallback.
        if (mMagneticCallback != null) {
            mMagneticCallback.onFailure(data);
        }
    }

}
