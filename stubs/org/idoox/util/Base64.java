/*
 * Stand-in for the host server's Base64 utility, handed on to java.util.Base64.
 */
package org.idoox.util;

public class Base64 {

    /**
     * With wrap, the output is broken into MIME lines.
     */
    public static byte[] encode(byte[] data, boolean wrap) {
        return (wrap ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
