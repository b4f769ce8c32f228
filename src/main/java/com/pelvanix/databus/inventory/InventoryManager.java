/*
 * Keeps every object of one inventory as a single JSON array of wrappers stored under the
 * inventory's key in the key-value store. Writes go through KeyValConcurrentUpdater as a
 * read-modify-write: parseDataFromKeyval turns the stored string into a list, a lambda changes it,
 * and storeDataInKeyval turns it back into JSON, with at most MAX_KEYVAL_UPDATE_TRIES tries. Reads
 * fetch the string directly and parse it the same way. Each wrapper carries the tenant id, a
 * version and an update time in microseconds beside the object.
 */
package com.pelvanix.databus.inventory;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.google.common.base.Throwables;
import com.pelvanix.common.Clock;
import com.pelvanix.databus.model.InventoryObject;
import com.pelvanix.databus.model.InventoryObjectWrapper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utility class for using Key-ValueStore to store inventory objects as list
 */
public class InventoryManager<T extends InventoryObject> {
    private static final int MAX_KEYVAL_UPDATE_TRIES = 10;
    private static final Logger logger = LoggerFactory.getLogger(InventoryManager.class);
    private final ConfigStore.KeyValueStore keyValueStore;
    private final Inventory<T> inventory;
    private final ObjectMapper objectMapper;

    public InventoryManager(ConfigStore configStore, Inventory<T> inventory) {
        this.keyValueStore = configStore.getKeyValStore();
        this.inventory = inventory;
        objectMapper = new ObjectMapper();
        // Default typing writes a type property for non-concrete types and arrays, so the concrete
        // InventoryObject subclass inside each wrapper can be restored; the validator lets only
        // subtypes of InventoryObject or List be named that way.
        PolymorphicTypeValidator ptv =
                BasicPolymorphicTypeValidator.builder()
                        .allowIfBaseType(InventoryObject.class)
                        .allowIfBaseType(List.class)
                        .build();
        objectMapper.activateDefaultTyping(ptv, ObjectMapper.DefaultTyping.NON_CONCRETE_AND_ARRAYS, JsonTypeInfo.As.PROPERTY);
        // Stored JSON with fields the current classes lack still parses instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * method to add or update new object  with the inventory
     */
    public void addOrUpdateObject(T object, int tenant) {
        try {
            KeyValConcurrentUpdater.update(0, keyValueStore, inventory.getInventoryKey(), this::parseDataFromKeyval,
                    objects -> {
                        boolean updated = false;
                        for (InventoryObjectWrapper<T> wrapper : objects) {
                            // Matching is by id alone, so an id already owned by another tenant
                            // makes the whole update fail rather than creating a second entry.
                            if (wrapper.getObject().getId().equals(object.getId())) {
                                if (tenant != wrapper.getTenantId()) {
                                    logger.error("Invalid tenant ID in the object {}", object);
                                    throw new IllegalArgumentException("Invalid tenant ID while updating inventory");
                                }
                                // Millisecond clock scaled to microseconds, so 1,500 ms is stored
                                // as 1,500,000.
                                wrapper.setUpdatedAtInMicros(Clock.instance().getCurrentTimeMillis() * 1000);
                                wrapper.setObject(object);
                                // Each replacement bumps the version by one; a new entry starts at
                                // 0 below.
                                wrapper.setVersion(wrapper.getVersion() + 1);
                                updated = true;
                                break;
                            }
                        }
                        if (!updated) {
                            InventoryObjectWrapper<T> wrapper = new InventoryObjectWrapper<T>();
                            wrapper.setUpdatedAtInMicros(Clock.instance().getCurrentTimeMillis() * 1000);
                            wrapper.setTenantId(tenant);
                            wrapper.setObject(object);
                            wrapper.setVersion(0L);
                            objects.add(wrapper);
                        }
                        return objects;
                    }, this::storeDataInKeyval, MAX_KEYVAL_UPDATE_TRIES);
        } catch (Exception ex) {
            logger.error("Failed to store object details: {}", object, ex);
            // An unchecked exception, such as the tenant mismatch, is rethrown as is; a checked
            // one is wrapped in a RuntimeException.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * method to remove an object for a give Id from inventory
     */
    public void removeObject(String id, int tenantId) {
        try {
            KeyValConcurrentUpdater.update(0, keyValueStore, inventory.getInventoryKey(), this::parseDataFromKeyval,
                    objects -> {
                        // Removes every entry with this id and tenant; when none match the list is
                        // returned unchanged, and an id held by another tenant is left alone.
                        objects.removeIf(o -> o.getObject().getId().equals(id) && o.getTenantId() == tenantId);
                        return objects;
                    }, this::storeDataInKeyval, MAX_KEYVAL_UPDATE_TRIES);
        } catch (Exception ex) {
            logger.error("Failed to remove object with id {}", id, ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * method to fetch list of objects from  keyValueStore
     * @return  list of wrapped objects of the respective keyval
     */
    public List<InventoryObjectWrapper<T>> getObjectList() {
        String objectsListStr;
        try {
            // A null stored value parses to an empty list, so an unused key reads as an empty
            // inventory.
            objectsListStr = keyValueStore.get(0, inventory.getInventoryKey()).get();
            return parseDataFromKeyval(objectsListStr);
        } catch (Exception ex) {
            logger.error("Failed to get object list from keyval store", ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * method to  fetch an object from  list of objects in the keyValueStore
     */
    public InventoryObjectWrapper<T> getObject(String id) {
        try {
            List<InventoryObjectWrapper<T>> objects = getObjectList();
            for (InventoryObjectWrapper<T> wrapper : objects) {
                // Lookup ignores the tenant and returns the first wrapper with this id, or null
                // when none has it.
                if (wrapper.getObject().getId().equals(id)) {
                    return wrapper;
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to get subscriber list from keyval store", ex);
            throw Throwables.propagate(ex);
        }
        return null;
    }

    private String storeDataInKeyval(List<InventoryObjectWrapper<T>> objects) {
        try {
            return objectMapper.writeValueAsString(objects);
        } catch (Exception e) {
            logger.error("Failed to serialize object list", e);
            throw Throwables.propagate(e);
        }
    }

    private List<InventoryObjectWrapper<T>> parseDataFromKeyval(String message) {
        try {
            if (message == null) {
                return new ArrayList<>();
            }
            // T is erased at runtime, so the concrete element class comes from the type property
            // written by default typing.
            return objectMapper.readValue(message, new TypeReference<ArrayList<InventoryObjectWrapper<T>>>() {
            });
        } catch (Exception ex) {
            logger.error("Failed to parse inventory list from keyval ", ex);
            throw Throwables.propagate(ex);
        }
    }

}
