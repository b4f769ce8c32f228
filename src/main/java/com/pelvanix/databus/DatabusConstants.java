/*
 * Holds the shared names for the data bus: API paths, HTTP header values, message group names,
 * stream names, and three lookup maps that relate them. The maps are public, mutable HashMaps that
 * static blocks fill when the class first loads, so any reader that reaches them through this
 * class finds them populated. Group names key the first two maps. The third map runs the other
 * way, from a numeric object type to a metrics group.
 */
package com.pelvanix.databus;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.Map;

public class DatabusConstants {
    /**
     * Throws even when reached by reflection, so the class is never instantiated and all of its
     * members are static.
     */
    private DatabusConstants() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Maps each of the 13 group constants below to exactly one stream. A lookup for any other
     * string returns null.
     */
    public static final Map<String, String> messageGroupToStreamMap = new HashMap<>();
    /**
     * Only the five inventory groups (flows, vms, hosts, nics, switchports) have entries here.
     * Applications, problems and every metrics group return null.
     */
    public static final Map<String, ObjectType> messageGroupToObjectType = new HashMap<>();
    /**
     * Keyed by the int protobuf value rather than the enum, so a caller holding a raw type number
     * can look it up without converting it.
     */
    public static final Map<Integer, String> objectTypeToMessageGroup = new HashMap<>();

    public static final String LEMANS_RESOURCES_API_ROOT = "/le-mans/v2/resources";
    public static final String KAFKA_PRODUCER_FACTORY_LINK = "/le-mans/receivers/kafka-producer";
    public static final String KAFKA_CONSUMER_FACTORY_LINK = "/le-mans/consumers/kafka";
    public static final String LEMANS_SAMPLE_RECEIVER_NAME = "lemans-sample-receiver";
    public static final int CHANGE_LOG_LIMIT = 10000;
    public static final int MAX_NUMBER_OF_ITERATIONS = 1000;
    /**
     * Unlike its neighbours this is not final, so any code can reassign it at run time, and
     * readers see whichever value was last written.
     */
    public static int BATCH_SIZE = 1000;
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    /**
     * This header name and GZIP form a pair, used together in FlowPublisher to mark a message body
     * as gzip-encoded.
     */
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String GZIP = "gzip";


    public static final String APPLICATION_MESSAGE_GROUP = "applications";
    public static final String FLOWS_MESSAGE_GROUP = "flows";
    public static final String PROBLEM_EVENT_MESSAGE_GROUP = "problems";
    public static final String VMS_MESSAGE_GROUP = "vms";
    public static final String HOSTS_MESSAGE_GROUP = "hosts";
    public static final String NICS_MESSAGE_GROUP = "nics";
    public static final String SWITCHPORT_MESSAGE_GROUP = "switchports";

    public static final String METRIC_MESSAGE_GROUP = "metrics";
    public static final String VMS_METRIC_MESSAGE_GROUP = "vms-metrics";
    public static final String HOSTS_METRIC_MESSAGE_GROUP = "hosts-metrics";
    public static final String FLOWS_METRIC_MESSAGE_GROUP = "flows-metrics";
    public static final String NICS_METRIC_MESSAGE_GROUP = "nics-metrics";
    public static final String SWITCHPORTS_METRIC_MESSAGE_GROUP = "switchports-metrics";

    /**
     * Stream names are written out in full rather than built from the group name. For example, the
     * applications group maps to vrni-application-stream, which is singular.
     */
    public static final String APPLICATION_STREAM = "vrni-application-stream";
    public static final String FLOWS_STREAM = "vrni-flows-stream";
    public static final String PROBLEM_EVENT_STREAM = "vrni-problems-stream";

    public static final String METRIC_STREAM = "vrni-metrics-stream";
    public static final String VMS_METRIC_STREAM = "vrni-vms-metrics-stream";
    public static final String HOSTS_METRIC_STREAM = "vrni-hosts-metrics-stream";
    public static final String FLOWS_METRIC_STREAM = "vrni-flows-metrics-stream";
    public static final String NICS_METRIC_STREAM = "vrni-nics-metrics-stream";
    public static final String SWITCHPORTS_METRIC_STREAM = "vrni-switchports-metrics-stream";

    public static final String VMS_STREAM = "vrni-vms-stream";
    public static final String HOSTS_STREAM = "vrni-hosts-stream";
    public static final String NICS_STREAM = "vrni-nics-stream";
    public static final String SWITCHPORT_STREAM = "vrni-switchports-stream";

    static {
        messageGroupToStreamMap.put(APPLICATION_MESSAGE_GROUP, APPLICATION_STREAM);
        messageGroupToStreamMap.put(FLOWS_MESSAGE_GROUP, FLOWS_STREAM);
        messageGroupToStreamMap.put(PROBLEM_EVENT_MESSAGE_GROUP, PROBLEM_EVENT_STREAM);

        messageGroupToStreamMap.put(METRIC_MESSAGE_GROUP, METRIC_STREAM);
        messageGroupToStreamMap.put(VMS_METRIC_MESSAGE_GROUP, VMS_METRIC_STREAM);
        messageGroupToStreamMap.put(HOSTS_METRIC_MESSAGE_GROUP, HOSTS_METRIC_STREAM);
        messageGroupToStreamMap.put(FLOWS_METRIC_MESSAGE_GROUP, FLOWS_METRIC_STREAM);
        messageGroupToStreamMap.put(NICS_METRIC_MESSAGE_GROUP, NICS_METRIC_STREAM);
        messageGroupToStreamMap.put(SWITCHPORTS_METRIC_MESSAGE_GROUP, SWITCHPORTS_METRIC_STREAM);

        messageGroupToStreamMap.put(VMS_MESSAGE_GROUP, VMS_STREAM);
        messageGroupToStreamMap.put(HOSTS_MESSAGE_GROUP, HOSTS_STREAM);
        messageGroupToStreamMap.put(NICS_MESSAGE_GROUP, NICS_STREAM);
        messageGroupToStreamMap.put(SWITCHPORT_MESSAGE_GROUP, SWITCHPORT_STREAM);
    }
    static {

        // Left out here are applications, problems and the metrics groups, so callers that resolve
        // an object type from a group get null for them.
        messageGroupToObjectType.put(FLOWS_MESSAGE_GROUP, ObjectType.FLOW_INFO);

        messageGroupToObjectType.put(VMS_MESSAGE_GROUP, ObjectType.GENERIC_VM);
        messageGroupToObjectType.put(HOSTS_MESSAGE_GROUP, ObjectType.HOST);
        messageGroupToObjectType.put(NICS_MESSAGE_GROUP, ObjectType.VNIC);
        messageGroupToObjectType.put(SWITCHPORT_MESSAGE_GROUP, ObjectType.SWITCH_PORT);
    }

    // keys are ObjectType numeric values
    static {
        // These map to the metrics group, not the inventory group. GENERIC_VM goes to vms-metrics
        // here, while messageGroupToObjectType sends vms to GENERIC_VM, so the two maps are not
        // inverses.
        objectTypeToMessageGroup.put(ObjectType.GENERIC_VM_VALUE, VMS_METRIC_MESSAGE_GROUP);
        objectTypeToMessageGroup.put(ObjectType.HOST_VALUE, HOSTS_METRIC_MESSAGE_GROUP);
        objectTypeToMessageGroup.put(ObjectType.FLOW_INFO_VALUE, FLOWS_METRIC_MESSAGE_GROUP);
        objectTypeToMessageGroup.put(ObjectType.VNIC_VALUE, NICS_METRIC_MESSAGE_GROUP);
        objectTypeToMessageGroup.put(ObjectType.SWITCH_PORT_VALUE, SWITCHPORTS_METRIC_MESSAGE_GROUP);
    }
}
