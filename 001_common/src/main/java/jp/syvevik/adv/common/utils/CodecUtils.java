package jp.syvevik.adv.common.utils;

/**
 * Encoding helpers.
 */
public final class CodecUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CodecUtils() {
    }

    /**
     * The byte as two lowercase hex characters.
     */
    public static char[] encodeHex(byte b) {
        // The mask removes sign extension: for byte -1, (b >> 4) is -1, masked to 15, so the
        // result is "ff".
        return new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] };
    }
}
