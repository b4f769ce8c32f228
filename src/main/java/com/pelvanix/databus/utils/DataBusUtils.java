/*
 * Static helpers for the databus: storing per-shard change-log bookmarks in the config key-value
 * store, splitting shards among cluster nodes, building outgoing messages and connection settings,
 * and checking the DATABUS feature per customer. getNodeInfo yields this node's index and the node
 * count, which feed getShardsPartition; each shard id it returns keys getBookmark and saveBookmark
 * through getBookmarkKey. Bookmarks are kept as Base64 text of the serialized protobuf, so
 * saveBookmark and getBookmark must change together.
 */
package com.pelvanix.databus.utils;

import com.google.common.base.Throwables;
import com.google.protobuf.ByteString;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.databus.AccessKeyProviderService;
import com.pelvanix.databus.DatabusConstants;
import com.pelvanix.databus.inventory.InventoryManager;
import com.pelvanix.databus.model.AccessKey;
import com.pelvanix.databus.model.InventoryObjectWrapper;
import com.pelvanix.databus.model.Subscriber;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.ChangeLogBookMark;
import com.pelvanix.model.ConnectionInfo;
import com.pelvanix.model.ConnectionSettings;
import com.pelvanix.model.DataBusMessage;
import com.pelvanix.model.RequestHeaders;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.restapilayer.api.model.CloudEventMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.arkin.licensing.data.ServiceTag;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataBusUtils
{
    /**
     * Joined with a shard id by getBookmarkKey, so shard 3 is stored under
     * "DatabusChangeLogProcessor:Bookmark:3".
     */
    public static final String BOOKMARK_KEY_PREFIX = "DatabusChangeLogProcessor:Bookmark";

    private static Logger logger = LoggerFactory.getLogger(DataBusUtils.class);

    public static ChangeLogBookMark getBookmark(ConfigStore configStore, int shardId) throws Exception
    {
        String key = getBookmarkKey(BOOKMARK_KEY_PREFIX, shardId);

        // Blocks on the store's future and reads with the same leading argument 0 that
        // saveBookmark writes with.
        String bookmarkStr = configStore.getKeyValStore().get(0, key).get();
        // A missing or empty value yields null, meaning no bookmark has been saved for this shard
        // yet, so callers must handle null.
        if (NullOrEmpty.isFalse(bookmarkStr)) {
            // Reverses saveBookmark's encoding: Base64 text back to protobuf bytes.
            byte[] bytes = Base64.getDecoder().decode(bookmarkStr.getBytes());
            ChangeLogBookMark bookmark = ChangeLogBookMark.parseFrom(bytes);
            return bookmark;
        }

        return null;
    }

    public static void saveBookmark(ConfigStore configStore, int shardId, byte[] token, long timeStamp)  throws Exception
    {
        String key = getBookmarkKey(BOOKMARK_KEY_PREFIX, shardId);

        ChangeLogBookMark.Builder builder = ChangeLogBookMark.newBuilder();
        builder.setToken(ByteString.copyFrom(token));
        builder.setCreatedAt(timeStamp);

        ChangeLogBookMark bookmark = builder.build();

        // Base64 output is ASCII, so converting it with the default charset keeps the text intact
        // for getBookmark to decode.
        byte[] encodedBytes = Base64.getEncoder().encode(bookmark.toByteArray());
        String bookmarkStr = new String(encodedBytes);

        // Writes under the same per-shard key getBookmark reads and blocks until the store's
        // future completes, so write failures surface as exceptions here.
        configStore.getKeyValStore().set(0, key, bookmarkStr, Long.MAX_VALUE).get();
    }

    /**
     * Returns (index, count) of this node among the platform nodes; outside a platform cluster it
     * is (0, 1), so getShardsPartition then gives every shard to the single node.
     */
    public static Pair<Integer,Integer> getNodeInfo(ConfigStore store) throws Exception
    {
        if (CommonUtils.isPlatformCluster())
        {
            List<String> nodeIds = KeyValueStoreUtils.getPlatformIdList(store.getKeyValStore());
            // Sorting gives every node the same ordering, so the indices agree across nodes and
            // each shard gets exactly one owner; e.g. ids [b, a, c] sort to [a, b, c] and node "b"
            // gets (1, 3).
            Collections.sort(nodeIds);

            String iid = CommonUtils.getIIDFromSystemProperties();

            int idx = nodeIds.indexOf(iid);
            // This node's IID is not in the stored list, so no index can be assigned.
            if (idx == -1)
            {
                throw new RuntimeException(String.format("IID: %s not exist.", iid));
            }

            return Pair.of(idx, nodeIds.size());
        }

        return Pair.of(0, 1);
    }

    public static String getBookmarkKey(String prefix, int id)
    {
        return String.format("%s:%d", prefix, id);
    }

    // Assigns shards to nodes round-robin: shard i belongs to node (i % nodeCount)
    public static Set<Integer> getShardsPartition(int nodeId, int nodeCount, int shardCount)
    {
        // TreeSet returns the shard ids in ascending order.
        Set<Integer> result = new TreeSet<>();

        // Example: nodeId 1, nodeCount 3, shardCount 7 gives {1, 4}; shardCount 0 gives an empty
        // set, and nodeCount must be positive or the modulo throws.
        for (int i = 0; i < shardCount; ++i)
        {
            if (nodeId == i % nodeCount)
            {
                result.add(i);
            }
        }

        return result;
    }

    public static DataBusMessage buildMessage(String streamName,
        String payload, String contentType, Map<String, String> additionalHeaders)
    {
        DataBusMessage.Builder builder = DataBusMessage.newBuilder();
        builder.setStream(streamName);
        builder.setContentType(contentType);
        builder.setData(payload);

        // Null headers are allowed; each map entry becomes one key/value header in the map's
        // iteration order.
        if (additionalHeaders != null)
        {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet())
            {
                builder.addHeaders(RequestHeaders.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
            }
        }

        return builder.build();
    }

    public static ConnectionSettings getConnectionSettings(ConfigStore configStore, String gatewayEndpoint, String dataVolume)
    {
        // Builds a new provider on each call and reads the current access key from the config
        // store.
        String accessKey = new AccessKeyProviderService(configStore).getAccessKey().getObject().key;

        return ConnectionSettings.newBuilder()
            .setConnectionInfo(ConnectionInfo.newBuilder()
                .setAccessKey(accessKey)
                .setGatewayURL(gatewayEndpoint)
                .setDataVolume(dataVolume)
                .build())
            .build();
    }

    /**
     * True as soon as any customer has the DATABUS feature; a null or empty customer list gives
     * false.
     */
    public static boolean isDatabusEnabled(ConfigStore configStore, IPolicyManager policyManager)
    {
        Iterable<Integer> customers;

        try
        {
            customers = configStore.getCustomerStore().listCustomers().get();
        }
        catch (Exception e)
        {
            logger.error("Failed to get customer list");
            // Rethrows the listing failure unchecked, so callers see a RuntimeException rather
            // than a false result.
            throw Throwables.propagate(e);
        }

        if (NullOrEmpty.isTrue(customers))
        {
            return false;
        }

        for (int cid : customers)
        {
            if (isDatabusEnabled(policyManager, cid))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isDatabusEnabled(IPolicyManager policyManager, int cid)
    {
        try
        {
            // A new FeatureManager is created per call, so the customer loop above creates one per
            // customer checked.
            FeatureManager featureManager = FeatureManager.createFrom(policyManager);
            return featureManager.isFeatureEnabled(cid, ObjectInfo.FeatureType.DATABUS);
        }
        catch (Exception e)
        {
            logger.error("Failed to crate feature manager");
            throw Throwables.propagate(e);
        }
    }

    public static String getStreamName(String messageGroupName, int customerId)
    {
        String streamName = DatabusConstants.messageGroupToStreamMap.get(messageGroupName);
        // On SaaS the customer id is appended, e.g. group stream "events" and customer 42 give
        // "events-42"; an unmapped group returns null with no suffix.
        if (NullOrEmpty.isFalse(streamName) && CommonUtils.isOnSaas())
        {
            return streamName + "-" + customerId;
        }
        return streamName;
    }

    public static Set<Integer> getActiveCustomerIds(String messageGroup, InventoryManager<Subscriber> subscriberInventoryManager)
    {
        Set<Integer> activeCids = new HashSet<>();

        for (InventoryObjectWrapper<Subscriber> wrapper : subscriberInventoryManager.getObjectList())
        {
            // Matches the message group case-insensitively; several subscribers of one tenant
            // collapse into one id in the set.
            if (wrapper.getObject().getMessageGroup().equalsIgnoreCase(messageGroup))
            {
                activeCids.add(wrapper.getTenantId());
            }
        }

        return activeCids;
    }

    public static boolean shouldPublishMetrics(IPolicyManager policyManager)
    {
        return policyManager.getSystemValue(0,
            IPolicyManager.NAMESPACE.FEATURES.value,
            IPolicyManager.PROPERTY.ENABLE_METRIC_PUBLISHING.value,
            false);
    }

    public static void updateCloudEventMetadata(CloudEventMessage msg, String messageGroup, int customerId, String type)
    {
        // Each call sets a fresh random id and overwrites any existing metadata; the source is the
        // service tag built from the customer and this system's DID.
        msg.setId(UUID.randomUUID().toString());
        msg.setSource(getServiceTag(customerId, CommonUtils.getDIDFromSystemProperties()));
        msg.setMessageGroup(messageGroup);
        msg.setSpecversion("1.0");
        msg.setType(type);
    }

    public static String getServiceTag(int customerId, String did)
    {
        // Builds the ServiceTag object first, then the overload converts it to its string form.
        ServiceTag stag =  ProvisioningUtils.generateServiceTag(customerId, did);
        return ProvisioningUtils.generateServiceTag(stag);
    }

    public static ObjectType getObjectTypeForMessageGroup(String messageGroupName)
	{
		// Returns null when the message group has no mapped object type.
		return DatabusConstants.messageGroupToObjectType.get(messageGroupName);
	}
}
