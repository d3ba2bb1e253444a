/*
 * Reads TLS records from a stream into its own buffer, where bytes 0 to 4 hold the record header
 * and the body starts at offset 5. readRecord fills the header and then the body; the first record
 * after a reset may instead be an SSLv2 client hello, which is passed to the sink raw and
 * rewritten in place as a v3 handshake record. Callers can then decrypt the body and verify its
 * MAC, both of which shrink count. Bytes read through the stream methods advance pos; flushOutput
 * hands the span from flushedPos to pos to the sink, while consume skips bytes without handing
 * them over. appendFrom merges another record's unread bytes into this one.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements Record {
    /**
     * Receives every byte span passed to deliver; it must be set before any flush or SSLv2 hello,
     * since deliver calls it unconditionally.
     */
    private RecordSink sink;
    /**
     * Start of bytes already read but not yet handed to the sink; reads and resets keep it between
     * 5 and pos.
     */
    private int flushedPos;
    /**
     * False means the next record goes through the SSLv2 hello check; clearStarted reopens that
     * check.
     */
    boolean started;
    /**
     * Set by close; readRecord then returns without reading.
     */
    private boolean closed;
    private boolean ready;
    private ProtocolVersion version;
    private static final byte[] EMPTY;
    static final Debug debug;
    /**
     * Messages and debug-option names, looked up by index in exceptions, debug checks and
     * contentTypeName.
     */
    private static String[] strings = {
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
            decodeChars(decodeString("")) };

    static {
        debug = Debug.getInstance(decodeChars(decodeString("")));
        EMPTY = new byte[] {};
    }
    
    InputRecord() {
        // Starts with a buffer of fixed size; readRecordBody, appendFrom and convertToV3Hello
        // replace it with a larger one when a record needs more room.
        super(new byte[16665]);
        this.setVersion(ProtocolVersion.DEFAULT);
        final int headerLength = 5;
        // pos and count both at the header end means an empty body.
        this.pos = headerLength;
        this.count = headerLength;
        this.flushedPos = this.count;
    }
    
    void setVersion(final ProtocolVersion version) {
        this.version = version;
    }
    
    ProtocolVersion getVersion() {
        return this.version;
    }
    
    void clearStarted() {
        this.started = false;
    }
    
    boolean isReady() {
        return this.ready;
    }
    
    void setReady(final boolean ready) {
        this.ready = ready;
    }
    
    byte getRecordType() {
        return this.buf[0];
    }
    
    void setSink(final RecordSink sink) {
        this.sink = sink;
    }
    
    RecordSink getSink() {
        return this.sink;
    }
    
    boolean verifyTag(final MacFunction macFunction) {
        // The MAC sits at the end of the body, so it is computed over the body bytes before it.
        final int macLength = macFunction.macLength();
        if (macLength == 0) {
            return true;
        }
        final int macOffset = this.count - macLength;
        // A body shorter than the MAC cannot hold one and fails verification.
        if (macOffset < 5) {
            return false;
        }
        // Example: count 105 and a 20-byte MAC give macOffset 85, so the MAC covers the 80 body
        // bytes at offsets 5 to 84 and is compared with offsets 85 to 104.
        final byte[] mac = macFunction.compute(this.getRecordType(), this.buf, 5, macOffset - 5);
        if (macLength != mac.length) {
            throw new RuntimeException(InputRecord.strings[18]);
        }
        int difference = 0;
        // Every byte is compared and the differences ORed together, so the loop does not stop at
        // the first mismatch.
        for (int i = 0; i < macLength; ++i) {
            difference |= this.buf[macOffset + i] ^ mac[i];
        }
        if (difference != 0) {
            return false;
        }
        // On success the MAC is trimmed off, leaving count at 85 in the example.
        this.count -= macLength;
        return true;
    }
    
    void decryptRecord(final BlockCipher blockCipher) throws BadPaddingException {
        // Decrypts the body in place; count becomes the header length plus the length decrypt
        // returns.
        this.count = 5 + blockCipher.decrypt(this.buf, 5, this.count - 5);
    }
    
    void consume(final int length) {
        if (length > 0) {
            // pos and flushedPos move together, so the skipped bytes are never handed to the sink
            // by flushOutput.
            final int newPos = this.pos + length;
            this.pos = newPos;
            this.flushedPos = newPos;
        }
    }
    
    void flushOutput() {
        // Only bytes read since the last flush or consume are pending.
        final int pending = this.pos - this.flushedPos;
        if (pending > 0) {
            this.deliver(this.buf, this.flushedPos, pending);
            this.flushedPos = this.pos;
        }
    }
    
    private void deliver(final byte[] data, final int offset, final int length) {
        if (InputRecord.debug != null && Debug.isOn(InputRecord.strings[9])) {
            // The hex dump goes to System.out; a failure while building it is ignored so that
            // delivery still happens.
            try {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(InputRecord.strings[11] + length);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(InputRecord.strings[10]));
            }
            catch (IOException ex) {}
        }
        this.sink.accept(data, offset, length);
    }
    
    void appendFrom(final InputRecord inputRecord) throws IOException {
        // Pending bytes go to the sink first, because the compaction below moves pos and
        // flushedPos.
        this.flushOutput();
        // Moves unread bytes down to the header end; for example, pos 8 and count 20 move 12 bytes
        // to offsets 5 to 16 and leave count at 17.
        if (this.pos > 5) {
            final int remaining = this.count - this.pos;
            if (remaining != 0) {
                System.arraycopy(this.buf, this.pos, this.buf, 5, remaining);
            }
            final int headerLength = 5;
            this.pos = headerLength;
            this.flushedPos = headerLength;
            this.count = 5 + remaining;
        }
        // available() is the other record's count minus its pos, so only its unread bytes are
        // copied.
        final int newCount = inputRecord.available() + this.count;
        if (this.buf.length < newCount) {
            final byte[] newBuf = new byte[newCount];
            System.arraycopy(this.buf, 0, newBuf, 0, this.count);
            this.buf = newBuf;
        }
        System.arraycopy(inputRecord.buf, inputRecord.pos, this.buf, this.count, newCount - this.count);
        this.count = newCount;
        // The other record's unflushed offset, which is zero or below once its bytes are read, is
        // carried over to this record's flushedPos.
        final int flushedOffset = inputRecord.flushedPos - inputRecord.pos;
        if (this.pos == 5) {
            this.flushedPos += flushedOffset;
            // Marks the other record as fully read.
            inputRecord.pos = inputRecord.count;
            return;
        }
        // Reached only when pos started below the header end, such as 0 after close.
        throw new SSLProtocolException(InputRecord.strings[19]);
    }
    
    @Override
    public void close() {
        this.ready = false;
        this.closed = true;
        this.mark = 0;
        this.pos = 0;
        this.count = 0;
    }
    
    private static int readFully(final InputStream inputStream, final byte[] buffer, final int offset, final int length) throws IOException {
        int total = 0;
        while (total < length) {
            // A negative result from read is returned unchanged and discards the bytes counted so
            // far, so callers see -1 or -2 rather than a short count.
            final int read = inputStream.read(buffer, offset + total, length - total);
            if (read < 0) {
                return read;
            }
            if (InputRecord.debug != null && Debug.isOn(InputRecord.strings[21])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    final ByteBuffer chunk = ByteBuffer.wrap(buffer, offset + total, read);
                    System.out.println(InputRecord.strings[22] + chunk.remaining());
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(chunk, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(InputRecord.strings[10]));
                }
                catch (IOException ex) {}
            }
            total += read;
        }
        // Equals length whenever no negative result was seen.
        return total;
    }
    
    void readRecord(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        if (this.closed) {
            return;
        }
        final int headerRead = readFully(inputStream, this.buf, 0, 5);
        if (headerRead == -1) {
            throw new EOFException(InputRecord.strings[5]);
        }
        // -2 from the stream is reported as an SSLException caused by BufferUnderflowException,
        // separate from end of stream.
        if (headerRead == -2) {
            throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
        }
        // With readFully's contract, this catches any other negative result.
        if (headerRead != 5) {
            throw new SSLProtocolException(InputRecord.strings[20] + headerRead);
        }
        final int headerLength = 5;
        this.pos = headerLength;
        this.flushedPos = headerLength;
        if (!this.started) {
            this.started = true;
            // Content types 20..23 mark a v3 record; anything else is taken as an SSLv2 hello.
            if (this.buf[0] >= 20 && this.buf[0] <= 23) {
                this.readRecordBody(inputStream, outputStream);
            }
            else {
                this.readV2Hello(inputStream, outputStream);
            }
        }
        else {
            this.readRecordBody(inputStream, outputStream);
        }
    }
    
    private void readRecordBody(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        // Bytes 1 and 2 of the header hold the record version.
        final ProtocolVersion recordVersion = ProtocolVersion.valueOf(this.buf[1], this.buf[2]);
        if (recordVersion.value < ProtocolVersion.MIN.value || recordVersion.major > ProtocolVersion.MAX.major) {
            throw new SSLException(InputRecord.strings[0] + recordVersion);
        }
        // Bytes 3 and 4 are the big-endian body length; for example 0x40 0x00 gives 16384. The
        // masks keep the value between 0 and 65535, so only the upper bound can fail.
        this.count = ((this.buf[3] & 0xFF) << 8) + (this.buf[4] & 0xFF);
        if (this.count < 0 || this.count > 32767) {
            throw new SSLProtocolException(InputRecord.strings[6] + this.count + InputRecord.strings[1] + this.buf.length);
        }
        if (this.count > this.buf.length - 5) {
            // A larger buffer keeps the five header bytes and holds exactly this body.
            final byte[] newBuf = new byte[this.count + 5];
            System.arraycopy(this.buf, 0, newBuf, 0, 5);
            this.buf = newBuf;
        }
        final int bodyRead = readFully(inputStream, this.buf, 5, this.count);
        if (bodyRead != this.count) {
            final SSLException ex = new SSLException(InputRecord.strings[5]);
            if (bodyRead < this.count) {
                throw (SSLException)ex.initCause(new BufferUnderflowException());
            }
            throw ex;
        }
        else {
            // count now includes the header, so it points just past the body.
            this.count += 5;
            if (InputRecord.debug != null && Debug.isOn(InputRecord.strings[7])) {
                // Only adds a debug note for oversized records; it does not reject them.
                if (this.count < 0 || this.count > 16660) {
                    System.out.println(Thread.currentThread().getName() + InputRecord.strings[2] + InputRecord.strings[8] + this.count);
                }
                System.out.println(Thread.currentThread().getName() + InputRecord.strings[3] + recordVersion + " " + contentTypeName(this.getRecordType()) + InputRecord.strings[4] + this.available());
            }
        }
    }
    
    private void readV2Hello(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        // An SSLv2 client hello has the top bit of byte 0 set and message type 1 in byte 2.
        if ((this.buf[0] & 0x80) != 0x0 && this.buf[2] == 1) {
            // Bytes 3 and 4 hold the client's version; a plain SSL 2.0 hello gets an empty write
            // and flush, then is refused.
            if (ProtocolVersion.valueOf(this.buf[3], this.buf[4]) == ProtocolVersion.SSL20) {
                try {
                    outputStream.write(InputRecord.EMPTY);
                    outputStream.flush();
                }
                catch (Exception ex) {}
                throw new SSLException(InputRecord.strings[16]);
            }
            final int lengthHigh = 0x7F & this.buf[0];
            // The two-byte v2 length also counts the three header bytes already read.
            final int helloLength = (lengthHigh << 8) + (this.buf[1] & 0xFF) - 3;
            // Six bytes are the minimum for the three two-byte length fields.
            if (helloLength < 6) {
                throw new SSLProtocolException(InputRecord.strings[13]);
            }
            final byte[] hello = new byte[helloLength];
            final int helloRead = readFully(inputStream, hello, 0, helloLength);
            if (helloRead == -1) {
                throw new EOFException(InputRecord.strings[5]);
            }
            if (helloRead == -2) {
                throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
            }
            if (helloRead != helloLength) {
                throw new SSLProtocolException(InputRecord.strings[13]);
            }
            // The sink gets the raw v2 bytes, message type and version followed by the rest of the
            // hello, before the buffer is rewritten.
            this.deliver(this.buf, 2, 3);
            this.deliver(hello, 0, helloLength);
            this.convertToV3Hello(hello);
            // The converted record was built in place and is not pending, so flushOutput will not
            // hand it to the sink again.
            this.flushedPos = this.count;
            if (InputRecord.debug != null && Debug.isOn(InputRecord.strings[7])) {
                System.out.println(Thread.currentThread().getName() + InputRecord.strings[17] + contentTypeName(this.getRecordType()) + InputRecord.strings[14] + this.available());
            }
        }
        else {
            // Top bit set with message type 4 is refused with the same message as any other
            // non-hello header.
            if ((this.buf[0] & 0x80) != 0x0 && this.buf[2] == 4) {
                throw new SSLException(InputRecord.strings[12]);
            }
            for (int i = 0; i < InputRecord.EMPTY.length; ++i) {
                if (this.buf[i] != InputRecord.EMPTY[i]) {
                    throw new SSLException(InputRecord.strings[15]);
                }
            }
            throw new SSLException(InputRecord.strings[12]);
        }
    }
    
    // Rewrites the buffer as a v3 handshake record holding a client hello built from the v2 hello body.
    private void convertToV3Hello(final byte[] hello) throws SSLException {
        if (hello.length < 6) {
            throw new SSLProtocolException(InputRecord.strings[13]);
        }
        // Header becomes handshake type 22 with the client's v2 version; the handshake starts at
        // offset 5 with type 1 and its length at offsets 6 to 8.
        this.buf[0] = 22;
        this.buf[1] = this.buf[3];
        this.buf[2] = this.buf[4];
        this.buf[5] = 1;
        // The client version repeats at offsets 9 and 10, so the random starts at offset 11.
        this.buf[9] = this.buf[1];
        this.buf[10] = this.buf[2];
        this.count = 11;
        // The v2 body starts with three two-byte lengths for cipher specs, session id and
        // challenge, followed by those fields in that order.
        final int cipherSpecLength = ((hello[0] & 0xFF) << 8) + (hello[1] & 0xFF);
        final int sessionIdLength = ((hello[2] & 0xFF) << 8) + (hello[3] & 0xFF);
        final int challengeLength = ((hello[4] & 0xFF) << 8) + (hello[5] & 0xFF);
        // The session id must fit a one-byte length in the v3 hello.
        if (6 + cipherSpecLength + sessionIdLength + challengeLength > hello.length || sessionIdLength > 255) {
            throw new SSLProtocolException(InputRecord.strings[13]);
        }
        // Worst case: 32-byte random, session id with its length byte, two bytes per three-byte
        // spec plus a two-byte length, and two compression bytes.
        final int needed = this.count + 32 + 1 + sessionIdLength + 2 + cipherSpecLength / 3 * 2 + 2;
        if (needed > this.buf.length) {
            final byte[] newBuf = new byte[needed];
            System.arraycopy(this.buf, 0, newBuf, 0, this.count);
            this.buf = newBuf;
        }
        int offset = 6 + cipherSpecLength + sessionIdLength;
        // The challenge becomes the 32-byte random, left-padded with zeros or cut to its last 32 bytes.
        if (challengeLength < 32) {
            // Example: a 16-byte challenge is preceded by 16 zero bytes.
            for (int j = 0; j < 32 - challengeLength; ++j) {
                this.buf[this.count++] = 0;
            }
            System.arraycopy(hello, offset, this.buf, this.count, challengeLength);
            this.count += challengeLength;
        }
        else {
            System.arraycopy(hello, offset + (challengeLength - 32), this.buf, this.count, 32);
            this.count += 32;
        }
        // Offsets step back from the challenge to the session id and then to the cipher specs.
        offset -= sessionIdLength;
        this.buf[this.count++] = (byte)sessionIdLength;
        System.arraycopy(hello, offset, this.buf, this.count, sessionIdLength);
        this.count += sessionIdLength;
        offset -= cipherSpecLength;
        // Only three-byte cipher specs with a zero first byte are kept, as two-byte suites.
        int suitePos = this.count + 2;
        // Example: 9 spec bytes give three specs and at most 6 suite bytes.
        for (int j = 0; j + 2 < cipherSpecLength; j += 3) {
            if (hello[offset + j] == 0) {
                this.buf[suitePos++] = hello[offset + j + 1];
                this.buf[suitePos++] = hello[offset + j + 2];
            }
        }
        final int suitesLength = suitePos - (this.count + 2);
        this.buf[this.count++] = (byte)(suitesLength >>> 8);
        this.buf[this.count++] = (byte)suitesLength;
        this.count += suitesLength;
        // One compression method, null.
        this.buf[this.count++] = 1;
        this.buf[this.count++] = 0;
        // Record length excludes the five header bytes; the handshake length also excludes its own
        // four-byte header. Example: 9 spec bytes all kept, empty session id and a 16-byte
        // challenge end at count 54, giving record length 49 and handshake length 45.
        this.buf[3] = (byte)(this.count - 5 >>> 8);
        this.buf[4] = (byte)(this.count - 5);
        // The high byte of the three-byte handshake length is always written as 0.
        this.buf[6] = 0;
        this.buf[7] = (byte)(this.count - 5 - 4 >>> 8);
        this.buf[8] = (byte)(this.count - 5 - 4);
        // Reading restarts at the rewritten handshake message.
        this.pos = 5;
    }
    
    /**
     * Content types 20 to 23 have fixed names; any other value yields a prefix followed by the
     * number.
     */
    static String contentTypeName(final int type) {
        switch (type) {
            case 20: {
                return InputRecord.strings[23];
            }
            case 22: {
                return InputRecord.strings[24];
            }
            case 21: {
                return InputRecord.strings[26];
            }
            case 23: {
                return InputRecord.strings[27];
            }
            default: {
                return InputRecord.strings[25] + type;
            }
        }
    }
    
    boolean hasRoomFor(final int length, final MacFunction macFunction) {
        // True only when the body left after the MAC exceeds length and length is below 16384; for
        // example count 105 with a 20-byte MAC allows lengths up to 79.
        return this.count - 5 - macFunction.macLength() > length && length < 16384;
    }
    
    // Removes the XOR mask from an entry of the string table.
    private static String decodeChars(final char[] chars) {
        int i = 0;
        do {
            final int key;
            // The key cycles through five values by character position.
            switch (i % 5) {
                case 0: {
                    key = 48;
                    break;
                }
                case 1: {
                    key = 58;
                    break;
                }
                case 2: {
                    key = 111;
                    break;
                }
                case 3: {
                    key = 8;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
    }
    
    private static char[] decodeString(final String s) {
        final char[] chars = s.toCharArray();
        // A single-character input has its first char XORed with 0x52 before decodeChars runs;
        // longer inputs pass through unchanged.
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }
}
