/*
 * Runs the host launcher inside the test JVM and talks to it over HTTP. The constructor first
 * finds a free port, then sets the port and data folder as system properties before creating the
 * launcher. After that, the bean methods read from the launcher's context, send issues raw
 * requests, get parses JSON answers, and close stops the launcher.
 */
package com.pb.spectrum.profiling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.HostLauncher;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

/**
 * The host launcher started in-process on a free port with its data in the given folder, and an
 * HTTP client for its resources.
 */
public class TestHost implements AutoCloseable {

    /**
     * A shared mapper that tests also use to parse expected JSON, so comparisons are made between
     * JsonNode trees rather than text.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private final HostLauncher launcher;
    private final String base;
    private final HttpClient http = HttpClient.newHttpClient();

    public TestHost(Path data) throws Exception {
        int port;
        // Opening a socket on port 0 lets the operating system choose a free port. The number is
        // read and the socket is closed again, leaving the port for the launcher.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These are JVM-wide properties set just before the launcher is created, so each new
        // TestHost replaces the values left by the previous one.
        System.setProperty("profiling.port", Integer.toString(port));
        System.setProperty("profiling.data", data.toString());
        launcher = new HostLauncher();
        base = "http://127.0.0.1:" + port;
    }

    public <T> T bean(Class<T> type) {
        return launcher.getContext().getBean(type);
    }

    public <T> T bean(String name, Class<T> type) {
        return launcher.getContext().getBean(name, type);
    }

    public HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A null body sends no body at all, which suits GET and DELETE.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GETs the path and parses the JSON it answers. */
    public JsonNode get(String path) throws Exception {
        // The status code is not checked here. An answer that is not JSON makes readTree throw.
        return JSON.readTree(send("GET", path, null, null).body());
    }

    @Override
    public void close() throws Exception {
        launcher.close();
    }
}
