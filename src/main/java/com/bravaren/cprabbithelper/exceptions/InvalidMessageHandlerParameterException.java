/*
 * Unchecked error thrown when a builder argument is null or the tag is not positive.
 */
package com.bravaren.cprabbithelper.exceptions;

public class InvalidMessageHandlerParameterException extends RuntimeException {

    public InvalidMessageHandlerParameterException(String message) {
        super(message);
    }
}
