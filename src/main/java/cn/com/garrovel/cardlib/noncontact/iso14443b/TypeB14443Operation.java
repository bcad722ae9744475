/*
 * Declares the ISO 14443 Type B reader calls, finding a card and reading its information, each
 * answered through an Operation callback.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443b;

import cn.com.garrovel.cardlib.Operation;

public interface TypeB14443Operation extends Operation {


    /**
     * 寻typeB卡
     *
     * @param callback
     */
    public void findCardTypeB(Callback callback);

    /**
     * 获取卡信息
     *
     * @param callback
     */
    public void getVersionTypeB(Callback callback);
}
