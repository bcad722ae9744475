/*
 * Declares the reader contract. Callback receives the raw reply bytes for each write, and
 * IDCardCallback receives the decoded IDCard, an error text or a timeout. initStart opens the
 * port, and it must come before readIDCard or write.
 */
package cn.com.garrovel.idcardlib;

public interface IDCardOperation {
    /**
     * 寻卡、选卡、读卡的回调
     */
    interface Callback {
        void onSuccess(byte[] data);

        void onFailure(byte[] data);

        void onTimeout();
    }

    interface IDCardCallback {
        void onSuccess(IDCard idCard);

        void onFailure(String msg);

        void onTimeout();
    }

    /**
     * 身份证读卡流程，会经过寻卡、选卡、读卡三次通信，此接口只返回最终读卡结果
     * 此方法调用一次，读一次卡
     */
    void readIDCard();

    /**
     * 自动读卡，默认不需调用，直接调用readIDCard()即可读卡。如果需要手动停止自动读卡，调用stopAutoReadIDCard()
     */
    void startAutoReadIDCard();

    /**
     * 停止自动读卡
     */
    void stopAutoReadIDCard();

    /**
     * 调用write()前必须先调用该方法
     */
    boolean initStart();

    /**
     * 通过串口发送命令，结果通过callback返回
     */
    void write(byte[] data, Callback callback);

    /**
     * Releases the port and ends auto-read.
     */
    void close();

}
