package cn.com.garrovel.cardlib;

public class ProtocolType {

    /**
     * ISO/IEC 14443A，用于非接触式 M1，CPU 卡
     */
    public static final byte IS014443_A = 0x00;

    /**
     * ISO/IEC 14443B，用于非接触式 CPU 卡
     */
    public static final byte IS014443_B = 0x01;

    /**
     * ISO/IEC 15693，用于 M1 以外的非接触式卡（保留）
     */
    public static final byte IS015693 = 0x02;


}
