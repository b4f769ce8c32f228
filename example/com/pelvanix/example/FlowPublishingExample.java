package com.pelvanix.example;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.databus.DatabusConstants;
import com.pelvanix.databus.FlowPublisher;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.storage.config.ConfigStore;
import com.vmware.lemans.client.gateway.GatewayStandIn;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes three flows of customer 1 as the rest of the back end would, to the gateway stand-in
 * on localhost:8002, and ends once the first scheduled run (a minute after start) has posted them.
 * The config store is kept in the file named by the first argument, by default
 * target/example-config-store.properties.
 */
public class FlowPublishingExample {
    private static final Logger logger = LoggerFactory.getLogger(FlowPublishingExample.class);
    private static final int CUSTOMER_ID = 1;

    public static void main(String[] args) throws Exception {
        // With no argument, the store file is a relative path, so it resolves against the working
        // directory.
        Path storeFile = Paths.get(args.length > 0 ? args[0] : "target/example-config-store.properties");
        try (GatewayStandIn gateway = GatewayStandIn.start(8002)) {
            ConfigStore configStore = new ConfigStore(storeFile);
            ConfigStore.KeyValueStore keyValueStore = configStore.getKeyValStore();
            // Tenant 0's "customers" key holds comma-separated ids; "1" is what
            // CustomerStore.listCustomers parses back to [1]. Each get() waits for the file write,
            // so a failed write ends the run here.
            keyValueStore.set(0, ConfigStore.CUSTOMERS_KEY, String.valueOf(CUSTOMER_ID), Long.MAX_VALUE).get();
            // This stores key "features.DATABUS" for tenant 1, the key PolicyManager builds from
            // FeatureManager's namespace and feature name, so isFeatureEnabled(1, DATABUS) reads
            // true.
            keyValueStore.set(CUSTOMER_ID, IPolicyManager.NAMESPACE.FEATURES.value + "."
                    + ObjectInfo.FeatureType.DATABUS.name(), "true", Long.MAX_VALUE).get();
            new InventoryManager<>(configStore, new Inventory.SubscriberInventory()).addOrUpdateObject(
                    new Subscriber("example-flows", DatabusConstants.FLOWS_MESSAGE_GROUP), CUSTOMER_ID);

            FlowPublisher publisher = FlowPublisher.instance(configStore, new DataModel(), false);
            for (int i = 1; i <= 3; i++) {
                publisher.addFlowDo(CUSTOMER_ID, FlowInfoDO.newBuilder()
                        .setName("flow-" + i)
                        .setSrcIp("10.0.0." + i)
                        .setDstIp("10.0.1." + i)
                        .setPort(8080 + i)
                        .setProtocol("TCP")
                        .build());
            }
            logger.info("Added 3 flows; waiting for the scheduled run");
            // A null poll result means nothing arrived within 90 seconds.
            if (gateway.posts().poll(90, TimeUnit.SECONDS) == null) {
                throw new IllegalStateException("No flows reached the gateway");
            }
            logger.info("The flows reached the gateway");
        }
    }
}
