package com.pelvanix.model.metamodel.protobufs;

import com.google.protobuf.Descriptors;
import com.pelvanix.model.metamodel.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the schema of the messages of some proto files.
 */
public class ProtobufsSchemaBuilder {
    private final List<Descriptors.FileDescriptor> files;

    public ProtobufsSchemaBuilder(List<Descriptors.FileDescriptor> files) {
        this.files = files;
    }

    /**
     * Each message of the files under its name, with the names of its fields as the proto file
     * spells them, for example "src_ip".
     */
    public Schema build() {
        Map<String, Set<String>> types = new HashMap<>();
        for (Descriptors.FileDescriptor file : files) {
            for (Descriptors.Descriptor message : file.getMessageTypes()) {
                types.put(message.getName(), message.getFields().stream()
                        .map(Descriptors.FieldDescriptor::getName)
                        .collect(Collectors.toSet()));
            }
        }
        return new Schema(types);
    }
}
