/*
 * Opens the BioMini fingerprint screen, checks that it reports a reader, captures once and checks
 * the image and message.
 */
package cn.com.garrovel.demo;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.garrovel.demo.fingerprint.biomini.suprema.samples.MainBiominiActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainBiominiActivityTest {
    @Test
    public void captureShowsTheImage() {
        MainBiominiActivity activity = Robolectric.buildActivity(MainBiominiActivity.class).setup().get();
        TextView messages = activity.findViewById(R.id.tv_msg);
        // The reader must be found during setup, before any click.
        assertTrue(messages.getText().toString().contains("BioMini reader found"));
        activity.findViewById(R.id.btn_capture).performClick();
        ImageView image = activity.findViewById(R.id.iv_fingerprint);
        // The captured bitmap is 320 wide, which matches the "320x480" in the success message.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(messages.getText().toString().contains("Capture Success:320x480"));
    }
}
