/*
 * Shared UTF-8 charset plus small string conversions and checks, including a ten-character
 * phone-number format test.
 */
package net.zenbebex.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StringUtil {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private StringUtil() {}

    public static final String toBase64Str(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static boolean isNullOrEmpty(String str) {
        return (null == str) || str.isEmpty();
    }

    /**
     * Needs a non-null string, since length() throws on null, and checking length first keeps
     * indexes 0 to 9 in range. For example, "0912345678" passes, while "0212345678" fails at the
     * second character.
     */
    public static boolean isPhoneNo(String str) {
        if (10 != str.length()) {
            return false;
        }

        char[] phoneChars = str.toCharArray();
        if ('0' != phoneChars[0]) {
            return false;
        }

        char secondChar = phoneChars[1];
        if (('3' != secondChar)
                && ('5' != secondChar)
                && ('7' != secondChar)
                && ('8' != secondChar)
                && ('9' != secondChar)) {
            return false;
        }

        for (int i = 2; i < 10; i++) {
            if (!CharUtil.isNumber(phoneChars[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prints false, because "09000000 0" has ten characters and a valid prefix but its space fails
     * the digit loop.
     */
    public static void main(String[] args) {
        System.out.println(isPhoneNo("09000000 0"));
    }
}
