/*
 * Tracks a run of ByteBuffers, buffers[offset] to buffers[offset+count-1], paired with one target
 * buffer. It either gathers bytes from the run into the target or scatters a source buffer into
 * the run. The constructor's argument order chooses the direction, and init records each buffer's
 * position and limit. getBytesWritten and getBytesConsumed measure progress against those records.
 * restorePositions and restoreLimits put them back, and callers need restoreLimits after gather
 * because gather narrows the run's limits.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ByteBufferWindow {

    ByteBuffer target;
    ByteBuffer[] buffers;
    private int offset;
    private int count;
    private int startPosition;
    private int endLimit;
    private int[] startPositions;
    private int[] endLimits;
    private int totalRemaining = 0;
    private boolean gathering;

    ByteBufferWindow(ByteBuffer target, ByteBuffer[] buffers, int offset, int count) {
        // The flag must be set before init, because init's read-only checks depend on the
        // direction.
        gathering = false;
        init(target, buffers, offset, count);
    }

    ByteBufferWindow(ByteBuffer[] buffers, int offset, int count, ByteBuffer target) {
        gathering = true;
        init(target, buffers, offset, count);
    }

    private void init(ByteBuffer target, ByteBuffer[] buffers, int offset, int count) {
        if (target == null || buffers == null)
            throw new IllegalArgumentException(strings[1]);
        // Written this way so that offset + count is never computed and cannot overflow. With
        // length 4, offset 3 and count 2, 3 > 2 throws.
        if (offset < 0 || count < 0 || offset > (buffers.length - count))
            throw new IndexOutOfBoundsException();
        // The buffer written to must be writable: the target when gathering, the run's buffers
        // when scattering.
        if (gathering && target.isReadOnly())
            throw new ReadOnlyBufferException();

        startPosition = target.position();
        endLimit = target.limit();
        // Both arrays are sized to the whole array so that index i is used directly; slots outside
        // the run stay 0.
        startPositions = new int[buffers.length];
        endLimits = new int[buffers.length];

        for (int i = offset; i < (offset + count); i++) {
            if (buffers[i] == null)
                throw new IllegalArgumentException(strings[0] + i + strings[2]);
            if (!gathering && buffers[i].isReadOnly())
                throw new ReadOnlyBufferException();

            // Summed once here; getRemaining returns this snapshot, and later transfers do not
            // update it.
            totalRemaining += buffers[i].remaining();
            startPositions[i] = buffers[i].position();
            endLimits[i] = buffers[i].limit();
        }

        this.target = target;
        this.buffers = buffers;
        this.offset = offset;
        this.count = count;
    }

    void gather(int maxSize) {
        for (int i = offset; i < (offset + count) && maxSize > 0; i++) {
            int len = Math.min(buffers[i].remaining(), maxSize);
            // Narrowing the limit makes put copy exactly len bytes. With maxSize 10 and remaining
            // 6 then 8, the loop copies 6, then 4, then stops.
            buffers[i].limit(buffers[i].position() + len);
            // This throws BufferOverflowException if the target lacks room.
            target.put(buffers[i]);
            maxSize -= len;
        }
    }

    void scatter(ByteBuffer source) {
        int sourceRemaining = source.remaining();
        for (int i = offset; i < (offset + count) && sourceRemaining > 0; i++) {
            int len = Math.min(buffers[i].remaining(), sourceRemaining);
            // The source limit is narrowed the same way and is left at the end of the last chunk;
            // restoreLimits does not touch source.
            source.limit(source.position() + len);
            buffers[i].put(source);
            sourceRemaining -= len;
        }
        // With assertions enabled, the run must have had room for all of source.
        assert source.remaining() == 0;
    }

    int getRemaining() {
        return totalRemaining;
    }

    int getBytesWritten() {
        return target.position() - startPosition;
    }

    int getBytesConsumed() {
        int bytesConsumed = 0;
        for (int i = offset; i < (offset + count); i++)
            bytesConsumed += buffers[i].position() - startPositions[i];
        return bytesConsumed;
    }

    void restorePositions() {
        target.position(startPosition);
        for (int i = offset; i < (offset + count); i++)
            buffers[i].position(startPositions[i]);
    }

    void restoreLimits() {
        target.limit(endLimit);
        for (int i = offset; i < (offset + count); i++)
            buffers[i].limit(endLimits[i]);
    }

    /**
     * These are message texts for init's exceptions; entries 0 and 2 surround the index of a null
     * buffer.
     */
    private static String[] strings = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray())
    };

    // Decodes a string constant by XOR with a five-byte rolling key.
    private static String xorToString(char[] xored) {
        int i = 0;
        do {
            char c = xored[i];
            switch (i % 5) {
                case 0:
                    c ^= '+';
                break;
                case 1:
                    c ^= 'l';
                break;
                case 2:
                    c ^= '\016';
                break;
                case 3:
                    c ^= '\031';
                break;
                default:
                    c ^= '\034';
            }
            xored[i] = c;
            i++;
        } while (i < xored.length);
        return new String(xored).intern();
    }

}
