package com.tallelor.itemtracker;

import com.tallelor.platform.PlatformServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

/** The web platform stand-in, started once per test JVM on the port the build gives CrowdClient. */
public final class TestPlatform {
    private static PlatformServer server;

    private TestPlatform() {
    }

    public static synchronized PlatformServer get() {
        if (server == null) {
            try {
                server = PlatformServer.start(URI.create(System.getProperty("crowd.url.base")).getPort());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }
}
