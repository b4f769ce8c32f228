package com.pelvanix.databus.lemanschannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanix.databus.DatabusConstants;
import com.pelvanix.databus.utils.DataBusUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.DataBusMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.vmware.lemans.client.gateway.GatewayStandIn;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabusPublisherTest {
    private DatabusPublisher publisher;

    @BeforeEach
    void createPublisher(@TempDir Path dir) throws Exception {
        publisher = DatabusPublisher.getInstance(DataBusUtils.getConnectionSettings(
                new ConfigStore(dir.resolve("store")), "http://localhost:8002", dir.toString()));
    }

    /**
     * Reads a counter by customer id and stream. Metrics outlive a test, so the tests use distinct
     * customer ids, 7 and 3, to start each count from 0.
     */
    private static long count(String metric, int cid, String stream) {
        return PelvanixMetrics.counter(metric, PelvanixMetrics.DD_REPORTER,
                "cid", String.valueOf(cid), "databus_stream", stream).getCount();
    }

    private static DataBusMessage message(String stream, String payload) {
        // Builds a JSON message for the stream, with null as the last argument.
        return DataBusUtils.buildMessage(stream, payload, DatabusConstants.CONTENT_TYPE_APPLICATION_JSON, null);
    }

    @Test
    void publishesToTheStreamOnlyWhileStartedAndCounts() throws Exception {
        try (GatewayStandIn gateway = GatewayStandIn.start(8002)) {
            DataBusMessage message = message("s1", "{\"a\":1}");
            // Publishing before start throws instead of queueing the message.
            assertThrows(PublisherNotStartedException.class, () -> publisher.publish(7, message));

            publisher.start();
            assertTrue(publisher.publish(7, message));
            // The gateway receives the raw payload at the message's stream path.
            assertEquals(new GatewayStandIn.Post("s1", "{\"a\":1}"), gateway.posts().poll(10, TimeUnit.SECONDS));
            assertEquals(1, count(DatabusPublisher.DATABUS_MSG_COUNT, 7, "s1"));
            // The size counter adds payload bytes: {"a":1} is 7 characters, so it reads 7 after
            // one message.
            assertEquals(7, count(DatabusPublisher.DATABUS_MSG_SIZE, 7, "s1"));
            // Customer 8 sent nothing, so its counter for the same stream stays 0.
            assertEquals(0, count(DatabusPublisher.DATABUS_MSG_COUNT, 8, "s1"));

            // An empty stream name and an empty payload are each refused before anything is sent.
            assertThrows(InvalidMessageException.class, () -> publisher.publish(7, message("", "x")));
            assertThrows(InvalidMessageException.class, () -> publisher.publish(7, message("s1", "")));

            // A stopped publisher can be started again, and its counts keep accumulating, here to
            // 2.
            publisher.stop();
            assertThrows(PublisherNotStartedException.class, () -> publisher.publish(7, message));
            publisher.start();
            assertTrue(publisher.publish(7, message));
            assertEquals(2, count(DatabusPublisher.DATABUS_MSG_COUNT, 7, "s1"));
        }
    }

    /**
     * No gateway runs in this test, so nothing listens on port 8002 and the send fails.
     */
    @Test
    void messageTheGatewayDoesNotTakeIsCountedAsDropped() {
        publisher.start();
        // The failed send reaches the caller wrapped in an ExecutionException.
        assertThrows(ExecutionException.class, () -> publisher.publish(3, message("s2", "x")));
        // The failure is counted as dropped and not as sent.
        assertEquals(1, count(DatabusPublisher.FAILED_MSG_COUNT, 3, "s2"));
        assertEquals(0, count(DatabusPublisher.DATABUS_MSG_COUNT, 3, "s2"));
    }
}
