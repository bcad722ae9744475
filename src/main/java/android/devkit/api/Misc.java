/*
 * Gives static access to native calls in the DevKitApi library. Each boolean wrapper turns its
 * flag into 1 for true or 0 for false, calls a private native method and drops the int that native
 * call returns, so its caller gets no status. The four other native methods are public and return
 * their int result directly.
 */
package android.devkit.api;

public class Misc {
    static {
        System.loadLibrary("DevKitApi");
    }

    public static native int nativeReadMode();

    public static native int nativeUsbMode(int mode);

    public static native int nativeUsbModeA(int mode, String tag);

    public static native int nativePowerOnU20(int enable);

    private static native int nativePrinterEnable(int enale);

    /**
     * Same pattern as every wrapper below: true becomes 1 and false becomes 0, and the native
     * result is dropped.
     */
    public static void printerEnable(boolean enale) {
        if (enale) {
            nativePrinterEnable(1);
        } else
            nativePrinterEnable(0);
    }

    private static native int nativeScanRts(int enale);

    public static void scanRts(boolean enale) {
        if (enale) {
            nativeScanRts(1);
        } else
            nativeScanRts(0);
    }

    private static native int nativeScanTrig(int enale);

    public static void scanTrig(boolean enale) {
        if (enale) {
            nativeScanTrig(1);
        } else
            nativeScanTrig(0);
    }

    private static native int nativeScanEnable(int power);

    public static void scanEnable(boolean power) {
        if (power) {
            nativeScanEnable(1);
        } else
            nativeScanEnable(0);
    }

    private static native int nativecCashboxEnable(int enable);

    public static void cashBoxEnable(boolean enable) {
        if (enable) {
            nativecCashboxEnable(1);
        } else
            nativecCashboxEnable(0);
    }

    private static native int nativeIDCardEnable(int enable);

    public static void idcardEnable(boolean enable) {
        if (enable) {
            nativeIDCardEnable(1);
        } else
            nativeIDCardEnable(0);
    }

    private static native int nativeUhfEnable(int enable);

    public static void uhfEnable(boolean enable) {
        if (enable) {
            nativeUhfEnable(1);
        } else
            nativeUhfEnable(0);
    }

    private static native int nativeSmartcardEnable(int enable);

    public static void smartcardEnable(boolean enable) {
        if (enable) {
            nativeSmartcardEnable(1);
        } else
            nativeSmartcardEnable(0);
    }

    private static native int nativeFingerEnable(int enable);

    public static void fingerEnable(boolean enable) {
        if (enable) {
            nativeFingerEnable(1);
        } else
            nativeFingerEnable(0);
    }
}
