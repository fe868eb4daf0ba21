package cn.galvilio.icdevicemanager.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ICCommon {

    /**
     * Upper-case hex, one space between bytes: {0x0A, 0xFF} gives "0A FF".
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * UTF-8 text up to the first zero byte; null for null.
     */
    public static String byteToString(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Swaps the two low bytes: 0x1234 gives 0x3412.
     */
    public static int ConvertShortEndian(int value) {
        return ((value & 0xff) << 8) | ((value >> 8) & 0xff);
    }

    public static int ConvertIntEndian(int value) {
        return Integer.reverseBytes(value);
    }

    public static String convertArrayToString(List<?> list) {
        return String.valueOf(list);
    }

    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The decimal number the text holds, or -1 when it holds none.
     */
    public static int convertInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
