/*
 * Buffers denormalized flow objects per customer id in bounded queues, then converts them to
 * public API Flow entities and publishes them in batches to each customer's data bus stream. One
 * lazily created instance builds the type mapper and the publisher, and start() schedules the
 * periodic job unless test mode is set. Producers call addFlowDo from any thread. The single
 * scheduler thread refreshes the set of subscribed customers, skips the run when the data bus is
 * disabled or nobody subscribes, and otherwise drains the queues through publish(). The shared
 * state is custFlowQueueMap and activeCids, which the scheduler replaces and addFlowDo reads.
 */
package com.pelvanix.databus;

import static com.pelvanix.databus.DatabusConstants.CONTENT_ENCODING;
import static com.pelvanix.databus.DatabusConstants.CONTENT_TYPE_OCTET_STREAM;
import static com.pelvanix.databus.DatabusConstants.FLOWS_MESSAGE_GROUP;
import static com.pelvanix.databus.DatabusConstants.GZIP;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.protobuf.Descriptors;
import com.pelvanix.api.DenormToApiMapperFactory;
import com.pelvanix.api.PublicApiUtils;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.databus.inventory.Inventory;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.lemanschannel.DatabusPublisher;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.databus.utils.DataBusUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.ConnectionSettings;
import com.pelvanix.model.DataBusMessage;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.DenormalizedProtos;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.mapper.Type;
import com.pelvanix.model.mapper.TypeMapper;
import com.pelvanix.model.mapper.TypeMapperFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.metamodel.protobufs.ProtobufsSchemaBuilder;
import com.pelvanix.model.protobufs.BaseProtos;
import com.pelvanix.restapilayer.api.ApiSchemaBuilder;
import com.pelvanix.restapilayer.api.model.BaseEntity;
import com.pelvanix.restapilayer.api.model.EntityType;
import com.pelvanix.restapilayer.api.model.Flow;
import com.pelvanix.restapilayer.api.model.FlowMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowPublisher {

    private static final Logger logger = LoggerFactory.getLogger(FlowPublisher.class);
    private static final String GATEWAY_ENDPOINT = "http://localhost:8002";
    private static final String DATA_VOLUME_PATH = "/var/lib/ubuntu/flowconfig/lemansClient/";
    private static final String DATA = "data";
    private static final String FLOW_ENTITY_TYPE = EntityType.FLOW.toString();
    private static final String TIMESTAMP = "timestamp";
    public static final String FLOW_CONFIG_PUBLISHER = "FlowConfigPublisher";

    /**
     * Volatile so the unlocked first check in instance() sees a fully published reference.
     */
    private static volatile FlowPublisher instance;
    /**
     * Because the job uses scheduleWithFixedDelay, this is the gap between the end of one run and
     * the start of the next, not a fixed rate.
     */
    private static final int PUBLISH_FREQUENCY = 60; //seconds
    private static final int INITIAL_DELAY = 60; //seconds
    /**
     * Sets the most flows in one FlowMessage.
     */
    private static final int PUBLISH_BATCH_SIZE = 100;
    private static final String IDENTIFIER_DATABUS_FLOWS = "databus.flows";
    /**
     * This is the capacity of each customer's queue. An offer beyond it is dropped and counted.
     */
    private static final int BLOCKING_QUEUE_SIZE = 50_000;
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Queues are created lazily in addFlowDo. ConcurrentHashMap lets producers and the scheduler
     * use it without locking.
     */
    private final Map<Integer, BlockingQueue<FlowInfoDO>> custFlowQueueMap;
    private final InventoryManager<Subscriber> subscriberInventoryManager;
    @VisibleForTesting
    DatabusPublisher databusPublisher;
    private final ConfigStore configStore;
    private final PolicyManager policyManager;
    private final TypeMapper typeMapper;
    /**
     * Set after construction but before start(), which reads it.
     */
    private boolean testMode = false;

    private ScheduledExecutorService scheduler;

    public static final String QUEUE_SIZE_PUBLISH =
            PelvanixMetrics.createMetricName(IDENTIFIER_DATABUS_FLOWS, "queueSize");
    public static final String FAILED_QUEUE_INSERT_COUNT =
            PelvanixMetrics.createMetricName(IDENTIFIER_DATABUS_FLOWS, "droppedObjectCount");

    /**
     * Filled in the constructor so addFlowDo can accept flows before the first scheduled refresh.
     */
    private Set<Integer> activeCids;

    @VisibleForTesting
    FlowPublisher(ConfigStore configStore, DataModel dataModel) {
        this.configStore = configStore;

        this.subscriberInventoryManager = new InventoryManager<>(configStore, new Inventory.SubscriberInventory());
        this.activeCids = DataBusUtils.getActiveCustomerIds(FLOWS_MESSAGE_GROUP, subscriberInventoryManager);

        Schema apiSchema;
        try {
            this.policyManager = PolicyManager.loadFromSystemProperties(configStore);
            apiSchema = ApiSchemaBuilder.getApiSchema();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Schema denormSchema =
                new ProtobufsSchemaBuilder(
                        Lists.<Descriptors.FileDescriptor>newArrayList(DenormalizedProtos.getDescriptor(), BaseProtos.getDescriptor())
                ).build();
        PublicApiUtils publicApiUtils = new PublicApiUtils(dataModel);
        TypeMapperFactory apiMapperFactory = new DenormToApiMapperFactory(
                configStore, dataModel, denormSchema, apiSchema, publicApiUtils,
                publicApiUtils.getTypeMapperRegistry("com/pelvanix/restapilayer/api/mapper/api-mapping.txt")
        );
        this.typeMapper = apiMapperFactory.getMapper();

        custFlowQueueMap = new ConcurrentHashMap<>();
        ConnectionSettings settings =
                DataBusUtils.getConnectionSettings(configStore, GATEWAY_ENDPOINT, DATA_VOLUME_PATH);
        try {
            databusPublisher = DatabusPublisher.getInstance(settings);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Double-checked locking builds, configures and starts exactly one instance. After the first
     * call, the arguments, including testMode, are ignored.
     */
    public static FlowPublisher instance(ConfigStore configStore, DataModel dataModel, boolean testMode) {
        if (instance != null) {
            return instance;
        }
        synchronized (FlowPublisher.class) {
            if (instance == null) {
                instance = new FlowPublisher(configStore, dataModel);
                instance.testMode = testMode;
                instance.start();
            }
        }
        return instance;
    }

    /**
     * Calls shutdown(), which lets a running task finish but starts no new ones, and does not
     * wait. It then stops the publisher and clears the instance so the next instance() call builds
     * a new one.
     */
    static void stop() {
        synchronized (FlowPublisher.class) {
            if (instance != null) {
                if (instance.scheduler != null) {
                    instance.scheduler.shutdown();
                }

                instance.databusPublisher.stop();
                instance = null;
            }
        }
    }

    @VisibleForTesting
    static FlowPublisher getInstance() {
        return instance;
    }

    private void start() {
        // A one-thread scheduler, so publish runs never overlap.
        this.scheduler = PelvanixExecutors.instance().
                getScheduledExecutor(1, FlowPublisher.class.getSimpleName());
        logger.info("Scheduling flows every {} seconds", PUBLISH_FREQUENCY);
        // In test mode the publisher is not started and nothing is scheduled, so publish() has to
        // be called directly.
        if (!testMode) {
            databusPublisher.start();
            scheduler.scheduleWithFixedDelay(
                    () -> {
                        try {
                            // Re-read every cycle so that customers who subscribe or unsubscribe
                            // take effect. While the run is skipped, active customers' queues keep
                            // filling up to capacity.
                            activeCids = DataBusUtils.getActiveCustomerIds(FLOWS_MESSAGE_GROUP, subscriberInventoryManager);
                            if (!DataBusUtils.isDatabusEnabled(configStore, policyManager)
                                    || activeCids.isEmpty()) {
                                return;
                            }
                            publish();
                        } catch (Exception e) {
                            logger.error("Exception while running periodic flow config publisher", e);
                        }
                    }, INITIAL_DELAY, PUBLISH_FREQUENCY, TimeUnit.SECONDS);
        }
    }

    public void addFlowDo(int cid, FlowInfoDO flowObj) {
        // Flows for customers without an active subscription are discarded and not counted.
        if (!activeCids.contains(cid)) {
            return;
        }
        BlockingQueue<FlowInfoDO> queue = custFlowQueueMap.get(cid);
        // If two threads race to create a queue, putIfAbsent returns the winner's queue and
        // firstNonNull picks it, so no flow lands in a queue the map does not hold.
        if (queue == null) {
            queue = new LinkedBlockingDeque<>(BLOCKING_QUEUE_SIZE);
            queue = MoreObjects.firstNonNull(custFlowQueueMap.putIfAbsent(cid, queue), queue);
        }
        // offer does not block and returns false once 50,000 flows are waiting.
        boolean addSuccess = queue.offer(flowObj);
        if (!addSuccess) {
            // Every drop is counted by the metric below, while the log line is gated by
            // CommonUtils.rare(0.01).
            if (CommonUtils.rare(0.01)) {
                logger.info("FlowPublisherQueue is full. Dropping incoming message.");
            }

            PelvanixMetrics.counter(
                    FAILED_QUEUE_INSERT_COUNT, PelvanixMetrics.DD_REPORTER,
                    new String[]{"cid", String.valueOf(cid), "databus_stream", FLOW_CONFIG_PUBLISHER})
                    .inc();

        }
    }

    @VisibleForTesting
    public void publish() {
        custFlowQueueMap.forEach((cid, flowQueue) -> {
            // Size is sampled once. For example, 250 queued gives ceil(2.5) = 3 batches of 100,
            // 100 and 50, and 0 queued gives no batches and no message. Flows added after sampling
            // can fill the last batch up to 100, and the rest wait for the next run.
            int size = flowQueue.size();
            PelvanixMetrics.histogram(
                    QUEUE_SIZE_PUBLISH,
                    PelvanixMetrics.DD_REPORTER,
                    new String[]{"cid", String.valueOf(cid), "databus_stream", FLOW_CONFIG_PUBLISHER}
            ).update(size);
            int batchCount = (int) Math.ceil(size * 1.0 / PUBLISH_BATCH_SIZE);
            for (int i = 0; i < batchCount; i++) {
                List<FlowInfoDO> curr = new ArrayList<>();
                flowQueue.drainTo(curr, PUBLISH_BATCH_SIZE);
                List<BaseEntity> flowArray = new ArrayList<>();

                // A flow that fails to convert is dropped on its own. The batch is still sent, so
                // even an empty data list gets published.
                curr.forEach(f -> {
                    try {
                        flowArray.add(convert(f));
                    } catch (Exception e) {
                        logger.error("Error while publishing to data bus", e);
                    }
                });

                FlowMessage flowMessage = new FlowMessage();
                flowMessage.setData(flowArray);
                // Stamped at publish time, not when the flows were queued.
                flowMessage.setTimestamp(Instant.now().toEpochMilli());

                DataBusUtils.updateCloudEventMetadata(flowMessage, FLOWS_MESSAGE_GROUP, cid, FLOW_ENTITY_TYPE);
                // The batch is already drained, so a failed publish is logged and its flows are
                // not put back.
                try {
                    publishToDatabus(cid, flowMessage);
                } catch (Exception e) {
                    logger.error("Error while publishing flows", e);
                }
            }
        });
    }

    private Flow convert(FlowInfoDO f) {
        // The current clock time is passed to the mapper as the mapping time.
        return (Flow) typeMapper.map(f, new Type(Flow.class.getName()), System.currentTimeMillis());
    }

    void publishToDatabus(int cid, FlowMessage flow) throws Exception {
        // Serialized as a JSON array holding this one message.
        String payload = mapper.writeValueAsString(Lists.newArrayList(flow));

        Map<String, String> additionalHeaders = new HashMap<>();
        // This gzip encoding header goes into the additional headers, next to the octet-stream
        // content type.
        additionalHeaders.put(CONTENT_ENCODING, GZIP);
        // The stream name is derived per customer from the flows group and the cid.
        String streamName = DataBusUtils.getStreamName(FLOWS_MESSAGE_GROUP, cid);
        DataBusMessage msg = DataBusUtils.buildMessage(streamName, payload, CONTENT_TYPE_OCTET_STREAM,
                additionalHeaders);
        databusPublisher.publish(cid, msg);
    }
}
