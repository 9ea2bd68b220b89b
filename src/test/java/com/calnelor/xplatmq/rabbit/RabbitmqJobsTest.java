/*
 * Runs the whole application against its embedded broker and checks, through the management HTTP
 * API and plain receives, that startup declares the exchanges, queues, arguments and bindings. It
 * also checks that RabbitmqService publishes with the requested priority, expiration and headers,
 * and that a failing listener's message reaches the error handler's log. All tests share one
 * broker, so each test purges the queues it reads before sending, or messages left over from an
 * earlier test would be received first.
 */
package com.calnelor.xplatmq.rabbit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

/** The jobs through the application context and its embedded broker, closed after the class. */
@RunWith(SpringRunner.class)
@SpringBootTest
@DirtiesContext
public class RabbitmqJobsTest {
    /**
     * Static because Spring creates the listener bean, not the test; the listener thread adds
     * message bodies here and the test thread polls them in order.
     */
    private static final BlockingQueue<String> failingListenerReceived = new LinkedBlockingQueue<>();

    @TestConfiguration
    static class FailingListener {
        /**
         * queuesToDeclare makes the listener declare its own queue, and errorHandler names the
         * bean that receives the thrown exception.
         */
        @RabbitListener(queuesToDeclare = @Queue("queue.test.failing"), errorHandler = "mqErrorHandler")
        public void listen(Message message) {
            failingListenerReceived.add(new String(message.getBody()));
            // Fails on every delivery; because the test then receives second right after first,
            // the failed message is not redelivered ahead of later ones.
            throw new IllegalStateException("listener failed");
        }
    }

    /**
     * Captures console output so the error handler's log line can be matched at the end.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private RabbitmqService service;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin admin;

    /**
     * Fetches a management API resource as JSON, using basic authentication with the broker's
     * default user; in the paths, %2F is the URL-encoded default virtual host.
     */
    private static JsonNode api(String path) throws Exception {
        URLConnection connection = new URL("http://localhost:15672/api/" + path).openConnection();
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes()));
        return new ObjectMapper().readTree(connection.getInputStream());
    }

    private Message receive(String queue) {
        // Waits up to five seconds and returns null on timeout, so a missing message surfaces in
        // the caller as a NullPointerException.
        return rabbitTemplate.receive(queue, 5000);
    }

    @Test
    public void startupDeclaresExchangesQueuesAndBindings() throws Exception {
        for (String type : new String[] { "direct", "topic", "fanout" }) {
            // Exchange names are the type followed by Exchange, so direct maps to directExchange.
            assertThat(api("exchanges/%2F/" + type + "Exchange").get("type").asText()).isEqualTo(type);
        }
        JsonNode direct = api("queues/%2F/queue.direct.test").get("arguments");
        // The direct queue has a priority ceiling of 10 and dead-letters to directExchange with
        // the key that is bound to queue.direct.deadmsg below.
        assertThat(direct.get("x-max-priority").asInt()).isEqualTo(10);
        assertThat(direct.get("x-dead-letter-exchange").asText()).isEqualTo("directExchange");
        assertThat(direct.get("x-dead-letter-routing-key").asText()).isEqualTo("rkey.direct.deadmsg");
        assertThat(api("queues/%2F/queue.direct.deadmsg").get("arguments").size()).isZero();
        assertThat(api("queues/%2F/queue.topic.test").get("arguments").size()).isZero();

        assertThat(api("bindings/%2F/e/directExchange/q/queue.direct.test").get(0).get("routing_key").asText())
                .isEqualTo("rkey.direct.test");
        assertThat(api("bindings/%2F/e/directExchange/q/queue.direct.deadmsg").get(0).get("routing_key").asText())
                .isEqualTo("rkey.direct.deadmsg");
        // The # wildcard lets rkey.topic.any, used in the publishing test, reach this queue.
        assertThat(api("bindings/%2F/e/topicExchange/q/queue.topic.test").get(0).get("routing_key").asText())
                .isEqualTo("rkey.topic.#");
        assertThat(api("bindings/%2F/e/fanoutExchange/q/queue.fanout.test").get(0).get("routing_key").asText())
                .isEmpty();
    }

    @Test
    public void publishesThroughEachExchangeWithPriorityAndExpiration() {
        String[] queues = { "queue.direct.test", "queue.topic.test", "queue.fanout.test" };
        for (String queue : queues) {
            admin.purgeQueue(queue, false);
        }
        service.sendByDirectExchange("rkey.direct.test", "direct", 3, "60000");
        service.sendByTopicExchange("rkey.topic.any", "topic", 4, "60000");
        service.sendByFanoutExchange("fanout", 5, "60000");
        for (int i = 0; i < queues.length; i++) {
            Message message = receive(queues[i]);
            assertThat(new String(message.getBody())).isEqualTo(queues[i].split("\\.")[1]);
            // Priorities were sent as 3, 4 and 5 in queue order, so index i expects 3 + i; the
            // body is the middle part of the name, so queue.topic.test expects topic.
            assertThat(message.getMessageProperties().getPriority()).isEqualTo(3 + i);
            assertThat(message.getMessageProperties().getExpiration()).isEqualTo("60000");
        }
    }

    @Test
    public void expiredMessageIsDeadLettered() {
        admin.purgeQueue("queue.direct.test", false);
        admin.purgeQueue("queue.direct.deadmsg", false);
        // A one-millisecond expiration makes the message expire in queue.direct.test, whose
        // dead-letter arguments route it through directExchange into queue.direct.deadmsg.
        service.sendByDirectExchange("rkey.direct.test", "expiring", "1");
        assertThat(new String(receive("queue.direct.deadmsg").getBody())).isEqualTo("expiring");
    }

    @Test
    public void sendsTextWithHeadersUnderTheSizeLimit() {
        admin.purgeQueue("queue.topic.test", false);
        service.send("queue.topic.test", "with headers", Collections.singletonMap("trace", "abc"));
        Message message = receive("queue.topic.test");
        assertThat(new String(message.getBody())).isEqualTo("with headers");
        assertThat(message.getMessageProperties().getHeaders()).containsEntry("trace", "abc");

        // One character more than maxSize times 1024, so the header alone is over the limit.
        char[] tooLarge = new char[service.maxSize * 1024 + 1];
        assertThatThrownBy(() -> service.send("queue.topic.test", "too large",
                Collections.singletonMap("big", new String(tooLarge)))).isInstanceOf(IllegalArgumentException.class);
        // A short wait that returns null shows the rejected message was never published.
        assertThat(rabbitTemplate.receive("queue.topic.test", 500)).isNull();
    }

    @Test
    public void convertAndSendDeliversText() {
        admin.purgeQueue("queue.fanout.test", false);
        service.convertAndSend("queue.fanout.test", "plain");
        assertThat(new String(receive("queue.fanout.test").getBody())).isEqualTo("plain");
    }

    @Test
    public void errorHandlerLogsFailedMessageAndListenerGoesOn() throws Exception {
        MessageProperties properties = new MessageProperties();
        properties.setHeader("trace", "abc");
        // The first message goes through the template directly so it can carry a custom header;
        // the second goes through the service.
        rabbitTemplate.send("queue.test.failing", new Message("first".getBytes(), properties));
        service.convertAndSend("queue.test.failing", "second");
        assertThat(failingListenerReceived.poll(10, TimeUnit.SECONDS)).isEqualTo("first");
        assertThat(failingListenerReceived.poll(10, TimeUnit.SECONDS)).isEqualTo("second");
        // Both sends use the default exchange, so the log shows an empty exchange name with the
        // queue name as routing key, and the headers appear as JSON.
        assertThat(output.toString()).contains("exchangeName=, routingKey=queue.test.failing, msgContent=first",
                "msgHeader={\"trace\":\"abc\"}", "IllegalStateException: listener failed");
    }
}
