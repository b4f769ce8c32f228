package com.pelvanix.databus.model;

import java.util.Objects;

/**
 * A key that grants access to the data bus, identified by its organization and name as
 * "orgId-name".
 */
public class AccessKey implements InventoryObject {
    public String name;
    public String key;
    public String orgId;
    public String tenantId;
    public Status status;
    public String createdBy;
    public String link;
    public Long version;
    public String serviceOwner;

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setServiceOwner(String serviceOwner) {
        this.serviceOwner = serviceOwner;
    }

    @Override
    public boolean compareId(InventoryObject other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        return Objects.equals(getId(), other.getId());
    }

    /**
     * The organization and the name joined by a dash.
     */
    @Override
    public String getId() {
        return String.format("%s-%s", orgId, name);
    }

    /**
     * Whether the key may be used.
     */
    public enum Status {
        ACTIVE
    }
}
