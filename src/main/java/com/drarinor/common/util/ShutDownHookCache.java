/*
 * Keeps a keyed registry of shutdown actions that runs them either from JVM shutdown hooks or on
 * Spring context close. Until the application is ready, each new key also gets its own JVM hook
 * thread. On the first ready call, a context listener is added and every recorded thread is
 * removed from the JVM, so from then on the actions run once on ContextClosedEvent. All state is
 * static and is shared by every instance.
 */
package com.drarinor.common.util;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.Ordered;

public class ShutDownHookCache implements SpringApplicationRunListener, Ordered {

    private static final Logger log = LoggerFactory.getLogger(ShutDownHookCache.class);
    /**
     * The two maps use the same key; shutdownThreads holds the JVM hook thread built for each
     * action in shutdownHooks.
     */
    private static Map<String, ShutDownProcess> shutdownHooks = new ConcurrentHashMap<>();
    private static Map<String, Thread> shutdownThreads = new ConcurrentHashMap<>();
    private static final AtomicBoolean IS_REGISTERED = new AtomicBoolean(false);
    private static final ApplicationListener SHUTDOWN_HOOK_LISTENER = new ShutdownHookListener();

    public ShutDownHookCache(SpringApplication application, String[] args) {
    }

    /**
     * A key that is already present is ignored, so the first action under that key is kept.
     */
    public static void register(String key, final ShutDownProcess shutDownProcess) {
        try {
            if (!shutdownHooks.containsKey(key)) {
                shutdownHooks.put(key, shutDownProcess);
                Thread thread = new Thread(() -> {
                    try {
                        shutDownProcess.doShutDown();
                    } catch (Throwable e1) {
                        log.warn(e1.getMessage());
                    }
                });
                shutdownThreads.put(key, thread);
                // After ready, the thread is still recorded but is not attached to the JVM; the
                // context listener runs the action instead.
                if (!IS_REGISTERED.get()) {
                    Runtime.getRuntime().addShutdownHook(thread);
                }
            }
        } catch (Throwable e) {
            log.debug(e.getMessage());
        }
    }


    public static void unRegisterFromJvm() {
        // removeShutdownHook throws if JVM shutdown has already begun; this is caught and logged
        // so the other threads are still removed.
        shutdownThreads.values().forEach(it -> {
            try {
                Runtime.getRuntime().removeShutdownHook(it);
            } catch (Throwable e) {
                log.warn(e.getMessage());
            }
        });
    }

    @Override
    public int getOrder() {
        // Lowest precedence, so this runs after other run listeners.
        return Integer.MAX_VALUE;
    }


    public void ready(ConfigurableApplicationContext context, Duration timeTaken) {
        if (!IS_REGISTERED.get()) {
            // compareAndSet lets only one caller add the listener and remove the hooks, even if
            // ready is called concurrently.
            if (IS_REGISTERED.compareAndSet(false, true)) {
                try {
                    // 注册ApplicationListener
                    context.addApplicationListener(SHUTDOWN_HOOK_LISTENER);
                    // 从jvm中处理删除关闭事件
                    unRegisterFromJvm();
                } catch (Throwable e) {
                    log.warn(e.getMessage());
                }
            }
        }
    }

    private static class ShutdownHookListener implements ApplicationListener, Ordered {

        private AtomicBoolean isUnregistered = new AtomicBoolean(false);

        @Override
        public void onApplicationEvent(ApplicationEvent event) {
            // The flag makes the actions run on the first ContextClosedEvent only, so a second
            // close event does nothing.
            if (event instanceof ContextClosedEvent && !isUnregistered.get()) {
                if (isUnregistered.compareAndSet(false, true)) {
                    shutdownHooks.forEach((key, value) -> {
                        try {
                            value.doShutDown();
                        } catch (Throwable e) {
                            log.warn(e.getMessage());
                        }
                    });
                }
            }

        }

        @Override
        public int getOrder() {
            return Integer.MAX_VALUE;
        }
    }
}
