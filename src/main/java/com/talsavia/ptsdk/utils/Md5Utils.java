/*
 * Computes MD5 digests of files and strings and renders them as uppercase hexadecimal. checkMd5
 * hashes a file through fileMd5 and compares the result with an expected digest, ignoring case.
 * bytesToHex and toHex give the same text through different bit handling.
 */
package com.talsavia.ptsdk.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String fileMd5(String filePath) {
        String value = null;
        FileInputStream in = null;
        // The file is hashed in 8 KB chunks, so its size does not bound memory use.
        byte[] buffer = new byte[8192];
        int len = 0;
        try {
            in = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            value = bytesToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String bytesToHex(byte[] bytes) {
        StringBuffer hexValue = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift drops sign extension: byte 0xA5 is -91, yet it still yields
            // 'A' and then '5'.
            hexValue.append(hexDigits[(bytes[i] & 0xF0) >>> 4]);
            hexValue.append(hexDigits[bytes[i] & 0xF]);
        }
        return hexValue.toString();
    }

    public static boolean checkMd5(String code, String filepath) {

        // A null argument, or a file that could not be hashed, gives false instead of an
        // exception.
        if (code == null || filepath == null) {
            return false;
        }
        Log.i("BootReceiver", "MD5check  IS >  " + code.toLowerCase() + "     uri = " + filepath);


        String current = fileMd5(filepath);

        Log.i("BootReceiver", "MD5check >  " + code.toLowerCase() + "   " + current + "  uri = " + filepath.toLowerCase());

        if (current != null) {
            // Both sides are lowercased, so an expected digest written in either case matches the
            // uppercase output.
            return code.toLowerCase().equals(current.toLowerCase());
        }
        return false;
    }


    public static String md5(String str) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text is hashed as that
            // charset encodes it.
            md.update(str.getBytes());
            digest = md.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static String toHex(byte[] bytes) {
        char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };

        char[] chars = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // bi holds the byte as 0 to 255, so a 16-byte digest becomes 32 characters.
            int bi = 0xff & b;
            int t = bi >>> 4;
            chars[index++] = HEX_DIGITS[t & 0xf];
            chars[index++] = HEX_DIGITS[bi & 0xf];
        }
        return new String(chars);
    }
}
