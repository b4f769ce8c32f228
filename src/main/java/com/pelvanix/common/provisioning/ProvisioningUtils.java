package com.pelvanix.common.provisioning;

import net.arkin.licensing.data.ServiceTag;

/**
 * Builds the service tags that name a customer of a deployment.
 */
public class ProvisioningUtils {
    private ProvisioningUtils() {
    }

    public static ServiceTag generateServiceTag(int customerId, String did) {
        return new ServiceTag(did, customerId);
    }

    /**
     * The tag's string form, "deployment:customer", for example "d1:42".
     */
    public static String generateServiceTag(ServiceTag serviceTag) {
        return String.format("%s:%d", serviceTag.getDeploymentId(), serviceTag.getCustomerId());
    }
}
