/*
 * Provides static byte helpers for the reader's command frames: an XOR over a byte array, a hex
 * dump for display, and a check for characters that text settings must not contain.
 */
package com.evlalio.bluetooth;

public final class IDTechUtils {

    /*
     * Calculates the XOR value of given byte array. 
     */
    public static byte xor(byte[] src) {
        // Null or empty input skips every branch and returns 0.
        byte ret = (byte) 0x00;
        if (src != null) {
            int len = src.length;
            if (len < 2 && len > 0) {
                ret ^= src[0];
                return ret;
            }
            // The first pass seeds ret from bytes 0 and 1 and skips index 1, so the result is the
            // XOR of all bytes, e.g. {0x01,0x03,0x04} gives 0x02 then 0x06.
            for (int i = 0; i < len; i++) {
                if (i > 1)
                    ret ^= src[i];
                else
                    ret = (byte) (src[i] ^ src[++i]);
            }
        }
        return ret;
    }
    
    /*
     * Checks whether the text contains a restricted character.
     */
    public static boolean hasRestrictedCharacter(String msg) {
        // Null text counts as having no restricted character.
        if (msg != null)
            if (msg.contains("?") || msg.contains("E") || msg.contains("%") || msg.contains(";") || msg.contains("+"))
                return true;
        return false;
    }
    
    /*
     * Convert byte array into hex chars.
     */
    public static String byteToHexString(byte[] data) {
        // Null data throws NullPointerException here.
        int len = data.length;
        StringBuffer strb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            final String tmp = Integer.toHexString(data[i] & 0xff);
            // Pads single-digit values with a leading zero so each byte prints as two uppercase
            // hex digits plus a space, e.g. {0x0A,(byte)0xFF} gives "0A FF ".
            if (tmp.length() < 2) {
                strb.append(0);
            }
            strb.append(tmp.toUpperCase()).append(" ");
        }

        return strb.toString();
    }

}
