/*
 * Unchecked error for a message body that could not be parsed, with or without the parse cause.
 */
package com.bravaren.cprabbithelper.exceptions;

public class RabbitMQMessageParseException extends RuntimeException {

    public RabbitMQMessageParseException(String message) {
        super(message);
    }

    public RabbitMQMessageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
