/*
 * Static helpers for hex and byte-array conversion, frame check bytes, integer packing and DES in
 * ECB mode without padding. Hex text becomes bytes one nibble at a time through toByte, and bytes
 * become text through a 16-entry digit table. Arrays grow by copying into new ones through
 * mergerArrays and are cut by subArrays, which is how SerialPortManager gathers incoming chunks.
 * bccCheck and getBcc use the same XOR starting at index 1. No method keeps any state.
 */
package cn.com.garrovel.baselib.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;


public class Utils {

    public static final String PRE_HEX = "0x";
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * An odd-length string gets a leading zero, and then each pair of chars makes one byte. For
     * example, "ABC" becomes "0ABC" and gives {0x0A, 0xBC}. An empty string gives an empty array,
     * and a non-hex char throws RuntimeException.
     */
    public static byte[] hexString2ByteArray(String hexString) {
        hexString = fillZeroPreIfOddNumber(hexString);
        int byteCount = hexString.length();
        byte[] byteArray = new byte[byteCount / 2];
        byte hightByte, lowByte;
        for (int i = 0; i < byteCount; i += 2) {
            // The cast to byte wraps values above 0x7F to negative numbers. For example, "FF"
            // gives 0xF0 | 0x0F, which is -1.
            hightByte = (byte) (toByte(hexString.charAt(i)) << 4);
            lowByte = (byte) toByte(hexString.charAt(i + 1));
            byteArray[i / 2] = (byte) (hightByte | lowByte);
        }
        return byteArray;
    }

    public static String byteArray2HexString(byte[] byteArray) {
        return byteArray2HexString(byteArray, false, false);
    }

    /**
     * Throws IndexOutOfBoundsException when start plus length runs past the source array.
     */
    public static byte[] subArrays(byte[] bytes, int start, int length) {
        byte[] datas_tmp = new byte[length];
        System.arraycopy(bytes, start, datas_tmp, 0, length);
        return datas_tmp;
    }

    /**
     * Each byte is cast straight to char, so a negative byte maps into U+FF80 to U+FFFF, not to a
     * Latin-1 char.
     */
    public static String byteToASCIIString(byte[] bytes) {
        int length = bytes.length;
        String result = "";

        for (int i = 0; i < length; ++i) {
            result = result + (char) bytes[i];
        }

        return result;
    }

    public static String byteArray2HexString(byte[] byteArray, boolean hasPreHex, boolean withSpace) {
        return byteArray2HexString(byteArray, hasPreHex, withSpace, 0, byteArray.length);
    }

    /**
     * Spaces go only between bytes, and the prefix goes before every byte. For example, {0x1F,
     * 0xA0} with both flags set gives "0x1F 0xA0". Masking with 0x0F after the shift drops the
     * sign-extended bits.
     */
    public static String byteArray2HexString(byte[] byteArray, boolean hasPreHex, boolean withSpace, int start, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        byte tmpByte;
        for (int i = start; i < start + length; i++) {
            tmpByte = byteArray[i];
            if (i != start && withSpace) {
                stringBuilder.append(" ");
            }
            if (hasPreHex) {
                stringBuilder.append(PRE_HEX);
            }
            stringBuilder.append(HEX_DIGITS[(tmpByte >>> 4) & 0x0F]);
            stringBuilder.append(HEX_DIGITS[tmpByte & 0X0F]);
        }
        return stringBuilder.toString();
    }

    private static int toByte(char c) {
        byte b;
        if (c >= '0' && c <= '9') {
            b = (byte) (c - '0');
        } else if (c >= 'A' && c <= 'F') {
            b = (byte) (c - 'A' + 10);
        } else if (c >= 'a' && c <= 'f') {
            b = (byte) (c - 'a' + 10);
        } else {
            throw new RuntimeException("Invalid hex char '" + c + "'");
        }
        return b;
    }

    private static String fillZeroPreIfOddNumber(String string) {
        if (string.length() % 2 != 0) {
            string = "0" + string;
        }
        return string;
    }

    // Frame must start with 0x40, carry its length in bytes 1-2 and end with the XOR of the bytes between.
    public static boolean bccCheck(byte[] dataBuff) {
        boolean ret = false;
        if (dataBuff[0] != 64) {
            return false;
        }
        // The length in bytes 1 and 2 is big-endian and must equal the index of the last byte. For
        // example, a 6-byte frame needs len 5, and the XOR of bytes 1 to 4 must match byte 5. An
        // array shorter than three bytes throws.
        int len = ((dataBuff[1] & 0xff) << 8) | (dataBuff[2] & 0xff);
        if (len != (dataBuff.length - 1)) {
            return false;
        }
        byte b = 0;
        for (int i = 1; i < len; i++) {
            b = (byte) (dataBuff[i] ^ b);
        }
        if (b == dataBuff[len]) {
            ret = true;
        }

        return ret;
    }

    /**
     * XORs from index 1 to the end, leaving out the header byte. Run over a frame without its
     * final byte, it gives the value bccCheck expects there.
     */
    public static byte getBcc(byte[] mBuff) {
        byte bcc = 0x00;
        for (int i = 1; i < mBuff.length; i++)
            bcc = (byte) (mBuff[i] ^ bcc);
        return bcc;
    }

    public static byte[] mergerArrays(byte[] src, byte[] add) {
        byte[] ret = new byte[src.length + add.length];
        System.arraycopy(src, 0, ret, 0, src.length);
        System.arraycopy(add, 0, ret, src.length, add.length);
        return ret;
    }

    public static byte[] mergerArrays(byte[] src, byte add) {
        byte[] ret = new byte[src.length + 1];
        System.arraycopy(src, 0, ret, 0, src.length);
        ret[src.length] = add;
        return ret;
    }

    /**
     * Returns the same array when the length already matches and a truncated copy when it is
     * longer. A shorter input is copied to the front of a new array whose tail stays zero, so
     * {1,2} at length 4 gives {1,2,0,0}.
     */
    public static byte[] fillDataMakeLength(byte[] datas, int length) {
        if (datas.length == length) {
            return datas;
        }
        byte[] ret = new byte[length];
        if (datas.length > length) {
            System.arraycopy(datas, 0, ret, 0, ret.length);
        } else {
            for (int i = 0; i < datas.length; i++) {
                if (i < datas.length) {
                    ret[i] = datas[i];
                } else {
                    ret[i] = (byte) 0x00;
                }
            }
        }
        return ret;
    }

    /**
     * Keeps only the low 16 bits, big-endian. For example, 300 gives {0x01, 0x2C}.
     */
    public static byte[] intToByteArrays(int num) {
        byte[] result = new byte[2];
        result[1] = (byte) (num & 0xff);
        result[0] = (byte) ((num >> 8) & 0xff);
        return result;
    }

    /**
     * Writes all 32 bits little-endian. For example, 300 gives {0x2C, 0x01, 0, 0}.
     */
    public static byte[] intToLBytesArrays(int num) {
        byte[] result = new byte[4];
        result[0] = (byte) (num & 0xff);
        result[1] = (byte) ((num >> 8) & 0xff);
        result[2] = (byte) ((num >> 16) & 0xff);
        result[3] = (byte) ((num >> 24) & 0xff);
        return result;
    }

    /**
     * Reads four little-endian bytes from the highest down, adding 256 to each negative byte to
     * get its unsigned value. For example, {0x2C, 0x01, 0, 0} gives 1*256 + 44 = 300. Arrays
     * shorter than four bytes throw.
     */
    public static int bytesToInt(byte[] bytes) {
        int addr = 0;
        if (bytes[3] < 0) {
            addr += 256;
        }
        addr = (addr + bytes[3]) * 256;
        if (bytes[2] < 0) {
            addr += 256;
        }
        addr = (addr + bytes[2]) * 256;
        if (bytes[1] < 0) {
            addr += 256;
        }
        addr = (addr + bytes[1]) * 256;
        if (bytes[0] < 0) {
            addr += 256;
        }
        addr = addr + bytes[0];

        return addr;
    }

    /**
     * DESKeySpec needs at least 8 key bytes and throws otherwise. Because of NoPadding, src must
     * be a multiple of 8 bytes long or doFinal throws. A new key and cipher are built on each
     * call.
     */
    public static byte[] desEncrypt(byte[] src, byte[] key) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
        return cipher.doFinal(src);
    }

    public static byte[] desDecrypt(byte[] src, byte[] key) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
        return cipher.doFinal(src);
    }


    /**
     * Wraps the raw key bytes directly in SecretKeySpec. Any failure is printed and gives null
     * instead of an exception, so callers must check the result.
     */
    public static byte[] encryptMode(byte[] keybyte, byte[] src) {
        try {
            SecretKey deskey = new SecretKeySpec(keybyte, "DES");
            Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            return c1.doFinal(src);
        } catch (java.security.NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (java.lang.Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }


    /**
     * Works like encryptMode in reverse and also returns null on any failure. It first prints the
     * input, decoded with the default charset, to standard output.
     */
    public static byte[] decryptMode(byte[] keybyte, byte[] src) {
        try {
            SecretKey deskey = new SecretKeySpec(keybyte, "DES");
            Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");
            c1.init(Cipher.DECRYPT_MODE, deskey);
            System.out.println("beofre deco:" + new String(src));
            return c1.doFinal(src);
        } catch (java.security.NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (java.lang.Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }
}
