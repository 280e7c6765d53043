/*
 * One key rule: returning normally accepts the key, and throwing ValidationException rejects it.
 */
package com.vallalor.certificates.validators;

import com.vallalor.certificates.validation.exceptions.ValidationException;

import java.security.Key;

public interface KeyValidator {
    void validate(Key key) throws ValidationException;
}
