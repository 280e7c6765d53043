/*
 * One certificate rule: returning normally accepts the certificate, and throwing
 * ValidationException rejects it.
 */
package com.vallalor.certificates.validators;

import com.vallalor.certificates.validation.exceptions.ValidationException;

import java.security.cert.X509Certificate;

public interface CertificateValidator {
    void validate(X509Certificate certificate) throws ValidationException;
}
