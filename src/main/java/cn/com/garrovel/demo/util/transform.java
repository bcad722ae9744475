package cn.com.garrovel.demo.util;

import android.nfc.NdefRecord;

import cn.com.garrovel.baselib.util.Utils;

public class transform {
    /**
     * The tag id read as a number in reverse byte order, the first byte lowest.
     */
    public static long getReversed(byte[] bytes) {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xff);
        }
        return result;
    }

    /**
     * Lower-case hex of bytes, two digits a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        return Utils.byteArray2HexString(bytes).toLowerCase();
    }

    /**
     * An NFC Forum well-known text record of text, in the default locale's language.
     */
    public static NdefRecord createTextRecord(String text) {
        return NdefRecord.createTextRecord(null, text);
    }
}
