/*
 * Tests that a RabbitMQHelper subclass acks a message it parses and handles, and rejects a message
 * it fails on. On failure it either republishes the body to the source queue with a retry counter
 * header or sends it to the failed queue, then rethrows. The helper is an anonymous subclass whose
 * handle and hook overrides append to a shared calls list, so each test can assert the order of
 * those calls. The channel and template mocks are checked for the broker side, and stderrOf
 * captures the log lines for the tests that assert on them.
 */
package com.bravaren.cprabbithelper.core;

import com.bravaren.cprabbithelper.dto.MessageHandlerParameterHolder;
import com.bravaren.cprabbithelper.exceptions.RabbitMQMessageParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.rabbitmq.client.Channel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;

class RabbitMQHelperTest {

    /**
     * The instant is written in ISO form so it parses into Instant and prints back unchanged in
     * the expected record string.
     */
    private static final String BODY = "{\"id\":\"A1\",\"createdAt\":\"2026-12-17T10:00:00Z\"}";
    /**
     * Delivery tag given to the builder; the ack and reject verifications expect this same value.
     */
    private static final long TAG = 7;

    record Order(String id, Instant createdAt) {
    }

    private final Channel channel = mock(Channel.class);
    private final RabbitTemplate rabbitTemplate = mock(RabbitTemplate.class);
    /**
     * Records handle and hook invocations in the order they happen; JUnit builds a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Kept as one instance so assertSame can prove the helper rethrows the handler's exception
     * itself, not a wrapper.
     */
    private final IllegalStateException failure = new IllegalStateException("stock is empty");
    private boolean failing;

    /**
     * handle logs its arguments and throws the shared failure only when a test sets failing, so
     * one subclass covers both success and error paths.
     */
    private final RabbitMQHelper<Order> helper = new RabbitMQHelper<>(rabbitTemplate) {
        @Override
        public void handle(Order message, Map<String, Object> customHeaderValues) {
            calls.add("handle " + message + " " + customHeaderValues);
            if (failing) {
                throw failure;
            }
        }

        @Override
        protected void applyCustomParsingErrorHandling(MessageHandlerParameterHolder<Order> parameterHolder,
                                                       JsonProcessingException ex) {
            calls.add("parsing hook");
        }

        @Override
        protected void applyCustomErrorHandling(MessageHandlerParameterHolder<Order> parameterHolder, Exception ex) {
            calls.add("error hook " + ex.getMessage());
        }
    };

    @Test
    void goodMessageIsParsedHandledAndAcked() throws Exception {
        helper.handleMessage(holder(BODY, 3, null, false));

        assertEquals(List.of("handle Order[id=A1, createdAt=2026-12-17T10:00:00Z] {tenant=t1}"), calls);
        verify(channel).basicAck(TAG, false);
        verifyNoMoreInteractions(channel);
        verifyNoInteractions(rabbitTemplate);
    }

    @Test
    void failedMessageIsRejectedRepublishedWithFirstCountAndRethrown() throws Exception {
        failing = true;

        // assertThrows returns the thrown exception, and assertSame then checks that it is the
        // exact failure instance.
        assertSame(failure, assertThrows(IllegalStateException.class,
                () -> helper.handleMessage(holder(BODY, 3, null, false))));

        verify(channel).basicReject(TAG, false);
        verifyNoMoreInteractions(channel);
        // With no retries header, the first republish is expected to set the counter to the string
        // "1".
        assertEquals("1", republishedCounter(BODY));
        assertEquals(List.of("handle Order[id=A1, createdAt=2026-12-17T10:00:00Z] {tenant=t1}",
                "error hook stock is empty"), calls);
    }

    @Test
    void retriesBelowTheLimitRepublishAndRetriesAtTheLimitDispose() throws Exception {
        failing = true;

        // With retries 2 below limit 3, the body is expected back on the source queue with counter
        // 2 + 1 = "3".
        assertThrows(IllegalStateException.class, () -> helper.handleMessage(holder(BODY, 3, 2, false)));
        assertEquals("3", republishedCounter(BODY));

        // Clears the first republish so that the verifyNoMoreInteractions in
        // assertSentToFailedQueue sees only the second call.
        reset(rabbitTemplate);
        // With retries 3 equal to limit 3, the body is expected to go to the failed queue instead
        // of being republished.
        assertThrows(IllegalStateException.class, () -> helper.handleMessage(holder(BODY, 3, 3, false)));
        assertSentToFailedQueue(BODY);
    }

    @Test
    void noRetryLimitDisposesToTheFailedQueueWithAWarning() throws Exception {
        failing = true;

        // A retry limit of 0 means no retries: the failure goes straight to the failed queue, and
        // a WARN line is expected on standard error.
        String log = stderrOf(() -> assertThrows(IllegalStateException.class,
                () -> helper.handleMessage(holder(BODY, 0, null, false))));

        verify(channel).basicReject(TAG, false);
        assertSentToFailedQueue(BODY);
        assertTrue(log.contains("WARN " + RabbitMQHelper.class.getName()
                + " - Failed to process the message. Disposing it to the [orders.failed]."), log);
    }

    @Test
    void unparsableBodyIsRejectedRoutedAndThrownHidden() throws Exception {
        RabbitMQMessageParseException ex = assertThrows(RabbitMQMessageParseException.class,
                () -> helper.handleMessage(holder("not json", 0, null, false)));

        // With showMessageInLogs false, the body is masked in the message and the cause is null,
        // so neither carries the raw input.
        assertEquals("Could not parse RabbitMQ message: [HIDDEN]", ex.getMessage());
        assertNull(ex.getCause());
        verify(channel).basicReject(TAG, false);
        assertSentToFailedQueue("not json");
        // Only the parsing hook runs; handle and the general error hook are never reached for a
        // body that cannot be parsed.
        assertEquals(List.of("parsing hook"), calls);
    }

    @Test
    void verboseParseFailureCarriesTheBodyAndTheJacksonCause() throws Exception {
        RabbitMQMessageParseException ex = assertThrows(RabbitMQMessageParseException.class,
                () -> helper.handleMessage(holder("not json", 1, null, true)));

        assertEquals("Could not parse RabbitMQ message: [not json]", ex.getMessage());
        assertInstanceOf(JsonProcessingException.class, ex.getCause());
        // A parse failure still counts as a retry: with limit 1 and no retries header, the body is
        // republished with counter "1".
        assertEquals("1", republishedCounter("not json"));
    }

    @Test
    void bodyAndExceptionDetailsAreLoggedOnlyWhenShown() {
        failing = true;

        String hidden = stderrOf(() -> assertThrows(IllegalStateException.class,
                () -> helper.handleMessage(holder(BODY, 0, null, false))));
        assertTrue(hidden.contains("Received message < HIDDEN >"), hidden);
        assertTrue(hidden.contains("A [java.lang.IllegalStateException] occurred while processing RabbitMQ message\n"),
                hidden);
        // Neither the body's id nor the exception's message may appear in the hidden-mode log.
        assertFalse(hidden.contains("A1") || hidden.contains("stock is empty"), hidden);

        String shown = stderrOf(() -> assertThrows(IllegalStateException.class,
                () -> helper.handleMessage(holder(BODY, 0, null, true))));
        assertTrue(shown.contains("Received message < " + BODY + " >"), shown);
        assertTrue(shown.contains("A [java.lang.IllegalStateException] occurred while processing RabbitMQ message."
                + " Message: [stock is empty]"), shown);
        // Only the shown mode is expected to print the stack trace, whose frames include this test
        // class.
        assertTrue(shown.contains("\tat " + getClass().getName()), shown);
    }

    private MessageHandlerParameterHolder<Order> holder(String body, int retryLimit, Integer retries,
                                                        boolean showMessageInLogs) {
        // Builder arguments are the target type, body, channel, source queue, failed queue and
        // delivery tag; the rest are optional settings.
        return MessageHandlerParameterHolder.builder(Order.class, body, channel, "orders", "orders.failed", TAG)
                .retryLimit(retryLimit)
                .retries(retries)
                .customHeaders(Map.of("tenant", "t1"))
                .showMessageInLogs(showMessageInLogs)
                .build();
    }

    /**
     * Checks the body went back to the queue and returns the counter header that its post-processor sets.
     */
    private Object republishedCounter(String body) {
        ArgumentCaptor<MessagePostProcessor> postProcessor = ArgumentCaptor.forClass(MessagePostProcessor.class);
        verify(rabbitTemplate).convertAndSend(eq("orders"), eq((Object) body), postProcessor.capture());
        verifyNoMoreInteractions(rabbitTemplate);
        // Runs the captured post-processor on an empty message to read the counter header it sets,
        // which is a String.
        Message message = postProcessor.getValue().postProcessMessage(new Message(new byte[0]));
        return message.getMessageProperties().getHeaders().get(RabbitMQHelper.MESSAGE_RETRY_COUNTER_HEADER_NAME);
    }

    private void assertSentToFailedQueue(String body) {
        verify(rabbitTemplate).convertAndSend("orders.failed", (Object) body);
        verifyNoMoreInteractions(rabbitTemplate);
    }

    /**
     * Standard error is swapped for an autoflushing buffer and restored in finally, even when the
     * action fails.
     */
    private static String stderrOf(Executable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.execute();
        } catch (Throwable ex) {
            // Executable may throw any Throwable, so it is wrapped in AssertionError to keep
            // stderrOf's signature free of checked exceptions.
            throw new AssertionError(ex);
        } finally {
            System.setErr(original);
        }
        return captured.toString();
    }
}
