/*
 * Rejects certificates whose signature digest is blocklisted. validate lowercases the signature
 * algorithm name and takes the part before "with" as the digest, so "sha1withrsa" gives "sha1". It
 * then compares that digest against each blocklist entry, ignoring case. When no digest can be
 * split off, it logs a warning and compares the whole signature name instead.
 */
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.CertificateDigestBlocklistException;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.CertificateValidator;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateDigestAlgorithmValidator implements CertificateValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateDigestAlgorithmValidator.class);

    /**
     * Entries are compared with equalsIgnoreCase, so their case in the set does not matter here.
     */
    private final Set<String> m_blocklistedAlgorithms;

    public CertificateDigestAlgorithmValidator(Set<String> blocklistedCertAlgorithms) {
        this.m_blocklistedAlgorithms = blocklistedCertAlgorithms;
    }

    @Override
    public void validate(X509Certificate certificate) throws ValidationException {
        if (!isCertificateSignatureSupported(certificate, this.m_blocklistedAlgorithms)) {
            throw new CertificateDigestBlocklistException("The digest algorithm used by the current certificate is not allowed.");
        }
    }

    private static boolean isCertificateSignatureSupported(X509Certificate certificate, Set<String> blocklistedAlgorithms) {
        String signatureAlgorithm = certificate.getSigAlgName().toLowerCase().trim();
        String digestAlgorithm = getDigAlgFromSigAlg(signatureAlgorithm);

        // Names without "with" give null, so "ed25519" is checked against the blocklist as a whole
        // name.
        if (digestAlgorithm == null) {
            LOGGER.warn("Digest algorithm could not be processed. Using signature algorithm for blocklist comparison");
            return blocklistedAlgorithms.stream().noneMatch(signatureAlgorithm::equalsIgnoreCase);
        }

        return blocklistedAlgorithms.stream().noneMatch(digestAlgorithm::equalsIgnoreCase);
    }

    private static String getDigAlgFromSigAlg(String signatureAlgorithm) {
        int with = signatureAlgorithm.toLowerCase(Locale.ENGLISH).indexOf("with");
        // The test needs with > 0 because an index of 0 would give an empty digest, so a name that
        // starts with "with" also falls back to null.
        if (with > 0) {
            return signatureAlgorithm.toLowerCase(Locale.ENGLISH).substring(0, with);
        }
        return null;
    }
}
