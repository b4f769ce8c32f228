/*
 * Checks that building a denormalized-to-API mapper factory fails when a mapping entry names a
 * field that its schema lacks. The denormalized schema is built from the protobuf descriptor and
 * the API schema from its builder.
 */
package com.pelvanix.api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.DenormalizedProtos;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.metamodel.protobufs.ProtobufsSchemaBuilder;
import com.pelvanix.restapilayer.api.ApiSchemaBuilder;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DenormToApiMapperFactoryTest {

    @Test
    void mappingLineOutsideEitherSchemaIsRefused() {
        // The denormalized schema comes from the generated protobuf descriptor, so its field names
        // are the proto names.
        Schema denormSchema = new ProtobufsSchemaBuilder(List.of(DenormalizedProtos.getDescriptor())).build();
        Schema apiSchema = ApiSchemaBuilder.getApiSchema();
        DataModel dataModel = new DataModel();
        PublicApiUtils utils = new PublicApiUtils(dataModel);

        // The two maps each spell one side differently. This one writes the source field as srcIp
        // and the next writes the target field as src_ip, so a refusal is checked against each
        // schema in turn.
        assertThrows(IllegalArgumentException.class, () -> new DenormToApiMapperFactory(null, dataModel,
                denormSchema, apiSchema, utils, Map.of("FlowInfoDO.srcIp", "Flow.sourceIp")));
        assertThrows(IllegalArgumentException.class, () -> new DenormToApiMapperFactory(null, dataModel,
                denormSchema, apiSchema, utils, Map.of("FlowInfoDO.src_ip", "Flow.src_ip")));
    }
}
