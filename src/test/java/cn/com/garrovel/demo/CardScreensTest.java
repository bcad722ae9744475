/*
 * Runs the PSAM and contact CPU screens against a card reader module on a pty. The device
 * preferences point both screens at that pty. The module's answer is chosen by the low nibble of
 * the command byte at index 4 of each request. useScreen clicks version, power-up and send in
 * order, waits for each field to fill, and then checks the three recorded request frames. A final
 * test points the screens at a missing device and follows them into their settings.
 */
package cn.com.garrovel.demo;

import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.com.garrovel.PtyModule;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.demo.card.contact.ContactCpuCardActivity;
import cn.com.garrovel.demo.card.contact.PSAMCardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PSAM and contact CPU screens, with the card reader module played on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {
    /**
     * The ATR hex the module returns for power-up, which is expected verbatim in the received
     * field.
     */
    private static final String ATR = "3B6C000081";
    /**
     * The APDU response hex, which is expected verbatim in the received data field.
     */
    private static final String RESPONSE = "11223344556677889000";
    private PtyModule mModule;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        mModule = new PtyModule(request -> {
            // Each screen uses its own high nibble for this byte (0x9_ for PSAM, 0x8_ for contact
            // CPU), so only the low nibble picks the reply: 0x0F for version, 0x00 for power-up,
            // anything else for an APDU.
            switch (request[4] & 0x0F) {
                case 0x0F:
                    // The reply echoes the request's command byte, and the first argument passed
                    // is 1.
                    return PtyModule.cardFrame(1, request[4], "GARROVEL V1.0".getBytes());
                case 0x00:
                    return PtyModule.cardFrame(1, request[4], Utils.hexString2ByteArray(ATR));
                default:
                    return PtyModule.cardFrame(1, request[4], Utils.hexString2ByteArray(RESPONSE));
            }
        });
        // This is the app's default preference file, which the screens read their device paths
        // from.
        mPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("cn.com.garrovel.demo_preferences", 0);
        setDevices(mModule.path());
    }

    private void setDevices(String path) {
        // commit() writes synchronously, so the path is in place before the activity reads it
        // during setup.
        mPreferences.edit().putString("device_psam", path).putString("device_contact_cpu", path).commit();
    }

    @After
    public void tearDown() throws Exception {
        mModule.close();
    }

    @Test
    public void psamScreenTalksToTheModule() {
        useScreen(PSAMCardActivity.class, 0x9F, 0x90, 0x9A);
    }

    @Test
    public void contactCpuScreenTalksToTheModule() {
        useScreen(ContactCpuCardActivity.class, 0x8F, 0x80, 0x8A);
    }

    private void useScreen(Class<? extends BaseActivity> screen, int version, int powerUp, int apdu) {
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(screen).setup();
        BaseActivity activity = controller.get();
        EditText versionField = ((TextInputLayout) activity.findViewById(R.id.til_version)).getEditText();
        activity.findViewById(R.id.btn_get_version).performClick();
        // PtyModule.await keeps the test from asserting until the screen's asynchronous reply
        // handling has filled the field.
        PtyModule.await(() -> versionField.length() > 0);
        // The module sends "GARROVEL V1.0", and this field is expected to hold " V1.0", leading
        // space included.
        assertEquals(" V1.0", versionField.getText().toString());

        EditText physical = activity.findViewById(R.id.et_recv_physical);
        activity.findViewById(R.id.btn_power_up).performClick();
        PtyModule.await(() -> physical.length() > 0);
        assertEquals(ATR, physical.getText().toString());

        ((TextInputLayout) activity.findViewById(R.id.til_data)).getEditText().setText(" 0084000008 ");
        // The typed APDU has spaces around it, and the frame check below expects only 0084000008
        // to reach the module.
        EditText received = activity.findViewById(R.id.et_recv_data);
        activity.findViewById(R.id.btn_send).performClick();
        PtyModule.await(() -> received.length() > 0);
        assertEquals(RESPONSE, received.getText().toString());

        // Exactly three frames are expected, one for each click, and none are sent on screen
        // start.
        assertEquals(3, mModule.requests.size());
        assertEquals(version, mModule.requests.get(0)[4] & 0xFF);
        assertEquals(powerUp, mModule.requests.get(1)[4] & 0xFF);
        byte[] apduFrame = mModule.requests.get(2);
        assertEquals(apdu, apduFrame[4] & 0xFF);
        // Bytes 5 up to but excluding the last byte carry the APDU, after the command byte at
        // index 4.
        assertEquals("0084000008", Utils.byteArray2HexString(Arrays.copyOfRange(apduFrame, 5, apduFrame.length - 1)));
        assertTrue(((TextView) activity.findViewById(R.id.tv_msg)).getText().toString().contains("Get Version Success: V1.0"));
        controller.destroy();
    }

    @Test
    public void portThatWontOpenLeadsToItsSettings() {
        // A device path that cannot be opened makes each screen fail on start.
        setDevices("/dev/no-such-tty");
        Object[][] screens = {{PSAMCardActivity.class, R.string.key_device_psam},
                {ContactCpuCardActivity.class, R.string.key_device_contact_cpu}};
        for (Object[] screen : screens) {
            ActivityController<? extends BaseActivity> controller =
                    Robolectric.buildActivity((Class<? extends BaseActivity>) screen[0]).setup();
            BaseActivity activity = controller.get();
            // The screen finishes itself, shows the open-error toast and starts SettingsActivity.
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.serial_port_open_error), ShadowToast.getTextOfLatestToast());
            // The intent the failing screen started is used to build the settings, so its extras
            // decide what shows.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            assertNotNull(settings.findPreference(settings.getString((Integer) screen[1])));
            // Only one category is left on the preference screen, and it holds this reader's
            // device key.
            assertEquals(1, settings.getPreferenceScreen().getPreferenceCount());
            controller.destroy();
        }
    }
}
