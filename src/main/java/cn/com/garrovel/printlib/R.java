package cn.com.garrovel.printlib;

/**
 * Wrapper class for the resources of this library.
 */
public final class R {

    private R() {
    }

    /**
     * Wrapper class for string resources.
     */
    public static final class string {

        private string() {
        }

        public static final int app_name = 2131689516;
    }


}
