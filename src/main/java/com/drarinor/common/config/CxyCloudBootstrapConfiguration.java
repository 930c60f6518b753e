/*
 * Merges selected settings into one top-priority property source at startup, keeping alias pairs
 * (app.name and spring.application.name, app.server.port and server.port) in step and choosing a
 * free port when none is usable. Keys come from config files and command-line arguments, and each
 * value is taken from the environment as a whole. A default project.version is added at the lowest
 * priority when no collected key has that name.
 */
package com.drarinor.common.config;

import com.drarinor.common.util.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.SimpleCommandLinePropertySource;

/**
 * bootstrap
 *
 */
@Order(99)
public class CxyCloudBootstrapConfiguration implements EnvironmentPostProcessor {

    private final Log LOGGER;

    public CxyCloudBootstrapConfiguration(DeferredLogFactory logFactory) {
        LOGGER = logFactory.getLog(CxyCloudBootstrapConfiguration.class);
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Only config-file and command-line keys are gathered, so keys set only as system
        // properties or environment variables are never copied or mirrored.
        List<String> keys = new ArrayList<>();
        MutablePropertySources propertySources = environment.getPropertySources();
        for (PropertySource<?> source : propertySources) {
            if (source instanceof OriginTrackedMapPropertySource || source instanceof SimpleCommandLinePropertySource) {
                keys.addAll(Arrays.asList(((EnumerablePropertySource) source).getPropertyNames()));
            }
        }

        // Keys are already collected at this point, so a default project.version added here is not
        // in keys and is not copied into the map.
        setMissingPropertyReference(keys, environment);
        // 同名属性之间设置一个映射关系
        Map<String, Object> map = new HashMap<>();
        for (String key : keys) {
            String value = environment.getProperty(key);
            if (StringUtils.isNotBlank(value)) {
                map.put(key, value);
                // Each alias pair is mirrored both ways; if both names are set, the one later in
                // keys overwrites the mirrored value.
                switch (key) {
                    case "app.name":
                        map.put("spring.application.name", value);
                        break;
                    case "spring.application.name":
                        map.put("app.name", value);
                        break;
                    case "app.server.port":
                        map.put("server.port", value);
                        break;
                    case "server.port":
                        map.put("app.server.port", value);
                        break;
                }
            }
        }
        int configPort = 0;
        try {
            // With no server.port, String.valueOf(null) gives "null", which fails to parse and
            // leaves configPort at 0.
            configPort = Integer.parseInt(String.valueOf(map.get("server.port")));
        } catch (Exception e) {
            LOGGER.debug("未配置端口号或配置的端口号不正确，请检查");
        }
        // A zero or negative port, including 0 after a failed parse, triggers a free-port lookup,
        // and that Integer is stored under both names.
        if (configPort <= 0) {
            // 如果没有设置端口，则动态设置
            int port = NetUtils.getAvailablePort();
            map.put("server.port", port);
            map.put("app.server.port", port);
        }

        // addFirst gives this map top priority, so its mirrored and generated values override
        // every other source.
        environment.getPropertySources().addFirst(new MapPropertySource("cxyCloudApplicationConfig", map));
    }

    private void setMissingPropertyReference(List<String> keys, ConfigurableEnvironment environment) {
        // 版本号属性，非必须，没有也不报错
        if (!keys.contains("project.version")) {
            Map<String, Object> map = new HashMap<>();
            map.put("project.version", "v");

            // addLast makes this the lowest-priority source, so a project.version defined anywhere
            // else still wins.
            environment.getPropertySources().addLast(new MapPropertySource("ApplicationReferenceMissingConfig", map));
        }
    }
}
