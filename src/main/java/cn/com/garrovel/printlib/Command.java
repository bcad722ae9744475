package cn.com.garrovel.printlib;

/**
 * Raw byte sequences written to the printer; arrays are public and mutable, so callers must not
 * modify them.
 */
public class Command {

    /**
     * ESC 4mode. 0x02:out of paper.
     */
    public static byte[] COMMAND_CHECK_PAPER = {0x10, 0x04, 0x02};

    /**
     * ESC 4mode. 0x04:buffer status.
     */
    public static byte[] COMMAND_CHECK_PAPER2 = {0x10, 0x04, 0x04};

    /**
     * reset printer.
     */
    public static byte[] COMMAND_INIT = {0x1B, 0x40};

    /**
     * lite paper
     */
    public static byte[] COMMAND_FEED_PAPER = {0x1B, 0x64, -0x7D};

    /**
     * left
     */
    public static byte[] COMMAND_ALIGN_LEFT = {0x1B, 0x61, 0};

    /**
     * center
     */
    public static byte[] COMMAND_ALIGN_CENTER = {0x1B, 0x61, 1};

    /**
     * right
     */
    public static byte[] COMMAND_ALIGN_RIGHT = {0x1B, 0x61, 2};

    /**
     * new line
     */
    public static byte COMMAND_ENTER = 0x0A;
}
