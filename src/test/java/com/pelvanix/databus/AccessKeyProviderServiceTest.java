/*
 * Checks that the access key service creates one key in the config store on first lookup and
 * returns that same key afterwards. The same key comes back from a new service on the same store
 * and from a new store opened on the same file. Resetting replaces the stored key rather than
 * adding a second one.
 */
package com.pelvanix.databus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.AccessKey;
import com.pelvanix.databus.model.InventoryObjectWrapper;
import com.pelvanix.storage.config.ConfigStore;
import com.vmware.xenon.common.FNVHash;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessKeyProviderServiceTest {

    @Test
    void firstLookupMakesTheKeyThatLaterLookupsAndRunsReturn(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config-store.properties");
        ConfigStore configStore = new ConfigStore(file);

        // The store file starts empty, so this first lookup must generate the key and persist it.
        AccessKey key = new AccessKeyProviderService(configStore).getAccessKey().getObject();

        // The key is exactly 32 ASCII letters or digits; the key itself is the failure message.
        assertTrue(key.key.matches("[A-Za-z0-9]{32}"), key.key);
        // The key's id joins the organisation id and the key name with a hyphen.
        String keyId = AccessKeyProviderService.ORG_ID + "-" + AccessKeyProviderService.ACCESS_KEY_NAME;
        assertEquals(keyId, key.getId());
        // The key's tenant id is the FNV hash of the organisation id, written in lower-case hex.
        assertEquals(Long.toHexString(FNVHash.compute(AccessKeyProviderService.ORG_ID)), key.tenantId);
        assertEquals(AccessKey.Status.ACTIVE, key.status);
        InventoryObjectWrapper<AccessKey> stored =
                new InventoryManager<>(configStore, new Inventory.AccessKeyInventory()).getObject(keyId);
        // The inventory wrapper records tenant 0 even though the key object carries the hashed
        // tenant id.
        assertEquals(0, stored.getTenantId());
        assertEquals(key.key, stored.getObject().key);
        assertEquals(key.key, new AccessKeyProviderService(configStore).getAccessKey().getObject().key);
        // A second ConfigStore on the same file still sees the key, so the key was written to the
        // file and not only kept in memory.
        assertEquals(key.key, new AccessKeyProviderService(new ConfigStore(file)).getAccessKey().getObject().key);
    }

    @Test
    void resetStoresAFreshKeyInPlaceOfTheOld(@TempDir Path dir) throws Exception {
        ConfigStore configStore = new ConfigStore(dir.resolve("config-store.properties"));
        AccessKeyProviderService service = new AccessKeyProviderService(configStore);
        String oldKey = service.getAccessKey().getObject().key;

        // Resetting must return a key that differs from the one already stored.
        String newKey = service.setDefaultAccessKey().getObject().key;

        assertNotEquals(oldKey, newKey);
        assertEquals(newKey, service.getAccessKey().getObject().key);
        // Exactly one key remains, so the reset overwrote the old entry under the same id instead
        // of adding beside it.
        assertEquals(1, new InventoryManager<>(configStore, new Inventory.AccessKeyInventory()).getObjectList().size());
    }
}
