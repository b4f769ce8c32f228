/*
 * Stand-in for the gateway request of the Le Mans client library, which no package registry
 * serves.
 */
package com.vmware.lemans.client.gateway;

import java.net.URI;

/**
 * A request to a path of the gateway.
 */
public class GatewayRequest {
    private final GatewayOperation.Action action;
    private final URI uri;
    private String body = "";

    private GatewayRequest(GatewayOperation.Action action, URI uri) {
        this.action = action;
        this.uri = uri;
    }

    /**
     * A request of the action on the path, for example POST on "/streams/s1".
     */
    public static GatewayRequest createRequest(GatewayOperation.Action action, URI uri) {
        return new GatewayRequest(action, uri);
    }

    public GatewayRequest setBody(String body) {
        this.body = body;
        return this;
    }

    GatewayOperation.Action getAction() {
        return action;
    }

    URI getUri() {
        return uri;
    }

    String getBody() {
        return body;
    }
}
