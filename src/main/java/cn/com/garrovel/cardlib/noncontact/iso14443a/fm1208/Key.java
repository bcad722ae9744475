/*
 * Holds byte constants for FM1208 key handling: nested Type codes for key kinds and a six-byte
 * default key. Nothing here is computed; callers pass these values into FM1208Operation methods
 * such as writeKey, whose documentation points at Key.Type.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208;

public class Key {
    /**
     * Type is a non-static inner class, but its fields are compile-time constants, so they are
     * read as Key.Type.NAME without any Key instance, and each value is a single byte.
     */
    public class Type {
        /**
         * 修改密码密钥	97	5
         */
        public static final byte REINSTALL_PASSWORD_SECRET_KEY = 0x38;

        /**
         * 外部认证密钥	9A	5
         */
        public static final byte EXTERNAL_CERTIFICATION = 0x39;

        /**
         *
         * 口令	9B	5
         */
        public static final byte PASSWORD = 0x3A;

        /**
         * 解锁密码	9c	5
         */
        public static final byte UNLOCK_PASSWORD = 0x37;

        /**
         * 文件行保护密钥	9D	5
         */
        public static final byte FILE_LINE_PROTECTION = 0x36;

        /**
         * 内部认证密钥	8B	5
         */
        public static final byte TAC = 0x34;

        /**
         * 内认证密钥	30	5
         */
        public static final byte INTERNAL_AUTHENTICATION = 0x30;

        /**
         * 修改透支限额密钥	9F	5
         */
        public static final byte MODIFY_OVERDRAFT_LIMIT = 0x3C;

        /**
         * MULK密钥	9E	5
         */
        public static final byte MULK = 0x3D;

        /**
         * 消费密钥	9F	5
         */
        public static final byte CONSUMPTION = 0x3E;

        /**
         * 网上银行交易密钥（有些是9F）	9E	5
         */
        public static final byte NETWORK_BANK_TRANSFER = 0x3F;
    }

    /**
     * 默认密钥
     */
    public static final byte[] KEY_DEFAULT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
}
