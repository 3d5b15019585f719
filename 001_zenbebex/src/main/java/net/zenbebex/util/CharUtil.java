/*
 * Character test accepting only the ASCII digits '0' through '9', codes 48 to 57.
 */
package net.zenbebex.util;

public final class CharUtil {

    private CharUtil() {}

    public static boolean isNumber(char c) {
        return (47 < c) && (c < 58);
    }
}
