/*
 * Maps a network-type string to WEP, WPA or NO_PASSWORD, treating null as no password.
 */
package cn.com.garrovel.demo.barcode.wifi;

enum NetworkType {
    WEP,
    WPA,
    NO_PASSWORD;

    static NetworkType forIntentValue(String networkTypeString) {
        if (networkTypeString == null) return NO_PASSWORD;

        // Matching is exact and case-sensitive: "WPA2" folds into WPA, and any unlisted value
        // throws IllegalArgumentException.
        switch (networkTypeString) {
            case "WPA":
            case "WPA2":
                return WPA;
            case "WEP":
                return WEP;
            case "nopass":
                return NO_PASSWORD;
            default:
                throw new IllegalArgumentException(networkTypeString);
        }
    }
}
