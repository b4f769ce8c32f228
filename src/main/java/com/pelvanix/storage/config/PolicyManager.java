package com.pelvanix.storage.config;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.IPolicyManager;

/**
 * Policy values kept in the config store: for customer c, namespace n and property p, the value
 * under key "n.p" of tenant c.
 */
public class PolicyManager implements IPolicyManager {
    private final ConfigStore configStore;

    private PolicyManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * The policy manager of this node, reading its values from the given config store.
     */
    public static PolicyManager loadFromSystemProperties(ConfigStore configStore) {
        return new PolicyManager(configStore);
    }

    /**
     * The stored value read as a boolean, or defaultValue when none is stored.
     */
    @Override
    public boolean getSystemValue(int customerId, String namespace, String property, boolean defaultValue) {
        String value;
        try {
            value = configStore.getKeyValStore().get(customerId, namespace + "." + property).get();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
