package cn.com.garrovel.demo.util;

import cn.com.garrovel.baselib.util.Utils;

public class HexDump {
    /**
     * Upper-case hex of bytes, the bytes apart by a space.
     */
    public static String dumpHex(byte[] bytes) {
        return Utils.byteArray2HexString(bytes, false, true);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return Utils.hexString2ByteArray(hex);
    }
}
