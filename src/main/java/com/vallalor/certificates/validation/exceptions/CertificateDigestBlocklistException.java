/*
 * Signals a certificate rejected because its digest algorithm is blocklisted; both constructors
 * delegate to ValidationException.
 */
package com.vallalor.certificates.validation.exceptions;

public class CertificateDigestBlocklistException extends ValidationException {

    public CertificateDigestBlocklistException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateDigestBlocklistException(String message) {
        super(message);
    }
}
