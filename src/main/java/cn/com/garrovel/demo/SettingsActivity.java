package cn.com.garrovel.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings, stored in the default preferences that the screens read: which menu entries show,
 * the fingerprint reader's power, and each card reader's device path and baud rate.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Opens at the PSAM reader's settings.
     */
    public static final int DEVICE_PSAM = 12;
    /**
     * Opens at the contact CPU reader's settings.
     */
    public static final int DEVICE_CONTACT_CPU = 13;
    private static final String EXTRA_DEVICE = "device";

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Opens the settings of one device, the one whose serial port failed to open.
     */
    public static void start(Context context, int device) {
        context.startActivity(new Intent(context, SettingsActivity.class).putExtra(EXTRA_DEVICE, device));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (getIntent().getIntExtra(EXTRA_DEVICE, 0)) {
            case DEVICE_PSAM:
                addPreferencesFromResource(R.xml.pref_psam);
                break;
            case DEVICE_CONTACT_CPU:
                addPreferencesFromResource(R.xml.pref_contact_cpu);
                break;
            default:
                addPreferencesFromResource(R.xml.pref_general);
                addPreferencesFromResource(R.xml.pref_psam);
                addPreferencesFromResource(R.xml.pref_contact_cpu);
                break;
        }
    }
}
