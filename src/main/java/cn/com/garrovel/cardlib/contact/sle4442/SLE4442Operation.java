package cn.com.garrovel.cardlib.contact.sle4442;

import cn.com.garrovel.cardlib.Operation;

/**
 * SLE4442 memory card operations; each result is delivered through the Callback.
 */
public interface SLE4442Operation extends Operation {
    /**
     * 检测4442卡是否插入卡座
     */
    void checkCard(Callback callback);

    /**
     * 4442卡的上电复位操作
     */
    void powerUp(Callback callback);

    /**
     * 4442卡的下电操作
     */
    void powerDown(Callback callback);

    /**
     * 获取IC模块版本
     *
     * @param callback 回调函数
     */
    void getICVersion(Callback callback);

    /**
     * 连续读取SLE4442卡数据
     *
     * @param addr     读取4442卡的起始地址
     * @param len      读取数据长度
     * @param callback 回调函数
     */
    void readICData(byte addr, byte[] len, Callback callback);

    /**
     * 写SLE4442卡数据
     * @param addr  起始地址
     * @param len  写入数据长度
     * @param data  待写入数据
     */
    void writeICData(byte addr, byte[] len, byte[] data, Callback callback);

    /**
     * 读4442拷贝保护密码
     */
    void readKey(Callback callback);

    /**
     * 验证4442拷贝保护密码
     * @param key 密钥
     */
    void checkICKey(byte[] key, Callback callback);

    /**
     * 修改4442拷贝保护密码
     * @param key 密钥
     */
    void modifyICKey(byte[] key, Callback callback);

    /**
     * 读取4442卡密码错误次数
     */
    void readKeyCount(Callback callback);

}
