/*
 * Drives a smart-card reader over one serial port, with at most one request in flight. Each card
 * operation asks CommandFactory for a frame and hands it to write, which stores the caller's
 * callback, arms a timeout on a main-looper handler, sets the waiting flag and sends the bytes.
 * Replies reach onDataReceived, which passes raw data to an optional listener and, only while a
 * request is pending, checks the BCC, cancels the timeout and posts success or failure. The
 * handler then clears the flag and calls the stored callback on the main thread. initStart must
 * run before any write, and close undoes it.
 */
package cn.com.garrovel.cardlib;

import android.devkit.api.Misc;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.contact.cpu.ContactCpuOperation;
import cn.com.garrovel.cardlib.contact.psam.PsamOperation;
import cn.com.garrovel.cardlib.contact.sle4442.SLE4442Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208.FM1208Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70.MifareOperation;
import cn.com.garrovel.cardlib.noncontact.iso14443b.TypeB14443Operation;

import java.io.IOException;

/**
 * All six operation interfaces share this one port, callback slot and waiting flag, so a pending
 * request for one card family blocks requests for every other family until it resolves.
 */
public class CardManager implements DataCallback,
        FM1208Operation,
        MifareOperation,
        SLE4442Operation,
        TypeB14443Operation,
        PsamOperation,
        ContactCpuOperation {

    private static final String TAG = "CardManager";
    /**
     * Message codes for mainThreadHandler: write posts the timeout with a delay, while
     * onDataReceived posts success and failure with the payload as msg.obj.
     */
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_FAILURE = 3;

    /**
     * Null before initStart and after close; write throws while it is null, which is how the
     * call-order rule is enforced.
     */
    private SerialPortManager mSerialPortManager;

    /**
     * Callback of the most recently accepted write; every outcome message is delivered to it, and
     * a new write replaces it only after the previous request has finished.
     */
    private Operation.Callback mCallback;
    /**
     * Optional listener that sees every received chunk, including replies that arrive when nothing
     * is pending or that fail the BCC check.
     */
    private DataCallback mDataCallback;
    private Config mConfig;
    /**
     * True from the moment write accepts a request until a success, failure or timeout message is
     * handled, or close runs. It is set in write, cleared on the main thread and read in
     * onDataReceived, hence volatile so each thread sees the latest value.
     */
    private volatile boolean mWaitingCallback = false;


    public CardManager() {
        // Default link: the serial device /dev/ttyVK0 at 115200.
        mConfig = new Config("/dev/ttyVK0", 115200);
    }

    public CardManager(Config config) {
        mConfig = config;
    }

    public void setDataCallback(DataCallback dataCallback) {
        mDataCallback = dataCallback;
    }

    /**
     * Bound to the main looper, so all Operation.Callback methods run on the main thread, whatever
     * thread delivers the serial data.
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
            }

        }
    };

    /**
     * Each of the three handlers clears the waiting flag first, so the callback may itself issue
     * the next write without it being rejected as too fast.
     */
    private void handleFailure(byte[] data) {
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onFailure(data);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");
        }
    }

    private void handleSuccess(byte[] data) {
        mWaitingCallback = false;
        Log.e(TAG, "handleSuccess mCallback: " + mCallback);
        if (mCallback != null) {
            mCallback.onSuccess(data);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");
        }
    }

    private void handleTimeout() {
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    @Override
    public boolean initStart() {
        // Closing first lets initStart be called again: any earlier port is released, smartcard
        // power is turned off and stale messages are dropped before a new manager is built.
        close();
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
        // Smartcard power is enabled only after the port has opened, and before reading starts.
        Misc.smartcardEnable(true);
        mSerialPortManager.start();
        return true;
    }

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        // Raw forwarding comes before any filtering, so the listener also gets unsolicited bytes.
        if (mDataCallback != null) {
            mDataCallback.onDataReceived(buffer, size);
        }

        // Without a pending request the bytes have no callback to go to, for example a reply that
        // arrives after its timeout has already fired.
        if (!mWaitingCallback) {
            return;
        }

        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));
        // 校验BCC
        byte[] data = Utils.subArrays(buffer, 0, size);
        // The BCC check runs over exactly the size bytes received, not the whole buffer.
        if (Utils.bccCheck(data)) {
            // A valid frame cancels the timeout, so the request resolves only once.
            mainThreadHandler.removeMessages(MSG_TIMEOUT);
            // The payload starts at offset 5, and the second bound is the frame length minus 6, so
            // a 12-byte frame yields subArrays(buffer, 5, 6).
            byte[] result = Utils.subArrays(buffer, 5, data.length - 6);
            // success
            if (data[3] == 1) {
                // Byte index 3 holds the status. Only the value 1 counts as success, and any other
                // value, 0 included, takes the failure path; both paths carry the same payload.
                mainThreadHandler.obtainMessage(MSG_SUCCESS, result).sendToTarget();
            } else {
                mainThreadHandler.obtainMessage(MSG_FAILURE, result).sendToTarget();
            }
        } else {
            // A frame with a bad BCC is dropped without cancelling the timeout, so the caller gets
            // onTimeout unless a valid frame follows in time.
            Log.e(TAG, "bcc check error");
        }
    }

    @Override
    public void close() {
        if (mSerialPortManager != null) {
            mSerialPortManager.close();
            Misc.smartcardEnable(false);
            mSerialPortManager = null;
        }
        // Every message is removed, not only the timeout, so no success, failure or timeout from
        // before close reaches a callback afterwards.
        mainThreadHandler.removeCallbacksAndMessages(null);
        mWaitingCallback = false;
    }

    @Override
    public void getVersionTypeA(Operation.Callback callback) {
        write(CommandFactory.createGetVersionTypeACommand(), callback);
    }

    @Override
    public void write(byte[] command, Operation.Callback callback) {
        Log.e(TAG, "write: " + command.length + " bytes");
        // Calling any card operation before initStart, or after close, throws here.
        if (mSerialPortManager == null) {
            throw new RuntimeException("you should call initStart() first");
        }

        // A write made while a request is pending is dropped with only a log line and its callback
        // is never called, so callers must wait for one outcome before the next write.
        if (mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }

        mCallback = callback;
        Log.e(TAG, "write: " + callback);
        // Removing any earlier timeout first keeps a single timer, measured from this write, with
        // getTimeout in milliseconds as the delay.
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());
        // The flag is set before the bytes go out, so that a reply arriving immediately is not
        // ignored by onDataReceived.
        mWaitingCallback = true;
        mSerialPortManager.write(command);
    }

    @Override
    public void findCardTypeA(Operation.Callback callback) {
        write(CommandFactory.createFindCardTypeACommand(), callback);
    }

    @Override
    public void selectMFFile(Operation.Callback callback) {
        // Selects the master file by the default ID 3F00 through the main-file overload.
        selectFile(Command.MF_FILE_ID_DEFAULT, callback);
    }

    @Override
    public void selectFile(byte[] fileID, Operation.Callback callback) {
        selectFile(true, fileID, callback);
    }

    @Override
    public void selectFile(boolean isMainFile, byte[] fileID, Operation.Callback callback) {
        write(CommandFactory.createSelectFileCommand(isMainFile, fileID), callback);
    }

    @Override
    public void getRandomNum(byte length, Operation.Callback callback) {
        write(CommandFactory.createRandomNumCommand(length), callback);
    }

    @Override
    public byte[] encryptRandomNum(byte[] randomNum, byte[] key) {
        try {
            return Utils.desEncrypt(randomNum, key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void externalAuthenticate(byte keyIndex, byte[] encryptRandomNum, Operation.Callback callback) {
        write(CommandFactory.createExternalAuthenticateCommand(keyIndex, encryptRandomNum), callback);
    }

    @Override
    public void eraseDF(Operation.Callback callback) {
        write(CommandFactory.createEraseDFCommand(), callback);
    }

    @Override
    public void createKeyFile(byte[] length, Operation.Callback callback) {
        // Creates the key file under the default ID 0000.
        createFile(Command.KEY_FILE_ID_DEFAULT, length, callback);
    }

    @Override
    public void createFile(byte[] fileId, byte[] length, Operation.Callback callback) {
        write(CommandFactory.createCreateFileCommand(fileId, length), callback);
    }

    @Override
    public void writeKey(byte keyIndex, byte keyPassType, byte[] key, Operation.Callback callback) {
        write(CommandFactory.createWriteKeyCommand(keyIndex, keyPassType, key), callback);
    }

    @Override
    public void checkKey(byte keyType, byte keyIndex, byte block, byte keyPassType, byte[] key, Operation.Callback callback) {
        write(CommandFactory.createCheckKeyCommand(keyType, keyIndex, block, keyPassType, key), callback);
    }

    @Override
    public void modifyKey(byte keyType, byte block, byte keyPassType, byte[] key, byte[] newkey, Operation.Callback callback) {
        write(CommandFactory.createModifyKeyCommand(keyType, block, keyPassType, key, newkey), callback);
    }

    @Override
    public void readCard(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, Operation.Callback callback) {
        // As with the other Mifare methods, key type, block, key pass type, key index and key go
        // to CommandFactory unchanged; no argument is checked here.
        write(CommandFactory.createReadCardCommand(keyType, block, keyPassType, keyIndex, key), callback);
    }

    @Override
    public void writeCard(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, byte[] content, Operation.Callback callback) {
        write(CommandFactory.createWriteCardCommand(keyType, block, keyPassType, keyIndex, key, content), callback);
    }

    @Override
    public void initEWallet(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, byte[] value, Operation.Callback callback) {
        write(CommandFactory.createInitEWalletCommand(keyType, block, keyPassType, keyIndex, key, value), callback);
    }

    @Override
    public void readEWallet(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, Operation.Callback callback) {
        write(CommandFactory.createReadEWalletCommand(keyType, block, keyPassType, keyIndex, key), callback);
    }

    @Override
    public void rechargeEWallet(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, byte[] value, Operation.Callback callback) {
        write(CommandFactory.createRechargeEWalletCommand(keyType, block, keyPassType, keyIndex, key, value), callback);
    }

    @Override
    public void reduceEWallet(byte keyType, byte block, byte keyPassType, byte keyIndex, byte[] key, byte[] value, Operation.Callback callback) {
        write(CommandFactory.createReduceEWalletCommand(keyType, block, keyPassType, keyIndex, key, value), callback);
    }

    /**
     * SLE4442
     */
    @Override
    public void checkCard(Operation.Callback callback) {
        // The SLE4442 methods differ only in which frame they send, and they share the one
        // pending-request slot with every other card family.
        write(CommandFactory.createSLE4442GetStatusCommand(), callback);
    }

    @Override
    public void getICVersion(Operation.Callback callback) {
        write(CommandFactory.createSLE4442GetVersionCommand(), callback);
    }

    @Override
    public void powerUp(Operation.Callback callback) {
        write(CommandFactory.createSLE4442PowerUpCommand(), callback);
    }

    @Override
    public void powerDown(Operation.Callback callback) {
        write(CommandFactory.createSLE4442PowerDownCommand(), callback);
    }

    @Override
    public void readKeyCount(Operation.Callback callback) {
        write(CommandFactory.createSLE4442ReadKeyCountCommand(), callback);
    }

    @Override
    public void checkICKey(byte[] key, Operation.Callback callback) {
        write(CommandFactory.createSLE4442CheckKeyCommand(key), callback);
    }

    @Override
    public void readKey(Operation.Callback callback) {
        write(CommandFactory.createSLE4442ReadKeyCommand(), callback);
    }

    @Override
    public void modifyICKey(byte[] key, Operation.Callback callback) {
        write(CommandFactory.createSLE4442ModifyKeyCommand(key), callback);
    }

    @Override
    public void readICData(byte offset, byte[] data, Operation.Callback callback) {
        write(CommandFactory.createSLE4442ReadDataCommand(offset, data), callback);
    }

    @Override
    public void writeICData(byte offset, byte[] key, byte[] data, Operation.Callback callback) {
        write(CommandFactory.createSLE4442WriteDataCommand(offset, key, data), callback);
    }


    @Override
    public void findCardTypeB(Operation.Callback callback) {
        write(CommandFactory.createFindCardTypeBCommand(), callback);
    }

    @Override
    public void getVersionTypeB(Operation.Callback callback) {
        write(CommandFactory.createGetVersionTypeBCommand(), callback);
    }

    @Override
    public void getPsamVersion(Operation.Callback callback) {
        write(CommandFactory.createGetVersionPsamCommand(), callback);
    }

    @Override
    public void psamPowerUp(Operation.Callback callback) {
        write(CommandFactory.createPsamPowerUpCommand(), callback);
    }

    @Override
    public void psamPowerDown(Operation.Callback callback) {
        write(CommandFactory.createPsamPowerDownCommand(), callback);
    }

    @Override
    public void psamSendApdu(byte[] apdu, Operation.Callback callback) {
        // CommandFactory wraps the APDU in a reader frame, and the callback receives that reply
        // frame's payload as sliced in onDataReceived.
        write(CommandFactory.createPsamCpuApduCommand(apdu), callback);
    }

    @Override
    public void getContactCpuVersion(Operation.Callback callback) {
        write(CommandFactory.createGetVersionContactCpuCommand(), callback);
    }

    @Override
    public void contactCpuPowerUp(Operation.Callback callback) {
        write(CommandFactory.createContactCpuPowerUpCommand(), callback);
    }

    @Override
    public void contactCpuPowerDown(Operation.Callback callback) {
        write(CommandFactory.createContactCpuPowerDownCommand(), callback);
    }

    @Override
    public void contactCpuSendApdu(byte[] apdu, Operation.Callback callback) {
        // Takes the same path as psamSendApdu but builds the contact CPU command frame.
        write(CommandFactory.createContactCpuCpuApduCommand(apdu), callback);
    }

}
