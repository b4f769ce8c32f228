/*
 * Stand-in for the Le Mans gateway server, for tests and the example: an HTTP server on this
 * machine that takes POST /streams/{stream}, prints the stream and the body, keeps them and answers
 * 200. It forwards nothing.
 */
package com.vmware.lemans.client.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A gateway on localhost that takes what is posted to its streams.
 */
public class GatewayStandIn implements AutoCloseable {
    private static final String STREAMS_PATH = "/streams/";
    private final HttpServer server;
    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();

    private GatewayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(STREAMS_PATH, this::handle);
        server.start();
    }

    /**
     * Starts a gateway on the port of localhost.
     */
    public static GatewayStandIn start(int port) throws IOException {
        return new GatewayStandIn(port);
    }

    /**
     * What was posted so far, in the order it came, and what is posted later.
     */
    public BlockingQueue<Post> posts() {
        return posts;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Answers first and keeps the post after, so that one who waits for it may close the gateway.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Post post;
        try (exchange; InputStream body = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            post = new Post(exchange.getRequestURI().getPath().substring(STREAMS_PATH.length()),
                    new String(body.readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
        }
        System.out.println("Gateway stand-in: stream " + post.stream() + ": " + post.body());
        posts.add(post);
    }

    /**
     * A body posted to a stream.
     */
    public record Post(String stream, String body) {
    }
}
