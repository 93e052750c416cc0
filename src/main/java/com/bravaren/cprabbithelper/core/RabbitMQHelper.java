package com.bravaren.cprabbithelper.core;

import com.bravaren.cprabbithelper.dto.MessageHandlerParameterHolder;
import com.bravaren.cprabbithelper.exceptions.RabbitMQMessageParseException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * An abstract class which helps to consume messages from a queue.
 */
public abstract class RabbitMQHelper<T> {

    /**
     * The retry count is written under this header as a String, such as "2", and not as a number.
     * Whatever reads it back into retries has to parse it.
     */
    public static final String MESSAGE_RETRY_COUNTER_HEADER_NAME = "amqp_message_retry_counter";
    private static final String HIDDEN_MESSAGE_VALUE = "HIDDEN";
    private static final String MESSAGE_PARSE_ERROR_FORMAT = "Could not parse RabbitMQ message: [%s]";
    private static final String MESSAGE_PROCESSING_ERROR_FORMAT = "A [%s] occurred while processing RabbitMQ message";
    private static final String VERBOSE_MESSAGE_PROCESSING_ERROR_FORMAT = "A [%s] occurred while processing RabbitMQ message. Message: [%s]";

    private final Logger logger = LoggerFactory.getLogger(RabbitMQHelper.class);
    /**
     * JavaTimeModule lets java.time fields in T be read. One mapper is built per helper instance
     * and is used only for readValue.
     */
    private final ObjectMapper objectMapper = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private final RabbitTemplate rabbitTemplate;

    public RabbitMQHelper(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * Method for processing received action from the queue
     *
     * @param message            {@link T} - a message from the received action
     * @param customHeaderValues additional headers which can be particularly useful to be used as context for the
     *                           message handling
     */
    public abstract void handle(T message, Map<String, Object> customHeaderValues);

    /**
     * Reads the message from the given packet. Logs the error if something goes wrong. In order to avoid cluttering the
     * logs the RabbitMQ message could be hidden.
     *
     * @param parameterHolder - a {@link MessageHandlerParameterHolder} containing message-processing parameters
     */
    public void handleMessage(MessageHandlerParameterHolder<T> parameterHolder) throws IOException {
        // The body is only logged when showMessageInLogs is set. Otherwise the fixed HIDDEN text
        // is logged in its place.
        logger.debug("Received message < {} >", parameterHolder.showMessageInLogs()
                ? parameterHolder.getMessage() : HIDDEN_MESSAGE_VALUE);

        // The ack runs only after handle returns normally. If parsing or handle throws, the ack is
        // skipped and handleError rejects the delivery instead.
        try {
            T message = objectMapper.readValue(parameterHolder.getMessage(), parameterHolder.getType());
            handle(message, parameterHolder.getCustomHeaders());
            logger.info("Successfully parsed RabbitMQ message");

            // multiple=false acknowledges only this delivery tag, not earlier unacknowledged ones.
            parameterHolder.getChannel().basicAck(parameterHolder.getTag(), false);
        } catch (JsonProcessingException ex) {
            // A JsonProcessingException thrown from inside handle also lands here and is treated
            // as a parse failure. This catch must stay ahead of the Exception catch because the
            // type is a subclass.
            handleError(parameterHolder, ex);
            applyCustomParsingErrorHandling(parameterHolder, ex);
            // The hidden variant carries no cause, so the Jackson exception text is not attached
            // to what is thrown.
            throw parameterHolder.showMessageInLogs()
                    ? new RabbitMQMessageParseException(String.format(MESSAGE_PARSE_ERROR_FORMAT,
                    parameterHolder.getMessage()), ex)
                    : new RabbitMQMessageParseException(String.format(
                    MESSAGE_PARSE_ERROR_FORMAT, HIDDEN_MESSAGE_VALUE));
        } catch (Exception ex) {
            handleError(parameterHolder, ex);
            applyCustomErrorHandling(parameterHolder, ex);
            // The original exception is rethrown only after the delivery has been rejected and
            // either republished or sent to the failed queue.
            throw ex;
        }
    }

    /**
     * A hook method in case additional custom logic should be performed on parsing error.
     *
     * @param parameterHolder - a {@link MessageHandlerParameterHolder} containing message-processing parameters
     * @param ex              - a {@link JsonProcessingException} exception
     */
    protected void applyCustomParsingErrorHandling(MessageHandlerParameterHolder<T> parameterHolder,
                                                   JsonProcessingException ex) {
    }

    /**
     * A hook method in case additional custom logic should be performed on error.
     *
     * @param parameterHolder - a {@link MessageHandlerParameterHolder} containing message-processing parameters
     * @param ex              - a {@link Exception} exception
     */
    protected void applyCustomErrorHandling(MessageHandlerParameterHolder<T> parameterHolder, Exception ex) {
    }

    /**
     * Logs the failure, rejects the delivery, then either republishes the body with a higher retry
     * count or sends it to the failed queue. Only verbose mode logs the exception message and
     * stack trace.
     */
    private void handleError(MessageHandlerParameterHolder<T> paramHolder, Exception ex) throws IOException {
        if (paramHolder.showMessageInLogs()) {
            logger.error(String.format(VERBOSE_MESSAGE_PROCESSING_ERROR_FORMAT, ex.getClass().getName(),
                    ex.getMessage()), ex);
        } else {
            logger.error(String.format(MESSAGE_PROCESSING_ERROR_FORMAT, ex.getClass().getName()));
        }

        // requeue=false stops the broker from redelivering the original. Retries happen only
        // through the copy republished below.
        paramHolder.getChannel().basicReject(paramHolder.getTag(), false);

        // retryLimit defaults to 0 in the builder, so unless it is set, a failure goes straight to
        // the failed queue.
        if (paramHolder.getRetryLimit() < 1) {
            sendToFailedQueue("Failed to process the message. Disposing it to the [{}].", paramHolder);
            return;
        }

        // With retryLimit 3, retries null, 1 and 2 republish with counters 1, 2 and 3. Retries 3
        // goes to the failed queue, so the body is processed at most 4 times.
        if (paramHolder.getRetries() == null || paramHolder.getRetries() < paramHolder.getRetryLimit()) {
            requeue(paramHolder);
        } else {
            sendToFailedQueue("Failed to process the message. Retries limit reached. Disposing it to the [{}].",
                    paramHolder);
        }
    }

    private void requeue(MessageHandlerParameterHolder<T> paramHolder) {
        // A missing counter counts as the first retry.
        int incremented = paramHolder.getRetries() == null ? 1 : paramHolder.getRetries() + 1;
        logger.info("Failed to process the message. Send it back to [{}] for a [{}] time.",
                paramHolder.getQueueName(), incremented);
        // The queue name is passed as the routing key. The new message is built from the body
        // string, with only the counter header added.
        rabbitTemplate.convertAndSend(paramHolder.getQueueName(), paramHolder.getMessage(),
                m -> addRetryCounterHeader(m, incremented));
    }

    private void sendToFailedQueue(String logMessageTemplate, MessageHandlerParameterHolder<T> paramHolder) {
        logger.warn(logMessageTemplate, paramHolder.getFailedQueueName());
        // No retry header is set on the copy sent to the failed queue.
        rabbitTemplate.convertAndSend(paramHolder.getFailedQueueName(), paramHolder.getMessage());
    }

    private Message addRetryCounterHeader(Message m, Integer retries) {
        m.getMessageProperties().getHeaders().put(MESSAGE_RETRY_COUNTER_HEADER_NAME, retries.toString());
        return m;
    }
}
