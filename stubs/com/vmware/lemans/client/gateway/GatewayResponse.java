/*
 * Stand-in for the gateway response of the Le Mans client library, which no package registry
 * serves.
 */
package com.vmware.lemans.client.gateway;

/**
 * What the gateway answered to a request.
 */
public class GatewayResponse {
    private final int statusCode;

    GatewayResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
