package com.ixlefen.meeting;

import com.ixlefen.stub.ApiServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

/**
 * Starts the API server replacement (stubs/server) once per JVM on the port of the system property
 * everytalk.api (default http://127.0.0.1:18080/), with its data in target/api-data-PORT (wiped at
 * the first start in a JVM). Tests read server state through it, e.g.
 * TestServer.api().points(uid), .cash(uid), .emailCode().
 */
public class TestServer {
    private static final String KEY = "everytalk.api.server";
    private static ApiServer api;

    public static synchronized ApiServer api() {
        Properties sys = System.getProperties();
        // this sandbox's server, unless a test class in another sandbox has taken the port since
        if (api != null && sys.get(KEY) == api) return api;
        URI url = URI.create(System.getProperty("everytalk.api", "http://127.0.0.1:18080/"));
        File dir = new File("target/api-data-" + url.getPort());
        try {
            // Another Robolectric sandbox (class loader) of this JVM may hold the port: stop it and go
            // on with the state it saved.
            Object other = sys.get(KEY);
            if (other instanceof Closeable) ((Closeable) other).close();
            else deleteAll(dir);
            api = ApiServer.start(url.getPort(), dir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API server on " + url, e);
        }
        sys.put(KEY, api);
        return api;
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) deleteAll(c);
        f.delete();
    }
}
