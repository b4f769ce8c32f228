package com.pelvanix.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.mapper.TypeMapper;
import com.pelvanix.model.mapper.TypeMapperFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps denormalized protobuf messages to the classes of the public API, field by field, as a
 * mapping registry of PublicApiUtils says.
 */
public class DenormToApiMapperFactory implements TypeMapperFactory {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final List<FieldMapping> mappings = new ArrayList<>();

    /**
     * @param registry each "Message.field" with the "ApiType.property" it maps to
     * @throws IllegalArgumentException for a line whose source field is not in denormSchema or
     *                                  whose target property is not in apiSchema
     */
    public DenormToApiMapperFactory(ConfigStore configStore, DataModel dataModel, Schema denormSchema,
                                    Schema apiSchema, PublicApiUtils publicApiUtils, Map<String, String> registry) {
        registry.forEach((source, target) -> {
            String[] from = source.split("\\.", 2);
            String[] to = target.split("\\.", 2);
            if (from.length != 2 || !denormSchema.hasField(from[0], from[1])) {
                throw new IllegalArgumentException("Unknown denormalized field in mapping: " + source);
            }
            if (to.length != 2 || !apiSchema.hasField(to[0], to[1])) {
                throw new IllegalArgumentException("Unknown API property in mapping: " + target);
            }
            mappings.add(new FieldMapping(from[0], from[1], to[0], to[1]));
        });
    }

    /**
     * A mapper that takes a denormalized message and gives an object of the API class named by
     * the target type, each mapped field that the message has copied to its property.
     */
    @Override
    public TypeMapper getMapper() {
        return (source, target, time) -> {
            Message message = (Message) source;
            Descriptors.Descriptor descriptor = message.getDescriptorForType();
            try {
                Class<?> targetClass = Class.forName(target.getClassName());
                Map<String, Object> properties = new HashMap<>();
                for (FieldMapping mapping : mappings) {
                    if (mapping.sourceType.equals(descriptor.getName())
                            && mapping.targetType.equals(targetClass.getSimpleName())) {
                        Descriptors.FieldDescriptor field = descriptor.findFieldByName(mapping.sourceField);
                        if (message.hasField(field)) {
                            properties.put(mapping.property, message.getField(field));
                        }
                    }
                }
                return objectMapper.convertValue(properties, targetClass);
            } catch (ClassNotFoundException e) {
                throw Throwables.propagate(e);
            }
        };
    }

    private record FieldMapping(String sourceType, String sourceField, String targetType, String property) {
    }
}
