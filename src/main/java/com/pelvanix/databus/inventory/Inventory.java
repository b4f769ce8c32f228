/*
 * Names the key-value store keys under which each kind of databus inventory is kept, one
 * implementation per model type. InventoryManager reads getInventoryKey to choose the single key
 * whose value holds the whole JSON list for that type, and the type parameter ties each key to the
 * model it stores.
 */
package com.pelvanix.databus.inventory;

import com.pelvanix.databus.model.AccessKey;
import com.pelvanix.databus.model.Receiver;
import com.pelvanix.databus.model.ReceiverStarter;
import com.pelvanix.databus.model.Stream;
import com.pelvanix.databus.model.Subscriber;

/**
 * Interface for inventory
 */
public interface Inventory<T> {
    /**
     * Returns a fixed key; two inventories sharing a key would overwrite each other's lists.
     */
    String getInventoryKey();


    class ReceiverInventory implements Inventory<Receiver> {
        public static final String INVENTORY_KEY = "databus-receivers";

        @Override
        public String getInventoryKey() {
            return INVENTORY_KEY;
        }
    }

    class ReceiverStarterInventory implements Inventory<ReceiverStarter> {
        public static final String INVENTORY_KEY = "databus-receiver-starters";

        @Override
        public String getInventoryKey() {
            return INVENTORY_KEY;
        }
    }

    class StreamInventory implements Inventory<Stream> {
        public static final String INVENTORY_KEY = "databus-streams";

        @Override
        public String getInventoryKey() {
            return INVENTORY_KEY;
        }
    }

    class SubscriberInventory implements Inventory<Subscriber> {
        public static final String INVENTORY_KEY = "databus-subscribers";

        @Override
        public String getInventoryKey() {
            return INVENTORY_KEY;
        }
    }

    class AccessKeyInventory implements Inventory<AccessKey> {
        public static final String INVENTORY_KEY = "databus-accessKey";

        @Override
        public String getInventoryKey() {
            return INVENTORY_KEY;
        }
    }
}
