package cn.com.garrovel.cardlib.contact.magnetic;

/**
 * Receives decoded track data from a swipe; a track that is absent or empty is passed as null.
 */
public interface MagneticCallback {
    /**
     * Successful callback.
     *
     * @param track1 first track data
     * @param track2 second track data
     * @param track3 third track data
     */
    void onSuccess(byte[] track1, byte[] track2, byte[] track3);

    /**
     * Failure callback.
     * @param errorInfo The reason for the error.
     */
    void onFailure(byte[] errorInfo);
}
