package com.pelvanix.common.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Facts about the node this code runs on, read from system properties, and small helpers.
 */
public class CommonUtils {
    public static final String PLATFORM_CLUSTER_PROPERTY = "pelvanix.platformCluster";
    public static final String SAAS_PROPERTY = "pelvanix.saas";
    public static final String IID_PROPERTY = "pelvanix.iid";
    public static final String DID_PROPERTY = "pelvanix.did";

    private CommonUtils() {
    }

    /**
     * True with probability p, for doing something on a sample of the calls only.
     */
    public static boolean rare(double p) {
        return ThreadLocalRandom.current().nextDouble() < p;
    }

    /**
     * Whether this node is one of a cluster of platform nodes.
     */
    public static boolean isPlatformCluster() {
        return Boolean.getBoolean(PLATFORM_CLUSTER_PROPERTY);
    }

    /**
     * Whether this deployment is the SaaS one, serving many customers.
     */
    public static boolean isOnSaas() {
        return Boolean.getBoolean(SAAS_PROPERTY);
    }

    /**
     * The id of this node among the platform nodes, or null when it is not set.
     */
    public static String getIIDFromSystemProperties() {
        return System.getProperty(IID_PROPERTY);
    }

    /**
     * The id of this deployment, or null when it is not set.
     */
    public static String getDIDFromSystemProperties() {
        return System.getProperty(DID_PROPERTY);
    }
}
