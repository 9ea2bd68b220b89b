/*
 * Checks that RabbitMqConfiguration creates an embedded broker only when xplat.innermq.enabled is
 * true. While the context runs, that broker must accept AMQP connections and serve the management
 * HTTP port, and it must stop when the context closes. ApplicationContextRunner builds a fresh
 * context for each run and closes it when the lambda returns, so code placed after run sees the
 * shut-down state.
 */
package com.calnelor.xplatmq.rabbit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.arivera.oss.embedded.rabbitmq.EmbeddedRabbitMq;

import org.junit.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.FileSystemUtils;

public class RabbitMqConfigurationTest {
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RabbitMqConfiguration.class);

    @Test
    public void embeddedBrokerRunsWithManagementWhileTheContextLives() {
        // First start: the cached archive is there, but no server has been extracted from it yet.
        FileSystemUtils.deleteRecursively(new File(System.getProperty("java.io.tmpdir"), "rabbitmq_server-3.7.7"));
        runner.withPropertyValues("xplat.innermq.enabled=true").run(context -> {
            assertThat(context).hasSingleBean(EmbeddedRabbitMq.class);
            // A default ConnectionFactory targets the local host on the standard AMQP port, so
            // opening a connection proves the embedded broker listens there.
            try (Connection connection = new ConnectionFactory().newConnection()) {
                assertThat(connection.isOpen()).isTrue();
            }
            HttpURLConnection management = (HttpURLConnection) new URL("http://localhost:15672/").openConnection();
            assertThat(management.getResponseCode()).isEqualTo(200);
        });
        // Runs after the context has closed; the refused connection shows that the broker stopped
        // along with it.
        assertThatThrownBy(() -> new ConnectionFactory().newConnection()).isInstanceOf(java.io.IOException.class);
    }

    @Test
    public void noBrokerWithoutTheProperty() {
        runner.run(context -> assertThat(context).doesNotHaveBean(EmbeddedRabbitMq.class));
    }
}
