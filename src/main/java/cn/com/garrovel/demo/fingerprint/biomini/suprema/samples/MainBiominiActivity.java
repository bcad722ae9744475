/*
 * Captures one fingerprint image per button press. initData asks BioMiniFactory for attached
 * readers and keeps the first, and onClick starts a single capture whose image is shown with its
 * size.
 */
package cn.com.garrovel.demo.fingerprint.biomini.suprema.samples;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.suprema.BioMiniFactory;

import cn.com.garrovel.demo.BaseActivity;
import cn.com.garrovel.demo.R;

/**
 * Captures a fingerprint image from the BioMini reader and shows it.
 */
public class MainBiominiActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when initData found no reader; onClick then only reports that.
     */
    private BioMiniFactory.Device mDevice;
    private ImageView mIvFingerprint;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainBiominiActivity.class));
    }

    @Override
    protected void initView() {
        super.initView();
        mIvFingerprint = findViewById(R.id.iv_fingerprint);
        findViewById(R.id.btn_capture).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        BioMiniFactory factory = new BioMiniFactory(this);
        // With several readers, only index 0 is used.
        if (factory.getDeviceCount() > 0) {
            mDevice = factory.getDevice(0);
            showMsg("BioMini reader found");
        } else {
            showMsg("No BioMini reader");
        }
    }

    @Override
    public void onClick(View v) {
        if (mDevice == null) {
            showMsg("No BioMini reader");
            return;
        }
        showMsg("Capture......");
        // The result is posted with runOnUiThread, so the view is updated on the main thread
        // whichever thread the callback runs on.
        mDevice.captureSingle(image -> runOnUiThread(() -> {
            mIvFingerprint.setImageBitmap(image);
            showMsg("Capture Success:" + image.getWidth() + "x" + image.getHeight());
        }));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_biomini;
    }
}
