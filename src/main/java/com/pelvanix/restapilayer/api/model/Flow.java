package com.pelvanix.restapilayer.api.model;

/**
 * A flow between two addresses, as the public API shows it.
 */
public class Flow extends BaseEntity {
    public String name;
    public String sourceIp;
    public String destinationIp;
    public Integer port;
    public String protocol;
}
