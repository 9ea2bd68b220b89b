/*
 * Turns a listener failure into an MqExceptionEntity and logs that record at error level. The
 * record holds the delivery's Spring message id, received exchange and routing key, body, headers
 * serialized to JSON, and the exception's full stack trace. It returns null without rethrowing, so
 * the failure ends here instead of going back to the listener container.
 */
package com.calnelor.xplatmq.rabbit;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.listener.exception.ListenerExecutionFailedException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MqErrorHandler implements RabbitListenerErrorHandler {
    private static Logger logger = LoggerFactory.getLogger(MqErrorHandler.class);
    private static ObjectMapper mapper = new ObjectMapper();

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Object handleError(Message amqpMessage, org.springframework.messaging.Message<?> message,
            ListenerExecutionFailedException exception) {
        MqExceptionEntity record = new MqExceptionEntity();

        // The id comes from the Spring messaging headers of the converted message, not from the
        // AMQP message properties.
        record.setMessageId(message.getHeaders().getId().toString());
        record.setExchangeName(amqpMessage.getMessageProperties().getReceivedExchange());
        record.setRoutingKey(amqpMessage.getMessageProperties().getReceivedRoutingKey());
        // The body is decoded with the platform default charset.
        record.setMsgContent(new String(amqpMessage.getBody()));
        record.setMsgHeader(toJsonString(amqpMessage.getMessageProperties().getHeaders()));
        record.setRemark(ExceptionUtils.getStackTrace(exception));
        logger.error("队列处理发生异常:{}", record.toString());
        return null;
    }

    /**
     * On any serialization failure the error is logged and an empty string is returned, so
     * building the record still completes.
     */
    private static String toJsonString(Object object) {
        String jsonStr = "";
        try {
            jsonStr = mapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return jsonStr;
    }
}
