/*
 * Screen for a contact CPU card reader on a serial port. init reads the device path and baud rate
 * from preferences and builds a CardManager; if the port fails to open, it sends the user to
 * settings and finishes. The three buttons query the version, power up the card, or send an APDU
 * typed as hex. Each request passes a callback whose success, failure and timeout branches write
 * messages and fields. Raw port data is echoed through onDataReceived, and onDestroy closes the
 * manager.
 */
package cn.com.garrovel.demo.card.contact;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.CardManager;
import cn.com.garrovel.cardlib.Operation;
import cn.com.garrovel.demo.BaseActivity;
import cn.com.garrovel.demo.R;
import cn.com.garrovel.demo.SettingsActivity;

public class ContactCpuCardActivity extends BaseActivity implements View.OnClickListener, DataCallback {

    private static final String TAG = "ContactCpuCardActivity";
    private TextInputLayout mTilVersion;
    private TextInputLayout mTilApduData;
    private Button mBtnGetVersion;
    private Button mBtnPowerUp;
    private Button mBtnSendApdu;
    private EditText mEtRecvApduData;
    private EditText mPhysicalNumber;
    /**
     * Created in init and used by every button action; it is released only in onDestroy.
     */
    private CardManager mOperation;

    public static void start(Context context) {
        Intent intent = new Intent(context, ContactCpuCardActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void init() {
        super.init();
        String path = mPreferences.getString(getString(R.string.key_device_contact_cpu), "/dev/ttyMT1");
        // Preference values are strings, and Integer.decode also accepts hex, so "115200" and
        // "0x1C200" both give 115200, while a non-numeric value throws NumberFormatException.
        int baudRate = Integer.decode(mPreferences.getString(getString(R.string.key_baudrate_contact_cpu), "115200"));
        Config config = new Config(path, baudRate);
        mOperation = new CardManager(config);
        mOperation.setDataCallback(this);
        boolean isInit = mOperation.initStart();
        // On an open failure, the settings screen for this device opens, a toast is shown and the
        // activity finishes; onDestroy still calls close on the manager.
        if (!isInit) {
            SettingsActivity.start(this, SettingsActivity.DEVICE_CONTACT_CPU);
            showToast(getString(R.string.serial_port_open_error));
            finish();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        mTilVersion = findViewById(R.id.til_version);
        mTilApduData = findViewById(R.id.til_data);
        mBtnGetVersion = findViewById(R.id.btn_get_version);
        mBtnGetVersion.setOnClickListener(this);
        mBtnPowerUp = findViewById(R.id.btn_power_up);
        mBtnPowerUp.setOnClickListener(this);
        mBtnSendApdu = findViewById(R.id.btn_send);
        mBtnSendApdu.setOnClickListener(this);
        mEtRecvApduData = findViewById(R.id.et_recv_data);
        mPhysicalNumber = findViewById(R.id.et_recv_physical);
    }

    @Override
    protected void initData() {
        super.initData();
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btn_get_version:
                getVersion();
                break;
            case R.id.btn_power_up:
                powerUp();
                break;
            case R.id.btn_send:
                sendApdu();
                break;
        }
    }

    /**
     * Sends the bytes parsed from the APDU field. On success, the reply hex is both shown as a
     * message and written into the receive field; failure only reports the reply hex.
     */
    private void sendApdu() {
        showMsg("send Apdu......");
        mOperation.contactCpuSendApdu(getData(), new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                showMsg("send Apdu Success:" + Utils.byteArray2HexString(response));
                mEtRecvApduData.setText(Utils.byteArray2HexString(response));
            }

            @Override
            public void onFailure(byte[] response) {
                showMsg("send Apdu Failure:" + Utils.byteArray2HexString(response));
            }

            @Override
            public void onTimeout() {
                showMsg("send Apdu Timeout");
            }
        });
    }

    /**
     * Read fresh at each send and trimmed of surrounding whitespace before hex conversion.
     */
    private byte[] getData() {
        return Utils.hexString2ByteArray(mTilApduData.getEditText().getText().toString().trim());
    }


    private void powerUp() {
        showMsg("Power Up......");
        mOperation.contactCpuPowerUp(new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                // A success reply whose fourth byte is -56 is still reported as a failure and
                // leaves the physical-number field unchanged. A reply shorter than four bytes
                // throws ArrayIndexOutOfBoundsException here.
                if (response[3] == -56) {
                    showMsg("Psam Power Up Failure");
                } else {
                    showMsg("Psam Power Up Success");
                    // The whole reply is written as hex, not a slice of it.
                    mPhysicalNumber.setText(Utils.byteArray2HexString(response));
                }
            }

            @Override
            public void onFailure(byte[] response) {
                showMsg("Power Up Failure");
            }

            @Override
            public void onTimeout() {
                showMsg("   Power Up Timeout");
            }
        });

    }

    /**
     * get the version of the device
     */
    public void getVersion() {
        showMsg("Get Version......");
        // Clearing before the request means a failure or timeout leaves an empty field that
        // carries only the new error.
        clearEditTextError(mTilVersion.getEditText());
        mOperation.getContactCpuVersion(new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                Log.e(TAG, "get version onSuccess: ");
                clearEditTextError(mTilVersion.getEditText());
                // The reply bytes are decoded with the platform default charset and every "GARROVEL"
                // is stripped before display.
                mTilVersion.getEditText().setText(new String(response).replace("GARROVEL", ""));
                showMsg("Get Version Success:" + new String(response).replace("GARROVEL", ""));
            }

            @Override
            public void onFailure(byte[] response) {
                Log.e(TAG, "get version onFailure: ");
                mTilVersion.getEditText().setError("Get Version Failure");
                showMsg("Get Version Failure");
            }

            @Override
            public void onTimeout() {
                Log.e(TAG, "get version onTimeout: ");
                mTilVersion.getEditText().setError("Get Version Timeout");
                showMsg("Get Version Timeout");
            }
        });

    }

    /**
     * Drops the error marker and empties the text, so an old value or error never sits beside a
     * new result.
     */
    public void clearEditTextError(EditText editText) {
        editText.setError(null);
        editText.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
        mOperation.close();
    }

    @Override
    public void onDataReceived(final byte[] buffer, final int size) {
        // Only the first size bytes of buffer are formatted. The message is posted to the UI
        // thread because this callback can run off it.
        runOnUiThread(() -> showMsg(Utils.byteArray2HexString(buffer, true, true, 0, size)));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_contact_cpu;
    }
}
