package com.bravaren.cprabbithelper.example;

import com.bravaren.cprabbithelper.core.RabbitMQHelper;
import com.bravaren.cprabbithelper.dto.MessageHandlerParameterHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

/**
 * Consumes orders from a real RabbitMQ broker through {@link RabbitMQHelper}. Each non-empty line of standard input
 * is published as it is to the orders queue; a manual-ack listener hands every delivery to the helper.
 */
public class OrderConsumerExample {

    private static final String QUEUE_NAME = "orders";
    private static final String FAILED_QUEUE_NAME = "orders.failed";

    /**
     * An order as read from the JSON body, for example {"id":"A1","quantity":2,"createdAt":"2026-12-17T10:00:00Z"}.
     */
    public record Order(String id, int quantity, Instant createdAt) {
    }

    /**
     * Prints each order it gets and refuses a quantity below 1, so a retry and the failed queue can be seen.
     */
    public static class OrderHelper extends RabbitMQHelper<Order> {

        public OrderHelper(RabbitTemplate rabbitTemplate) {
            super(rabbitTemplate);
        }

        @Override
        public void handle(Order order, Map<String, Object> customHeaderValues) {
            System.out.println("Got " + order);
            if (order.quantity() < 1) {
                throw new IllegalArgumentException("Quantity should be at least 1");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(
                System.getenv().getOrDefault("RABBITMQ_HOST", "localhost"),
                Integer.parseInt(System.getenv().getOrDefault("RABBITMQ_PORT", "5672")));
        connectionFactory.setUsername("guest");
        connectionFactory.setPassword("guest");
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        admin.declareQueue(new Queue(QUEUE_NAME));
        admin.declareQueue(new Queue(FAILED_QUEUE_NAME));

        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        OrderHelper helper = new OrderHelper(rabbitTemplate);
        boolean showMessageInLogs = Boolean.getBoolean("showMessageInLogs");

        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueueNames(QUEUE_NAME);
        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        container.setMessageListener((ChannelAwareMessageListener) (message, channel) -> {
            MessageProperties properties = message.getMessageProperties();
            // The counter is written as a String; a delivery without it has not been retried yet.
            Object retries = properties.getHeader(RabbitMQHelper.MESSAGE_RETRY_COUNTER_HEADER_NAME);
            helper.handleMessage(MessageHandlerParameterHolder.builder(Order.class,
                            new String(message.getBody(), StandardCharsets.UTF_8), channel, QUEUE_NAME,
                            FAILED_QUEUE_NAME, properties.getDeliveryTag())
                    .retryLimit(2)
                    .retries(retries == null ? null : Integer.valueOf(retries.toString()))
                    .customHeaders(properties.getHeaders())
                    .showMessageInLogs(showMessageInLogs)
                    .build());
        });
        container.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (!line.isBlank()) {
                rabbitTemplate.convertAndSend(QUEUE_NAME, line);
            }
        }

        // Gives the consumer time to finish the deliveries and their retries.
        Thread.sleep(3000);
        container.stop();
        connectionFactory.destroy();
    }
}
