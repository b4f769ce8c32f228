/*
 * Stand-in for the gateway operations of the Le Mans client library, which no package registry
 * serves.
 */
package com.vmware.lemans.client.gateway;

/**
 * Operations on the gateway.
 */
public class GatewayOperation {

    /**
     * The HTTP method of a request.
     */
    public enum Action {
        POST
    }
}
