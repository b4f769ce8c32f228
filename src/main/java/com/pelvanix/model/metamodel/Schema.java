package com.pelvanix.model.metamodel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * Named types, each with the names of its fields.
 */
public class Schema {
    private final Map<String, Set<String>> fieldsByType;

    public Schema(Map<String, Set<String>> fieldsByType) {
        this.fieldsByType = ImmutableMap.copyOf(fieldsByType);
    }

    /**
     * Whether the schema has the type and the type has the field.
     */
    public boolean hasField(String type, String field) {
        return fieldsByType.getOrDefault(type, ImmutableSet.of()).contains(field);
    }
}
