/*
 * Single shutdown action that the keyed registry runs at JVM or context shutdown.
 */
package com.drarinor.common.util;

@FunctionalInterface
public interface ShutDownProcess {

    /**
     * 待执行的操作
     *
     */
    void doShutDown();
}
