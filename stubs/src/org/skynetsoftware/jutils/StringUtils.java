// Working replacement of org.skynetsoftware.jutils' StringUtils, written from its callers.
package org.skynetsoftware.jutils;

import java.security.MessageDigest;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Not null and not blank; with rejectNullText also not the text "null" (what org.json gives for a JSON null). */
    public static boolean isStringValid(String s, boolean rejectNullText) {
        return s != null && !s.trim().isEmpty() && !(rejectNullText && "null".equalsIgnoreCase(s.trim()));
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** MD5 of the UTF-8 bytes as lower-case hex. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Trims the URL and encodes its spaces; null stays null. */
    public static String sanitizeUrl(String url) {
        return url == null ? null : url.trim().replace(" ", "%20");
    }
}
