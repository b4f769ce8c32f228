/*
 * Describes a receiver to be started: a name, a factory link, a priority, and a start state that
 * holds topic settings and nested Kafka client settings. The two static factories build the two
 * standard forms, a consumer bound to a topic and a subscriber, and a producer that sizes a new
 * topic. In JSON the start state is not a nested object. It goes out as a JSON string under
 * startJsonState, written by one shared ObjectMapper that drops null fields, and the matching
 * setter parses such a string back. compareId and getId use the name alone, while equals and
 * hashCode also use the factory link, start state and priority.
 */
package com.pelvanix.databus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.databus.DatabusConstants;

import java.util.Objects;

public class ReceiverStarter extends Document implements InventoryObject {
    private String name;
    /**
     * The default is the producer factory link; createConsumerStarter overwrites it with the
     * consumer link.
     */
    private String factoryLink = DatabusConstants.KAFKA_PRODUCER_FACTORY_LINK;
    private StartState startState;
    /**
     * Every instance starts at priority 0, including those built by both factories, since neither
     * of them sets it.
     */
    private Integer startPriority = 0;
    /**
     * One mapper is shared by all instances and used only for the startJsonState string. The
     * static block below configures it once, when the class is initialised, so it is ready before
     * any instance method runs.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Null fields are dropped from the embedded JSON string. This matches the class-level
        // NON_NULL rule on StartState and KafkaProperties, so a field the factories never set,
        // such as retryTopic, does not appear at all.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Builds a consumer starter from the subscriber id, which feeds both the group id and the
     * receiver link. For example, subscriberId "sub-1" gives group.id "sub-1" and receiverLink
     * "/le-mans/v2/resources/receivers/sub-1". Partitions, replication factor and retention stay
     * null and so are left out of the JSON, while the other KafkaProperties defaults, such as
     * bootstrap servers and serializers, are still written.
     */
    public static ReceiverStarter createConsumerStarter(String consumerName, String topicName, String kafkaProducerAddress, String subscriberId) {
        ReceiverStarter receiverStarter = new ReceiverStarter();
        receiverStarter.setFactoryLink(DatabusConstants.KAFKA_CONSUMER_FACTORY_LINK);
        receiverStarter.setName(consumerName);
        StartState startJsonState = new StartState();
        // This uses a fresh KafkaProperties with its built-in defaults; only the group id is
        // changed.
        ReceiverStarter.KafkaProperties kafkaProperties = new ReceiverStarter.KafkaProperties();
        kafkaProperties.setGroupId(subscriberId);
        startJsonState.setKafkaProperties(kafkaProperties);
        // setTopicName and setTopic write the same field, so it does not matter which factory uses
        // which.
        startJsonState.setTopicName(topicName);
        startJsonState.setReceiverLink(String.format("/le-mans/v2/resources/receivers/%s", subscriberId));
        startJsonState.setKafkaProducerPath(kafkaProducerAddress);
        // The literal 5 is an int, so Java picks the setMaxRetryLimit(int) overload over the
        // Integer one; both store into the same field.
        startJsonState.setMaxRetryLimit(5);
        startJsonState.setContentType(DatabusConstants.CONTENT_TYPE_APPLICATION_JSON);
        receiverStarter.setStartState(startJsonState);
        return receiverStarter;
    }

    /**
     * Builds a producer starter by writing fields directly rather than through setters, with the
     * same effect. It sets the topic, retention, 15 partitions and a replication factor. The
     * receiver link, content type, retry limit and producer path stay null and are omitted from
     * the JSON.
     */
    public static ReceiverStarter createProducerStarter(String name, String topicName) {
        ReceiverStarter receiverStarter = new ReceiverStarter();
        receiverStarter.name = name;
        receiverStarter.factoryLink = DatabusConstants.KAFKA_PRODUCER_FACTORY_LINK;
        StartState startState = new StartState();
        receiverStarter.startState = startState;
        // This goes through setTopicName. Because StartState has both getTopic and getTopicName,
        // Jackson writes the value under two keys, topic and topicName.
        startState.setTopic(topicName);
        // In int arithmetic this is 2 * 60 * 60 * 1000 = 7,200,000, well below the int limit.
        startState.setRetentionPeriod(2 * 60 * 60 * 1000);
        startState.setNumberOfPartitions(15);
        // Any exception from the platform check falls back to a replication factor of 1, the same
        // as a false answer, so building a producer never fails here.
        try {
            // A platform cluster gets 3 replicas; any other environment gets 1.
            if (CommonUtils.isPlatformCluster()) {
                startState.setReplicationFactor(3);
            } else {
                startState.setReplicationFactor(1);
            }
        } catch (Exception e) {
            startState.setReplicationFactor(1);
        }
        // This gives the producer the default Kafka client settings. groupId stays null, so
        // group.id is left out of the producer's JSON.
        receiverStarter.startState.kafkaProperties = new KafkaProperties();
        return receiverStarter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFactoryLink() {
        return factoryLink;
    }

    public void setFactoryLink(String factoryLink) {
        this.factoryLink = factoryLink;
    }

    /**
     * Hidden from Jackson so the start state is written only once, as the string that
     * getStartJsonStateStr produces.
     */
    @JsonIgnore
    public StartState getStartState() {
        return startState;
    }

    /**
     * Serializes startState with the shared mapper and exposes it as the JSON property
     * startJsonState. The outer document therefore carries an escaped string, not a nested object.
     * A serialization failure is rethrown unchecked, so callers writing the outer JSON see it as a
     * RuntimeException.
     */
    @JsonProperty("startJsonState")
    public String getStartJsonStateStr() {
        try {
            return objectMapper.writeValueAsString(this.startState);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize startJsonState", e);
        }
    }

    /**
     * This is the reverse of getStartJsonStateStr: it parses the string into a new StartState and
     * replaces the current one. Malformed JSON ends in a RuntimeException that wraps the parse
     * error, and the old start state is kept, since the assignment never runs.
     */
    public void setStartJsonStateStr(String jsonStartStateStr) {
        try {
            startState = objectMapper.readValue(jsonStartStateStr, StartState.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to deserialize startJsonState", e);
        }
    }

    /**
     * Stores the reference as given, so later changes to the passed object show up in this starter
     * and in its JSON string.
     */
    public void setStartState(StartState startState) {
        this.startState = startState;
    }

    public Integer getStartPriority() {
        return startPriority;
    }

    public void setStartPriority(Integer startPriority) {
        this.startPriority = startPriority;
    }

    @Override
    public String toString() {
        return "ReceiverStarter{" +
                "name='" + name + '\'' +
                ", factoryLink='" + factoryLink + '\'' +
                ", startState=" + startState +
                ", startPriority=" + startPriority +
                '}';
    }

    /**
     * Matches on name only, and only against an object of exactly this class. Two starters with
     * the same name but different start states match here, yet are unequal under equals.
     */
    @Override
    public boolean compareId(InventoryObject other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ReceiverStarter that = (ReceiverStarter) other;
        return Objects.equals(name, that.name);
    }

    /**
     * The name serves as the id, so a null name gives a null id.
     */
    @Override
    public String getId() {
        return name;
    }

    /**
     * Holds the settings the start state needs. Each factory fills a different subset of fields,
     * and any field left null is dropped from JSON by the NON_NULL rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StartState {
        /**
         * topicName is read and written through two getter/setter pairs, topic and topicName, and
         * both pairs reach this one field.
         */
        private String topicName;
        private Integer numberOfPartitions;
        private Integer replicationFactor;
        /**
         * These are boxed Integers, so they stay null and are omitted for consumer starters, which
         * never set them.
         */
        private Integer retentionPeriod;
        private KafkaProperties kafkaProperties;
        private String retryTopic;
        private String contentType;
        private String receiverLink;
        private Integer maxRetryLimit;
        private String kafkaProducerPath;

        public String getTopicName() {
            return topicName;
        }

        public void setTopicName(String topicName) {
            this.topicName = topicName;
        }

        public Integer getNumberOfPartitions() {
            return numberOfPartitions;
        }

        public void setNumberOfPartitions(Integer numberOfPartitions) {
            this.numberOfPartitions = numberOfPartitions;
        }

        public Integer getReplicationFactor() {
            return replicationFactor;
        }

        public void setReplicationFactor(Integer replicationFactor) {
            this.replicationFactor = replicationFactor;
        }

        public Integer getRetentionPeriod() {
            return retentionPeriod;
        }

        public void setRetentionPeriod(Integer retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
        }

        public KafkaProperties getKafkaProperties() {
            return kafkaProperties;
        }

        public void setKafkaProperties(KafkaProperties kafkaProperties) {
            this.kafkaProperties = kafkaProperties;
        }

        /**
         * This Integer overload and the int overload further down both store into maxRetryLimit.
         * Passing a boxed Integer picks this one, and a null Integer leaves the field null.
         */
        public void setMaxRetryLimit(Integer maxRetryLimit) {
            this.maxRetryLimit = maxRetryLimit;
        }

        public String getRetryTopic() {
            return retryTopic;
        }

        public void setRetryTopic(String retryTopic) {
            this.retryTopic = retryTopic;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getReceiverLink() {
            return receiverLink;
        }

        public void setReceiverLink(String receiverLink) {
            this.receiverLink = receiverLink;
        }

        public Integer getMaxRetryLimit() {
            return maxRetryLimit;
        }

        /**
         * Chosen over the Integer overload for int arguments, as in createConsumerStarter; an int
         * can never be null.
         */
        public void setMaxRetryLimit(int maxRetryLimit) {
            this.maxRetryLimit = maxRetryLimit;
        }

        /**
         * This is an alias of getTopicName and reads the same field. It is why the JSON carries
         * both topic and topicName with equal values.
         */
        public String getTopic() {
            return this.getTopicName();
        }

        public void setTopic(String topic) {
            this.setTopicName(topic);
        }

        public String getKafkaProducerPath() {
            return kafkaProducerPath;
        }

        public void setKafkaProducerPath(String kafkaProducerPath) {
            this.kafkaProducerPath = kafkaProducerPath;
        }

        @Override
        public String toString() {
            // Reads the first five fields through their getters and the rest directly; since the
            // getters only return fields, both give the same values.
            return "ConsumerStartState{" +
                    "topicName='" + this.getTopicName() + '\'' +
                    ", numberOfPartitions=" + this.getNumberOfPartitions() +
                    ", replicationFactor=" + this.getReplicationFactor() +
                    ", retentionPeriod=" + this.getRetentionPeriod() +
                    ", kafkaProperties=" + this.getKafkaProperties() +
                    ", retryTopic='" + retryTopic + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", receiverLink='" + receiverLink + '\'' +
                    ", maxRetryLimit=" + maxRetryLimit +
                    ", kafkaProducerPath='" + kafkaProducerPath + '\'' +
                    '}';
        }

        /**
         * Compares all ten fields by value, including the nested KafkaProperties through its own
         * equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StartState that = (StartState) o;
            return Objects.equals(numberOfPartitions, that.numberOfPartitions) &&
                    Objects.equals(replicationFactor, that.replicationFactor) &&
                    Objects.equals(retentionPeriod, that.retentionPeriod) &&
                    Objects.equals(topicName, that.topicName) &&
                    Objects.equals(kafkaProperties, that.kafkaProperties) &&
                    Objects.equals(retryTopic, that.retryTopic) &&
                    Objects.equals(contentType, that.contentType) &&
                    Objects.equals(receiverLink, that.receiverLink) &&
                    Objects.equals(maxRetryLimit, that.maxRetryLimit) &&
                    Objects.equals(kafkaProducerPath, that.kafkaProducerPath);
        }

        /**
         * Hashes the same ten fields that equals compares, so equal start states always hash
         * alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(topicName, numberOfPartitions, replicationFactor, retentionPeriod, kafkaProperties, retryTopic, contentType, receiverLink, maxRetryLimit, kafkaProducerPath);
        }
    }

    /**
     * Holds Kafka client settings. Each JsonProperty maps a field to its dotted key in Kafka's
     * config style, so the JSON can be read as a flat config map. Most fields start with defaults.
     * The security protocol, SSL fields and group id start null and are left out until set. The
     * int fields are primitives, so they are always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class KafkaProperties {
        @JsonProperty(value = "bootstrap.servers")
        private String bootstrapServers = "localhost:9092";
        @JsonProperty(value = "key.serializer")
        private String keySerializer = "org.apache.kafka.common.serialization.StringSerializer";
        @JsonProperty(value = "value.serializer")
        private String valueSerializer = "org.apache.kafka.common.serialization.StringSerializer";
        @JsonProperty(value = "key.deserializer")
        private String keyDeSerializer = "org.apache.kafka.common.serialization.StringDeserializer";
        @JsonProperty(value = "value.deserializer")
        private String valueDeSerializer = "org.apache.kafka.common.serialization.StringDeserializer";
        /**
         * 1 is the Kafka setting under which the leader alone must acknowledge a write.
         */
        @JsonProperty(value = "acks")
        private int acks = 1;
        @JsonProperty(value = "security.protocol")
        private String securityProtocol;
        @JsonProperty(value = "ssl.truststore.location")
        private String sslTrustStoreLocation;
        @JsonProperty(value = "ssl.truststore.password")
        private String sslTrustStorePassword;
        @JsonProperty(value = "ssl.keystore.location")
        private String sslKeyStoreLocation;
        @JsonProperty(value = "ssl.keystore.password")
        private String sslKeyStorePassword;
        @JsonProperty(value = "ssl.key.password")
        private String sslKeyPassword;
        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes.
         */
        @JsonProperty(value = "buffer.memory")
        private int bufferMemory = 32 * 1024 * 1024;
        @JsonProperty(value = "max.block.ms")
        private int maxBlockMs = 5000;
        /**
         * 5 * 1000 = 5,000 bytes per batch.
         */
        @JsonProperty(value = "batch.size")
        private int batchSize = 5 * 1000;
        /**
         * 0 disables the client's own resend of failed sends.
         */
        @JsonProperty(value = "retries")
        private int retries = 0;
        @JsonProperty(value = "linger.ms")
        private int lingerMs = 5;
        @JsonProperty(value = "lemans.KafkaProducerService.KAFKA_KEY")
        private String kafkaKey = "org_id";
        @JsonProperty(value = "partitioner.class")
        private String partitionerClass = "com.vmware.lemans.receivers.kafka.RoundRobinPartitioner";
        @JsonProperty(value = "ssl.endpoint.identification.algorithm")
        private String sslEndpointIDAlgo = "https";
        /**
         * Null by default. Only createConsumerStarter fills it, with the subscriber id.
         */
        @JsonProperty(value = "group.id")
        private String groupId;
        /**
         * 1048576 * 10 = 10,485,760, still well inside int range.
         */
        @JsonProperty(value = "max.request.size")
        private int maxRequestSize = 1048576 * 10; //1 MB * 10.

        public String getBootstrapServers() {
            return bootstrapServers;
        }

        public void setBootstrapServers(String bootstrapServers) {
            this.bootstrapServers = bootstrapServers;
        }

        public String getKeySerializer() {
            return keySerializer;
        }

        public void setKeySerializer(String keySerializer) {
            this.keySerializer = keySerializer;
        }

        public String getValueSerializer() {
            return valueSerializer;
        }

        public void setValueSerializer(String valueSerializer) {
            this.valueSerializer = valueSerializer;
        }

        public String getKeyDeSerializer() {
            return keyDeSerializer;
        }

        public void setKeyDeSerializer(String keyDeSerializer) {
            this.keyDeSerializer = keyDeSerializer;
        }

        public String getValueDeSerializer() {
            return valueDeSerializer;
        }

        public void setValueDeSerializer(String valueDeSerializer) {
            this.valueDeSerializer = valueDeSerializer;
        }

        public int getAcks() {
            return acks;
        }

        public void setAcks(int acks) {
            this.acks = acks;
        }

        public String getSecurityProtocol() {
            return securityProtocol;
        }

        public void setSecurityProtocol(String securityProtocol) {
            this.securityProtocol = securityProtocol;
        }

        public String getSslTrustStoreLocation() {
            return sslTrustStoreLocation;
        }

        public void setSslTrustStoreLocation(String sslTrustStoreLocation) {
            this.sslTrustStoreLocation = sslTrustStoreLocation;
        }

        public String getSslTrustStorePassword() {
            return sslTrustStorePassword;
        }

        public void setSslTrustStorePassword(String sslTrustStorePassword) {
            this.sslTrustStorePassword = sslTrustStorePassword;
        }

        public String getSslKeyStoreLocation() {
            return sslKeyStoreLocation;
        }

        public void setSslKeyStoreLocation(String sslKeyStoreLocation) {
            this.sslKeyStoreLocation = sslKeyStoreLocation;
        }

        public String getSslKeyStorePassword() {
            return sslKeyStorePassword;
        }

        public void setSslKeyStorePassword(String sslKeyStorePassword) {
            this.sslKeyStorePassword = sslKeyStorePassword;
        }

        public String getSslKeyPassword() {
            return sslKeyPassword;
        }

        public void setSslKeyPassword(String sslKeyPassword) {
            this.sslKeyPassword = sslKeyPassword;
        }

        public int getBufferMemory() {
            return bufferMemory;
        }

        public void setBufferMemory(int bufferMemory) {
            this.bufferMemory = bufferMemory;
        }

        public int getMaxBlockMs() {
            return maxBlockMs;
        }

        public void setMaxBlockMs(int maxBlockMs) {
            this.maxBlockMs = maxBlockMs;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }

        public int getRetries() {
            return retries;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public int getLingerMs() {
            return lingerMs;
        }

        public void setLingerMs(int lingerMs) {
            this.lingerMs = lingerMs;
        }

        public String getKafkaKey() {
            return kafkaKey;
        }

        public void setKafkaKey(String kafkaKey) {
            this.kafkaKey = kafkaKey;
        }

        public String getPartitionerClass() {
            return partitionerClass;
        }

        public void setPartitionerClass(String partitionerClass) {
            this.partitionerClass = partitionerClass;
        }

        public String getSslEndpointIDAlgo() {
            return sslEndpointIDAlgo;
        }

        public void setSslEndpointIDAlgo(String sslEndpointIDAlgo) {
            this.sslEndpointIDAlgo = sslEndpointIDAlgo;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public int getMaxRequestSize() {
            return maxRequestSize;
        }

        public void setMaxRequestSize(int maxRequestSize) {
            this.maxRequestSize = maxRequestSize;
        }

        @Override
        public String toString() {
            // Prints every field except maxRequestSize, so two objects can print alike yet differ
            // under equals.
            return "KafkaProperties{" +
                    "bootstrapServers='" + bootstrapServers + '\'' +
                    ", keySerializer='" + keySerializer + '\'' +
                    ", valueSerializer='" + valueSerializer + '\'' +
                    ", keyDeSerializer='" + keyDeSerializer + '\'' +
                    ", valueDeSerializer='" + valueDeSerializer + '\'' +
                    ", acks=" + acks +
                    ", securityProtocol='" + securityProtocol + '\'' +
                    ", sslTrustStoreLocation='" + sslTrustStoreLocation + '\'' +
                    ", sslTrustStorePassword='" + sslTrustStorePassword + '\'' +
                    ", sslKeyStoreLocation='" + sslKeyStoreLocation + '\'' +
                    ", sslKeyStorePassword='" + sslKeyStorePassword + '\'' +
                    ", sslKeyPassword='" + sslKeyPassword + '\'' +
                    ", bufferMemory=" + bufferMemory +
                    ", maxBlockMs=" + maxBlockMs +
                    ", batchSize=" + batchSize +
                    ", retries=" + retries +
                    ", lingerMs=" + lingerMs +
                    ", kafkaKey='" + kafkaKey + '\'' +
                    ", partitionerClass='" + partitionerClass + '\'' +
                    ", sslEndpointIDAlgo='" + sslEndpointIDAlgo + '\'' +
                    ", groupId='" + groupId + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KafkaProperties that = (KafkaProperties) o;
            // Compares all twenty-two fields: the primitives with == and the rest with
            // Objects.equals, which treats two nulls as equal.
            return acks == that.acks &&
                    bufferMemory == that.bufferMemory &&
                    maxBlockMs == that.maxBlockMs &&
                    batchSize == that.batchSize &&
                    retries == that.retries &&
                    lingerMs == that.lingerMs &&
                    maxRequestSize == that.maxRequestSize &&
                    Objects.equals(bootstrapServers, that.bootstrapServers) &&
                    Objects.equals(keySerializer, that.keySerializer) &&
                    Objects.equals(valueSerializer, that.valueSerializer) &&
                    Objects.equals(keyDeSerializer, that.keyDeSerializer) &&
                    Objects.equals(valueDeSerializer, that.valueDeSerializer) &&
                    Objects.equals(securityProtocol, that.securityProtocol) &&
                    Objects.equals(sslTrustStoreLocation, that.sslTrustStoreLocation) &&
                    Objects.equals(sslTrustStorePassword, that.sslTrustStorePassword) &&
                    Objects.equals(sslKeyStoreLocation, that.sslKeyStoreLocation) &&
                    Objects.equals(sslKeyStorePassword, that.sslKeyStorePassword) &&
                    Objects.equals(sslKeyPassword, that.sslKeyPassword) &&
                    Objects.equals(kafkaKey, that.kafkaKey) &&
                    Objects.equals(partitionerClass, that.partitionerClass) &&
                    Objects.equals(sslEndpointIDAlgo, that.sslEndpointIDAlgo) &&
                    Objects.equals(groupId, that.groupId);
        }

        /**
         * Uses the same twenty-two fields as equals, so equal properties hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(bootstrapServers, keySerializer, valueSerializer, keyDeSerializer, valueDeSerializer, acks, securityProtocol, sslTrustStoreLocation, sslTrustStorePassword, sslKeyStoreLocation, sslKeyStorePassword, sslKeyPassword, bufferMemory, maxBlockMs, batchSize, retries, lingerMs, kafkaKey, partitionerClass, sslEndpointIDAlgo, groupId, maxRequestSize);
        }
    }

    /**
     * Checks full value equality over name, factory link, start state and priority. This is
     * stricter than compareId, which uses the name alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReceiverStarter that = (ReceiverStarter) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(factoryLink, that.factoryLink) &&
                Objects.equals(startState, that.startState) &&
                Objects.equals(startPriority, that.startPriority);
    }

    /**
     * Hashes the same four fields that equals compares. A change to the start state or its Kafka
     * properties changes the hash, so do not mutate a starter while it sits in a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, factoryLink, startState, startPriority);
    }
}
