/*
 * Formats byte arrays as spaced upper-case hex. Masking each byte with 0xff keeps a negative byte
 * as two digits, so (byte) 0xF5 prints "F5" and not a sign-extended value.
 */
package cn.renrador.utils;

public class StringUtil {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. "AA 93 0D".
     */
    public static String byte2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
