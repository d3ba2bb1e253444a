/*
 * Keeps a registry of SSL/TLS cipher suites that is filled once by the static block near the end
 * of the class, keyed both by 16-bit id and by name. Each suite combines a key exchange, a bulk
 * cipher and a MAC chosen from its name suffix, and gets a usable flag from those parts and the
 * FIPS setting. Lookups go through forName, which only finds usable suites, and forId, which also
 * finds disabled and id-only entries and makes an unregistered entry for unknown ids. Bulk ciphers
 * can be probed once at runtime, with the result cached, through isUsable.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a single SSL CipherSuite.
 */

final class CipherSuite implements Comparable, CipherConstants {

     /**
      * Read once when the class is initialized, so every constructor call sees the same value;
      * forName instead asks ProviderSelector again on each failure.
      */
     private final static boolean fipsEnabled = ProviderSelector.isFips();


    final static int defaultLevel = 1;
    final static int maxLevel = 300;
    
    final static boolean secureDefault = false;

    /**
     * Every registered suite goes in by id, including disabled ones and id-only entries; the name
     * map gets only suites whose usable flag is true, so a name lookup can never return a disabled
     * suite.
     */
    private final static Map suitesById = new HashMap();
    private final static Map suitesByName = new HashMap();


    /**
     * name of this cipher suite.
     */
    final String name;

    /**
     * ID of this suite.
     */
    final int id;

    /**
     * priority of the suite; higher sorts first.
     */
    final int priority;
    
    /**
     * Null for id-only entries built by the two-argument constructor.
     */
    final KeyExchange keyExchange;

    final BulkCipher bulkCipher;

    final MacAlgorithm macAlgorithm;

    /**
     * Copied from the bulk cipher so protocol checks need not reach into it.
     */
    final boolean isAead;


    // is this suite *currently* available
    final boolean usable;


    /**
     * Set last in the static registry, after id 0x0000 has been registered, so forId returns that
     * registered, disabled entry rather than a new one.
     */
    static final CipherSuite nullSuite;

    /**
     * Entries are used by index: 9, 10 and 12 are the name suffixes that pick the MAC, 0 and 1
     * build the duplicate-id message, 2 and 3 frame unknown-id names, 4 and 6 drive the name
     * prefix rewrite, and 5, 7, 8 and 11 build error messages. It is declared before the registry
     * block, so it is filled before any constructor reads it.
     */
    private static String[] stringTable = new String[]{
            // 0
            decodeChars(decodeString("")),
            // 1
            decodeChars(decodeString("")),
            // 2
            decodeChars(decodeString("")),
            // 3
            decodeChars(decodeString("")),
            // 4
            decodeChars(decodeString("")),
            // 5
            decodeChars(decodeString("")),
            // 6
            decodeChars(decodeString("")),
            // 7
            decodeChars(decodeString("")),
            // 8
            decodeChars(decodeString("")),
            // 9
            decodeChars(decodeString("")),
            // 10
            decodeChars(decodeString("")),
            // 11
            decodeChars(decodeString("")),
            // 12
            decodeChars(decodeString("")),
    };

    /**
     * The first matching suffix wins, checked in the order 9, 10, 12; a name matching none of them
     * throws, which aborts class initialization if it happens during registration.
     */
    private CipherSuite(String name, int id, int priority,
            KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled,
            boolean fipsApproved) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.isAead = bulkCipher.isAead;
        if (name.endsWith(stringTable[9])) {
            macAlgorithm = MAC_SHA1;
        } else if (name.endsWith(stringTable[10])) {
            macAlgorithm = MAC_SHA256;
        } else if (name.endsWith(stringTable[12])) {
            macAlgorithm = MAC_MD5;
        } else {
            throw new IllegalArgumentException(stringTable[11] + name);
        }

        // A suite is usable only if it is enabled, its key exchange is authenticated and its bulk
        // cipher is marked available; the non-short-circuit & gives the same result as && for
        // booleans.
        boolean usableFlag = enabled
                & keyExchange.authenticated & bulkCipher.available;

        // In FIPS mode a suite registered with fipsApproved false becomes unusable, for example id
        // 0x0004, while id 0x002F stays usable.
        if (fipsEnabled) {
            usableFlag &= fipsApproved;
        }
        usable = usableFlag;
    }

    /**
     * Id-only entries have priority 0, are never usable and have null components; isUsable returns
     * false through short-circuit before it touches the null bulk cipher.
     */
    private CipherSuite(String name, int id) {
        this.name = name;
        this.id = id;
        usable = false;
        priority = 0;
        keyExchange = null;
        bulkCipher = null;
        macAlgorithm = null;
        isAead = false;
    }
    
    /**
     * Combines the fixed flag from construction with a runtime check of the bulk cipher, which for
     * AES-256-CBC means a cached probe.
     */
    boolean isUsable() {
        return usable && bulkCipher.isAvailable();
    }

    /**
     * Any version whose code is at least TLS12 allows every suite; below that, AEAD suites and
     * SHA-256 MAC suites are rejected, and id-only entries, whose MAC is null, pass.
     */
    boolean isAllowedFor(ProtocolVersion version) {
        if (version.code >= ProtocolVersion.TLS12.code) {
            return true;
        }
        // below TLS12, AEAD suites and suites with a SHA-256 MAC are not allowed
        if (isAead || (macAlgorithm == MAC_SHA256)) {
            
            return false;
        }
        return true;
    }

    /**
     * We want the collection of cipher suites in preference order. 
     * i.e. the highest priority first.
     */
    public int compareTo(Object o) {
        // Subtracting priorities gives descending order: comparing a suite of priority 950 with
        // one of 830 yields 830 - 950 = -120, so the 950 suite sorts first. Priorities here lie
        // between 0 and 950, so the subtraction cannot overflow.
        return ((CipherSuite) o).priority - priority;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Null names throw; known names that are disabled fail the same way as unknown ones.
     */
    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(stringTable[8]);
        }
        // replace the first three characters of names with this prefix
        if (name.startsWith(stringTable[6])) {
            // Keeps everything after the first three characters and puts the prefix from index 4
            // in front, so both spellings reach the same map entry.
            name = stringTable[4] + name.substring(3);
        }
        CipherSuite suite = (CipherSuite) suitesByName.get(name);
        // In FIPS mode the message is extended with the text at index 5.
        if (suite == null || !suite.usable) {
            String supportedSuites = "";
            if (ProviderSelector.isFips()) {
                supportedSuites = stringTable[5];
            }
            throw new IllegalArgumentException(stringTable[7] + name + supportedSuites);
        }
        return suite;
    }

    /**
     * Masking makes negative byte values work: id1 = -1 becomes 255. For id1 = 0x00, id2 = 0x2F
     * the combined id is 0x002F.
     */
    static CipherSuite forId(int id1, int id2) {
        id1 &= 0xff;
        id2 &= 0xff;
        int id = (id1 << 8) | id2;
        CipherSuite suite = (CipherSuite)suitesById.get(new Integer(id));
        if (suite == null) {
            String hexid1 = Integer.toString(id1, 16);
            String hexid2 = Integer.toString(id2, 16);
            // Unknown ids get a new, unregistered, unusable entry on each call; the hex parts are
            // not zero-padded, so 0x0A prints as a.
            suite = new CipherSuite(stringTable[2] + hexid1 + stringTable[3] + hexid2, id);
        }
        return suite;
    }

    /**
     * Holds only usable suites, in hash order; callers that want preference order sort by
     * compareTo.
     */
    static Collection values() {
        return suitesByName.values();
    }

    /**
     * A repeated id throws at once; a repeated name is checked only among usable suites, since
     * disabled ones never enter the name map.
     */
    private static void register(String name, int id, int priority,
            KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled,
            boolean fipsApproved) {
        CipherSuite suite = new CipherSuite(name, id, priority, keyExchange,
                bulkCipher, enabled, fipsApproved);
        Object oldSuite = suitesById.put(new Integer(id), suite);
        if (oldSuite != null) {
            throw new RuntimeException(stringTable[1] + id + stringTable[0] + name);
        }
        // don't include disabled suites in name map
        if (suite.usable) {
            oldSuite = suitesByName.put(name, suite);
            if (oldSuite != null) {
                throw new RuntimeException(stringTable[1] + id + stringTable[0] + name);
            }
        }
    }

    /**
     * Adds an id-only entry so forId can name ids that are never usable; forName cannot find these
     * entries.
     */
    private static void registerId(String name, int id) {
        CipherSuite suite = new CipherSuite(name, id);
        Object oldSuite = suitesById.put(new Integer(id), suite);
        if (oldSuite != null) {
            throw new RuntimeException(stringTable[1] + id + stringTable[0] + name);
        }
    }

    /**
     * The authenticated flag feeds directly into each suite's usable flag.
     */
    final static class KeyExchange {

        final String name;

        final boolean authenticated;

        KeyExchange(String name, boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Holds key, IV and fixed-IV sizes plus availability, and builds BlockCipher instances through
     * create.
     */
    final static class BulkCipher {

        final String name;

        final int keyLength;

        final int fixedIvLength;

        final boolean available;

        final int ivLength;

        final boolean isAead;

        /**
         * Only this constructor marks a cipher as AEAD.
         */
        BulkCipher(String name, int keySize, int ivLength,
                int keyIvLength, boolean available) {
            this.name = name;
            this.keyLength = keySize;
            this.fixedIvLength = keyIvLength;
            this.available = available;
            this.ivLength = ivLength;
            this.isAead = true;
        }


        BulkCipher(String name, int keySize, int keyIvLength,
                boolean available) {
            this.name = name;
            this.keyLength = keySize;
            this.fixedIvLength = keyIvLength;
            this.available = available;
            this.ivLength = keySize;
            this.isAead = false;
        }

        /**
         * Delegates to BlockCipher.create, which may throw NoSuchAlgorithmException; probeUsable
         * depends on that exception to mark a cipher unusable.
         */
        BlockCipher create(ProtocolVersion version,
                byte[] key, byte[] iv, boolean encrypt)
                throws NoSuchAlgorithmException {
            return BlockCipher.create(version, this,
                key, iv, encrypt);
        }

        /**
         * Only AES-256-CBC is probed at runtime; any other cipher relies on its constructor flag.
         */
        boolean isAvailable() {
            if (!available) {
                return false;
            }
            if (this == CipherConstants.BULK_AES_256_CBC) {
                return probeUsable(this);
            }
            return true;
        }

        static synchronized void clearCache() {
        }

        /**
         * Keyed by BulkCipher instance; guarded by the class lock through the synchronized
         * probeUsable.
         */
        private final static Map usableCache =
            new HashMap(8);

        private static String probeData = null;

        static {
            // XOR with a rotating five-character mask
            char[] chars = "".toCharArray();
            char[] mask = new char[]{0x0044, 0x0014, 0x0056, 0x001D, 0x0048};
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
                i++;
            } while (i < chars.length);
            probeData = new String(chars).intern();
        }

        // tries to create the cipher once and caches whether that worked
        private static synchronized boolean probeUsable(BulkCipher cipher) {
            // The first call per cipher runs the probe; later calls return the cached Boolean.
            Boolean usable = (Boolean)usableCache.get(cipher);
            if (usable == null) {
                BlockCipher bc = null;
                try {
                    // Zero-filled buffers are enough because the probe only checks that a cipher
                    // object can be created for encryption under TLS11.
                    byte[] key = new byte[cipher.ivLength];
                    byte[] iv = new byte[cipher.fixedIvLength];
                    bc = cipher.create(ProtocolVersion.TLS11, key, iv, true);
                    usable = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    usable = Boolean.FALSE;
                }
                // The result is cached before the test update runs.
                usableCache.put(cipher, usable);
                if (bc != null) {
                    // Converts with the platform default charset before a single update.
                    byte[] data = probeData.getBytes();
                    bc.update(data);
                }
            }

            return usable.booleanValue();
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Pairs a MAC name with its output length; createMac wraps it in a CipherSpec for a protocol
     * version and key.
     */
    final static class MacAlgorithm {

        final String name;

        final int macLength;

        MacAlgorithm(String name, int len) {
            this.name = name;
            this.macLength = len;
        }

        CipherSpec createMac(ProtocolVersion protocolVersion, byte[] key)
                throws NoSuchAlgorithmException {
            return new CipherSpec(this, protocolVersion, key);
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    
    // registry of all known cipher suites
    static {
        // Each call gives name, 16-bit id, priority (higher preferred), key exchange, bulk cipher,
        // enabled flag and FIPS approval; a duplicate id here stops class initialization with a
        // RuntimeException. Id 0x0000 is registered disabled, so it never appears in the name map.
        register(decodeChars(decodeString("")), 0x0000, 1, KX_NULL, BULK_NULL, false, false);

        register(decodeChars(decodeString("")), 0x0004, 950, KX_RSA, BULK_RC4_128, true, false);
        register(decodeChars(decodeString("")), 0x0005, 940, KX_RSA, BULK_RC4_128, true, false);
        
        register(decodeChars(decodeString("")), 0x002F, 830, KX_RSA, BULK_AES_128_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0035, 828, KX_RSA, BULK_AES_256_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0033, 825, KX_DHE, BULK_AES_128_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0039, 823, KX_DHE, BULK_AES_256_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0032, 820, KX_DH, BULK_AES_128_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0038, 818, KX_DH, BULK_AES_256_CBC, true, true);

        register(decodeChars(decodeString("")), 0x000A, 650, KX_RSA, BULK_3DES_EDE_CBC, true, true);
        register(decodeChars(decodeString("")), 0xFEFF, 645, KX_RSA, BULK_3DES_EDE_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0016, 640, KX_DHE, BULK_3DES_EDE_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0013, 630, KX_DH, BULK_3DES_EDE_CBC, true, true);

        register(decodeChars(decodeString("")), 0x0066, 600, KX_DH, BULK_RC4_128, true, false);

        register(decodeChars(decodeString("")), 0x0009, 550, KX_RSA, BULK_DES_CBC, true, false);
        register(decodeChars(decodeString("")), 0xFEFE, 545, KX_RSA, BULK_DES_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0015, 540, KX_DHE, BULK_DES_CBC, true, false);
        
        register(decodeChars(decodeString("")), 0x0012, 530, KX_DH, BULK_DES_CBC, true, false);

        register(decodeChars(decodeString("")), 0x0003, 350, KX_RSA_EXPORT, BULK_RC4_40, true, false);
        register(decodeChars(decodeString("")), 0x0008, 340, KX_RSA_EXPORT, BULK_DES40_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0006, 337, KX_RSA_EXPORT, BULK_RC2_40_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0014, 335, KX_DHE, BULK_DES40_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0011, 330, KX_DH, BULK_DES40_CBC, true, false);

        register(decodeChars(decodeString("")), 0x0020, 100, KX_KRB5, BULK_RC4_128, true, false);
        register(decodeChars(decodeString("")), 0x0024, 90, KX_KRB5, BULK_RC4_128, true, false);
        register(decodeChars(decodeString("")), 0x001F, 80, KX_KRB5, BULK_3DES_EDE_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0023, 75, KX_KRB5, BULK_3DES_EDE_CBC, true, false);
        register(decodeChars(decodeString("")), 0x001E, 70, KX_KRB5, BULK_DES_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0022, 65, KX_KRB5, BULK_DES_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0028, 60, KX_SRP, BULK_RC4_40, true, false);
        register(decodeChars(decodeString("")), 0x002B, 50, KX_SRP, BULK_RC4_40, true, false);
        register(decodeChars(decodeString("")), 0x0026, 40, KX_SRP, BULK_DES40_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0029, 30, KX_SRP, BULK_DES40_CBC, true, false);

        register(decodeChars(decodeString("")), 0x0001, 250, KX_RSA, BULK_NULL, true, false);
        register(decodeChars(decodeString("")), 0x0002, 240, KX_RSA, BULK_NULL, true, false);

        register(decodeChars(decodeString("")), 0x0034, 190, KX_ECDHE, BULK_AES_128_CBC, true, true);
        register(decodeChars(decodeString("")), 0x003A, 185, KX_ECDHE, BULK_AES_256_CBC, true, true);
        register(decodeChars(decodeString("")), 0x0018, 182, KX_ECDHE, BULK_RC4_128, true, false);
        register(decodeChars(decodeString("")), 0x001B, 180, KX_ECDHE, BULK_3DES_EDE_CBC, true, true);
        register(decodeChars(decodeString("")), 0x001A, 150, KX_ECDHE, BULK_DES_CBC, true, false);
        register(decodeChars(decodeString("")), 0x0017, 130, KX_ECDHE, BULK_RC4_40, true, false);
        register(decodeChars(decodeString("")), 0x0019, 120, KX_ECDHE, BULK_DES40_CBC, true, false);

        // ids known by name only, never usable
        registerId(decodeChars(decodeString("")), 0x0007);
        // These entries stay in the id map only.
        registerId(decodeChars(decodeString("")), 0x000B);
        registerId(decodeChars(decodeString("")), 0x000C);
        registerId(decodeChars(decodeString("")), 0x000D);
        registerId(decodeChars(decodeString("")), 0x000E);
        registerId(decodeChars(decodeString("")), 0x000F);
        registerId(decodeChars(decodeString("")), 0x0010);
        registerId(decodeChars(decodeString("")), 0x001C);
        registerId(decodeChars(decodeString("")), 0x001D);
        registerId(decodeChars(decodeString("")), 0x0062);
        registerId(decodeChars(decodeString("")), 0x0063);
        registerId(decodeChars(decodeString("")), 0x0064);
        registerId(decodeChars(decodeString("")), 0x0065);
        registerId(decodeChars(decodeString("")), 0xFEE0);
        registerId(decodeChars(decodeString("")), 0xFEE1);

        registerId(decodeChars(decodeString("")), 0x0021);
        registerId(decodeChars(decodeString("")), 0x0025);
        registerId(decodeChars(decodeString("")), 0x0027);
        registerId(decodeChars(decodeString("")), 0x002A);

        // Runs after every registration, so it finds the disabled 0x0000 entry.
        nullSuite = forId(0, 0);
    }
    
    /**
     * Works on the fresh array returned by toCharArray, so the caller's String is unchanged.
     */
    private static char[] decodeString(String encodedString) {
        
        // a single character is XORed with a fixed key, longer input is left as is
        char[] charArray = encodedString.toCharArray();
    
        while (true) {
            switch (charArray.length) {
            case 1 :
                charArray[0] ^= 0x0078;
                return charArray;
            case 0 :
                // empty input never leaves this loop
                continue;
            default : 
                return charArray;
            }
        }
    }
        
    /*
     * Decodes a string by XOR with a rotating five-character mask.
     */
    private static String decodeChars(char[] charArray) {
        // Each character is XORed with mask[i % 5]; the result is interned so equal names share
        // one String instance.
        char[] mask = new char[]{0x007B, 0x001D, 0x0049, 0x0041, 0x0078};
        
        switch (charArray.length) {
        case 0 :
            break;
        default:
            // j and i always advance together, so j % 5 equals i % 5.
            for (int j = 0, i = 0; i < charArray.length; j++, i++) {
                char currentChar = charArray[i];
            
                // do the XOR with the mask
                charArray[i] = (char)(currentChar ^ mask[j % 5]);
            }
            break;
        }
        
        String decodedString = new String(charArray);
        return decodedString.intern();
    }

}
