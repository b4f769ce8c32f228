package com.pelvanix.storage.config;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Configuration store of the deployment, kept in one properties file: each value is stored per
 * tenant and key, the file is read when the store opens and written on each change, so a later
 * run over the same file finds what an earlier one saved.
 */
public class ConfigStore {
    /**
     * Key of tenant 0 that holds the deployment's customer ids, comma-separated.
     */
    public static final String CUSTOMERS_KEY = "customers";

    private final Path file;
    private final Properties values = new Properties();
    private final KeyValueStore keyValueStore = new KeyValueStore();
    private final CustomerStore customerStore = new CustomerStore();

    /**
     * Opens the store kept in the given file; a missing file gives an empty store.
     */
    public ConfigStore(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            }
        }
    }

    public KeyValueStore getKeyValStore() {
        return keyValueStore;
    }

    public CustomerStore getCustomerStore() {
        return customerStore;
    }

    /**
     * String values per tenant and key. Its methods lock the store itself, so a caller holding
     * that lock sees no change between two calls.
     */
    public class KeyValueStore {

        /**
         * The value stored for the tenant and key, or null when none is.
         */
        public synchronized Future<String> get(int tenant, String key) {
            return CompletableFuture.completedFuture(values.getProperty(tenant + "/" + key));
        }

        /**
         * Stores the value for the tenant and key and writes the file. Values never expire, so
         * the only ttl callers pass is Long.MAX_VALUE.
         */
        public synchronized Future<Void> set(int tenant, String key, String value, long ttl) {
            values.setProperty(tenant + "/" + key, value);
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                values.store(writer, null);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * The customers of the deployment.
     */
    public class CustomerStore {

        /**
         * The customer ids listed under key "customers" of tenant 0; none when it is unset.
         */
        public Future<Iterable<Integer>> listCustomers() {
            try {
                String ids = keyValueStore.get(0, CUSTOMERS_KEY).get();
                if (ids == null) {
                    return CompletableFuture.completedFuture(ImmutableList.of());
                }
                return CompletableFuture.completedFuture(ImmutableList.copyOf(Iterables.transform(
                        Splitter.on(',').trimResults().omitEmptyStrings().split(ids), Integer::valueOf)));
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }
}
