/*
 * Drives a serial ID card reader through three exchanges: find, select and read. Each step's
 * callback sends the next command only when the reply has the expected length and the expected
 * byte at index 9. write lets one command be pending at a time, using mWaitingCallback, and starts
 * a timeout on the main thread. Incoming bytes cancel that timeout and go to the current Callback
 * on the main thread. A full read reply goes to a HandlerThread, which parses the text fields,
 * decodes the photo with IDCReaderSDK and posts the IDCard or an error string back to the main
 * thread. initStart must run before any write.
 */
package cn.com.garrovel.idcardlib;

import android.devkit.api.Misc;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implements DataCallback so that the SerialPortManager built in initStart delivers received bytes
 * to onDataReceived.
 */
public class IDCardManager implements IDCardOperation, DataCallback {
    private static final String TAG = "IDCardManager";
    /**
     * Message codes for mainThreadHandler, except MSG_UN_PACK, which is handled only by
     * UnPackHandler.
     */
    private static final int MSG_TIMEOUT = 0x01;
    private static final int MSG_SUCCESS = 0x02;
    private static final int MSG_FAILURE = 0x03;
    private static final int MSG_AUTO_READ = 0x04;
    private static final int MSG_UN_PACK = 0x05;
    private static final int MSG_ID_CARD_SUCCESS = 0x06;
    private static final int MSG_ID_CARD_FAILURE = 0x07;

    /**
     * Callback of the most recent accepted write. Each write replaces it, and handleSuccess,
     * handleFailure and handleTimeout call it.
     */
    private Callback mCallback;
    private FindCardCallback mFindCardCallback;
    private SelectCardCallback mSelectCardCallback;
    private ReadCardCallback mReadCardCallback;
    private IDCardCallback mIDCardCallback;
    private SerialPortManager mSerialPortManager;
    private Handler mainThreadHandler;//主线程，目的是可以更新界面，也可以在其中执行业务逻辑并发消息到工作线程
    private UnPackHandler mUnPackHandler;//工作线程，执行解码操作
    private HandlerThread mUnPackHandlerThread;//解码线程
    private Looper mUnPackLooper;//解码线程的消息队列
    private Config mConfig;

    /**
     * Set by write and cleared by the main-thread handlers. It is volatile so that a value set on
     * one thread is visible to onDataReceived on whichever thread the serial manager calls it.
     */
    private volatile boolean mWaitingCallback = false;
    /**
     * While true, a failed find or select, and every read reply, schedules MSG_AUTO_READ 200 ms
     * later, which restarts the chain at findCard.
     */
    private boolean mAutoRead = false;

    public IDCardManager(Config config, IDCardCallback callback) {
        this.mConfig = config;
        init(callback);
    }

    public IDCardManager(IDCardCallback callback) {
        // The default config uses a fixed device path at 115200 baud. The response timeout comes
        // from Config.getTimeout.
        this.mConfig = new Config("/dev/ttyVK1", 115200);
        init(callback);
    }

    // 只返回读卡结果，其他结果通过write的callback回调回去，此方法默认读卡一次，如果需要多次读卡，调用startAutoReadIDCard()
    @Override
    public void readIDCard() {
        // Only starts the chain. selectCard and readCard are started from FindCardCallback and
        // SelectCardCallback, and the outcome arrives on mIDCardCallback.
        findCard();
    }

    /*
     * 初始化
     */
    private void init(IDCardCallback callback) {
        this.mIDCardCallback = callback;
        // Bound to the main looper, so every Callback and IDCardCallback method runs on the main
        // thread, whichever thread posted the message.
        this.mainThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SUCCESS:
                        handleSuccess((byte[]) msg.obj);
                        break;
                    case MSG_TIMEOUT:
                        handleTimeout();
                        break;
                    case MSG_FAILURE:
                        handleFailure((byte[]) msg.obj);
                        break;
                    // Posted with a 200 ms delay by the step callbacks while auto-read is on.
                    case MSG_AUTO_READ:
                        readIDCard();
                        break;
                    case MSG_ID_CARD_SUCCESS:
                        handleIDCardSuccess(msg.obj);
                        break;
                    case MSG_ID_CARD_FAILURE:
                        handleIDCardFailure(msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
        this.mFindCardCallback = new FindCardCallback();
        this.mSelectCardCallback = new SelectCardCallback();
        this.mReadCardCallback = new ReadCardCallback();

        // getLooper waits until the started thread has prepared its looper, so start must come
        // before it. The thread is created only here, in the constructor.
        mUnPackHandlerThread = new HandlerThread("UnPackHandlerThread");
        mUnPackHandlerThread.start();
        mUnPackLooper = mUnPackHandlerThread.getLooper();
        mUnPackHandler = new UnPackHandler(mUnPackLooper);

    }

    // ------------------------public method--------------------------------------------------------------//

    /**
     * 自动读卡：每次读卡流程结束后延时200ms再次读卡，直到调用stopAutoReadIDCard()。
     */
    @Override
    public void startAutoReadIDCard() {
        // Set before the first pass, so a failure in that pass already schedules a retry.
        this.mAutoRead = true;
        readIDCard();//开始自动读卡
    }

    @Override
    public void stopAutoReadIDCard() {
        this.mAutoRead = false;
        // Removing the pending MSG_AUTO_READ cancels a scheduled restart. A step already in flight
        // still finishes and reports its result, but it schedules no restart because mAutoRead is
        // now false.
        mainThreadHandler.removeMessages(MSG_AUTO_READ);
    }

    @Override
    public boolean initStart() {
        // Closes any earlier port first, so calling this twice does not leave two managers open.
        closeSerialPort();
        this.mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
        // idcardEnable(true) runs only after init succeeds. closeSerialPort pairs it with
        // idcardEnable(false).
        Misc.idcardEnable(true);
        mSerialPortManager.start();
        return true;
    }

    @Override
    public void write(byte[] command, Callback callback) {
        Log.e(TAG, "write: " + Utils.byteArray2HexString(command, true, true));
        // Throws before any state changes when initStart has not run or close has cleared the
        // port.
        if (this.mSerialPortManager == null) {
            throw new RuntimeException("you should call initStart() first");
        }
        // A second write while a reply or timeout is still pending is dropped, and its callback
        // never fires. For example, calling readIDCard in the middle of a chain does nothing.
        if (this.mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }
        // 每次调用write()必须传入有效的Callback，如若不想处理callback，则传入Callback的空实现
        this.mCallback = callback;
        // Removing first keeps only one timeout pending. The delay is Config.getTimeout
        // milliseconds.
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, this.mConfig.getTimeout());
        // Set before the bytes go out, so a reply that arrives at once is not filtered out by
        // onDataReceived.
        this.mWaitingCallback = true;
        this.mSerialPortManager.write(command);
    }

    @Override
    public void close() {
        // Cancels auto-read, closes the port, then drops queued messages and quits the decode
        // thread. Because that thread is created only in the constructor, a closed instance cannot
        // decode a card again.
        stopAutoReadIDCard();
        closeSerialPort();
        closeHandler();
        // Cleared last, because the pending timeout that would have cleared it has just been
        // removed.
        this.mWaitingCallback = false;
    }

    //------------------------------private method---------------------------------------------------------//

    private void handleIDCardFailure(Object o) {
        // msg.obj is the error string built by a step callback or by unPack.
        if (mIDCardCallback != null) {
            mIDCardCallback.onFailure((String) o);
        }

    }

    /**
     * msg.obj is the IDCard built by unPack, and it is posted only once the photo has been set.
     */
    private void handleIDCardSuccess(Object o) {
        if (mIDCardCallback != null) {
            mIDCardCallback.onSuccess((IDCard) o);
        }
    }

    /**
     * Passing null removes every pending message and runnable, including timeouts and scheduled
     * auto-read restarts.
     */
    private void closeHandler() {
        if (mainThreadHandler != null) {
            mainThreadHandler.removeCallbacksAndMessages(null);
        }
        if (mUnPackHandler != null) {
            mUnPackHandler.removeCallbacksAndMessages(null);
        }
        if (mUnPackLooper != null) {
            mUnPackLooper.quit();
        }
        if (mUnPackHandlerThread != null) {
            mUnPackHandlerThread.quit();
        }
    }

    /**
     * The null check lets both initStart and close call this, even when no port is open.
     */
    private void closeSerialPort() {
        if (this.mSerialPortManager != null) {
            this.mSerialPortManager.close();
            Misc.idcardEnable(false);
            this.mSerialPortManager = null;
        }
    }

    private void handleFailure(byte[] response) {
        this.mWaitingCallback = false;
        if (this.mCallback != null) {
            this.mCallback.onFailure(response);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");
        }
    }

    /**
     * Clears the busy flag before calling the callback, so the callback can write the next step's
     * command right away. Otherwise write would drop it as too fast.
     */
    private void handleSuccess(byte[] response) {
        this.mWaitingCallback = false;
        if (this.mCallback != null) {
            this.mCallback.onSuccess(response);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");
        }
    }

    /**
     * Runs when no data arrived within the timeout. It clears the flag so the next write is
     * accepted, and a reply that arrives later is ignored because the flag is now off.
     */
    private void handleTimeout() {
        this.mWaitingCallback = false;
        if (this.mCallback != null) {
            this.mCallback.onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    //开始读卡=查找指令=====寻卡
    private void findCard() {
        this.write(Command.COMMAND_FIND_CARD, this.mFindCardCallback);
    }

    //选定指令=====读卡1
    private void selectCard() {
        this.write(Command.COMMAND_SELECT_CARD, this.mSelectCardCallback);
    }

    //读卡指令===读卡2
    private void readCard() {
        this.write(Command.COMMAND_READ_CARD, this.mReadCardCallback);
    }

    // ---------------------------------实现DataCallback---------------------------------------------//

    @Override
    public void onDataReceived(byte[] data, int dataLength) {
        // Bytes that arrive while no write is pending are discarded.
        if (!this.mWaitingCallback) {//如果没有执行write，则不接收此数据，过滤掉
            return;
        }
        // Copies exactly dataLength bytes, because the step callbacks compare response.length with
        // the expected reply size.
        byte[] received = Utils.subArrays(data, 0, dataLength);//取data中从0开始长度为dataLength的数据
        // Each delivery is treated as a complete reply, so the length checks assume one delivery
        // per reply.
        this.mainThreadHandler.removeMessages(MSG_TIMEOUT);
        Log.e(TAG, "onDataReceived size: " + dataLength);
        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(data, true, true, 0, dataLength));
        this.mainThreadHandler.obtainMessage(MSG_SUCCESS, received).sendToTarget();
    }

    // ------------------------------------------------INNER CLASS--------------------------------------------//

    //寻卡回调
    private class FindCardCallback implements Callback {
        @Override
        public void onSuccess(byte[] response) {
            // The find step passes only on a 15-byte reply with 0x9F at index 9. Any other reply
            // reports failure and, in auto mode, retries from findCard.
            if (response.length == 15 && response[9] == (byte) 0x9F) { // 寻卡成功：==0x9f
                // 选定卡
                selectCard();
            } else {
                if (mIDCardCallback != null) {
                    mIDCardCallback.onFailure("find card failure");
                }
                // 延时200ms，然后重新发送寻卡命令，递归查找身份证
                if (mAutoRead) {
                    mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
                }
            }

        }

        @Override
        public void onFailure(byte[] response) {

        }

        @Override
        public void onTimeout() {
            // A timeout is reported but schedules no MSG_AUTO_READ, so the auto-read loop ends
            // here until readIDCard or startAutoReadIDCard is called again.
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }
        }
    }

    //选卡回调
    private class SelectCardCallback implements Callback {

        @Override
        public void onSuccess(byte[] data) {
            // The select step needs a 19-byte reply with 0x90 at index 9.
            if (data.length == 19 && data[9] == (byte) 0x90) {
                // 正式读卡
                readCard();
            } else {
                if (mIDCardCallback != null) {
                    mIDCardCallback.onFailure("select card failure");
                }
                // 延时200ms，然后重新发送寻卡命令，递归查找身份证
                if (mAutoRead) {
                    mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
                }
            }
        }

        @Override
        public void onFailure(byte[] data) {

        }

        @Override
        public void onTimeout() {
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }

        }
    }

    //读卡回调
    private class ReadCardCallback implements Callback {

        @Override
        public void onSuccess(byte[] data) {
            // With no IDCardCallback, the reply is dropped and no auto-read restart is scheduled
            // either.
            if (mIDCardCallback == null) {
                return;
            }

            // Only a 1295-byte reply with 0x90 at index 9 is decoded. The whole array is handed to
            // the decode thread.
            if (data.length == 1295 && data[9] == (byte) 0x90) {
                mUnPackHandler.obtainMessage(MSG_UN_PACK, data).sendToTarget();
            } else {
                mIDCardCallback.onFailure("read card failure,length" + ":" + data.length);
            }
            // 延时200ms再进行下一次读身份证，仅保证在自动读卡时执行此逻辑
            if (mAutoRead) {
                // Scheduled right after the hand-off, without waiting for unPack to finish, so
                // decoding can overlap the next find.
                mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
            }
        }

        @Override
        public void onFailure(byte[] data) {
        }

        @Override
        public void onTimeout() {
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }
        }
    }

    //解码类
    private class UnPackHandler extends Handler {
        /**
         * Runs on mUnPackLooper, so unPack runs on the decode thread and not on the main thread.
         */
        UnPackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UN_PACK:
                    unPack((byte[]) msg.obj);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 解码身份证信息：文字信息为res[14]起的256字节，照片通过IDCReaderSDK解码
     */
    private void unPack(byte[] res) {
        // ------------------------身份证文字逻辑-------start---------------------
        IDCard idCard = new IDCard();

        // The text block is the 256 bytes starting at res[14], which decode as UTF-16LE into 128
        // characters.
        byte[] name = new byte[256];
        for (int i = 0; i < 256; i++) {
            name[i] = res[i + 14];
        }

        String nameStr = null;
        try {
            nameStr = new String(name, "UTF-16LE");
            // The default charset on Android is UTF-8, so this round trip gives back the same
            // string.
            nameStr = new String(nameStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Fields sit at fixed character offsets: name 0–14, sex 15, nation 16–17, birth date
        // 18–25, address 26–60, ID number 61–78, authority 79–93, and validity 94–101 and 102–109.
        // Padding inside a field is kept, because substring does no trimming.
        idCard.setName(nameStr.substring(0, 15));
        // Any sex character other than "1" gives 女.
        idCard.setSex(nameStr.substring(15, 16).equals("1") ? "男" : "女");
        // For example, the characters "01" parse to 1 and map to 汉. parseInt throws
        // NumberFormatException on characters that are not digits, and nothing here catches it.
        idCard.setNationality(NationDeal.decodeNation(Integer.parseInt(nameStr.substring(16, 18))));
        idCard.setBirthday(nameStr.substring(18, 26));
        idCard.setAddress(nameStr.substring(26, 61));
        idCard.setIdNumber(nameStr.substring(61, 79));
        idCard.setAuthority(nameStr.substring(79, 94));
        idCard.setValidFrom(nameStr.substring(94, 102));
        idCard.setValidTo(nameStr.substring(102, 110));
        // 照片解码
        int result = IDCReaderSDK.Init();
        // A nonzero Init result stops photo decoding and reports the code. The text fields already
        // parsed are then discarded.
        if (result != 0) {
            mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE, "picture decoding abnormal,Init method return not 0," +
                    "return is " + result).sendToTarget();
        } else {
            byte[] bmpData = new byte[1384];
            byte[] path = new byte[]{5, 0, 1, 0, 91, 3, 51, 1, 90, (byte) 179, 30, 0};
            // Copies 1384 − 89 = 1295 bytes, which is the whole read reply, into the front of
            // bmpData and leaves the last 89 bytes zero.
            System.arraycopy(res, 0, bmpData, 0, bmpData.length - 89);
            result = IDCReaderSDK.unpack(bmpData, path);
            // unpack signals success with 1, unlike Init, which uses 0. The photo is then loaded
            // from a fixed file under external storage, not from unpack's arguments.
            if (result == 1) {
                Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                // Success is posted only when there is a photo. A card whose text parsed but whose
                // photo failed yields only a failure string.
                if (bitmap != null) {
                    idCard.setPhoto(bitmap);
                    mainThreadHandler.obtainMessage(MSG_ID_CARD_SUCCESS, idCard).sendToTarget();
                } else {
                    mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE, "picture decoding abnormal, bitmap decode null ")
                            .sendToTarget();
                }
            } else {
                mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE, "picture decoding abnormal,unpack method return not 1," +
                        "return" + result).sendToTarget();
            }
        }
        // ------------------------身份证文字逻辑-----------end--------------------------
    }
}
