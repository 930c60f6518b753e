/*
 * Registers actions with ShutDownHookCache before and after the context starts, then checks how
 * they run. A duplicate key is ignored and a failing action is only logged. Each action runs
 * exactly once when the context closes, and none of them is a JVM shutdown hook.
 */
package com.drarinor.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarinor.test.TestApplication;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(OutputCaptureExtension.class)
class ShutDownHookCacheTest {

    @Test
    void actionsRunOnceOnContextCloseInsteadOfAtJvmExitWhetherRegisteredBeforeOrAfterReady(CapturedOutput output) {
        List<String> ran = new CopyOnWriteArrayList<>();
        ShutDownHookCache.register("a", () -> ran.add("a"));
        // Same key as the first action, so "a again" is expected never to run.
        ShutDownHookCache.register("a", () -> ran.add("a again"));
        // Its exception must show up in the output and must not stop c and d from running.
        ShutDownHookCache.register("b", () -> {
            throw new IllegalStateException("boom");
        });
        ShutDownHookCache.register("c", () -> ran.add("c"));

        ConfigurableApplicationContext context = SpringApplication.run(TestApplication.class, "--server.port=0");
        // Registered after startup, yet it must still run on close.
        ShutDownHookCache.register("d", () -> ran.add("d"));
        Map<String, Thread> threads = (Map<String, Thread>) ReflectionTestUtils.getField(ShutDownHookCache.class,
                "shutdownThreads");
        assertThat(threads).hasSize(4);
        // removeShutdownHook returning false proves no stored thread was ever added to the JVM.
        threads.values().forEach(thread -> assertThat(Runtime.getRuntime().removeShutdownHook(thread)).isFalse());

        // close publishes another ContextClosedEvent, so the exact list below proves each action
        // ran only once across both events.
        context.publishEvent(new ContextClosedEvent(context));
        context.close();

        assertThat(ran).containsExactlyInAnyOrder("a", "c", "d");
        assertThat(output).contains("boom");
    }
}
