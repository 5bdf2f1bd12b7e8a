/*
 * Turns little-endian byte runs into ints, masking each byte to 0..255 before shifting so sign
 * bits do not spread.
 */
package com.syvolio.earwish.tools;

/**
 * Little-endian integers, as the device writes them.
 */
public class ConvertUtil {

    /**
     * Reads the whole array, lowest byte first (up to four bytes).
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        // Walks from the last byte so that it ends up highest: {0x34, 0x12} gives 0x1234.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads four bytes from offset, lowest byte first.
     */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
    }
}
