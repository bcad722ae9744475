/*
 * Builds the home menu of demo features and starts the matching screen on a tap. Three parallel
 * arrays describe the features by index; init keeps only those whose enable preference is on,
 * initView hands that list to MenuAdapter, and onItemClick turns the tapped title back into a
 * screen. As a preference listener it rebuilds the menu when an enable setting changes and
 * switches fingerprint power through Misc, and onDestroy turns that power off and unregisters.
 */
package cn.com.garrovel.demo;

import android.content.SharedPreferences;
import android.devkit.api.Misc;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.com.garrovel.demo.barcode.CaptureActivity;
import cn.com.garrovel.demo.card.contact.ContactCpuCardActivity;
import cn.com.garrovel.demo.card.contact.PSAMCardActivity;
import cn.com.garrovel.demo.card.nfc_read.NfcActivity;
import cn.com.garrovel.demo.fingerprint.biomini.suprema.samples.MainBiominiActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        MenuAdapter.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MainActivity";
    private List<MenuEntity> mMenuEntities;
    private MenuAdapter mMenuAdapter;
    private SharedPreferences mSharedPreferences;

    /**
     * mTitles, mIcons and mKeys are read by the same index i, so they must stay the same length
     * and order; for example index 1 pairs "PSAM" with the card icon and key_enable_psam.
     */
    private String[] mTitles = {"Barcode", "PSAM", "Fingerprint-biomini", "Nfc", "Contact-CPU"};
    private int[] mIcons = {R.drawable.ic_barcode, R.drawable.ic_card_rfid, R.drawable.ic_fingerprint, R.drawable.ic_card_rfid, R.drawable.ic_card_rfid};
    private int[] mKeys = {R.string.key_enable_barcode, R.string.key_enable_psam, R.string.key_enable_fingerprint, R.string.key_enable_nfc, R.string.key_enable_contact_cpu};

    /**
     * init must come before initView, since the adapter is built from the mMenuEntities list that
     * init fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setTheme(R.style.AppTheme);
        initToolbar();
        init();
        initView();
    }

    private void init() {
        mMenuEntities = new ArrayList<>();
        mSharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        for (int i = 0; i < mKeys.length; i++) {
            // A missing preference counts as true, so every feature shows until its switch is
            // turned off.
            if (mSharedPreferences.getBoolean(getString(mKeys[i]), true)) {
                MenuEntity menu = new MenuEntity();
                menu.setIconId(mIcons[i]);
                menu.setTitle(mTitles[i]);
                mMenuEntities.add(menu);
            }
        }
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_menu);
        mMenuAdapter = new MenuAdapter(this, mMenuEntities);
        recyclerView.setAdapter(mMenuAdapter);
        mMenuAdapter.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            launchSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchSettings() {
        SettingsActivity.start(this);
    }


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onItemClick(View convertView, int position) {
        // The position is looked up in the adapter's current list, which replace may have swapped,
        // and the title strings here must match mTitles exactly; an unmatched title leaves type at
        // -1 and no screen opens. For example "PSAM" gives 3, which starts PSAMCardActivity.
        String title = mMenuAdapter.getMenus().get(position).getTitle();
        int type = -1;
        switch (title) {
            case "Barcode":
                type = 0;
                break;
            case "Contact-CPU":
                type = 2;
                break;
            case "PSAM":
                type = 3;
                break;
            case "Nfc":
                type = 4;
                break;
            case "Fingerprint-biomini":
                type = 1;
                break;
        }
        switch (type) {
            case 0:
                CaptureActivity.start(this);
                break;
            case 1:
                MainBiominiActivity.start(this);
                break;
            case 2:
                ContactCpuCardActivity.start(this);
                break;
            case 3:
                PSAMCardActivity.start(this);
                break;
            case 4:
                NfcActivity.start(this);
                break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.e(TAG, "onSharedPreferenceChanged: " + key);
        // Any key containing "enable" rebuilds the whole list from all three arrays and replaces
        // the adapter's data, then returns so the fingerprint check below is skipped.
        if (key.contains("enable")) {
            List<MenuEntity> menuEntities = new ArrayList<>();
            for (int i = 0; i < mKeys.length; i++) {
                if (mSharedPreferences.getBoolean(getString(mKeys[i]), true)) {
                    MenuEntity menu = new MenuEntity();
                    menu.setIconId(mIcons[i]);
                    menu.setTitle(mTitles[i]);
                    menuEntities.add(menu);
                }
            }
            mMenuAdapter.replace(menuEntities);
            return;
        }
        if (key.contains("power") && key.contains("fingerprint")) {
            // This preference defaults to false; true calls Misc.nativeUsbMode(1) and
            // fingerEnable(true), false calls them with 0 and false.
            if (mSharedPreferences.getBoolean(key, false)) {
                Misc.nativeUsbMode(1);
                Misc.fingerEnable(true);
            } else {
                Misc.nativeUsbMode(0);
                Misc.fingerEnable(false);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fingerprint calls are set to their off values on leaving regardless of the stored
        // preference, and the listener registered in init is removed so it is not called after the
        // activity is gone.
        Misc.fingerEnable(false);
        Misc.nativeUsbMode(0);
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
