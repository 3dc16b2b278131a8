/*
 * Decodes two big-endian bytes into a short and splits strings on whitespace runs.
 */
package com.talsavia.ptsdk.utils;

public class ParseUtils {

    public static short bytesToShort(byte[] src) {
        return  (short) (((0xff &src[0]) << 8 )|
                (0xff & src[1]));
    }

    public static String[] splitWhitespace(String s){
        return s.split("[\\s]+");
    }

}
