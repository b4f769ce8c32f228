/*
 * A subscription that pairs a subscriber id with a message group and is identified by the id only.
 */
package com.pelvanix.databus.model;

import java.util.Objects;

/**
 * A subscription to one message group of the data bus; its tenant is the customer it serves.
 */
public class Subscriber implements InventoryObject {
    private String subscriberId;
    private String messageGroup;

    /**
     * Leaves both fields null.
     */
    public Subscriber() {
    }

    public Subscriber(String subscriberId, String messageGroup) {
        this.subscriberId = subscriberId;
        this.messageGroup = messageGroup;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getMessageGroup() {
        return messageGroup;
    }

    @Override
    public boolean compareId(InventoryObject other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        // The message group is not compared, so id "a" with two different groups counts as the
        // same subscriber; two null ids also match.
        return Objects.equals(subscriberId, ((Subscriber) other).subscriberId);
    }

    @Override
    public String getId() {
        return subscriberId;
    }
}
