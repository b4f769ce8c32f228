/*
 * A plain holder that pairs an inventory object with a tenant number, a version and an update time
 * in microseconds. Its getters and setters only store and return values, and none of them check
 * their input.
 */
package com.pelvanix.databus.model;

public class InventoryObjectWrapper<T extends InventoryObject> {
    private T object;
    private int tenantId;
    /**
     * This is boxed, so version and update time stay null until set, while tenantId starts at 0.
     */
    private Long version;

    private Long updatedAtInMicros;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public int getTenantId() {
        return tenantId;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getUpdatedAtInMicros() {
        return updatedAtInMicros;
    }

    public void setUpdatedAtInMicros(Long updatedAtInMicros) {
        this.updatedAtInMicros = updatedAtInMicros;
    }
}
