package cn.com.garrovel.cardlib.contact.psam;

import cn.com.garrovel.cardlib.Operation;

/**
 * PSAM card operations; each call reports its outcome asynchronously through the Callback.
 */
public interface PsamOperation extends Operation {

    /**
     * PSAM卡下电操作
     */
    void psamPowerDown(Callback callback);

    /**
     * PSAM上电操作
     */
    void psamPowerUp(Callback callback);


    /**
     * Psam发送Apdu指令。
     * @param apdu apdu指令
     * @param callback 回调函数
     */
    void psamSendApdu(byte[] apdu, Callback callback);

    /**
     * 获取Psam模块版本
     *
     * @param callback 回调函数
     */
    void getPsamVersion(Callback callback);
}
