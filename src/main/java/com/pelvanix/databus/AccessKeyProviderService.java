/*
 * Supplies the access key that the data bus client uses, stored in an inventory backed by the
 * config store. getAccessKey looks the key up by org and name, and if it finds nothing it calls
 * setDefaultAccessKey. That method builds a fresh key through getDefaultAccessKey, saves it and
 * wraps it with tenant 0. Key text comes from one shared random string generator.
 */
package com.pelvanix.databus;

import com.vmware.xenon.common.FNVHash;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.AccessKey;
import com.pelvanix.databus.model.InventoryObjectWrapper;
import com.pelvanix.storage.config.ConfigStore;

import java.security.SecureRandom;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeyProviderService {
    public static final Logger logger = LoggerFactory.getLogger(AccessKeyProviderService.class);
    public static final String ORG_ID = "vrni";
    public static final String ACCESS_KEY_NAME = "databus-client";
    public static final int ACCESS_KEY_LENGTH = 32;
    /**
     * Draws code points 48 to 122 and keeps only letters and digits, so every key is ASCII
     * alphanumeric, with SecureRandom supplying the randomness.
     */
    public static final RandomStringGenerator GENERATOR = new RandomStringGenerator.Builder()
            .withinRange(48, 122)
            .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
            .usingRandom(new SecureRandom()::nextInt)
            .build();

    private InventoryManager<AccessKey> accessKeyInventoryManager;

    public AccessKeyProviderService(ConfigStore configStore) {
        this.accessKeyInventoryManager = new InventoryManager<>(configStore, new Inventory.AccessKeyInventory());
    }

    /**
     * Generates a new random key on every call and writes it to the inventory. The returned
     * wrapper is built here rather than read back from the store, with tenant id 0.
     */
    public InventoryObjectWrapper<AccessKey> setDefaultAccessKey() {
        AccessKey accessKey = getDefaultAccessKey();
        accessKeyInventoryManager.addOrUpdateObject(accessKey, 0);
        InventoryObjectWrapper<AccessKey> defaultKeyWrapper = new InventoryObjectWrapper<>();
        defaultKeyWrapper.setObject(accessKey);
        defaultKeyWrapper.setTenantId(0);
        return defaultKeyWrapper;
    }

    public InventoryObjectWrapper<AccessKey> getAccessKey() {
        // The lookup key formats to "vrni-databus-client".
        String key = String.format("%s-%s", ORG_ID, ACCESS_KEY_NAME);
        InventoryObjectWrapper<AccessKey> defaultKeyWrapper = null;
        try {
            defaultKeyWrapper = accessKeyInventoryManager.getObject(key);
            if (defaultKeyWrapper == null)
                defaultKeyWrapper = setDefaultAccessKey();
        } catch (Exception e) {
            logger.error("Unable to retrieve key", e);
        }
        return defaultKeyWrapper;
    }


    private AccessKey getDefaultAccessKey() {
        AccessKey accessKey = new AccessKey();
        accessKey.setName(ACCESS_KEY_NAME);
        accessKey.setKey(GENERATOR.generate(ACCESS_KEY_LENGTH));
        accessKey.setOrgId(ORG_ID);
        // The key's own tenant id is the hex FNV hash of the org id, not the numeric 0 set on the
        // wrapper.
        accessKey.setTenantId(computeHash(ORG_ID));
        accessKey.setStatus(AccessKey.Status.ACTIVE);
        accessKey.setCreatedBy("system@example.com");
        accessKey.setLink("/le-mans/v2/resources/access-keys/vrni-databus-client");
        accessKey.setVersion(0L);
        accessKey.setServiceOwner("system-user");
        return accessKey;
    }

    public String computeHash(CharSequence text) {
        // Long.toHexString reads the 64-bit hash as unsigned and writes lowercase digits with no
        // leading zeros, so a negative hash gives 16 digits.
        return Long.toHexString(FNVHash.compute(text));
    }

}
