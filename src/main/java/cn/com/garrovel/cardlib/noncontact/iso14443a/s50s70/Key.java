package cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70;

/**
 * Mifare compatible card A/B key about authentication；
 * see {@link MifareOperation#readCard(byte, byte, byte, byte, byte[], Operation.Callback)},
 * {@link MifareOperation#writeCard(byte, byte, byte, byte, byte[], byte[], Operation.Callback)}.
 * etc.
 */
public class Key {
    /**
     * Selector passed as blockType: 0x60 authenticates with key A and 0x61 with key B.
     */
    public class Type {
        /**
         * Authorization key A
         */
        public static final byte A = 0x60;// 96;

        /**
         * Authorization key B
         */
        public static final byte B = 0x61;// 97;
    }

    /**
     * default iso14443a key
     */
    public static final byte[] KEY_DEFAULT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
}
