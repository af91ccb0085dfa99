package com.sysavio.neptune.validation;

/**
 * Thrown when an entity does not hold what it must.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
