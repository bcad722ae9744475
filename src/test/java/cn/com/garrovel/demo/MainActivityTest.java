/*
 * Tests MainActivity's menu and its links to SettingsActivity. Misc's native power calls are
 * replaced by a shadow that records them. titles() forces a layout of the RecyclerView so its rows
 * exist, and tap() clicks a preference through the settings ListView the way a user would.
 * Settings and the menu share preferences, so a change made in settings shows up in the still-open
 * menu.
 */
package cn.com.garrovel.demo;

import android.app.Activity;
import android.content.Intent;
import android.devkit.api.Misc;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.garrovel.demo.barcode.CaptureActivity;
import cn.com.garrovel.demo.card.contact.ContactCpuCardActivity;
import cn.com.garrovel.demo.card.contact.PSAMCardActivity;
import cn.com.garrovel.demo.card.nfc_read.NfcActivity;
import cn.com.garrovel.demo.fingerprint.biomini.suprema.samples.MainBiominiActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowMisc.class)
public class MainActivityTest {

    /**
     * Records the module power calls that the host otherwise swallows.
     */
    @Implements(Misc.class)
    public static class ShadowMisc {
        /**
         * Static, so it collects calls across every activity in the run. The power test clears it
         * before tapping.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static int nativeUsbMode(int mode) {
            // Each entry records the call and its argument, so the tests can assert the order of
            // the USB and finger calls.
            calls.add("usb " + mode);
            return 0;
        }

        @Implementation
        protected static int nativeFingerEnable(int enable) {
            calls.add("finger " + enable);
            return 0;
        }
    }

    /**
     * visible() attaches the window, which the later layout and clicks on the rows rely on.
     */
    private MainActivity startMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static List<String> titles(MainActivity activity) {
        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        // Without a measure and layout pass the RecyclerView has no child rows and getChildCount()
        // would be 0.
        menu.measure(0, 0);
        // A 2000-pixel height is room enough to lay out all five rows at once.
        menu.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tapOpensEachEntrysScreen() {
        MainActivity activity = startMenu();
        // The default menu shows every entry, in this order.
        assertEquals(Arrays.asList("Barcode", "PSAM", "Fingerprint-biomini", "Nfc", "Contact-CPU"), titles(activity));
        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        int[] icons = {R.drawable.ic_barcode, R.drawable.ic_card_rfid, R.drawable.ic_fingerprint,
                R.drawable.ic_card_rfid, R.drawable.ic_card_rfid};
        List<Class<? extends Activity>> screens = Arrays.asList(CaptureActivity.class, PSAMCardActivity.class,
                MainBiominiActivity.class, NfcActivity.class, ContactCpuCardActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            ImageView icon = menu.getChildAt(i).findViewById(R.id.iv_icon);
            // The shadow reports which drawable resource the row's icon was created from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            menu.getChildAt(i).performClick();
            // getNextStartedActivity consumes the intent, so each row's click is checked on its
            // own.
            assertEquals(screens.get(i).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private SettingsActivity openSettings(MainActivity activity) {
        // Choosing the overflow settings item must start SettingsActivity, whose intent is then
        // used to build it.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Taps a preference in the settings list.
     */
    private static void tap(SettingsActivity settings, int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        ListView list = settings.getListView();
        // A click only counts when it goes through the list at the preference's adapter position,
        // so the matching item is looked up first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A key that has no preference in the shown list fails the test instead of doing nothing.
        throw new AssertionError("no preference " + settings.getString(key));
    }

    @Test
    public void enableSettingRebuildsMenu() {
        MainActivity activity = startMenu();
        SettingsActivity settings = openSettings(activity);
        // Tapping the PSAM enable switch turns it off, and the already-open menu loses that row.
        tap(settings, R.string.key_enable_psam);
        assertEquals(Arrays.asList("Barcode", "Fingerprint-biomini", "Nfc", "Contact-CPU"), titles(activity));
        // With contact CPU turned off and PSAM turned back on, the PSAM row returns to its place
        // and the contact CPU row is gone.
        tap(settings, R.string.key_enable_contact_cpu);
        tap(settings, R.string.key_enable_psam);
        assertEquals(Arrays.asList("Barcode", "PSAM", "Fingerprint-biomini", "Nfc"), titles(activity));
        // A baud rate stored for the PSAM reader leaves its entry alone.
        settings.getPreferenceManager().getSharedPreferences().edit()
                .putString(settings.getString(R.string.key_baudrate_psam), "9600").commit();
        // A new menu is built after the baud value is stored, and its rows must match the previous
        // list.
        assertEquals(Arrays.asList("Barcode", "PSAM", "Fingerprint-biomini", "Nfc"), titles(startMenu()));
    }

    @Test
    public void fingerprintPowerSettingDrivesMisc() {
        MainActivity activity = startMenu();
        SettingsActivity settings = openSettings(activity);
        // The clear drops calls made while the menu and settings started, so only this tap's calls
        // are counted.
        ShadowMisc.calls.clear();
        tap(settings, R.string.key_power_fingerprint);
        // Switching on calls USB mode 1 first and then finger enable 1.
        assertEquals(Arrays.asList("usb 1", "finger 1"), ShadowMisc.calls);
        assertEquals(true, ((SwitchPreference) settings.findPreference(settings.getString(R.string.key_power_fingerprint))).isChecked());
        tap(settings, R.string.key_power_fingerprint);
        // Switching off repeats the same order with 0.
        assertEquals(Arrays.asList("usb 1", "finger 1", "usb 0", "finger 0"), ShadowMisc.calls);
    }

    @Test
    public void settingsOpenAtTheFailedDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row pairs the int given to SettingsActivity.start with the device and baud keys
        // expected for it: 12 with PSAM, 13 with contact CPU.
        int[][] shown = {{12, R.string.key_device_psam, R.string.key_baudrate_psam},
                {13, R.string.key_device_contact_cpu, R.string.key_baudrate_contact_cpu}};
        for (int[] device : shown) {
            // Starting from a plain activity shows that the int alone chooses the category, with
            // no particular caller needed.
            SettingsActivity.start(activity, device[0]);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            assertNotNull(settings.findPreference(settings.getString(device[1])));
            assertNotNull(settings.findPreference(settings.getString(device[2])));
            // Only that reader's category shows.
            assertEquals(1, settings.getPreferenceScreen().getPreferenceCount());
        }
    }
}
