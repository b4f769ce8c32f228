package com.pelvanix.restapilayer.api.model;

/**
 * A message in the CloudEvents form: its own id, the source that sent it, its group, the spec
 * version and the type of what it carries.
 */
public class CloudEventMessage {
    private String id;
    private String source;
    private String messageGroup;
    private String specversion;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(String messageGroup) {
        this.messageGroup = messageGroup;
    }

    public String getSpecversion() {
        return specversion;
    }

    public void setSpecversion(String specversion) {
        this.specversion = specversion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
