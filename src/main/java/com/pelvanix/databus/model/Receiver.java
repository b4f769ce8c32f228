/*
 * A receiver document whose identity is its name alone: compareId and getId both go by name, so
 * two receivers with equal names match.
 */
package com.pelvanix.databus.model;

import java.util.Objects;

/**
 * A receiver of the data bus, identified by its name.
 */
public class Receiver extends Document implements InventoryObject {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean compareId(InventoryObject other) {
        if (this == other) return true;
        // The class must match exactly, so a subclass with the same name does not match.
        if (other == null || getClass() != other.getClass()) return false;
        return Objects.equals(name, ((Receiver) other).name);
    }

    @Override
    public String getId() {
        return name;
    }
}
