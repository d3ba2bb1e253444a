package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * MultiMessageDigest implements the MessageDigest API but contains multiple
 * instances of MessageDigests. On reset, if there are multiple instances, all
 * are reset. Updates are sent to all, a cloned MessageDigest can be returned if
 * available. Digest result is the result from the first MessageDigest.
 */
final class MultiMessageDigest extends MessageDigest implements Cloneable {
    private static String[] strings;

    static {
        // decode the obfuscated strings
        final String[] finalString = { "", "", "" };
        for (int n = 0; n < finalString.length; n++) {
            char[] chars = finalString[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 12;
                        break;
                }
                chars[i] ^= key;
            }
            finalString[n] = new String(chars).intern();
        }
        strings = finalString;
    }

    private final MessageDigest[] digests;

    /**
     * Construct a MultiMessageDigests
     * 
     * @param algorithm
     *            the name of the algorithm
     * @param digestCount
     *            number of digest to keep track of
     * @throws NoSuchAlgorithmException
     */
    private MultiMessageDigest(MessageDigest digest, int digestCount, String algorithm)
            throws NoSuchAlgorithmException {
        super(algorithm);
        digests = new MessageDigest[digestCount];
        digests[0] = digest;
        try {
            for (int i = 1; i < digestCount; i++) {
                if (ProviderSelector.useNamedProvider()) {
                    digests[i] = MessageDigest.getInstance(algorithm, strings[0]);
                } else {
                    digests[i] = MessageDigest.getInstance(algorithm);
                }
            }
        } catch (NoSuchProviderException ex) {
            throw new RuntimeException(strings[2] + algorithm + strings[1], ex);
        }
    }

    /**
     * Returns a MessageDigest for the algorithm, wrapped in a
     * MultiMessageDigest if it cannot be cloned.
     * 
     * @param algorithm
     *            the name of the algorithm
     * @param digestCount
     *            number of digest to keep track of
     * @throws NoSuchAlgorithmException
     */
    static MessageDigest create(String algorithm, int digestCount) throws NoSuchAlgorithmException {
        MessageDigest d;

        try {
            if (ProviderSelector.useNamedProvider()) {
                d = MessageDigest.getInstance(algorithm, strings[0]);
            } else {
                d = MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchProviderException ex) {
            throw new RuntimeException(strings[2] + algorithm + strings[1], ex);
        }

        try {
            d.clone();
            return d;
        }

        catch (CloneNotSupportedException ex) {
            return new MultiMessageDigest(d, digestCount, algorithm);
        }

    }

    private void checkState() {
        // nothing to do
    }

    @Override
    protected int engineGetDigestLength() {
        checkState();
        return digests[0].getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
        checkState();
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].update(input);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        checkState();
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].update(input, offset, len);
        }
    }

    @Override
    protected byte[] engineDigest() {
        checkState();
        byte[] rc = digests[0].digest();
        resetCopies();
        return rc;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        checkState();
        int rc = digests[0].digest(buf, offset, len);
        resetCopies();
        return rc;
    }

    private void resetCopies() {

        // Reset all the copies
        for (int i = 1; i < digests.length && digests[i] != null; i++) {
            digests[i].reset();
        }
    }

    @Override
    protected void engineReset() {
        checkState();
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].reset();
        }
    }

    @Override
    public Object clone() {
        checkState();
        for (int i = digests.length - 1; i >= 0; i--) {
            if (digests[i] != null) {
                MessageDigest m = digests[i];
                digests[i] = null;
                return (m);
            }
        }
        throw new InternalError();
    }
}
