package cn.com.garrovel.cardlib.noncontact.iso14443a;

import cn.com.garrovel.cardlib.Operation;

/**
 * ISO 14443 Type A contactless card operations, with results delivered through the Callback.
 */
public interface TypeA14443Operation extends Operation {
    /**
     * 寻Type A 14443类型射频卡
     */
    void findCardTypeA(Callback callback);

    /**
     * 获取Type A 14443模块版本
     *
     * @param callback 回调函数
     */
    void getVersionTypeA(Callback callback);

}
