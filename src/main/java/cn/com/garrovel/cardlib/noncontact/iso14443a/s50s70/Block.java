/*
 * Names Mifare block indices as byte constants, each equal to its own suffix, so B_0 through B_15
 * are the values 0 to 15.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70;

/**
 * The iso14443a card block
 *
 * @see {@link Sector}, {@link MifareOperation#readCard(byte, byte, byte, byte, byte[], Operation.Callback)}
 */
public class Block {
    /**
     * Being bytes, these fit the block parameter of the MifareOperation calls directly, with no
     * cast.
     */
    public static final byte B_0 = 0;
    public static final byte B_1 = 1;
    public static final byte B_2 = 2;
    public static final byte B_3 = 3;
    public static final byte B_4 = 4;
    public static final byte B_5 = 5;
    public static final byte B_6 = 6;
    public static final byte B_7 = 7;
    public static final byte B_8 = 8;
    public static final byte B_9 = 9;
    public static final byte B_10 = 10;
    public static final byte B_11 = 11;
    public static final byte B_12 = 12;
    public static final byte B_13 = 13;
    public static final byte B_14 = 14;
    public static final byte B_15 = 15;
}
