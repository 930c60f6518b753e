package com.drarinor.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/**
 * 网络工具类
 */
public class NetUtils {

    /**
     * A TCP port that is free on this machine now: the OS picks it for a socket bound to port 0.
     */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
