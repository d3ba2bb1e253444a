/*
 * Wraps one unsigned integer for handshake encoding as big-endian magnitude bytes with a two-byte
 * length prefix. It is built from a BigInteger through toUnsignedBytes, read from a
 * HandshakeInput, or left empty. Both encode overloads write the same prefixed bytes.
 * getEncodedLength adds the two prefix bytes, or reports 0 when no value is held.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

final class BigValue extends HandshakeValue
{
    /**
     * Raw magnitude bytes; null only after the no-argument constructor, which makes
     * getEncodedLength return 0.
     */
    private byte[] value;
    private static String[] labels;
    
    // Removes the XOR mask from each entry of the label table.
    static {
        final String[] decoded = new String[3];
        final String[] encoded = { "", "", "" };
        for (int index = 0; index < encoded.length; ++index) {
            final char[] chars = encoded[index].toCharArray();
            int i = 0;
            do {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 21;
                        break;
                    }
                    case 1: {
                        key = 52;
                        break;
                    }
                    case 2: {
                        key = 49;
                        break;
                    }
                    case 3: {
                        key = 74;
                        break;
                    }
                    default: {
                        key = 50;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ key);
                ++i;
            } while (i < chars.length);
            decoded[index] = new String(chars).intern();
        }
        BigValue.labels = decoded;
    }
    
    @Override
    protected int getTag() {
        return 16;
    }
    
    public BigInteger toBigInteger() {
        // Signum 1 reads the bytes as a positive magnitude, so {0xFF} gives 255 rather than -1.
        return new BigInteger(1, this.value);
    }
    
    BigValue(final BigInteger bigInteger) {
        this.value = toUnsignedBytes(bigInteger);
    }
    
    BigValue() {
        this.value = null;
    }
    
    BigValue(final HandshakeInput handshakeInput) throws IOException {
        // readBytes16 consumes the two-byte length and then that many bytes.
        this.value = handshakeInput.readBytes16();
    }
    
    @Override
    protected int getEncodedLength() {
        if (this.value == null) {
            return 0;
        }
        // The 2 counts the length prefix, so 3 value bytes encode to 5 bytes.
        return 2 + this.value.length;
    }
    
    @Override
    protected void encode(final HandshakeOutput handshakeOutput) throws IOException {
        handshakeOutput.writeBytes16(this.value);
    }
    
    @Override
    protected void encode(final OutputBuffer outputBuffer) throws IOException {
        outputBuffer.writeBytes16(this.value);
    }
    
    @Override
    void print(final PrintStream printStream) throws IOException {
        printStream.println(BigValue.labels[1]);
        // The byte dump is printed only when the debug field is non-null and the named option is
        // on; the label line is always printed.
        if (debug != null && Debug.isOn(BigValue.labels[0])) {
            Debug.printBytes(printStream, BigValue.labels[2], this.value);
        }
    }
}
