/*
 * Names Mifare sector indices as byte constants for the sector parameter of MifareOperation calls.
 * Each constant equals its suffix, S_0 through S_39 giving 0 to 39, and no range check happens
 * here, so whether a sector exists on a given card is left to the code that talks to it.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70;

/**
 * The iso14443a card sector
 *
 * @see {@link Block}, {@link MifareOperation#readCard(byte, byte, byte, byte, byte[], Operation.Callback)}
 */
public class Sector {
    /**
     * Values start at zero, so S_n is sector n counted from 0; for example S_3 is the fourth
     * sector.
     */
    public static final byte S_0 = 0;
    public static final byte S_1 = 1;
    public static final byte S_2 = 2;
    public static final byte S_3 = 3;
    public static final byte S_4 = 4;
    public static final byte S_5 = 5;
    public static final byte S_6 = 6;
    public static final byte S_7 = 7;
    public static final byte S_8 = 8;
    public static final byte S_9 = 9;
    public static final byte S_10 = 10;
    public static final byte S_11 = 11;
    public static final byte S_12 = 12;
    public static final byte S_13 = 13;
    public static final byte S_14 = 14;
    public static final byte S_15 = 15;
    public static final byte S_16 = 16;
    public static final byte S_17 = 17;
    public static final byte S_18 = 18;
    public static final byte S_19 = 19;
    public static final byte S_20 = 20;
    public static final byte S_21 = 21;
    public static final byte S_22 = 22;
    public static final byte S_23 = 23;
    public static final byte S_24 = 24;
    public static final byte S_25 = 25;
    public static final byte S_26 = 26;
    public static final byte S_27 = 27;
    public static final byte S_28 = 28;
    public static final byte S_29 = 29;
    public static final byte S_30 = 30;
    public static final byte S_31 = 31;
    /**
     * The MifareOperation documentation speaks of sectors 0-15 or 0-31; the constants from here on
     * lie past that range.
     */
    public static final byte S_32 = 32;
    public static final byte S_33 = 33;
    public static final byte S_34 = 34;
    public static final byte S_35 = 35;
    public static final byte S_36 = 36;
    public static final byte S_37 = 37;
    public static final byte S_38 = 38;
    public static final byte S_39 = 39;
}
