package com.pelvanix.storage.utils;

import com.google.common.base.Splitter;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups of deployment-wide entries of the key-value store.
 */
public class KeyValueStoreUtils {
    /**
     * Key of tenant 0 that holds the ids of the platform nodes, comma-separated.
     */
    public static final String PLATFORM_IDS_KEY = "platformIds";

    private KeyValueStoreUtils() {
    }

    /**
     * The ids of the platform nodes, as a list the caller may change; empty when none are stored.
     */
    public static List<String> getPlatformIdList(ConfigStore.KeyValueStore store) throws Exception {
        String ids = store.get(0, PLATFORM_IDS_KEY).get();
        if (ids == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(ids));
    }
}
