/*
 * Screen for a PSAM card slot reached over a serial port. init takes the device path and baud rate
 * from preferences, creates a CardManager and starts it; on failure, it opens the PSAM settings
 * page and finishes. Buttons trigger a version query, a power-up, or sending an APDU entered as
 * hex. Each request reports through a callback with success, failure and timeout branches that
 * update messages and fields. Incoming raw bytes are echoed by onDataReceived, and the manager is
 * closed in onDestroy.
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

public class PSAMCardActivity extends BaseActivity implements View.OnClickListener, DataCallback {

    private static final String TAG = "PSAMCardActivity";
    private TextInputLayout mTilVersion;
    private TextInputLayout mTilApduData;
    private Button mBtnGetVersion;
    private Button mBtnPowerUp;
    private Button mBtnSendApdu;
    private EditText mEtRecvApduData;
    private EditText mPhysicalNumber;
    /**
     * Built in init and shared by all button handlers; onDestroy closes it.
     */
    private CardManager mOperation;

    public static void start(Context context) {
        Intent intent = new Intent(context, PSAMCardActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void init() {
        super.init();
        String path = mPreferences.getString(getString(R.string.key_device_psam), "/dev/ttyMT1");
        // Integer.decode takes decimal, hex or octal text, so "0x1C200" and "115200" give the same
        // rate; an unparsable preference throws NumberFormatException.
        int baudRate = Integer.decode(mPreferences.getString(getString(R.string.key_baudrate_psam), "115200"));
        Config config = new Config(path, baudRate);
        mOperation = new CardManager(config);
        mOperation.setDataCallback(this);
        boolean isInit = mOperation.initStart();
        // If initStart reports failure, the user is sent to the PSAM settings with a toast and the
        // activity finishes; close is still reached later through onDestroy.
        if (!isInit) {
            SettingsActivity.start(this, SettingsActivity.DEVICE_PSAM);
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
        // Clicks on views other than these three do nothing.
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
     * Sends the parsed APDU field to the PSAM. The reply hex goes into the receive field only on
     * success; failure shows the reply hex in a message.
     */
    private void sendApdu() {
        showMsg("Psam send Apdu......");
        mOperation.psamSendApdu(getData(), new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                showMsg("Psam send Apdu Success:" + Utils.byteArray2HexString(response));
                mEtRecvApduData.setText(Utils.byteArray2HexString(response));
            }

            @Override
            public void onFailure(byte[] response) {
                showMsg("Psam send Apdu Failure:" + Utils.byteArray2HexString(response));
            }

            @Override
            public void onTimeout() {
                showMsg("Psam send Apdu Timeout");
            }
        });
    }

    /**
     * The field is re-read at every send, so edits apply immediately; only leading and trailing
     * whitespace is removed.
     */
    private byte[] getData() {
        return Utils.hexString2ByteArray(mTilApduData.getEditText().getText().toString().trim());
    }


    private void powerUp() {
        showMsg("Psam Power Up......");
        mOperation.psamPowerUp(new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                // Even on success, a fourth reply byte of -56 is treated as a failure and the
                // physical-number field is left alone. A reply under four bytes throws
                // ArrayIndexOutOfBoundsException.
                if (response[3] == -56) {
                    showMsg("Psam Power Up Failure");
                } else {
                    showMsg("Psam Power Up Success");
                    // Shows the complete reply as hex.
                    mPhysicalNumber.setText(Utils.byteArray2HexString(response));
                }
            }

            @Override
            public void onFailure(byte[] response) {
                // Unlike the success path, failure shows the reply bytes but writes no field.
                showMsg("Psam Power Up Failure:" + Utils.byteArray2HexString(response));
            }

            @Override
            public void onTimeout() {
                showMsg("Psam Power Up Timeout");
            }
        });

    }

    /**
     * get the version of the device
     */
    public void getVersion() {
        showMsg("Get Version......");
        // The field is emptied first, so after a failure or timeout it holds no stale version,
        // only the error.
        clearEditTextError(mTilVersion.getEditText());
        mOperation.getPsamVersion(new Operation.Callback() {
            @Override
            public void onSuccess(byte[] response) {
                Log.e(TAG, "get version onSuccess: ");
                clearEditTextError(mTilVersion.getEditText());
                // The version string is decoded with the default charset and every "GARROVEL" is
                // removed before it is shown.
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
     * Clears both the error marker and the text so a new result or error starts from an empty
     * field.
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
        // Formats just the first size bytes of buffer and hands display to the UI thread, since
        // this may be called from another thread.
        runOnUiThread(() -> showMsg(Utils.byteArray2HexString(buffer, true, true, 0, size)));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_psam;
    }
}
