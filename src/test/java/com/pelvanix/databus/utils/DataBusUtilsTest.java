/*
 * Covers the static helpers of DataBusUtils over a fresh config store per test. They cover shard
 * bookmarks, a node's index and count and its share of shards, and stream names and object types
 * per message group. They also cover whether the databus and metric publishing are on, which
 * customers subscribe to a group, and the cloud-event stamp. Tests steer the helpers through the
 * platform-cluster, instance-id, SaaS and deployment-id system properties, which clearProperties
 * resets after each test.
 */
package com.pelvanix.databus.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.databus.DatabusConstants;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.model.ChangeLogBookMark;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.restapilayer.api.model.CloudEventMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataBusUtilsTest {
    private ConfigStore configStore;

    @BeforeEach
    void openStore(@TempDir Path dir) throws Exception {
        configStore = new ConfigStore(dir.resolve("store"));
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty(CommonUtils.PLATFORM_CLUSTER_PROPERTY);
        System.clearProperty(CommonUtils.IID_PROPERTY);
        System.clearProperty(CommonUtils.SAAS_PROPERTY);
        System.clearProperty(CommonUtils.DID_PROPERTY);
    }

    /**
     * Writes a raw value for a tenant and waits on the future so that the value is stored before
     * the next step.
     */
    private void set(int tenant, String key, String value) throws Exception {
        configStore.getKeyValStore().set(tenant, key, value, Long.MAX_VALUE).get();
    }

    @Test
    void bookmarkOfAShardReadsBackAndNoneReadsAsNull() throws Exception {
        // Saves a token and a creation time for shard 3 only.
        DataBusUtils.saveBookmark(configStore, 3, new byte[]{1, 2, 3}, 1700000000123L);

        ChangeLogBookMark bookmark = DataBusUtils.getBookmark(configStore, 3);
        assertEquals(ByteString.copyFrom(new byte[]{1, 2, 3}), bookmark.getToken());
        assertEquals(1700000000123L, bookmark.getCreatedAt());
        // A shard with no saved bookmark reads as null, not as an empty bookmark.
        assertNull(DataBusUtils.getBookmark(configStore, 4));
    }

    @Test
    void nodeIndexComesFromThePlatformIdsAndShardsAreDealtRoundRobin() throws Exception {
        // Without the platform-cluster property the node is index 0 of 1, whatever the store
        // holds.
        assertEquals(Pair.of(0, 1), DataBusUtils.getNodeInfo(configStore));

        System.setProperty(CommonUtils.PLATFORM_CLUSTER_PROPERTY, "true");
        set(0, KeyValueStoreUtils.PLATFORM_IDS_KEY, "n3,n1,n2");
        System.setProperty(CommonUtils.IID_PROPERTY, "n2");
        Pair<Integer, Integer> node = DataBusUtils.getNodeInfo(configStore);
        // Instance n2 is at index 1 of the three platform ids, so the pair is (1, 3).
        assertEquals(Pair.of(1, 3), node);
        // Shards 0 to 6 are dealt round robin over 3 nodes, so node 1 gets the shards whose
        // remainder mod 3 is 1: shards 1 and 4.
        assertEquals(Set.of(1, 4), DataBusUtils.getShardsPartition(node.getLeft(), node.getRight(), 7));

        System.setProperty(CommonUtils.IID_PROPERTY, "n9");
        // An instance id that is absent from the platform ids fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> DataBusUtils.getNodeInfo(configStore));
    }

    @Test
    void streamsAndObjectTypesFollowTheMessageGroup() {
        // Outside SaaS the stream name ignores the customer id.
        assertEquals("vrni-flows-stream", DataBusUtils.getStreamName("flows", 5));
        assertEquals(ObjectType.HOST, DataBusUtils.getObjectTypeForMessageGroup("hosts"));
        // The metrics group has no object type, so the lookup gives null.
        assertNull(DataBusUtils.getObjectTypeForMessageGroup("metrics"));
        // The object-type map is keyed by the enum's protobuf number, not by the enum value.
        assertEquals("flows-metrics", DatabusConstants.objectTypeToMessageGroup.get(ObjectType.FLOW_INFO.getNumber()));
        assertEquals("switchports-metrics",
                DatabusConstants.objectTypeToMessageGroup.get(ObjectType.SWITCH_PORT.getNumber()));

        System.setProperty(CommonUtils.SAAS_PROPERTY, "true");
        // In SaaS mode the customer id is appended after a hyphen: flows for customer 5 gives
        // vrni-flows-stream-5.
        assertEquals("vrni-flows-stream-5", DataBusUtils.getStreamName("flows", 5));
        // A message group without a stream gives null rather than a name.
        assertNull(DataBusUtils.getStreamName("unknown", 5));
    }

    @Test
    void databusIsOnWhenAnyCustomerHasTheFeature() throws Exception {
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        // With no customers stored, the databus is off.
        assertFalse(DataBusUtils.isDatabusEnabled(configStore, policyManager));

        set(0, ConfigStore.CUSTOMERS_KEY, "1,2");
        // Customers alone don't turn the databus on; one of them needs the feature.
        assertFalse(DataBusUtils.isDatabusEnabled(configStore, policyManager));
        set(2, "features.DATABUS", "true");
        // The policy manager, loaded before these writes, still sees them, and one customer's
        // feature is enough to turn the databus on.
        assertTrue(DataBusUtils.isDatabusEnabled(configStore, policyManager));
        // The per-customer overload answers only for the given customer: 1 lacks the feature and 2
        // has it.
        assertFalse(DataBusUtils.isDatabusEnabled(policyManager, 1));
        assertTrue(DataBusUtils.isDatabusEnabled(policyManager, 2));

        // Metric publishing is off until its flag is set for tenant 0.
        assertFalse(DataBusUtils.shouldPublishMetrics(policyManager));
        set(0, "features.enableMetricPublishing", "true");
        assertTrue(DataBusUtils.shouldPublishMetrics(policyManager));
    }

    @Test
    void activeCustomersAreTheTenantsSubscribedToTheGroup() {
        InventoryManager<Subscriber> subscribers =
                new InventoryManager<>(configStore, new Inventory.SubscriberInventory());
        subscribers.addOrUpdateObject(new Subscriber("a", "flows"), 1);
        subscribers.addOrUpdateObject(new Subscriber("b", "FLOWS"), 1);
        subscribers.addOrUpdateObject(new Subscriber("c", "vms"), 2);
        subscribers.addOrUpdateObject(new Subscriber("d", "flows"), 3);

        // Tenant 1 appears once despite two subscribers, and tenant 2 is absent because it
        // subscribes only to vms.
        assertEquals(Set.of(1, 3), DataBusUtils.getActiveCustomerIds("flows", subscribers));
    }

    @Test
    void cloudEventStampNamesDeploymentAndCustomerWithAFreshId() {
        System.setProperty(CommonUtils.DID_PROPERTY, "d7");
        CloudEventMessage message = new CloudEventMessage();

        // Stamps the message with a fresh id, a source naming deployment d7 and customer 9, and
        // the group, version and type.
        DataBusUtils.updateCloudEventMetadata(message, "flows", 9, "FLOW");
        String firstId = message.getId();
        UUID.fromString(firstId);
        assertTrue(message.getSource().contains("d7") && message.getSource().contains("9"), message.getSource());
        assertEquals(DataBusUtils.getServiceTag(9, "d7"), message.getSource());
        // The source changes with the customer, so customer 8 in the same deployment gets a
        // different tag.
        assertNotEquals(DataBusUtils.getServiceTag(8, "d7"), message.getSource());
        assertEquals("flows", message.getMessageGroup());
        assertEquals("1.0", message.getSpecversion());
        assertEquals("FLOW", message.getType());

        // Stamping the same message again replaces its id with a new UUID.
        DataBusUtils.updateCloudEventMetadata(message, "flows", 9, "FLOW");
        assertNotEquals(firstId, message.getId());
    }
}
