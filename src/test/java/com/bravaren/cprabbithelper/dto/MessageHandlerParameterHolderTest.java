/*
 * Checks that the MessageHandlerParameterHolder builder refuses each null required argument and a
 * delivery tag of zero. Each refusal must be an InvalidMessageHandlerParameterException with a
 * message naming the problem.
 */
package com.bravaren.cprabbithelper.dto;

import com.bravaren.cprabbithelper.exceptions.InvalidMessageHandlerParameterException;
import com.rabbitmq.client.Channel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

class MessageHandlerParameterHolderTest {

    private final Channel channel = mock(Channel.class);

    @Test
    void builderRefusesMissingValuesAndTagsBelowOne() {
        // Each case passes valid values except for one argument, so the expected message pins down
        // which check fired.
        assertRefused("[type] cannot be null", () -> MessageHandlerParameterHolder.builder(null, "{}", channel, "q", "f", 1));
        assertRefused("[message] cannot be null", () -> MessageHandlerParameterHolder.builder(String.class, null, channel, "q", "f", 1));
        assertRefused("[channel] cannot be null", () -> MessageHandlerParameterHolder.builder(String.class, "{}", null, "q", "f", 1));
        assertRefused("[queueName] cannot be null", () -> MessageHandlerParameterHolder.builder(String.class, "{}", channel, null, "f", 1));
        assertRefused("[failedQueueName] cannot be null", () -> MessageHandlerParameterHolder.builder(String.class, "{}", channel, "q", null, 1));
        // Tag 0 is refused, so the smallest accepted delivery tag is 1.
        assertRefused("Given tag should be a positive number", () -> MessageHandlerParameterHolder.builder(String.class, "{}", channel, "q", "f", 0));
    }

    private static void assertRefused(String expectedMessage, Executable builderCall) {
        // Asserts both the exception type and its exact message text.
        assertEquals(expectedMessage, assertThrows(InvalidMessageHandlerParameterException.class, builderCall).getMessage());
    }
}
