package com.vallalor.certificates.validation.exceptions;

/**
 * Base class of the exceptions thrown when a certificate or key is refused by a validator.
 */
public class ValidationException extends Exception {

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(String message) {
        super(message);
    }
}
