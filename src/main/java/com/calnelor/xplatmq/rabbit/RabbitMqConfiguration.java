/*
 * Starts an embedded RabbitMQ 3.7.7 node on port 5672 when xplat.innermq.enabled is true and no
 * other EmbeddedRabbitMq bean exists. It enables the node's management plugin and registers the
 * node as the bean named embedded-broker. Spring calls stop on that bean when the context closes,
 * which shuts the node down.
 */
package com.calnelor.xplatmq.rabbit;

import io.arivera.oss.embedded.rabbitmq.EmbeddedRabbitMq;
import io.arivera.oss.embedded.rabbitmq.EmbeddedRabbitMqConfig;
import io.arivera.oss.embedded.rabbitmq.PredefinedVersion;
import io.arivera.oss.embedded.rabbitmq.bin.RabbitMqPlugins;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMqConfiguration {

    /**
     * All timeouts are in milliseconds: 1000 * 60 gives the server 60 s to come up, and each of
     * the three below allows 30 s.
     */
    private static final long INTIAL_TIMEOUT = 1000 * 60L;
    private static final long DOWNLOAD_READ_TIMEOUT = 1000 * 30L;
    private static final long RABBITMQ_CTL_TIMEOUT = 1000 * 30L;
    private static final long ERLANG_CHECK_TIMEOUT = 1000 * 30L;
    private static final String RABBITMQ_MANAGEMENT_PLUGIN = "rabbitmq_management";

    @Bean(name = "embedded-broker", destroyMethod = "stop")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "xplat.innermq.enabled", havingValue = "true")
    public EmbeddedRabbitMq embeddedRabbitMq() {
        EmbeddedRabbitMqConfig.Builder configBuilder = new EmbeddedRabbitMqConfig.Builder();
        // useCachedDownload(true) lets a server archive that was already downloaded be reused
        // instead of fetched again.
        EmbeddedRabbitMqConfig config = configBuilder.version(PredefinedVersion.V3_7_7)
                .rabbitMqServerInitializationTimeoutInMillis(INTIAL_TIMEOUT)
                .downloadReadTimeoutInMillis(DOWNLOAD_READ_TIMEOUT)
                .defaultRabbitMqCtlTimeoutInMillis(RABBITMQ_CTL_TIMEOUT)
                .erlangCheckTimeoutInMillis(ERLANG_CHECK_TIMEOUT).useCachedDownload(true).port(5672).build();
        EmbeddedRabbitMq rabbitMq = new EmbeddedRabbitMq(config);

        rabbitMq.start();
        RabbitMqPlugins rabbitMqPlugins = new RabbitMqPlugins(config);
        // start() unpacks the server, so the plugin is enabled after it, on the running node.
        rabbitMqPlugins.enable(RABBITMQ_MANAGEMENT_PLUGIN);
        return rabbitMq;
    }
}
