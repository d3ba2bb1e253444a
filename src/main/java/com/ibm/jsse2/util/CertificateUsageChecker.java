/*
 * Validates whether an X509 certificate may serve a given purpose. check picks a client, server or
 * end-entity routine from usageType; each routine tests a key-usage bit, the extended key usage
 * and the certificate type via NetscapeChainValidator.hasNetscapeCertType, throwing
 * CertChainException at the first mismatch. It then strips the critical extension OIDs it
 * understands from the certificate's critical set and passes the rest to removeSkippedOid, which
 * fails if anything is left. The string tables are built once during static initialisation and are
 * afterwards only read by index.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks the key usage, extended key usage and certificate type of a
 * certificate against a usage type, and removes the critical extensions
 * it handles from the critical extension set.
 */
class CertificateUsageChecker {

    static {
        // Static initialisers run in textual order, so this block fills strings before the fields
        // below are set. Its 18 slots are what check and the usage routines compare against by
        // index.
        final String[] finalString = new String[18];
        for (int n = 0; n < finalString.length; n++) {
            finalString[n] = decodeString(decodeChars(""));
        }
        strings = finalString;
    }
    private static final String emailProtectionOid = decodeString(decodeChars(""));
    private static final String clientCertType = decodeString(decodeChars(""));
    private static final String primaryEndEntityExtendedKeyUsage = decodeString(decodeChars(""));
    private static final String serverCertType = decodeString(decodeChars(""));
    private static final String endEntityCertType = decodeString(decodeChars(""));
    private static final String removableOid = decodeString(decodeChars(""));
    private static final String clientExtendedKeyUsage = decodeString(decodeChars(""));
    private static final String serverExtendedKeyUsage = decodeString(decodeChars(""));
    private static final String secondaryEndEntityExtendedKeyUsage = decodeString(decodeChars(""));
    private static final String anyUsageOid = decodeString(decodeChars(""));

    /**
     * Bit positions in the boolean array returned by getKeyUsage.
     */
    private static final int DIGITAL_SIGNATURE_BIT = 0;
    private static final int KEY_ENCIPHERMENT_BIT = 2;

    /**
     * signatureTypes and encipherTypes decide which key-usage bit checkEndEntityUsage requires for
     * a policy name.
     */
    private static final Collection signatureTypes = Arrays.asList(new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    });

    private static final Collection encipherTypes = Arrays.asList(new String[] {
            decodeString(decodeChars(""))
    });

    /**
     * Selects the branch taken in check and is read again in checkServerUsage.
     */
    private final String usageType;
    private final String policyName;

    private CertificateUsageChecker(String policyName, String usageType) {
        this.policyName = policyName;
        this.usageType = usageType;
    }

    static CertificateUsageChecker create(String policyName, String usageType) {
        return new CertificateUsageChecker(policyName, usageType);
    }

    void check(X509Certificate certificate, Object policy) throws CertificateException {
        // A strings[0] usage type accepts every certificate with no checks. strings[4] and
        // strings[2] both reach checkServerUsage, which tells them apart by usageType. Any other
        // value raises CertificateException.
        if (usageType.equals(strings[0])) {
            return;
        } else if (usageType.equals(strings[3])) {
            // policy must be a String on this path, or the cast throws ClassCastException.
            checkEndEntityUsage(certificate, (String) policy);
        } else if (usageType.equals(strings[1])) {
            checkClientUsage(certificate);
        } else if (usageType.equals(strings[4])) {
            checkServerUsage(certificate);
        } else if (usageType.equals(strings[2])) {
            checkServerUsage(certificate);
        } else {
            throw new CertificateException(strings[5] + usageType);
        }
    }

    private Set criticalExtensionOids(X509Certificate certificate) {
        Set oids = certificate.getCriticalExtensionOIDs();
        // A null result means the certificate has no critical extensions. Substituting an empty
        // set lets the remove and isEmpty steps run the same way.
        if (oids == null) {
            oids = Collections.EMPTY_SET;
        }
        return oids;
    }

    private void removeSkippedOid(Set oids) throws CertificateException {
        // Callers remove the OIDs they have handled first. Any critical OID still present after
        // this removal makes the certificate fail.
        oids.remove(strings[11]);
        if (!oids.isEmpty()) {
            throw new CertChainException(CertChainException.EXTENSION_CHECK_FAILED);
        }
    }

    private boolean hasExtendedKeyUsage(X509Certificate certificate, Set criticalOids, String extOid) throws CertificateException {
        List extendedKeyUsage = certificate.getExtendedKeyUsage();
        // An absent extended key usage extension places no restriction, so every purpose passes.
        // Otherwise either the requested OID or anyUsageOid satisfies the check.
        if (extendedKeyUsage == null) {
            return true;
        }

        return extendedKeyUsage.contains(extOid) || extendedKeyUsage.contains(anyUsageOid);
    }

    private boolean hasKeyUsageBit(X509Certificate certificate, int bit) throws CertificateException {
        boolean[] flags = certificate.getKeyUsage();
        if (flags == null) {
            // An absent key usage extension allows all uses. With flags of length 2 and bit 2, the
            // length test yields false rather than an index error.
            return true;
        }
        return flags.length > bit && flags[bit];
    }

    private void checkClientUsage(X509Certificate certificate)
        throws CertificateException
    {
        final Set criticalOids = criticalExtensionOids(certificate);

        if (hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
        } else {
            throw new CertChainException(strings[8], CertChainException.ERROR_TYPE, certificate);
        }

        if (hasExtendedKeyUsage(certificate, criticalOids, clientExtendedKeyUsage)) {
        } else {
            throw new CertChainException(strings[12], CertChainException.ERROR_TYPE, certificate);
        }

        if (NetscapeChainValidator.hasNetscapeCertType(certificate, clientCertType)) {
        } else {
            throw new CertChainException(strings[13], CertChainException.ERROR_TYPE, certificate);
        }

        // These removals run only after all three checks have passed, so the extensions count as
        // handled only for a certificate that satisfied them.
        criticalOids.remove(strings[6]);
        criticalOids.remove(removableOid);
        criticalOids.remove(strings[7]);

        removeSkippedOid(criticalOids);
    }

    private void checkEndEntityUsage(X509Certificate certificate, String policyName)
        throws CertificateException
    {
        final Set criticalOids = criticalExtensionOids(certificate);

        // encipherTypes is tested first, so a name listed in both collections needs only the
        // key-encipherment bit. A name in neither is rejected outright.
        if (encipherTypes.contains(policyName)) {
            if (hasKeyUsageBit(certificate, KEY_ENCIPHERMENT_BIT)) {
            } else {
                throw new CertChainException(strings[16], CertChainException.ERROR_TYPE, certificate);
            }
        } else if (signatureTypes.contains(policyName)) {
            if (hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
            } else {
                throw new CertChainException(strings[8], CertChainException.ERROR_TYPE, certificate);
            }
        } else {
            throw new CertificateException(strings[15] + policyName);
        }

        // Any one of the three extended key usage OIDs is enough for an end-entity certificate.
        if ((hasExtendedKeyUsage(certificate, criticalOids, primaryEndEntityExtendedKeyUsage))
            || (hasExtendedKeyUsage(certificate, criticalOids, secondaryEndEntityExtendedKeyUsage))
            || (hasExtendedKeyUsage(certificate, criticalOids, emailProtectionOid))) {
        } else {
            throw new CertChainException(strings[14], CertChainException.ERROR_TYPE, certificate);
        }

        if (NetscapeChainValidator.hasNetscapeCertType(certificate, endEntityCertType)) {
        } else {
            throw new CertChainException(strings[17], CertChainException.ERROR_TYPE, certificate);
        }

        criticalOids.remove(strings[6]);
        criticalOids.remove(removableOid);
        criticalOids.remove(strings[7]);

        removeSkippedOid(criticalOids);
    }

    private void checkServerUsage(X509Certificate certificate)
        throws CertificateException
    {
        final Set criticalOids = criticalExtensionOids(certificate);

        if (hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
        } else {
            throw new CertChainException(strings[8], CertChainException.ERROR_TYPE, certificate);
        }

        if (hasExtendedKeyUsage(certificate, criticalOids, serverExtendedKeyUsage)) {
        } else {
            throw new CertChainException(strings[9], CertChainException.ERROR_TYPE, certificate);
        }

        // the certificate type is not checked for this usage type
        if (!usageType.equals(strings[2])) {
            // strings[7] is removed only inside this branch. For a strings[2] usage type, a
            // critical strings[7] entry stays in the set and reaches removeSkippedOid.
            if (NetscapeChainValidator.hasNetscapeCertType(certificate, serverCertType)) {
            } else {
                throw new CertChainException(strings[10], CertChainException.ERROR_TYPE, certificate);
            }

            criticalOids.remove(strings[7]);
        }

        criticalOids.remove(strings[6]);
        criticalOids.remove(removableOid);

        removeSkippedOid(criticalOids);
    }

    private static String decodeString(char[] ach) {
        for (int i = 0; i < ach.length; i++) {
            int key;
            // The key cycles with position i % 5. For example, index 7 gives 7 % 5 = 2, so key 64
            // is XORed into that char in place. The result is interned.
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 71;
                    break;
            }
            ach[i] ^= key;
        }

        String s = new String(ach).intern();
        return s;
    }

    private static String strings[];
    private static char[] decodeChars(String s)
    {
        char[] ach = s.toCharArray();
        // Arrays of length 0, or of length 2 and more, are returned unchanged. Only a single char
        // is XORed with 71, before decodeString applies its own key of 99 at index 0.
        if (ach.length >= 2) return ach;
        if (ach.length == 0) return ach;
        ach[0] ^= 71;
        return ach;
    }
}
