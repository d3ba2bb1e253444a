/*
 * Wraps a byte array so it can serve as a value in equality checks, hashing and printing. The
 * array comes either from a RandomBytes built on the given SecureRandom, or, when isRandom is
 * false, is empty. The byte[] constructor keeps the caller's array itself, so later changes to
 * that array show through. copyBytes hands out clones.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteArrayWrapper {

    private byte[] bytes;

    private static String separator;

    static {
        // Static initialisation fills the element separator once; toString places it between
        // numbers.
        separator = xorToString("".toCharArray());
    }

    ByteArrayWrapper(boolean isRandom, SecureRandom sr) {
        if (isRandom) {
            RandomBytes rb = new RandomBytes(sr);
            bytes = rb.bytes;
        } else {
            bytes = new byte[0];
        }
    }

    ByteArrayWrapper(byte[] b) {
        bytes = b;
    }

    int length() {
        return bytes.length;
    }

    byte[] copyBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        int len = bytes.length;
        // The capacity is only a starting size; StringBuffer grows past it when the numbers and
        // separators need more room.
        StringBuffer sb = new StringBuffer(10 + 2 * len);
        sb.append("{");
        for (int i = 0; i < len; i++) {
            // Masking prints each byte unsigned, 0 to 255; for bytes {-1, 2} this yields "{255",
            // the separator, then "2}".
            sb.append(0xFF & bytes[i]);
            if (i != len - 1)
                sb.append(separator);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < bytes.length; i++)
            h += bytes[i];
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ByteArrayWrapper))
            return false;

        // Compares against a clone of the other wrapper's bytes rather than its array directly.
        byte[] objBytes = ((ByteArrayWrapper) obj).copyBytes();
        if (objBytes.length != bytes.length)
            return false;

        for (int i = 0; i < bytes.length; i++)
            if (objBytes[i] != bytes[i])
                return false;
        return true;
    }

    // Decodes a string constant by XOR with a five-byte rolling key.
    private static String xorToString(char[] xored) {
        int i = 0;
        do {
            char c = xored[i];
            switch (i % 5) {
                case 0:
                    c ^= 'r';
                break;
                case 1:
                    c ^= 'e';
                break;
                case 2:
                    c ^= ')';
                break;
                case 3:
                    c ^= 'X';
                break;
                default:
                    c ^= 'X';
            }
            xored[i] = c;
            i++;
        } while (i < xored.length);
        // Interning makes every decode of the same content return one shared String.
        return new String(xored).intern();
    }

}
