package com.pelvanix.features;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.protobufs.ObjectInfo;

/**
 * Tells which features are switched on for a customer.
 */
public class FeatureManager {
    private final IPolicyManager policyManager;

    private FeatureManager(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public static FeatureManager createFrom(IPolicyManager policyManager) {
        return new FeatureManager(policyManager);
    }

    /**
     * The customer's switch for the feature, the property named like the feature (for example
     * "DATABUS") in the features namespace; off when it is not set.
     */
    public boolean isFeatureEnabled(int customerId, ObjectInfo.FeatureType featureType) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.FEATURES.value,
                featureType.name(), false);
    }
}
