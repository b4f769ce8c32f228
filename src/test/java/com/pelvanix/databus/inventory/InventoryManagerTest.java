/*
 * Exercises the inventory manager, which keeps typed objects in the config store under an
 * inventory's key. It wraps each object with its tenant, a version and an update time in
 * microseconds. One test walks a stream through add, update, a refused update from another tenant,
 * removals and listing. The other stores one object of each of five inventory kinds in a shared
 * store and reads each back as its own class.
 */
package com.pelvanix.databus.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanix.databus.model.AccessKey;
import com.pelvanix.databus.model.InventoryObject;
import com.pelvanix.databus.model.InventoryObjectWrapper;
import com.pelvanix.databus.model.Receiver;
import com.pelvanix.databus.model.ReceiverStarter;
import com.pelvanix.databus.model.Stream;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.storage.config.ConfigStore;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryManagerTest {

    /**
     * Builds a stream with the given name and receiver links; the name serves as the object's id
     * in the inventory.
     */
    private static Stream stream(String name, String... receiverLinks) {
        Stream stream = new Stream();
        stream.setName(name);
        stream.setReceiverLinks(List.of(receiverLinks));
        return stream;
    }

    @Test
    void addUpdateRefuseRemoveListAndGet(@TempDir Path dir) throws Exception {
        InventoryManager<Stream> streams =
                new InventoryManager<>(new ConfigStore(dir.resolve("store")), new Inventory.StreamInventory());

        // The update time is in microseconds, so the bounds are wall-clock milliseconds times 1000
        // taken before and after the add.
        long before = System.currentTimeMillis() * 1000;
        streams.addOrUpdateObject(stream("s1", "/r1"), 5);
        InventoryObjectWrapper<Stream> added = streams.getObject("s1");
        // A new object starts at version 0, and each later update of the same id adds 1.
        assertEquals(0L, added.getVersion());
        assertEquals(5, added.getTenantId());
        assertTrue(added.getUpdatedAtInMicros() >= before
                && added.getUpdatedAtInMicros() <= System.currentTimeMillis() * 1000);

        streams.addOrUpdateObject(stream("s1", "/r1", "/r2"), 5);
        InventoryObjectWrapper<Stream> updated = streams.getObject("s1");
        assertEquals(1L, updated.getVersion());
        // The stored object equals a freshly built stream with both links, so the update replaced
        // the object's contents.
        assertEquals(stream("s1", "/r1", "/r2"), updated.getObject());

        // Tenant 6 may not update s1, which tenant 5 owns; the refusal throws and leaves version 1
        // untouched.
        assertThrows(IllegalArgumentException.class, () -> streams.addOrUpdateObject(stream("s1"), 6));
        // A new id is accepted from tenant 6, so ownership is checked per object.
        streams.addOrUpdateObject(stream("s2"), 6);
        assertEquals(2, streams.getObjectList().size());
        assertEquals(1L, streams.getObject("s1").getVersion());

        // Removing from a non-owning tenant is silently ignored: the call doesn't throw and s1
        // stays.
        streams.removeObject("s1", 6);
        assertNotNull(streams.getObject("s1"));
        streams.removeObject("s1", 5);
        // A missing id reads as null rather than throwing.
        assertNull(streams.getObject("s1"));
        assertEquals("s2", streams.getObjectList().get(0).getObject().getName());
    }

    @Test
    void eachInventoryKeepsItsObjectsUnderItsOwnKeyAsTheirOwnClass(@TempDir Path dir) throws Exception {
        ConfigStore configStore = new ConfigStore(dir.resolve("store"));
        Receiver receiver = new Receiver();
        receiver.setName("receiver-1");
        AccessKey accessKey = new AccessKey();
        accessKey.setOrgId("org");
        accessKey.setName("client");
        accessKey.setKey("k1");
        ReceiverStarter starter = ReceiverStarter.createProducerStarter("producer-1", "topic-1");

        // All five inventories share one store, and each check expects a list of one. Two
        // inventories sharing a key would therefore show each other's objects and fail.
        assertStoredAs(configStore, new Inventory.StreamInventory(), stream("s1", "/r1"), Stream.class);
        assertStoredAs(configStore, new Inventory.ReceiverInventory(), receiver, Receiver.class);
        assertStoredAs(configStore, new Inventory.ReceiverStarterInventory(), starter, ReceiverStarter.class);
        assertStoredAs(configStore, new Inventory.SubscriberInventory(), new Subscriber("sub-1", "flows"),
                Subscriber.class);
        assertStoredAs(configStore, new Inventory.AccessKeyInventory(), accessKey, AccessKey.class);

        assertEquals("flows", new InventoryManager<>(configStore, new Inventory.SubscriberInventory())
                .getObject("sub-1").getObject().getMessageGroup());
        // An access key's id joins its organisation id and name with a hyphen, so org and client
        // give org-client.
        assertEquals("k1", new InventoryManager<>(configStore, new Inventory.AccessKeyInventory())
                .getObject("org-client").getObject().key);
        assertEquals(starter, new InventoryManager<>(configStore, new Inventory.ReceiverStarterInventory())
                .getObject("producer-1").getObject());
    }

    /**
     * Adds the object for tenant 1 through one manager, then reads it through a new manager. The
     * list therefore comes from the store and not from the first manager's memory.
     */
    private static <T extends InventoryObject> void assertStoredAs(ConfigStore configStore, Inventory<T> inventory,
                                                                   T object, Class<?> type) throws Exception {
        new InventoryManager<>(configStore, inventory).addOrUpdateObject(object, 1);
        // The raw entry sits under tenant 0 at the inventory's key even though the object belongs
        // to tenant 1.
        assertNotNull(configStore.getKeyValStore().get(0, inventory.getInventoryKey()).get());
        List<InventoryObjectWrapper<T>> objects = new InventoryManager<>(configStore, inventory).getObjectList();
        assertEquals(1, objects.size());
        assertInstanceOf(type, objects.get(0).getObject());
        assertEquals(object.getId(), objects.get(0).getObject().getId());
    }
}
