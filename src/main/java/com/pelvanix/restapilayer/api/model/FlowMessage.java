package com.pelvanix.restapilayer.api.model;

import java.util.List;

/**
 * A batch of flows in their public API form, stamped with the time it was made in milliseconds.
 */
public class FlowMessage extends CloudEventMessage {
    private List<BaseEntity> data;
    private long timestamp;

    public List<BaseEntity> getData() {
        return data;
    }

    public void setData(List<BaseEntity> data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
