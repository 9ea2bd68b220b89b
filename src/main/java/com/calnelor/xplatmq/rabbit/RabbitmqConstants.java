/*
 * Exchange names declared by RabbitMqInitListener and used as publish targets by RabbitmqService.
 */
package com.calnelor.xplatmq.rabbit;

public class RabbitmqConstants {
    public static String TOPIC_EXCHANGE = "topicExchange";
    public static String DIRECT_EXCHANGE = "directExchange";
    public static String FANOUT_EXCHANGE = "fanoutExchange";
}
