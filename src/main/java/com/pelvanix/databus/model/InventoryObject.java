/*
 * Marks an object that has a string id and can be matched to another object by that id.
 */
package com.pelvanix.databus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface InventoryObject {

    boolean compareId(InventoryObject other);

    @JsonIgnore
    String getId();

}
