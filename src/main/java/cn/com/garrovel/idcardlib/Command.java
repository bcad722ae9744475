/*
 * Holds the fixed request frames that are written to the serial port byte for byte. IDCardManager
 * sends only the find, select and read frames, in that order, one per step of a card read.
 */
package cn.com.garrovel.idcardlib;

/**
 * Every frame starts with the same six bytes. The frames differ from the seventh byte on, and the
 * sleep and awake frames are one byte shorter than the others.
 */
public class Command {
    /**
     * 读取SAM ID命令
     */
    public static final byte[] COMMAND_READ_SAM_ID = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x12, (byte) 0xFF, (byte) 0xEE};

    /**
     * 寻卡（找卡，寻卡类型命令）
     */
    public static final byte[] COMMAND_FIND_CARD = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};

    /**
     * 选卡（读身份证信息命令中的选卡命令类型）
     */
    public static final byte[] COMMAND_SELECT_CARD = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};

    /**
     * 读卡（读身份证信息命令中的读卡命令类型）
     */
    public static final byte[] COMMAND_READ_CARD = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};

    /**
     * 休眠（休眠模块）
     */
    public static final byte[] COMMAND_SLEEP_DEVICE = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, 0x00, 0x02};

    /**
     * 唤醒（唤醒模块）
     */
    public static final byte[] COMMAND_AWAKE_DEVICE = new byte[]{(byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, 0x01, 0x03};
}
