/*
 * Integer codes for print alignment, which PrintManager.setAlign turns into alignment commands.
 */
package cn.com.garrovel.printlib;

public class Align {
    /**
     * left
     */
    public static final int LEFT = 0;
    /**
     * center
     */
    public static final int CENTER = 1;
    /**
     * right
     */
    public static final int RIGHT = 2;
}
