package app.common;

/**
 * Checks on raw byte payloads, such as the body of a network response.
 */
public final class BytesUtil {

    private BytesUtil() {}

    /**
     * @return true when the array holds at least one byte
     */
    public static boolean isValid(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }
}
