package com.pelvanix.common.utils;

/**
 * Reads policy values of a customer, each named by a namespace and a property.
 */
public interface IPolicyManager {

    /**
     * The customer's value of the property in the namespace, or defaultValue when it is not set.
     */
    boolean getSystemValue(int customerId, String namespace, String property, boolean defaultValue);

    enum NAMESPACE {
        FEATURES("features");

        public final String value;

        NAMESPACE(String value) {
            this.value = value;
        }
    }

    enum PROPERTY {
        ENABLE_METRIC_PUBLISHING("enableMetricPublishing");

        public final String value;

        PROPERTY(String value) {
            this.value = value;
        }
    }
}
