/*
 * Publishes messages through the injected RabbitTemplate. Each sendBy...Exchange overload fixes
 * one of the three exchanges and passes its arguments to the five-argument send, which converts
 * the payload and sets priority and per-message expiration. A second path sends a raw string body
 * with custom headers and rejects header maps larger than maxSize KB before anything is sent. That
 * path and convertAndSend(routingKey, msg) use the template's default exchange.
 */
package com.calnelor.xplatmq.rabbit;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RabbitmqService {

    private final Logger logger = LoggerFactory.getLogger(RabbitmqService.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * The header limit is in kilobytes; the default of 100 allows 102400 bytes as measured by
     * isLargerThenDefault.
     */
    @Value("${phonex.rabbitmq.header.max.size:100}")
    public int maxSize;

    @Autowired
    private RabbitMQConfig rabbitMQConfig;

    public void sendByDirectExchange(String routingKey, Object msg) {
        send(RabbitmqConstants.DIRECT_EXCHANGE, routingKey, msg, null, null);
	}

	public void sendByDirectExchange(String routingKey, Object msg, int priority) {
        send(RabbitmqConstants.DIRECT_EXCHANGE, routingKey, msg, priority, null);
	}
    public void sendByDirectExchange(String routingKey, Object msg, String expires) {
        send(RabbitmqConstants.DIRECT_EXCHANGE, routingKey, msg, null, expires);
    }

    public void sendByDirectExchange(String routingKey, Object msg, int priority, String expires) {
        send(RabbitmqConstants.DIRECT_EXCHANGE, routingKey, msg, priority, expires);
    }

    public void sendByTopicExchange(String routingKey, Object msg) {
        send(RabbitmqConstants.TOPIC_EXCHANGE, routingKey, msg, null, null);
    }

	public void sendByTopicExchange(String routingKey, Object msg, int priority) {
        send(RabbitmqConstants.TOPIC_EXCHANGE, routingKey, msg, priority, null);
	}

    public void sendByTopicExchange(String routingKey, Object msg, String expires) {
        send(RabbitmqConstants.TOPIC_EXCHANGE, routingKey, msg, null, expires);
    }

    public void sendByTopicExchange(String routingKey, Object msg, int priority, String expires) {
        send(RabbitmqConstants.TOPIC_EXCHANGE, routingKey, msg, priority, expires);
    }

    public void sendByFanoutExchange(Object msg) {
        // Fanout exchanges ignore routing keys, so none is passed.
        send(RabbitmqConstants.FANOUT_EXCHANGE, null, msg, null, null);
	}

	public void sendByFanoutExchange(Object msg, int priority) {
        send(RabbitmqConstants.FANOUT_EXCHANGE, null, msg, priority, null);
	}

    public void sendByFanoutExchange(Object msg, String expires) {
        send(RabbitmqConstants.FANOUT_EXCHANGE, null, msg, null, expires);
    }

    public void sendByFanoutExchange(Object msg, int priority, String expires) {
        send(RabbitmqConstants.FANOUT_EXCHANGE, null, msg, priority, expires);
    }

	public void send(String exchange, String routingKey, Object msg, Integer priority, String expires) {
        // The post-processor runs after conversion; a null priority or expires leaves that
        // property as the converter set it.
        rabbitTemplate.convertAndSend(exchange, routingKey, msg, message -> {
            if (null != priority) {
                // Priority only orders delivery on queues declared with x-max-priority.
                message.getMessageProperties().setPriority(priority);
            }
            if (null != expires) {
                // Expiration is RabbitMQ's per-message TTL, a string of milliseconds such as
                // "5000"; a message that expires in a queue with dead-letter arguments moves to
                // the dead message queue.
                message.getMessageProperties().setExpiration(expires);
            }
            return message;
        });
	}

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    /**
     * 发送String消息体并附带自定义header，header大小超过限制时抛出异常
     * 
     * @param routingKey
     * @param msg
     * @param headers
     */
    public void send(String routingKey, String msg, Map<String, Object> headers) {
        // An oversized header map throws IllegalArgumentException here, before any message is
        // built or sent.
        this.isLargerThenDefault(headers);
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.getHeaders().putAll(headers);
        Message message = new Message(msg.getBytes(), messageProperties);
        // With no exchange argument, the template's configured default exchange is used.
        rabbitTemplate.send(routingKey, message);
    }

    /**
     * 
     * convertAndSend(routingKey, msg)只是把msg放到了message body里面去了 没有header的参数
     * 
     * @param routingKey
     * @param msg
     */
    public void convertAndSend(String routingKey, String msg) {
        rabbitTemplate.convertAndSend(routingKey, msg);
    }

    public void isLargerThenDefault(Map<String, Object> headers) {
        if (headers != null && !headers.isEmpty()) {
            // Size is the byte length of the map's toString form in the platform charset, not its
            // encoded AMQP size; for example, {k=v} counts as 5 bytes.
            int size = headers.toString().getBytes().length;
            BigDecimal current = new BigDecimal(size);
            BigDecimal maxByte = new BigDecimal(this.maxSize).multiply(new BigDecimal(1024));
            // Only a size strictly greater than the limit fails: with maxSize 100, 102400 bytes
            // passes and 102401 throws. A null or empty map is never checked.
            if (current.compareTo(maxByte) > 0) {
                throw new IllegalArgumentException(
                        String.format("rabbitmq header is too large  current is %s max is %s", current, maxByte));
            }
        }
    }
}
