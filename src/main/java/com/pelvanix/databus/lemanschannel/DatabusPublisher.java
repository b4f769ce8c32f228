/*
 * Sends databus messages to platform gateway streams through one shared LemansClient. getInstance
 * builds the client from connection settings once and caches the publisher in a static field;
 * start must be called before any publish, since publishAsync rejects calls while the running flag
 * is false. publish wraps publishAsync, waits for the gateway response, and records message count,
 * size or failure counters tagged by customer id and stream name; stop shuts the client down and
 * clears the flag.
 */
package com.pelvanix.databus.lemanschannel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.GatewayResponse;
import com.vmware.lemans.client.gateway.LemansClient;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.ConnectionSettings;
import com.pelvanix.model.DataBusMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to master the message sending to PlatformBus {@link LemansClient}
 */
public class DatabusPublisher {
    public static final Logger logger = LoggerFactory.getLogger(DatabusPublisher.class);
    private final LemansClient lemansClient;
    /**
     * Set only after lemansClient.start succeeds and cleared by stop; publishAsync checks it on
     * every call.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * publisher.
     */
    private static volatile DatabusPublisher databusPublisher;

    public static final String PUBLISHER_NOT_STARTED_EXCEPTION_MSG = "Publisher not running. Please start publisher";
    public static final String INVALID_MESSAGE_EXCEPTION_MSG = "stream name and payload should not be empty";

    public static final String DATABUS_MSG_COUNT = PelvanixMetrics.createMetricName("databus", "messageCount");
    public static final String DATABUS_MSG_SIZE = PelvanixMetrics.createMetricName("databus", "messageSize");
    public static final String FAILED_MSG_COUNT = PelvanixMetrics.createMetricName("databus", "droppedMessage");

    @VisibleForTesting
    public DatabusPublisher(LemansClient client) {
        this.lemansClient = client;
    }

    /**
     * @param settings connection settings for Lemans client
     */
    public static DatabusPublisher getInstance(ConnectionSettings settings) throws Exception {
        // Settings are only read on the first successful call; later calls return the cached
        // publisher whatever settings they pass.
        if (databusPublisher == null) {
            synchronized (DatabusPublisher.class) {
                if (databusPublisher == null) {
                    LemansClient client = buildLemansClient(settings);
                    // buildLemansClient returns null when building fails, so this throws
                    // NullPointerException and leaves the field null, letting a later call try
                    // again.
                    Preconditions.checkNotNull(client);
                    databusPublisher = new DatabusPublisher(client);
                }
            }
        }
        return databusPublisher;
    }

    public boolean isRunning() {
        return this.running.get();
    }

    /**
     * Throws when the access key, gateway URL or data volume is null or empty; buildLemansClient
     * calls it before its try block, so this exception reaches getInstance instead of being
     * logged.
     */
    private static void validate(ConnectionSettings settings) throws Exception {
        // check if valid connection settings  are provided
        if (NullOrEmpty.isTrue(settings.getConnectionInfo().getAccessKey()) ||
                NullOrEmpty.isTrue(settings.getConnectionInfo().getGatewayURL()) ||
                NullOrEmpty.isTrue(settings.getConnectionInfo().getDataVolume())) {
            throw new Exception("Invalid connection settings.");
        }
    }

    private static LemansClient buildLemansClient(ConnectionSettings settings) throws Exception {
        LemansClient.Builder builder = null;
        LemansClient client = null;
        validate(settings);
        try {
            // Command channel, agent registration and telemetry are turned off; this class sends
            // only gateway requests.
            builder =
                    LemansClient.Builder.forConfig(
                            settings.getConnectionInfo().getAccessKey(),
                            new URI(settings.getConnectionInfo().getGatewayURL()),
                            settings.getConnectionInfo().getDataVolume())
                            .shouldEnableCommandChannel(false)
                            .shouldRegisterAgent(false)
                            .shouldEnableTelemetry(false);

            client = builder.build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            logger.error("Unable to interpret URI for Lemans gateway Host");
        } catch (Exception e) {
            logger.error("Unable to build lemans client", e);
        }
        // Null when the URI is malformed or building fails; those errors are logged, not thrown.
        return client;
    }

    /**
     * asynchronous publishing of message to Databus
     * @param message message {@link DataBusMessage}
     *
     * @return GatewayResponse ASYNC response {@link GatewayResponse} completable future
     */
    @VisibleForTesting
    public CompletableFuture<GatewayResponse> publishAsync(DataBusMessage message) throws Exception {
        if (lemansClient == null || !running.get()) {
            throw new PublisherNotStartedException(PUBLISHER_NOT_STARTED_EXCEPTION_MSG);
        }
        if (message == null || NullOrEmpty.isTrue(message.getData()) || NullOrEmpty.isTrue(message.getStream())) {
            throw new InvalidMessageException(INVALID_MESSAGE_EXCEPTION_MSG);
        }
        // The stream name goes straight into the path, so stream "orders" posts its data to
        // /streams/orders.
        GatewayRequest gatewayRequest =
                GatewayRequest.createRequest(
                        GatewayOperation.Action.POST,
                        URI.create("/streams/" + message.getStream()))
                        .setBody(message.getData());
        return lemansClient.getGatewayClient().sendRequest(gatewayRequest);
    }

    /**
     * synchronous publishing of messages to Databus
     */
    public boolean publish(int customerId, DataBusMessage msg) throws Exception {
        try {
            // Stream name and size are taken before validation so the callback can tag metrics;
            // for a null message publishAsync then throws InvalidMessageException, which is logged
            // and rethrown below.
            String streamName = msg == null ? null : msg.getStream();
            long sizeInByte = msg == null ? 0 : msg.getData().length();
            // get() blocks until the gateway answers; a failed future surfaces here as an
            // ExecutionException after the callback has counted the drop, so true is returned only
            // on success.
            publishAsync(msg).whenComplete((response, ex) -> {
                if (response != null) {
                    logger.info(String.valueOf(response.getStatusCode()));
                }
                if (ex != null) {
                    logger.error("Exception ", ex);
                    PelvanixMetrics.counter(FAILED_MSG_COUNT, PelvanixMetrics.DD_REPORTER, "cid", String.valueOf(customerId), "databus_stream", streamName).inc();
                } else {
                    logger.debug("stream post succeeded. msg: {}", msg);
                    PelvanixMetrics.counter(DATABUS_MSG_COUNT, PelvanixMetrics.DD_REPORTER, "cid", String.valueOf(customerId), "databus_stream", streamName).inc();
                    // The size counter grows by the data length, so a payload whose length is 250
                    // adds 250.
                    PelvanixMetrics.counter(DATABUS_MSG_SIZE, PelvanixMetrics.DD_REPORTER, "cid", String.valueOf(customerId), "databus_stream", streamName).inc(sizeInByte);
                }
            }).get();
        } catch (Exception e) {
            logger.error("Error sending request for streams {}", msg == null ? null : msg.getStream());
            throw e;
        }
        return true;
    }

    public void stop() {
        if (null != lemansClient) {
            this.lemansClient.stop();
            this.running.set(false);
        }
    }

    public void start() {

        // Repeated start calls are ignored once the client is running.
        if (this.running.get()) {
            logger.info("Already running...");
            return;
        }

        try {
            lemansClient.start();
            this.running.set(true);
            logger.info("Successfully started the Publisher");
        } catch (Throwable t) {
            logger.error("Could not start Lemans client. Error ", t);
            // propagate always throws, so a failed start leaves running false and the error
            // reaches the caller.
            Throwables.propagate(t);
        }
    }
}
