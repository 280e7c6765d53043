/*
 * Rejects a certificate when its whole signature algorithm name, after lowercasing and trimming,
 * is in the blocklist set.
 */
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.CertificateSignatureBlocklistException;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.CertificateValidator;

import java.security.cert.X509Certificate;
import java.util.Set;

public class CertificateSignatureAlgorithmValidator implements CertificateValidator {

    private final Set<String> m_blocklistedSignatureAlgorithms;

    public CertificateSignatureAlgorithmValidator(Set<String> blocklistedSignatureAlgorithm) {
        this.m_blocklistedSignatureAlgorithms = blocklistedSignatureAlgorithm;
    }

    @Override
    public void validate(X509Certificate certificate) throws ValidationException {
        // The lookup uses Set.contains, which does an exact match and does not fold case the way
        // the digest validator does. With a plain hash set, entries must therefore be lowercase:
        // an entry "SHA1withRSA" would not match "sha1withrsa".
        String certSigAlgName = certificate.getSigAlgName().toLowerCase().trim();

        if (m_blocklistedSignatureAlgorithms.contains(certSigAlgName)) {
            throw new CertificateSignatureBlocklistException("The signature algorithm used by the current certificate is not allowed.");
        }
    }
}
