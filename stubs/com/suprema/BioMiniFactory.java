/*
 * Stand-in for the BioMini fingerprint reader's SDK (not served), with only the calls that
 * MainBiominiActivity makes: it finds one reader, whose capture gives a plain grey image of the
 * reader's 320x480 size.
 */
package com.suprema;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class BioMiniFactory {

    public BioMiniFactory(Context context) {
    }

    public int getDeviceCount() {
        return 1;
    }

    public Device getDevice(int index) {
        return new Device();
    }

    public interface CaptureResponder {
        void onCapture(Bitmap image);
    }

    public static class Device {
        public void captureSingle(CaptureResponder responder) {
            Bitmap image = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.GRAY);
            responder.onCapture(image);
        }
    }
}
