/*
 * Boots TestApplication with different command-line arguments and checks which properties the
 * environment resolves. It covers app.name mirrored to spring.application.name and back,
 * app.server.port mirrored to server.port and back, and the project.version fallback. It also
 * checks which port Tomcat actually binds.
 */
package com.drarinor.common.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarinor.common.util.NetUtils;
import com.drarinor.test.TestApplication;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class CxyCloudBootstrapConfigurationTest {

    /**
     * Starts a full context for each call and closes it after reading the key, so every assertion
     * sees a fresh environment built only from these arguments.
     */
    private static String property(String key, String... args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(TestApplication.class, args)) {
            return context.getEnvironment().getProperty(key);
        }
    }

    @Test
    void namesAreMirroredFromCommandLineAndConfigFileButNotWhenBlank() {
        assertThat(property("spring.application.name", "--app.name=demo")).isEqualTo("demo");
        assertThat(property("app.name", "--spring.application.name=demo")).isEqualTo("demo");
        // spring.config.name selects a config file named bootstrap-test, so the expected name
        // comes from that file rather than from the command line.
        assertThat(property("spring.application.name", "--spring.config.name=bootstrap-test")).isEqualTo("file-3");
        // A blank app.name is not mirrored, so spring.application.name stays unset and reads as
        // null.
        assertThat(property("spring.application.name", "--app.name= ")).isNull();
    }

    @Test
    void projectVersionFallsBackToVUnlessSetOnTheCommandLineOrAsSystemProperty() {
        // With project.version set nowhere, the placeholder falls back to v.
        assertThat(property("spring.application.name", "--app.name=demo-${project.version}")).isEqualTo("demo-v");
        assertThat(property("spring.application.name", "--app.name=demo-${project.version}", "--project.version=1"))
                .isEqualTo("demo-1");
        // A JVM system property is also honoured, so it must be cleared in finally or later tests
        // would still resolve version 2.
        System.setProperty("project.version", "2");
        try {
            assertThat(property("spring.application.name", "--app.name=demo-${project.version}")).isEqualTo("demo-2");
        } finally {
            System.clearProperty("project.version");
        }
    }

    @Test
    void portsAreMirroredAndTomcatListensOnThem() {
        // Asks the OS for a currently free port so the test can demand that Tomcat binds exactly
        // that number.
        int port = NetUtils.getAvailablePort();
        try (ConfigurableApplicationContext context = SpringApplication.run(TestApplication.class,
                "--app.server.port=" + port)) {
            assertThat(((WebServerApplicationContext) context).getWebServer().getPort()).isEqualTo(port);
            assertThat(context.getEnvironment().getProperty("server.port")).isEqualTo(String.valueOf(port));
        }
        // Checks the reverse direction; the first context is already closed here, so the same port
        // is free again.
        assertThat(property("app.server.port", "--server.port=" + port)).isEqualTo(String.valueOf(port));
    }

    /**
     * None of these arguments gives a usable port: it is missing, zero or not numeric, so the
     * bound port must be positive and written back to both keys.
     */
    @ParameterizedTest
    @ValueSource(strings = {"--app.name=demo", "--server.port=0", "--app.server.port=abc"})
    void tomcatListensOnAFreePortWhenNoValidPortIsSet(String arg) {
        try (ConfigurableApplicationContext context = SpringApplication.run(TestApplication.class, arg)) {
            int port = ((WebServerApplicationContext) context).getWebServer().getPort();
            assertThat(port).isPositive();
            assertThat(context.getEnvironment().getProperty("server.port")).isEqualTo(String.valueOf(port));
            assertThat(context.getEnvironment().getProperty("app.server.port")).isEqualTo(String.valueOf(port));
        }
    }
}
