/*
 * Builds a Schema of the public API model classes by asking Jackson which JSON properties each
 * class serializes, keyed by simple class name, so mapping targets can be checked against it.
 */
package com.pelvanix.restapilayer.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.restapilayer.api.model.Flow;
import com.pelvanix.restapilayer.api.model.FlowMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the schema of the public API model.
 */
public class ApiSchemaBuilder {
    /**
     * Only these classes enter the schema, so a mapping target naming any other class fails the
     * hasField check.
     */
    private static final List<Class<?>> API_TYPES = ImmutableList.of(Flow.class, FlowMessage.class);

    private ApiSchemaBuilder() {
    }

    /**
     * Each API model class under its simple name, with the properties it has in JSON.
     */
    public static Schema getApiSchema() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Set<String>> types = new HashMap<>();
        for (Class<?> type : API_TYPES) {
            // Names are Jackson's: public field Flow.sourceIp gives "sourceIp", and FlowMessage
            // also gets inherited getter properties such as id and type.
            types.put(type.getSimpleName(), mapper.getSerializationConfig()
                    .introspect(mapper.constructType(type)).findProperties().stream()
                    .map(BeanPropertyDefinition::getName)
                    .collect(Collectors.toSet()));
        }
        return new Schema(types);
    }
}
