/*
 * Enforces a minimum elliptic-curve field size in bits on EC keys; keys of any other type pass
 * without a check.
 */
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.EcdsaEllipticCurveSizeInvalidException;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.KeyValidator;

import java.security.Key;
import java.security.interfaces.ECKey;

public class EcdsaEllipticCurveSizeValidator implements KeyValidator {
    private int m_minAllowedEllipticCurveSize;

    public EcdsaEllipticCurveSizeValidator(int minAllowedEllipticCurveSize) {
        this.m_minAllowedEllipticCurveSize = minAllowedEllipticCurveSize;
    }

    @Override
    public void validate(Key key) throws ValidationException {
        if (key instanceof ECKey) {
            // The size is read from the curve's underlying field, so a P-256 key gives 256, and a
            // minimum of 384 rejects it.
            int ellipticCurveSize = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
            // Equal sizes pass, so a 256-bit curve with a minimum of 256 is accepted.
            if (ellipticCurveSize < this.m_minAllowedEllipticCurveSize) {
                throw new EcdsaEllipticCurveSizeInvalidException("Elliptic Curve size does not meet the required min allowed curve size", ellipticCurveSize, this.m_minAllowedEllipticCurveSize);
            }
        }
    }
}
