/*
 * Starts a single-node search server, then the Spring beans, then the HTTP server over the
 * @Manager beans, and close stops them in reverse order. The node's bound transport port, the
 * first free one in 9300-9400, is published as profiling.es.port before the contexts load, so
 * beans reading it at startup see it.
 */
package com.g1.dcg.manager;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/*
 * Stand-in for the host platform: starts a search node on the loopback address, loads the host's
 * and the module's beans and serves every @Manager bean over HTTP. Settings (system properties):
 * profiling.port (default 8080) and profiling.data (default "data").
 */
public class HostLauncher implements Closeable {

    private final Node node;
    private final ClassPathXmlApplicationContext context;
    private final HttpServer server;

    private static class EmbeddedNode extends Node {
        EmbeddedNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "profiling"),
                    Collections.singletonList(Netty4Plugin.class), true);
        }
    }

    public HostLauncher() throws Exception {
        String port = System.getProperty("profiling.port", "8080");
        String data = System.getProperty("profiling.data", "data");
        System.setProperty("profiling.data", data);
        node = new EmbeddedNode(Settings.builder()
                .put("path.home", Paths.get(data, "search").toString())
                .put("cluster.name", "profiling")
                .put("network.host", "127.0.0.1")
                .put("transport.port", "9300-9400")
                .put("http.port", "9200-9300")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("discovery.type", "single-node")
                .build());
        node.start();
        int searchPort = node.injector().getInstance(TransportService.class).boundAddress().publishAddress().getPort();
        System.setProperty("profiling.es.port", Integer.toString(searchPort));
        // The module puts this port into the links of its mails.
        System.setProperty("spectrum.runtime.port", port);
        context = new ClassPathXmlApplicationContext("host-context.xml", "profiling-context.xml");
        ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
        context.getBeansWithAnnotation(Manager.class).values().forEach(resources::register);
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), resources);
    }

    public ClassPathXmlApplicationContext getContext() {
        return context;
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        context.close();
        node.close();
    }

    public static void main(String[] args) throws Exception {
        HostLauncher host = new HostLauncher();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Serving on http://127.0.0.1:" + System.getProperty("profiling.port", "8080") + "/");
    }
}
