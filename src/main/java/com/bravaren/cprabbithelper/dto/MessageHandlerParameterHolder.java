/*
 * Carries everything needed to process one received queue message: the raw JSON text, the class to
 * read it into, the channel and delivery tag used to ack or reject it, the main and failed queue
 * names, and the retry settings. Instances come only from builder(...), whose constructor rejects
 * null required values and non-positive tags. build() then copies required and optional values
 * into the holder's final fields. Optional values that are never set keep Java defaults: retry
 * limit 0, retries null, headers null, and message text hidden from logs.
 */
package com.bravaren.cprabbithelper.dto;

import com.bravaren.cprabbithelper.exceptions.InvalidMessageHandlerParameterException;
import com.rabbitmq.client.Channel;

import java.util.Map;

public class MessageHandlerParameterHolder<T> {

    private static final String NULL_ERROR_MESSAGE_FORMAT = "[%s] cannot be null";

    private final Class<T> type;
    private final String message;
    private final Channel channel;
    private final String queueName;
    private final String failedQueueName;
    /**
     * Delivery tag; the builder guarantees it is at least 1.
     */
    private final long tag;
    /**
     * Stays 0 unless set, and RabbitMQHelper sends every failed message straight to the failed
     * queue when the limit is below 1.
     */
    private final int retryLimit;
    /**
     * Null means no earlier retry was recorded, so readers must check for null before comparing or
     * unboxing.
     */
    private final Integer retries;
    private final Map<String, Object> customHeaders;
    /**
     * False unless showMessageInLogs(true) is called, which makes RabbitMQHelper log the
     * placeholder value instead of the message text.
     */
    private final boolean showMessageInLogs;

    /**
     * Private, so build() is the only way to create an instance and all validation lives in the
     * builder constructor.
     */
    private MessageHandlerParameterHolder(Class<T> type, String message, Channel channel, String queueName,
                                          String failedQueueName, long tag, int retryLimit, Integer retries,
                                          Map<String, Object> customHeaders, boolean showMessageInLogs) {
        this.type = type;
        this.message = message;
        this.channel = channel;
        this.queueName = queueName;
        this.failedQueueName = failedQueueName;
        this.tag = tag;
        this.retryLimit = retryLimit;
        this.retries = retries;
        this.customHeaders = customHeaders;
        this.showMessageInLogs = showMessageInLogs;
    }

    /**
     * Required values are checked right here, so an invalid argument throws from builder(...)
     * itself, not from build().
     */
    public static <T> MessageHandlerParameterHolderBuilder<T> builder(Class<T> type, String message, Channel channel,
                                                                      String queueName, String failedQueueName,
                                                                      long tag) {
        return new MessageHandlerParameterHolderBuilder<>(type, message, channel, queueName, failedQueueName, tag);
    }

    public Class<T> getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getFailedQueueName() {
        return failedQueueName;
    }

    public long getTag() {
        return tag;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public Integer getRetries() {
        return retries;
    }

    public Map<String, Object> getCustomHeaders() {
        return customHeaders;
    }

    public boolean showMessageInLogs() {
        return showMessageInLogs;
    }

    public static class MessageHandlerParameterHolderBuilder<T> {

        private final Class<T> type;
        private final String message;
        private final Channel channel;
        private final String queueName;
        private final String failedQueueName;
        private final long tag;

        /**
         * Optional values that are never set keep Java defaults: 0, null, null and false.
         */
        private int retryLimit;
        private Integer retries;
        private Map<String, Object> customHeaders;
        private boolean showMessageInLogs;

        /**
         * Package-private, so outside this package builder(...) is the only entry point. Checks
         * run in a fixed order and only the first failure is reported; for example, if both type
         * and message are null, the error is "[type] cannot be null".
         */
        MessageHandlerParameterHolderBuilder(Class<T> type, String message, Channel channel, String queueName,
                                             String failedQueueName, long tag) {
            if (type == null) {
                throw new InvalidMessageHandlerParameterException(String.format(NULL_ERROR_MESSAGE_FORMAT, "type"));
            }
            if (message == null) {
                throw new InvalidMessageHandlerParameterException(String.format(NULL_ERROR_MESSAGE_FORMAT, "message"));
            }
            if (channel == null) {
                throw new InvalidMessageHandlerParameterException(String.format(NULL_ERROR_MESSAGE_FORMAT, "channel"));
            }
            if (queueName == null) {
                throw new InvalidMessageHandlerParameterException(String.format(NULL_ERROR_MESSAGE_FORMAT, "queueName"));
            }
            if (failedQueueName == null) {
                throw new InvalidMessageHandlerParameterException(String.format(NULL_ERROR_MESSAGE_FORMAT, "failedQueueName"));
            }
            // Tag 0 or any negative value fails, and tag 1 passes.
            if (tag < 1) {
                throw new InvalidMessageHandlerParameterException("Given tag should be a positive number");
            }

            this.type = type;
            this.message = message;
            this.channel = channel;
            this.queueName = queueName;
            this.failedQueueName = failedQueueName;
            this.tag = tag;
        }

        /**
         * No range check is made, so zero or negative limits are stored as given.
         */
        public MessageHandlerParameterHolderBuilder<T> retryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
            return this;
        }

        /**
         * Null is accepted and kept, and it is later read as no earlier retries.
         */
        public MessageHandlerParameterHolderBuilder<T> retries(Integer retries) {
            this.retries = retries;
            return this;
        }

        public MessageHandlerParameterHolderBuilder<T> customHeaders(Map<String, Object> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        public MessageHandlerParameterHolderBuilder<T> showMessageInLogs(boolean showMessageInLogs) {
            this.showMessageInLogs = showMessageInLogs;
            return this;
        }

        /**
         * Each call makes a new holder from the current builder values. The customHeaders map is
         * passed by reference, not copied.
         */
        public MessageHandlerParameterHolder<T> build() {
            return new MessageHandlerParameterHolder<>(type, message, channel, queueName, failedQueueName, tag,
                    retryLimit, retries, customHeaders, showMessageInLogs);
        }

        /**
         * Lists every field, including the full message text.
         */
        @Override
        public String toString() {
            return "MessageHandlerParameterHolder.MessageHandlerParameterHolderBuilder(type=" + this.type +
                    ", message=" + this.message +
                    ", channel=" + this.channel +
                    ", queueName=" + this.queueName +
                    ", failedQueueName=" + this.failedQueueName +
                    ", tag=" + this.tag +
                    ", retryLimit=" + this.retryLimit +
                    ", retries=" + this.retries +
                    ", customHeaders=" + this.customHeaders +
                    ", showMessageInLogs=" + this.showMessageInLogs +
                    ")";
        }
    }
}
