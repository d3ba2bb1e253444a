/*
 * Carries out Diffie-Hellman key agreement through the JCA. A constructor fixes the group: a
 * built-in default pair, the alternate pair, or a prime and generator from the caller.
 * generateKeys must run before computeSharedSecret, because it stores the private key that the
 * agreement is initialised with, along with the public value Y that getPublicValue returns. Each
 * lookup goes to the provider named in strings[1] when ProviderSelector.useNamedProvider() says
 * so, and to the default JCA search otherwise. Security exceptions come back wrapped in
 * RuntimeException, and provider names are printed when debugging is on.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyExchange {

    private BigInteger prime;
    private BigInteger generator;
    private PrivateKey privateKey;
    private BigInteger publicValue;
    private DHParameterSpec paramSpec;
    private SecureRandom random;

    private static final Debug debug;

    static final BigInteger DEFAULT_PRIME, DEFAULT_GENERATOR;
    static final BigInteger PRIME_3, PRIME_4, PRIME_5, PRIME_6;
    static final BigInteger ALT_PRIME, ALT_GENERATOR;
    static final BigInteger PRIME_7;

    /**
     * This must come before the static block, since static initialisers run in text order and the
     * block reads these entries.
     */
    private static String[] strings = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars(""))
    };

    static {
        debug = Debug.getInstance(xorToString(xorToChars("")));

        // Each constant is parsed as a base-16 string; a malformed entry would fail class
        // initialisation with NumberFormatException.
        DEFAULT_PRIME = new BigInteger(strings[18], 16);
        DEFAULT_GENERATOR = new BigInteger(strings[17], 16);
        PRIME_3 = new BigInteger(strings[16], 16);
        PRIME_4 = new BigInteger(strings[15], 16);
        PRIME_5 = new BigInteger(strings[14], 16);
        PRIME_6 = new BigInteger(strings[13], 16);
        ALT_PRIME = new BigInteger(strings[12], 16);
        ALT_GENERATOR = new BigInteger(strings[11], 16);
        PRIME_7 = new BigInteger(strings[10], 16);
    }

    DhKeyExchange(boolean alt) {
        if (alt) {
            prime = ALT_PRIME;
            generator = ALT_GENERATOR;
        } else {
            prime = DEFAULT_PRIME;
            generator = DEFAULT_GENERATOR;
        }

    }

    DhKeyExchange(BigInteger prime, BigInteger generator) {
        this.prime = prime;
        this.generator = generator;
    }

    BigInteger getPrime() {
        return prime;
    }

    BigInteger getGenerator() {
        return generator;
    }

    void generateKeys(SecureRandom random, int privateValueLength) {
        try {
            // Any length other than 512 becomes the prime's bit length; for a 2048-bit prime, 1024
            // becomes 2048. This value is the private-value size in bits passed to
            // DHParameterSpec.
            if (privateValueLength != 512) {
                privateValueLength = prime.bitLength();
            }
            DHParameterSpec dhParamSpec = new DHParameterSpec(
                    prime,
                    generator,
                    privateValueLength);
            KeyPairGenerator keyPairGen = null;
            if (ProviderSelector.useNamedProvider()) {
                keyPairGen = KeyPairGenerator.getInstance(strings[5], strings[1]);
            } else {
                keyPairGen = KeyPairGenerator.getInstance(strings[5]);
            }
            if ((debug != null) && (Debug.isOn(strings[6]))) {
                System.out.println(strings[8] + keyPairGen.getProvider());
            }
            // Initialising with the spec makes the generator use this instance's prime and
            // generator rather than provider defaults.
            keyPairGen.initialize(dhParamSpec);
            if ((debug != null) && (Debug.isOn(strings[6]))) {
                System.out.println(strings[9] + keyPairGen.getProvider());
            }
            KeyPair keyPair = keyPairGen.generateKeyPair();
            privateKey = keyPair.getPrivate();
            PublicKey keyYPub = keyPair.getPublic();
            // The public key's class depends on the provider. When it is not a DHPublicKey, a
            // KeyFactory converts it to a DHPublicKeySpec to reach Y.
            if (keyYPub instanceof DHPublicKey) {
                publicValue = ((DHPublicKey) keyYPub).getY();
            } else {
                KeyFactory kf = null;
                if (ProviderSelector.useNamedProvider()) {
                    kf = KeyFactory.getInstance(strings[5], strings[1]);
                } else {
                    // In default mode, using the generator's own provider ensures the factory
                    // accepts the key that provider produced.
                    kf = KeyFactory.getInstance(strings[5], keyPairGen.getProvider());
                }
                if ((debug != null) && (Debug.isOn(strings[6]))) {
                    System.out.println(strings[2] + kf.getProvider());
                }
                DHPublicKeySpec keySpec = kf.getKeySpec(keyYPub, DHPublicKeySpec.class);
                publicValue = keySpec.getY();
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[7], e);
        }
    }

    BigInteger getPublicValue() {
        return publicValue;
    }

    byte[] computeSharedSecret(BigInteger Ys) {

        try {
            KeyFactory kf = null;
            if (ProviderSelector.useNamedProvider()) {
                kf = KeyFactory.getInstance(strings[5], strings[1]);
            } else {
                kf = KeyFactory.getInstance(strings[5]);
            }
            if ((debug != null) && (Debug.isOn(strings[6]))) {
                System.out.println(strings[2] + kf.getProvider());
            }

            // The peer's value Ys is paired with this instance's prime and generator, so the peer
            // must use the same group.
            DHPublicKeySpec keySpecY = new DHPublicKeySpec(
                    Ys,
                    prime,
                    generator);
            PublicKey publicKeyY = kf.generatePublic(keySpecY);
            KeyAgreement keyAgreement = null;
            if (ProviderSelector.useNamedProvider()) {
                keyAgreement = KeyAgreement.getInstance(strings[5], strings[1]);
            } else {
                keyAgreement = KeyAgreement.getInstance(strings[5]);
            }

            if ((debug != null) && (Debug.isOn(strings[6]))) {
                System.out.println(strings[3] + keyAgreement.getProvider());
            }
            // This uses the key stored by generateKeys; before that call privateKey is null.
            keyAgreement.init(privateKey);
            if ((debug != null) && (Debug.isOn(strings[6]))) {
                System.out.println(strings[0] + keyAgreement.getProvider());
            }
            // lastPhase is true because two-party Diffie-Hellman needs one phase. A new
            // KeyAgreement is made on each call, so calls share no agreement state.
            keyAgreement.doPhase(publicKeyY, true);
            return keyAgreement.generateSecret();

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[4], e);
        }
    }

    // First decoding step: single-character strings get their only char flipped.
    private static char[] xorToChars(String s) {
        char[] xored = s.toCharArray();

        // Only a one-character string is changed here; longer strings pass through to xorToString
        // as they are.
        if (xored.length < 2) {
            xored[0] ^= '-';
        }

        return xored;
    }

    // Second decoding step: XOR every char with a five-byte rolling key.
    private static String xorToString(char[] xored) {
        // Unlike ByteArrayWrapper's decoder, this loop tests the length before reading each
        // character.
        for (int i = 0; i < xored.length; i++) {
            char c = xored[i];
            switch (i % 5) {
                case 0:
                    c ^= '\u0011';
                break;
                case 1:
                    c ^= '[';
                break;
                case 2:
                    c ^= 'C';
                break;
                case 3:
                    c ^= '/';
                break;
                default:
                    c ^= '-';
            }
            xored[i] = c;
        }
        return new String(xored).intern();
    }
}
