/*
 * Holds the byte codes for nine baud rates, numbered 0x01 for 1200 bps up to 0x09 for 115200 bps
 * in order of speed. The codes are sequence numbers, not the rates themselves, so a bps value must
 * be mapped to its code by lookup.
 */
package cn.com.garrovel.cardlib.contact.magnetic;

public class Parameter {

    // 波特率个数代表含义
    /**
     * 波特率1200bps
     */
    public static final byte BAUDRATE_1200 = 0x01;

    /**
     * 波特率2400bps
     */
    public static final byte BAUDRATE_2400 = 0x02;

    /**
     * 波特率4800bps
     */
    public static final byte BAUDRATE_4800 = 0x03;

    /**
     * 波特率9600bps
     */
    public static final byte BAUDRATE_9600 = 0x04;

    /**
     * 波特率14400
     */
    public static final byte BAUDRATE_14400 = 0x05;

    /**
     * 波特率19200bps
     */
    public static final byte BAUDRATE_19200 = 0x06;

    /**
     * 波特率38400bps
     */
    public static final byte BAUDRATE_38400 = 0x07;

    /**
     * 波特率57600bps
     */
    public static final byte BAUDRATE_57600 = 0x08;

    /**
     * 波特率115200bps
     */
    public static final byte BAUDRATE_115200 = 0x09;
}
