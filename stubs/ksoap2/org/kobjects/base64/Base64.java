// Stand-in for kobjects' Base64 (shipped with ksoap2), written for this project: hands on to java.util.Base64.
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(String string) {
        return java.util.Base64.getMimeDecoder().decode(string);
    }
}
