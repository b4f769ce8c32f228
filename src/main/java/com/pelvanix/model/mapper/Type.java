package com.pelvanix.model.mapper;

/**
 * A type that objects are mapped to, named by its class.
 */
public class Type {
    private final String className;

    public Type(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
