package com.pelsavik.android;

import java.util.regex.Pattern;

public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Matches an opening, closing or self-closing shortcode tag such as [gallery ids="1,2"],
     * [caption], [/caption] or [audio src="x.mp3" /]. Shortcode names are lowercase and start
     * with a letter, so bracketed numbers like "[1]" and capitalised text like "[Nota]" are left
     * alone.
     */
    private static final Pattern SHORT_CODE = Pattern.compile("\\[/?[a-z][a-z0-9_-]*(\\s[^\\[\\]]*)?/?\\]");

    /**
     * Two uppercase hex digits per byte, no separators: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Removes shortcode tags and keeps the text between them:
     * "[caption id=\"5\"]A photo[/caption] here" gives "A photo here". Null gives null.
     */
    public static String stripShortCodes(String text) {
        if (text == null) {
            return null;
        }
        return SHORT_CODE.matcher(text).replaceAll("");
    }
}
