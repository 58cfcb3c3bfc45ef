/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package com.melrelia.common.exception;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
