package com.calnelor.xplatmq.rabbit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.HttpURLConnection;
import java.net.URL;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.arivera.oss.embedded.rabbitmq.EmbeddedRabbitMq;

import org.junit.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

public class RabbitMqConfigurationTest {
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RabbitMqConfiguration.class);

    @Test
    public void embeddedBrokerRunsWithManagementWhileTheContextLives() {
        runner.withPropertyValues("xplat.innermq.enabled=true").run(context -> {
            assertThat(context).hasSingleBean(EmbeddedRabbitMq.class);
            try (Connection connection = new ConnectionFactory().newConnection()) {
                assertThat(connection.isOpen()).isTrue();
            }
            HttpURLConnection management = (HttpURLConnection) new URL("http://localhost:15672/").openConnection();
            assertThat(management.getResponseCode()).isEqualTo(200);
        });
        assertThatThrownBy(() -> new ConnectionFactory().newConnection()).isInstanceOf(java.io.IOException.class);
    }

    @Test
    public void noBrokerWithoutTheProperty() {
        runner.run(context -> assertThat(context).doesNotHaveBean(EmbeddedRabbitMq.class));
    }
}
