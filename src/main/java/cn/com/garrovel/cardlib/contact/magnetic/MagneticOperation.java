package cn.com.garrovel.cardlib.contact.magnetic;

import cn.com.garrovel.cardlib.Operation;

/**
 * Commands for the magnetic module; each result is delivered asynchronously through the Callback.
 */
public interface MagneticOperation extends Operation {
    /**
     * 读取模块版本号。
     *
     * @param callback 回调函数
     */
    void getVersionMagnetic(Callback callback);

    /**
     * 设置参数。
     *
     * @param parameter 参数值
     * @param callback  回调函数
     */
    void setParameter(byte parameter, Callback callback);

    /**
     * 读取模块复位信息。
     *
     * @param callback 回调函数
     */
    void reset(Callback callback);
}
