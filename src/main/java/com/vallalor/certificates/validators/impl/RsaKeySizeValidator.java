/*
 * Enforces a minimum RSA modulus length in bits on RSA keys, public or private; keys of any other
 * type pass without a check.
 */
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.KeyValidator;

import java.security.Key;
import java.security.interfaces.RSAKey;

public class RsaKeySizeValidator implements KeyValidator {
    private final int m_minAllowedRsaKeySize;

    public RsaKeySizeValidator(int minAllowedRsaKeySize) {
        this.m_minAllowedRsaKeySize = minAllowedRsaKeySize;
    }

    @Override
    public void validate(Key key) throws ValidationException {
        if (key instanceof RSAKey) {
            // The key size is the modulus bit length, for example 2048. With a minimum of 2048
            // that key passes, while a 1024-bit key is rejected and both values are carried in the
            // exception.
            int rsaKeySize = ((RSAKey) key).getModulus().bitLength();
            if (rsaKeySize < this.m_minAllowedRsaKeySize) {
                throw new RSAKeySizeInvalidException("Key size is smaller than the min allowed key size", rsaKeySize, this.m_minAllowedRsaKeySize);
            }
        }
    }
}
