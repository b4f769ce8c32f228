/*
 * Checks receiver starters, which carry their start settings as a JSON string. Producer and
 * consumer starters each survive a Jackson round trip and a store round trip. The consumer's
 * settings name its receiver link, its retry limit and its Kafka group. The producer's replication
 * factor depends on the platform-cluster property, and SSL Kafka settings add host verification
 * when serialized.
 */
package com.pelvanix.databus.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.storage.config.ConfigStore;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReceiverStarterTest {
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Clears the platform-cluster flag so that the replication test does not change starters built
     * in later tests.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty(CommonUtils.PLATFORM_CLUSTER_PROPERTY);
    }

    @Test
    void startersCarryTheirStartStateAsAStringAndReadBackEqual(@TempDir Path dir) throws Exception {
        ReceiverStarter producer = ReceiverStarter.createProducerStarter("producer-1", "topic-1");
        // The last argument, sub-1, reappears below as the end of the receiver link and as the
        // Kafka group id.
        ReceiverStarter consumer = ReceiverStarter.createConsumerStarter("consumer-1", "topic-1", "/kafka/p1", "sub-1");

        for (ReceiverStarter starter : new ReceiverStarter[]{producer, consumer}) {
            JsonNode json = mapper.readTree(mapper.writeValueAsString(starter));
            // The start state is written as a JSON string field, not a nested object; the whole
            // JSON is the failure message.
            assertTrue(json.get("startJsonState").isTextual(), json.toString());
            // Reading the JSON back must give an equal starter, so the string state parses back
            // into the same settings.
            assertEquals(starter, mapper.treeToValue(json, ReceiverStarter.class));
        }
        JsonNode consumerState = mapper.readTree(consumer.getStartJsonStateStr());
        assertEquals("/le-mans/v2/resources/receivers/sub-1", consumerState.get("receiverLink").asText());
        // A consumer starter is built with a retry limit of 5.
        assertEquals(5, consumerState.get("maxRetryLimit").asInt());
        assertEquals("sub-1", consumerState.get("kafkaProperties").get("group.id").asText());

        InventoryManager<ReceiverStarter> starters =
                new InventoryManager<>(new ConfigStore(dir.resolve("store")), new Inventory.ReceiverStarterInventory());
        // Both starters go in under tenant 0 and are read back by their names.
        starters.addOrUpdateObject(producer, 0);
        starters.addOrUpdateObject(consumer, 0);
        assertEquals(producer, starters.getObject("producer-1").getObject());
        assertEquals(consumer, starters.getObject("consumer-1").getObject());
    }

    @Test
    void producerIsReplicatedThreeTimesOnlyOnAPlatformCluster() {
        // Without the property the replication factor is 1; with the property set to true it is 3.
        assertEquals(1, ReceiverStarter.createProducerStarter("p", "t").getStartState().getReplicationFactor());
        System.setProperty(CommonUtils.PLATFORM_CLUSTER_PROPERTY, "true");
        assertEquals(3, ReceiverStarter.createProducerStarter("p", "t").getStartState().getReplicationFactor());
    }

    @Test
    void sslReceiversVerifyTheBrokerHostByDefault() throws Exception {
        ReceiverStarter.KafkaProperties properties =
                ReceiverStarter.createProducerStarter("p", "t").getStartState().getKafkaProperties();
        // Only the protocol changes; the verification setting is never set by the test.
        properties.setSecurityProtocol("SSL");
        JsonNode json = mapper.readTree(mapper.writeValueAsString(properties));
        // With SSL the serialized Kafka properties carry https as the endpoint identification
        // algorithm.
        assertEquals("https", json.get("ssl.endpoint.identification.algorithm").asText());
    }
}
