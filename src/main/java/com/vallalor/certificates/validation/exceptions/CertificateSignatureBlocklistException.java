/*
 * Signals a certificate rejected because its full signature algorithm name is blocklisted; both
 * constructors delegate to ValidationException.
 */
package com.vallalor.certificates.validation.exceptions;

public class CertificateSignatureBlocklistException extends ValidationException {

    public CertificateSignatureBlocklistException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateSignatureBlocklistException(String message) {
        super(message);
    }
}
