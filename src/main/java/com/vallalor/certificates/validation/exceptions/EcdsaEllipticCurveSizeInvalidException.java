/*
 * Reports an elliptic-curve key whose field size is below the configured minimum. It carries both
 * sizes so callers can read them without parsing the message.
 */
package com.vallalor.certificates.validation.exceptions;

public class EcdsaEllipticCurveSizeInvalidException extends ValidationException {

    /**
     * When EcdsaEllipticCurveSizeValidator throws this, the value is strictly below the minimum.
     */
    private final int m_ellipticCurveSize;
    private final int m_minAllowedEllipticCurveSize;

    public EcdsaEllipticCurveSizeInvalidException(String message, int ellipticCurveSize, int minAllowedEllipticCurveSize) {
        super(message);
        this.m_ellipticCurveSize = ellipticCurveSize;
        this.m_minAllowedEllipticCurveSize = minAllowedEllipticCurveSize;
    }

    public int getEllipticCurveSize() {
        return m_ellipticCurveSize;
    }

    public int getMinAllowedEllipticCurveSize() {
        return m_minAllowedEllipticCurveSize;
    }
}
