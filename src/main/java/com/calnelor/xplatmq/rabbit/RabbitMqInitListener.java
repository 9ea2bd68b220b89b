/*
 * Once the application has started, declares the direct, topic and fanout exchanges, then each
 * queue listed in RabbitMQConfig with its priority and dead-letter arguments. Each queue is bound
 * to the exchange its entry names. The declarations go through a RabbitAdmin over a
 * CachingConnectionFactory built from RabbitMQConfig's address, port, credentials and virtual
 * host. That factory is kept in a field so destroy can close it at shutdown.
 */
package com.calnelor.xplatmq.rabbit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class RabbitMqInitListener implements ApplicationListener<ApplicationStartedEvent> {
	private RabbitTemplate rabbitTemplate;
	private RabbitMQConfig rabbitMQConfig;
	/**
	 * Set only by init when queues are configured; it stays null otherwise, which destroy checks.
	 */
	private CachingConnectionFactory cachingConnectionFactory;

	@Autowired
	public RabbitMqInitListener(RabbitTemplate rabbitTemplate, RabbitMQConfig rabbitMQConfig) {
		this.rabbitTemplate = rabbitTemplate;
		this.rabbitMQConfig = rabbitMQConfig;
	}

	private static final Logger logger = LoggerFactory.getLogger(RabbitMqInitListener.class);

	@Override
	public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
		init();
	}

	private CachingConnectionFactory getConnectionFactory() {
		// The port is held as a string in RabbitMQConfig, so a non-numeric value throws
		// NumberFormatException here.
		CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(rabbitMQConfig.address,
				Integer.parseInt(rabbitMQConfig.port));
		cachingConnectionFactory.setUsername(rabbitMQConfig.username);
		cachingConnectionFactory.setPassword(rabbitMQConfig.password);
		cachingConnectionFactory.setVirtualHost(rabbitMQConfig.mqRabbitVirtualHost);
		return cachingConnectionFactory;
	}

	// init
	public void init() {

		DirectExchange directExchange = new DirectExchange(RabbitmqConstants.DIRECT_EXCHANGE);
		TopicExchange topicExchange = new TopicExchange(RabbitmqConstants.TOPIC_EXCHANGE);
		FanoutExchange fanoutExchange = new FanoutExchange(RabbitmqConstants.FANOUT_EXCHANGE);
		Queue queue;

		logger.info("rabbitmq initial configuration start");
		List<RabbitmqQueue> queues = rabbitMQConfig.getQueues();
		// With a null or empty queue list nothing is declared and no connection is opened, not
		// even for the exchanges.
		if (queues != null && queues.size() != 0) {
			cachingConnectionFactory = getConnectionFactory();
			RabbitAdmin admin = new RabbitAdmin(cachingConnectionFactory);

			// 创建exchange
			admin.declareExchange(directExchange);
			admin.declareExchange(topicExchange);
			admin.declareExchange(fanoutExchange);
			// Replaces the injected template with one bound to the new connection factory.
			rabbitTemplate = admin.getRabbitTemplate();

			for (RabbitmqQueue rq : queues) {
				// queue params
				Map<String, Object> map = new HashMap<>();

				// set priority of queue
				if (rq.getPriority() != null)
					map.put("x-max-priority", Integer.parseInt(rq.getPriority()));

				// queues with an expiry forward dead letters to the dead message queue
				if (!"rkey.direct.deadmsg".equals(rq.getRoutingKey())) {
					// An expiry makes the queue dead-letter to directExchange with key
					// rkey.direct.deadmsg. A queue with routing key rkey.order and expires set
					// gets both arguments, but the rkey.direct.deadmsg queue itself never does, so
					// its own expired messages are not routed back into it.
					if (null != rq.getExpires()) {
						// dead letter routing
						map.put("x-dead-letter-exchange", RabbitmqConstants.DIRECT_EXCHANGE);
						map.put("x-dead-letter-routing-key", "rkey.direct.deadmsg");
					}
				}

				// declare queue
				queue = new Queue(rq.getName(), rq.getDurable(), rq.getExclusive(), rq.getAutoDelete(), map);
				// RabbitMQ rejects redeclaring an existing queue with different durability or
				// arguments, so changing a queue's settings in config needs the old queue removed
				// first.
				admin.declareQueue(queue);

				// bind
				if (RabbitmqConstants.DIRECT_EXCHANGE.equals(rq.getExchangeName())) {
					// A queue whose exchange name matches none of the three constants is declared
					// but left unbound; the fanout binding takes no routing key.
					admin.declareBinding(BindingBuilder.bind(queue).to(directExchange).with(rq.getRoutingKey()));

				} else if (RabbitmqConstants.TOPIC_EXCHANGE.equals(rq.getExchangeName())) {
					admin.declareBinding(BindingBuilder.bind(queue).to(topicExchange).with(rq.getRoutingKey()));

				} else if (RabbitmqConstants.FANOUT_EXCHANGE.equals(rq.getExchangeName())) {
					admin.declareBinding(BindingBuilder.bind(queue).to(fanoutExchange));
				}
			}
		}
		logger.info("Rabbitmq initial configuration completed");
	}

	// The connection that init() opened is closed with the application.
	@PreDestroy
	public void destroy() {
		if (cachingConnectionFactory != null)
			cachingConnectionFactory.destroy();
	}

}
