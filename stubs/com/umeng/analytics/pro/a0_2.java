/*
 * Stand-in for a string helper that the first commit names by a generated name and no served
 * package holds under it: joins two strings.
 */
package com.umeng.analytics.pro;

public final class a0_2 {
    public static String b(String first, String second) {
        return first + second;
    }
}
