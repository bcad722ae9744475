/*
 * Computes an LRC by XORing every byte except the last; the caller compares the result with that
 * final byte.
 */
package cn.com.garrovel.cardlib.contact.magnetic;

public class MagneticUtils {
    /**
     * LRC校验
     *
     * @param data 需要计算校验值的数据
     * @return 计算得到的校验值
     */
    public static byte calculateLRC(byte[] data) {
        byte lrc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }
}
