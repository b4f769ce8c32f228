/*
 * Stand-in for the Le Mans client library, which no package registry serves. It keeps only what
 * DatabusPublisher uses: a client built for a gateway whose gateway client sends requests to that
 * gateway over plain HTTP. Command channel, agent registration and telemetry are not rebuilt.
 */
package com.vmware.lemans.client.gateway;

import java.net.URI;
import java.net.http.HttpClient;

/**
 * A client of one Le Mans gateway.
 */
public class LemansClient {
    private final URI gatewayUri;
    private volatile HttpClient httpClient;

    private LemansClient(URI gatewayUri) {
        this.gatewayUri = gatewayUri;
    }

    /**
     * Opens the connection to the gateway; a stopped client may be started again.
     */
    public void start() {
        httpClient = HttpClient.newHttpClient();
    }

    public void stop() {
        httpClient = null;
    }

    /**
     * Sends requests to the gateway while the client is started.
     */
    public GatewayClient getGatewayClient() {
        return new GatewayClient(gatewayUri, httpClient);
    }

    /**
     * Builds a client for a gateway.
     */
    public static class Builder {
        private final URI gatewayUri;

        private Builder(URI gatewayUri) {
            this.gatewayUri = gatewayUri;
        }

        /**
         * A builder for the gateway at gatewayUri. The access key and data volume are taken but
         * not used by this stand-in.
         */
        public static Builder forConfig(String accessKey, URI gatewayUri, String dataVolume) {
            return new Builder(gatewayUri);
        }

        public Builder shouldEnableCommandChannel(boolean enable) {
            return this;
        }

        public Builder shouldRegisterAgent(boolean register) {
            return this;
        }

        public Builder shouldEnableTelemetry(boolean enable) {
            return this;
        }

        public LemansClient build() {
            return new LemansClient(gatewayUri);
        }
    }
}
