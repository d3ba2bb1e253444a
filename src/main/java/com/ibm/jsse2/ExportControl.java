/*
 * Checks that every cipher suite offered by a socket factory, server socket factory or engine is
 * in a fixed set of names, and throws a RuntimeException when any one is not. The suite set, the
 * message texts and the debug option name are all built at class load by passing each literal
 * through mask and then decode. Verdicts are cached per list of suite names, so a repeated check
 * of the same names skips the scan. Debug text goes to standard output only when tracing is on.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {

    //
    // Encoded strings
    //
    private static String[] encodedStrings = {
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
        decode(mask("")),
    };

    // DEBUG ONLY
    private static final Debug debug = Debug.getInstance(decode(mask("")));

    /**
     * Lookups use the upper-cased suite name, so a suite matches only when its upper-cased form
     * equals an entry here exactly.
     */
    private static final HashSet exportableSuites = new HashSet<>(Arrays.asList(new String[] {
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")), decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask("")),
    decode(mask(""))
    }));

    //
    // Caches previous results
    //
    private static Hashtable resultCache = new Hashtable<>(5);

    //
    // Utility method
    //
    private static void logDebug(String message) {
        // Output needs both a Debug instance and the option named by encodedStrings[0] to be
        // switched on; otherwise messages are dropped silently.
        if (debug != null && Debug.isOn(encodedStrings[0])) {
            System.out.println(message);
        }
    }

    //
    // Utility method
    //
    private static final boolean allSuitesExportable(String[] enabledSuites) {
        boolean exportable = true;

        // DEBUG
        logDebug(encodedStrings[7]);

        // A null or empty array skips the cache entirely and counts as passing, through the return
        // true at the end.
        if (enabledSuites != null && enabledSuites.length != 0) {

            // List equality is element by element, so a later array holding the same names in the
            // same order finds this entry; the same names in another order get an entry of their
            // own.
            List key = Arrays.asList(enabledSuites);
            Boolean result = (Boolean) resultCache.get(key);

            // On a cache miss the names are scanned and the verdict is stored; on a hit the stored
            // verdict is reused and only logged.
            if (result == null) {

                // DEBUG
                logDebug(encodedStrings[3]);

                // The loop keeps going after the first miss so that each non-matching suite gets
                // its own debug line. For example, "x" and "Y" against a set holding only "X" and
                // "Y": "x" upper-cases to "X" and matches, so the verdict stays true.
                for (int i = 0; i < enabledSuites.length; i++) {
                    if (!exportableSuites.contains(enabledSuites[i].toUpperCase())) {
                        // DEBUG
                        logDebug(encodedStrings[8] + enabledSuites[i]);
                        exportable = false;
                    }
                }
                // Two threads that miss at once may both scan, but they store the same verdict for
                // the same key, so the later put only repeats the earlier one.
                synchronized (ExportControl.class) {
                    resultCache.put(key, ((exportable) ? Boolean.TRUE : Boolean.FALSE));
                }
                logDebug(encodedStrings[4] + ((exportable) ? "" : encodedStrings[5]) + encodedStrings[1]);
            } else {
                // A cached verdict is returned as stored and never checked against the set again.
                exportable = result.booleanValue();
                logDebug(encodedStrings[6] + ((exportable) ? "" : encodedStrings[5]) + encodedStrings[2]);
            }

            return exportable;
        }

        return true;
    }

    //
    // Utility method
    //
    public static final void checkCipherSuites(SSLSocketFactory sslFactory) {
        // The check covers the full list of suites the factory supports. A null factory makes this
        // call throw a NullPointerException before any check runs.
        String[] enabledSuites = sslFactory.getSupportedCipherSuites();

        boolean exportable = allSuitesExportable(enabledSuites);

        if (!exportable) {
            throw new RuntimeException(encodedStrings[9]);
            }
        }

        //
        // Utility method
        //
        public static final void checkCipherSuites(SSLServerSocketFactory sslFactory) {
        // Same check as for client factories, but a failure throws with encodedStrings[11] instead
        // of encodedStrings[9].
        String[] enabledSuites = sslFactory.getSupportedCipherSuites();

        boolean exportable = allSuitesExportable(enabledSuites);

        if (!exportable) {
            throw new RuntimeException(encodedStrings[11]);
            }
        }

      //
      // Utility method
      //
      public static final void checkCipherSuites(SSLEngine sslEngine) {
          // Same check applied to an engine's supported suites; a failure throws with
          // encodedStrings[10].
          String[] enabledSuites = sslEngine.getSupportedCipherSuites();
          boolean exportable = allSuitesExportable(enabledSuites);
          if (!exportable)
              throw new RuntimeException(encodedStrings[10]);
          } // checkCipherSuites()

    //
    // First stage of string decoding: single-character strings get their
    // character XORed with a fixed value
    //
    private static char[] mask(String s) {
        // The single-character step runs before decode, so such a character is XORed twice: first
        // with 0x62 here, then with its position key there.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x62;
        }
        return chars;
    }

    //
    // Second stage of string decoding: XOR with a repeating five-value key
    //
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo 5, so it repeats every five characters. For
            // example, index 7 gives 7 % 5 = 2 and uses key 85.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 98;
                    break;
            }
            // XOR with the same key undoes itself, so applying this key sequence to an encoded
            // array restores the text it encodes.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

    }
