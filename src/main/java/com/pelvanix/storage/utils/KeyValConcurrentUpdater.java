package com.pelvanix.storage.utils;

import com.pelvanix.storage.config.ConfigStore;

import java.util.ConcurrentModificationException;
import java.util.Objects;
import java.util.function.Function;

/**
 * Read-modify-write of one key-value entry that loses no concurrent change.
 */
public class KeyValConcurrentUpdater {
    private KeyValConcurrentUpdater() {
    }

    /**
     * Reads the value of the key, parses it, applies the update and writes the serialized result,
     * but only while the stored value is still the one that was read; otherwise it starts again,
     * at most maxTries times in all. An exception from parse, update or serialize goes out as it
     * is and nothing is written.
     *
     * @throws ConcurrentModificationException when every try met a changed value
     */
    public static <T> void update(int tenant, ConfigStore.KeyValueStore store, String key,
                                  Function<String, T> parse, Function<T, T> update,
                                  Function<T, String> serialize, int maxTries) throws Exception {
        for (int i = 0; i < maxTries; i++) {
            String current = store.get(tenant, key).get();
            String updated = serialize.apply(update.apply(parse.apply(current)));
            // The store's own lock keeps the check and the write together.
            synchronized (store) {
                if (Objects.equals(current, store.get(tenant, key).get())) {
                    store.set(tenant, key, updated, Long.MAX_VALUE).get();
                    return;
                }
            }
        }
        throw new ConcurrentModificationException(
                String.format("Key %s of tenant %d kept changing over %d tries", key, tenant, maxTries));
    }
}
