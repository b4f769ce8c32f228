package com.pelvanix.databus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.databus.utils.DataBusUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.storage.config.ConfigStore;
import com.vmware.lemans.client.gateway.GatewayStandIn;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowPublisherTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private GatewayStandIn gateway;
    private ConfigStore configStore;

    @BeforeEach
    void subscribeCustomerOneToFlows(@TempDir Path dir) throws Exception {
        // Binds port 8002 before the publisher exists, because the publisher posts to that port.
        gateway = GatewayStandIn.start(8002);
        configStore = new ConfigStore(dir.resolve("store"));
        // Writes the customer list for tenant 0 and waits on the returned future, so the value is
        // stored before any publisher reads it.
        configStore.getKeyValStore().set(0, ConfigStore.CUSTOMERS_KEY, "1,2", Long.MAX_VALUE).get();
        // Only customer 1 gets the feature; customer 2 stays off and serves as the negative case.
        configStore.getKeyValStore().set(1, "features.DATABUS", "true", Long.MAX_VALUE).get();
        new InventoryManager<>(configStore, new Inventory.SubscriberInventory())
                .addOrUpdateObject(new Subscriber("flows-1", "flows"), 1);
        // Deployment id d1 goes into the service tag that each message carries as its source.
        System.setProperty(CommonUtils.DID_PROPERTY, "d1");
    }

    @AfterEach
    void stop() {
        // Stops the publisher before closing the gateway so that no scheduled run posts to a
        // closed port.
        FlowPublisher.stop();
        gateway.close();
        System.clearProperty(CommonUtils.DID_PROPERTY);
    }

    private static FlowInfoDO flow(int i) {
        return FlowInfoDO.newBuilder().setName("flow-" + i).setSrcIp("10.0.0." + i).setDstIp("10.0.1." + i)
                .setPort(i).setProtocol("TCP").build();
    }

    /**
     * Each gateway post must target the flows stream, and its body must be a one-element JSON
     * array holding a single cloud-event message, which is returned.
     */
    private JsonNode nextMessage(long seconds) throws Exception {
        GatewayStandIn.Post post = gateway.posts().poll(seconds, TimeUnit.SECONDS);
        assertEquals(DatabusConstants.FLOWS_STREAM, post.stream());
        JsonNode messages = mapper.readTree(post.body());
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    void scheduledRunPostsTheQueuedFlowsOfSubscribedCustomers() throws Exception {
        FlowPublisher publisher = FlowPublisher.instance(configStore, new DataModel(), false);
        publisher.addFlowDo(1, flow(1));
        publisher.addFlowDo(1, flow(2));
        // Customer 2 has neither the feature nor a subscriber, so its flow must not be sent; the
        // data size of 2 below shows that only customer 1's two flows went out.
        publisher.addFlowDo(2, flow(3));

        // No publish call is made here, so the scheduled run must fire within 90 seconds.
        JsonNode message = nextMessage(90);
        assertEquals("flows", message.get("messageGroup").asText());
        assertEquals("1.0", message.get("specversion").asText());
        assertEquals("FLOW", message.get("type").asText());
        // The source must equal the service tag of customer 1 in deployment d1.
        assertEquals(DataBusUtils.getServiceTag(1, "d1"), message.get("source").asText());
        // Throws and fails the test unless the id parses as a UUID.
        UUID.fromString(message.get("id").asText());
        assertEquals(2, message.get("data").size());
        // Element 1 is flow-2, so queue order is kept, and the proto fields srcIp and dstIp come
        // out under the API names sourceIp and destinationIp.
        assertEquals(mapper.readTree("{\"name\":\"flow-2\",\"sourceIp\":\"10.0.0.2\",\"destinationIp\":\"10.0.1.2\","
                + "\"port\":2,\"protocol\":\"TCP\"}"), message.get("data").get(1));
        assertTrue(message.get("timestamp").asLong() > 0);
        // Nothing more arrives within a second, so the run sent one message for all of customer
        // 1's flows.
        assertNull(gateway.posts().poll(1, TimeUnit.SECONDS));
    }

    @Test
    void publishSendsBatchesOfAHundredAndDropsPastTheQueueLimit() throws Exception {
        FlowPublisher publisher = FlowPublisher.instance(configStore, new DataModel(), false);
        for (int i = 0; i < 250; i++) {
            publisher.addFlowDo(1, flow(i));
        }
        // One publish drains all 250 queued flows in batches of at most 100, giving posts of 100,
        // 100 and 50.
        publisher.publish();
        assertEquals(100, nextMessage(10).get("data").size());
        assertEquals(100, nextMessage(10).get("data").size());
        assertEquals(50, nextMessage(10).get("data").size());

        // After the drain the queue is empty. 50,000 inserts fit, and the 50,001st is refused and
        // counted, so the failure counter reads 1.
        for (int i = 0; i < 50_001; i++) {
            publisher.addFlowDo(1, flow(1));
        }
        // The counter is tagged with customer 1 and the flow publisher's stream name, so failures
        // of other customers or streams don't affect it.
        assertEquals(1, PelvanixMetrics.counter(FlowPublisher.FAILED_QUEUE_INSERT_COUNT, PelvanixMetrics.DD_REPORTER,
                "cid", "1", "databus_stream", FlowPublisher.FLOW_CONFIG_PUBLISHER).getCount());
    }
}
