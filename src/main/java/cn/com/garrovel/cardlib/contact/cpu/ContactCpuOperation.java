package cn.com.garrovel.cardlib.contact.cpu;

import cn.com.garrovel.cardlib.Operation;

/**
 * Contact CPU card operations; each call reports its result through the given Callback rather than
 * a return value.
 */
public interface ContactCpuOperation extends Operation {

    /**
     * IC下电操作
     */
    void contactCpuPowerDown(Callback callback);

    /**
     * IC上电操作
     */
    void contactCpuPowerUp(Callback callback);


    /**
     * Contact CPU发送Apdu指令。
     * @param apdu apdu指令
     * @param callback 回调函数
     */
    void contactCpuSendApdu(byte[] apdu, Callback callback);

    /**
     * 获取接触式CPU模块版本
     *
     * @param callback 回调函数
     */
    void getContactCpuVersion(Callback callback);
}
