/*
 * Reports an RSA key whose modulus bit length is below the configured minimum. It keeps both
 * numbers for callers, for example keySize 1024 against a minimum of 2048.
 */
package com.vallalor.certificates.validation.exceptions;

public class RSAKeySizeInvalidException extends ValidationException {
    private final int m_keySize;
    private final int m_minAllowedKeySize;

    public RSAKeySizeInvalidException(String message, int keySize, int minAllowedKeySize) {
        super(message);
        this.m_keySize = keySize;
        this.m_minAllowedKeySize = minAllowedKeySize;
    }

    public int getKeySize() {
        return m_keySize;
    }

    public int getMinAllowedKeySize() {
        return m_minAllowedKeySize;
    }
}
