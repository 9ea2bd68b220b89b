/*
 * Spring Boot fills the queue list under the class prefix by calling setQueues with one
 * RabbitmqQueue per configured entry, each built through that class's setters. The connection
 * fields are package-private, so code in this package reads them directly.
 */
package com.calnelor.xplatmq.rabbit;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The broker connection, read from the same spring.rabbitmq.* properties as the auto-configured
 * RabbitTemplate, and the queues configured under xplat.rabbitmq.queues.
 */
@Component
@ConfigurationProperties(prefix = "xplat.rabbitmq")
public class RabbitMQConfig {
    /**
     * These placeholders have no defaults, so the context fails to start if any of these
     * spring.rabbitmq keys is absent.
     */
    @Value("${spring.rabbitmq.host}")
    String address;
    @Value("${spring.rabbitmq.port}")
    String port;
    @Value("${spring.rabbitmq.username}")
    String username;
    @Value("${spring.rabbitmq.password}")
    String password;
    @Value("${spring.rabbitmq.virtual-host}")
    String mqRabbitVirtualHost;

    /**
     * Stays null when no queues are configured.
     */
    private List<RabbitmqQueue> queues;

    public List<RabbitmqQueue> getQueues() {
        return queues;
    }

    public void setQueues(List<RabbitmqQueue> queues) {
        this.queues = queues;
    }
}
