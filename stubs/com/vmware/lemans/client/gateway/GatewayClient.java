/*
 * Stand-in for the gateway client of the Le Mans client library, which no package registry
 * serves: it sends each request to the gateway over plain HTTP.
 */
package com.vmware.lemans.client.gateway;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/**
 * Sends requests to the gateway of a started client.
 */
public class GatewayClient {
    private final URI gatewayUri;
    private final HttpClient httpClient;

    GatewayClient(URI gatewayUri, HttpClient httpClient) {
        this.gatewayUri = gatewayUri;
        this.httpClient = httpClient;
    }

    /**
     * Sends the request's action and body to its path at the gateway. Completes with the gateway's
     * status code, or exceptionally when the client is not started or the gateway can't be
     * reached.
     */
    public CompletableFuture<GatewayResponse> sendRequest(GatewayRequest request) {
        if (httpClient == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Le Mans client is not started"));
        }
        HttpRequest httpRequest = HttpRequest.newBuilder(gatewayUri.resolve(request.getUri()))
                .method(request.getAction().name(), HttpRequest.BodyPublishers.ofString(request.getBody()))
                .build();
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> new GatewayResponse(response.statusCode()));
    }
}
