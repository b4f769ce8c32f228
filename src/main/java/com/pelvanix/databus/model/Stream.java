/*
 * Names a stream, lists its receiver links and holds a delivery policy that defaults to WAIT_ALL.
 * compareId and getId use the name alone. equals and hashCode also compare the policy and the link
 * list, so two streams can share an id and still be unequal.
 */
package com.pelvanix.databus.model;

import java.util.List;
import java.util.Objects;

public class Stream extends Document implements InventoryObject {
    private String name;
    private String deliveryPolicy = "WAIT_ALL";
    /**
     * Starts null, not empty. When equality compares lists, it checks them by order and content,
     * so the same links in another order make the streams unequal.
     */
    private List<String> receiverLinks;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeliveryPolicy() {
        return deliveryPolicy;
    }

    public void setDeliveryPolicy(String deliveryPolicy) {
        this.deliveryPolicy = deliveryPolicy;
    }

    public List<String> getReceiverLinks() {
        return receiverLinks;
    }

    public void setReceiverLinks(List<String> receiverLinks) {
        this.receiverLinks = receiverLinks;
    }

    @Override
    public String toString() {
        return "Stream{" +
                "name='" + name + '\'' +
                ", deliveryPolicy='" + deliveryPolicy + '\'' +
                ", receiverLinks=" + receiverLinks +
                '}';
    }

    /**
     * The exact-class check means an object of any other class never matches, even one with the
     * same name.
     */
    @Override
    public boolean compareId(InventoryObject other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Stream that = (Stream) other;
        return Objects.equals(name, that.name);
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Stream stream = (Stream) o;
        // Goes through the getters, which here only return the fields. A subclass that overrides
        // them would change what equality compares.
        return Objects.equals(getName(), stream.getName()) &&
                Objects.equals(getDeliveryPolicy(), stream.getDeliveryPolicy()) &&
                Objects.equals(getReceiverLinks(), stream.getReceiverLinks());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal streams hash alike.
        return Objects.hash(getName(), getDeliveryPolicy(), getReceiverLinks());
    }
}
