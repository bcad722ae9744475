/*
 * Declares a reader channel: initStart reports readiness as a boolean, write sends a frame and
 * answers through Callback, and close ends the channel.
 */
package cn.com.garrovel.cardlib;

public interface Operation {
    /**
     * 初始化
     */
    boolean initStart();

    /**
     * 写操作
     */
    void write(byte[] data, Callback callback);

    /**
     * 关闭
     */
    void close();

    interface Callback {
        //超时
        void onTimeout();

        //成功
        void onSuccess(byte[] result);

        //失败
        void onFailure(byte[] result);

    }

}
