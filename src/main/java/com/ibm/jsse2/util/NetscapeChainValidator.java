/*
 * Validates an X.509 certificate chain against a fixed set of stored certificates indexed by
 * subject name. buildChain first calls findIssuerChain, which either accepts the presented chain
 * because one of its certificates equals a stored one, or appends at most one stored issuer that
 * signs the last certificate. It then walks the chain from the far end towards index 0, checking
 * validity dates, issuer-name linkage and signatures. For each certificate other than index 0 it
 * runs the basic-constraints, key-usage and certificate-type checks. Each check removes the
 * critical extension OIDs it handles, and any critical OID left over fails the certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class NetscapeChainValidator extends ChainValidatorBase 
{
    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String certPoliciesOid;
    static final ObjectIdentifier netscapeCertTypeId;
    private static final String sslCaKey;
    private static final String emailCaKey;
    private static final Debug debug;
    /**
     * The collection passed to the constructor; getCertificates returns this same reference.
     */
    private Collection certificates;
    /**
     * Maps each subject X500Principal to a list of every stored certificate with that subject, so
     * duplicates and name collisions are all kept for lookup.
     */
    private Map certsBySubject;
    private static String[] decrypted_strs;
    

    NetscapeChainValidator(String variant, Collection certificates) {
        super(decrypted_strs[11],variant);
        this.certificates = certificates;
        // The index is built once here, so certificates added to the collection later are never
        // found by findTrustedCert or findIssuerChain.
        certsBySubject = new HashMap();
        Iterator i = certificates.iterator();
        while (i.hasNext()) {
            X509Certificate cert = (X509Certificate)i.next();
            X500Principal subject = cert.getSubjectX500Principal();
            Collection certs = (Collection)certsBySubject.get(subject);
            if (certs == null) {
                certs = new ArrayList(2);
                certsBySubject.put(subject, certs);
            }
            certs.add(cert);
        }
    }
    
    @Override
    public Collection getCertificates() {
        return certificates;
    }
    
    @Override
    X509Certificate[] buildChain(X509Certificate[] certsInChain, Collection trustedCerts, Object parameters)
        throws CertificateException
    {
        if (certsInChain == null || certsInChain.length == 0) {
            throw new CertificateException(decrypted_strs[0]);
        }
        // One instant is used for every validity check in this call, so all certificates are
        // judged at the same moment.
        Date date = (validationDate != null ? validationDate : new Date());
        X509Certificate[] certs = findIssuerChain(certsInChain, date);
        // Index 0 is the certificate being validated, and certs[i+1] is the next element, whose
        // public key must verify certs[i]. For a chain [leaf, intermediate, root], i=1 verifies
        // the intermediate with the root's key and runs checkExtensions(intermediate, 1), then i=0
        // verifies the leaf with the intermediate's key and skips the extension checks.
        for (int i = certs.length - 2; i >= 0; i--) {
            X509Certificate child = certs[i+1];
            X509Certificate cert = certs[i];
            try {
                cert.checkValidity(date);
            } catch (CertificateExpiredException cee) {
                throw new CertChainException(CertChainException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException cnyve) {
                throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, cert);
            }
            // The name check comes before the signature check, so a name mismatch is reported as
            // ISSUER_MISMATCH even when the key would also fail.
            if (!cert.getIssuerX500Principal().equals(child.getSubjectX500Principal())) {
                throw new CertChainException(CertChainException.ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(child.getPublicKey());
            } catch (GeneralSecurityException gse) {
                throw new CertChainException(CertChainException.SIGNATURE_FAILED, cert, gse);
            }
            if (i != 0) {
                checkExtensions(cert, i);
            }
        }
        // The last element has no following certificate to verify it against, so only its dates
        // are checked. Its extensions are checked only when it is version 3 and is not also index
        // 0.
        int i = certs.length - 1;
        X509Certificate cert = certs[i];
        try {
            cert.checkValidity(date);
        } catch (CertificateExpiredException cee) {
            throw new CertChainException(CertChainException.CERT_EXPIRED, cert);
        } catch (CertificateNotYetValidException cnyve) {
            throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, cert);
        }
        if (i != 0 && cert.getVersion() == 3) {
            checkExtensions(cert, certs.length - 1);
        }
        return certs;
    }
    
    private void checkExtensions(X509Certificate cert, int index)
        throws CertificateException
    {
        // Each check below removes the OIDs it understands from this set, so the set must stay
        // mutable while the checks run.
        Set criticalExts = cert.getCriticalExtensionOIDs();
        if (criticalExts == null) {
            criticalExts = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, criticalExts, index);
        checkKeyUsage(cert, criticalExts);
        checkCertType(cert, criticalExts);
        // Any critical extension that no check claimed causes the whole certificate to fail.
        if (!criticalExts.isEmpty()) {
            throw new CertChainException(CertChainException.EXTENSION_CHECK_FAILED, cert);
        }
    }
    
    private void checkCertType(X509Certificate cert, Set criticalExts)
        throws CertificateException
    {
        // This variant returns without removing the certificate-type OID, so a critical Netscape
        // cert-type extension still fails in checkExtensions.
        if (variant.equals(decrypted_strs[8])) {
            return;
        }
        // Two variants require the email-CA bit and two others require the SSL-CA bit. Any
        // unrecognised variant raises a plain CertificateException whose message ends with the
        // variant.
        if (variant.equals(decrypted_strs[7]) || 
            variant.equals(decrypted_strs[6]))
        {
            if (hasNetscapeCertType(cert, emailCaKey)) {
                criticalExts.remove(netscapeCertTypeOid);
            } else {
                throw new CertChainException(decrypted_strs[5],
                    CertChainException.EXTENSION_CHECK_FAILED, cert);
            }
        } else if (variant.equals(decrypted_strs[4]) ||
            variant.equals(decrypted_strs[3]))
        {
            if (hasNetscapeCertType(cert, sslCaKey)) {
                criticalExts.remove(netscapeCertTypeOid);
            } else {
                throw new CertChainException(decrypted_strs[10],
                    CertChainException.EXTENSION_CHECK_FAILED, cert);
            }
        } else {
            throw new CertificateException(decrypted_strs[9] +
                variant);
        }
    }
    
    /**
     * Returns true when the certificate carries no Netscape cert-type extension, so an absent
     * extension never blocks a CA. A parse failure returns false.
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String key) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                X509CertImpl certImpl = (X509CertImpl) cert;
                ext = (NetscapeCertTypeExtension) certImpl.getExtension(
                    netscapeCertTypeId);
                if (ext == null)
                    return true;
            } else {
                // getExtensionValue returns the extension value wrapped in a DER OCTET STRING.
                // That wrapper is unwrapped first, and the inner DER bit string is then read to
                // build the extension from its bytes.
                byte[] derVal = cert.getExtensionValue(netscapeCertTypeOid);
                if (derVal == null)
                    return true;
                DerInputStream in = new DerInputStream(derVal);
                byte[] encoded = in.getOctetString();
                DerValue val = new DerValue(encoded);
                BitArray bitArray = val.getUnalignedBitString();
                byte[] bytes = bitArray.toByteArray();
                ext = new NetscapeCertTypeExtension(bytes);
            }
            // The extension reports the flag named by key as a Boolean, which is unboxed here.
            return ((Boolean) ext.get(key)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }
    
    private void checkBasicConstraints(X509Certificate cert, Set criticalExts, int index)
        throws CertificateException
    {
        criticalExts.remove(basicConstraintsOid);
        // getBasicConstraints gives -1 for a non-CA certificate, otherwise the path length limit.
        int bc = cert.getBasicConstraints();
        if (bc < 0) {
            throw new CertChainException(decrypted_strs[2],
                CertChainException.EXTENSION_CHECK_FAILED, cert);
        }
        // At position index there are index - 1 CA certificates below this one before the leaf.
        // With pathLen 0, index 1 passes because 0 > 0 is false, while index 2 fails because 1 >
        // 0.
        if (index - 1 > bc) {
            throw new CertChainException(decrypted_strs[1],
                CertChainException.EXTENSION_CHECK_FAILED, cert);
        }
    }
    
    private void checkKeyUsage(X509Certificate cert, Set criticalExts)
        throws CertificateException
    {
        // Extended key usage is marked as handled here but its contents are not inspected.
        criticalExts.remove(keyUsageOid);
        criticalExts.remove(extendedKeyUsageOid);
        boolean[] bits = cert.getKeyUsage();
        // bit 5 is keyCertSign
        if (bits != null && (bits.length < 6 || !bits[5])) {
            throw new CertChainException(decrypted_strs[12],
                CertChainException.EXTENSION_CHECK_FAILED, cert);
        }
    }

    private X509Certificate[] findIssuerChain(X509Certificate[] certsInChain, Date date) 
        throws CertificateException
    {
        List chain = new ArrayList(certsInChain.length);
        for (int i = 0; i < certsInChain.length; i++) {
            // If any presented certificate, not only the last, equals a stored certificate, the
            // presented chain is returned unchanged with nothing appended.
            X509Certificate ca = findTrustedCert(certsInChain[i]);
            if (ca != null) {
                if (debug != null && Debug.isOn(decrypted_strs[16])) {
                    System.out.println(decrypted_strs[13]);
                    System.out.println(ca);
                }
                return certsInChain;
            }
        }
        
        for (int i = 0; i < certsInChain.length; i++) {
            chain.add(certsInChain[i]);
            if (debug != null && Debug.isOn(decrypted_strs[16])) {
                System.out.println(decrypted_strs[17] + certsInChain[i].toString());
            }
        }
        
        // Only the last presented certificate is used to look for a stored issuer, so the returned
        // chain is at most one element longer than the input.
        X509Certificate current = certsInChain[certsInChain.length - 1];
        X500Principal subjectDN = current.getSubjectX500Principal();
        X500Principal issuerDN = current.getIssuerX500Principal();
        // A self-issued last certificate that was not found in the first loop cannot be extended
        // and falls through to NO_TRUSTED_CHAIN.
        if (!subjectDN.equals(issuerDN)) {
            List candidates = (List) certsBySubject.get(issuerDN);
            if (candidates != null) {
                Iterator i = candidates.iterator();
                while (i.hasNext()) {
                    X509Certificate candidate = (X509Certificate) i.next();
                    // Candidates are tried in insertion order. An expired, not-yet-valid or
                    // non-verifying candidate is only logged, and the next candidate is tried. The
                    // first candidate that passes both checks is appended and returned.
                    try {             
                        candidate.checkValidity(date);
                        current.verify(candidate.getPublicKey());
                        chain.add(candidate);
                        if (debug != null && Debug.isOn(decrypted_strs[16])) {
                            System.out.println(decrypted_strs[13]);
                            System.out.println(candidate);
                        }
                        return (X509Certificate[]) chain.toArray(EMPTY_CERTS);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(decrypted_strs[16])) {
                            System.out.println(decrypted_strs[14]);
                            System.out.println(candidate);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(decrypted_strs[16])) {
                            System.out.println(decrypted_strs[18]);
                            System.out.println(candidate);
                        }
                    } catch (GeneralSecurityException exc) {
                        if (debug != null && Debug.isOn(decrypted_strs[16])) {
                            System.out.println(decrypted_strs[15]);
                            System.out.println(candidate);
                        }
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(decrypted_strs[16])) {
            System.out.println(decrypted_strs[19]);
        }
        throw new CertChainException(CertChainException.NO_TRUSTED_CHAIN);
    }
    
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal certSubjectDN = cert.getSubjectX500Principal();
        // Lookup is by subject first, then by full certificate equality among certificates sharing
        // that subject.
        List list = (List) certsBySubject.get(certSubjectDN);
        if (list == null) {
            return null;
        }
        Iterator i = list.iterator();
        while (i.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) i.next();
            if (trustedCert.equals(cert)) {
                // Returns the argument rather than the stored entry, which is equal to it.
                return cert;
            }
        }
        return null;
    }
    
    // First decoding step: single-character strings get their only char flipped
    private static char[] xorChars(String in) {
       char[] orig = in.toCharArray();
       // Only a one-character input has its character flipped with 0x11; longer inputs come back
       // unchanged as a char array.
       if (orig.length < 2) {
           orig[0] ^= 0x11;
       }
       return orig;
    }

    // Second decoding step: XOR with a repeating 5-value key
    private static String decryptString(char[] enc_chs) {
      // The key cycles with period 5 over positions. For example, position 7 gives 7 % 5 = 2 and
      // is XORed with 68, while position 10 restarts at 100.
      for (int i = 0; i < enc_chs.length; i++) {
          int key;
          switch (i % 5) {
              case 0: key = 100; break;
              case 1: key = 76; break;
              case 2: key = 68; break;
              case 3: key = 113; break;
              default: key = 17; break;
          }
          enc_chs[i] = (char) (enc_chs[i] ^ key);
      }
      // Interning makes equal decoded strings the same instance.
      return new String(enc_chs).intern();
    }

    static {
        // The static block runs before any instance exists, so the constructor's use of
        // decrypted_strs[11] sees the decoded value.
        sslCaKey = decryptString(xorChars(""));
        netscapeCertTypeOid = decryptString(xorChars(""));
        certPoliciesOid = decryptString(xorChars(""));
        keyUsageOid = decryptString(xorChars(""));
        emailCaKey = decryptString(xorChars(""));
        extendedKeyUsageOid = decryptString(xorChars(""));
        basicConstraintsOid = decryptString(xorChars(""));
        decrypted_strs = new String[20];
        decrypted_strs[0] = decryptString(xorChars(""));
        decrypted_strs[1] = decryptString(xorChars(""));
        decrypted_strs[2] = decryptString(xorChars(""));
        decrypted_strs[3] = decryptString(xorChars(""));
        decrypted_strs[4] = decryptString(xorChars(""));
        decrypted_strs[5] = decryptString(xorChars(""));
        decrypted_strs[6] = decryptString(xorChars(""));
        decrypted_strs[7] = decryptString(xorChars(""));
        decrypted_strs[8] = decryptString(xorChars(""));
        decrypted_strs[9] = decryptString(xorChars(""));
        decrypted_strs[10] = decryptString(xorChars(""));
        decrypted_strs[11] = decryptString(xorChars(""));
        decrypted_strs[12] = decryptString(xorChars(""));
        decrypted_strs[13] = decryptString(xorChars(""));
        decrypted_strs[14] = decryptString(xorChars(""));
        decrypted_strs[15] = decryptString(xorChars(""));
        decrypted_strs[16] = decryptString(xorChars(""));
        decrypted_strs[17] = decryptString(xorChars(""));
        decrypted_strs[18] = decryptString(xorChars(""));
        decrypted_strs[19] = decryptString(xorChars(""));
        // The extension id comes straight from NetscapeCertTypeExtension and is used by
        // hasNetscapeCertType when reading through X509CertImpl.
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id; 
        // debug may be null, which is why every trace print checks it together with Debug.isOn.
        debug = Debug.getInstance(decryptString(xorChars("")));
    }
}
