package com.pelvanix.api;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.pelvanix.model.datamodel.DataModel;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the public API over the back end's data model.
 */
public class PublicApiUtils {

    public PublicApiUtils(DataModel dataModel) {
    }

    /**
     * Reads a mapping resource from the classpath: one line per mapped field, "Source.field =
     * Target.property", for example "FlowInfoDO.src_ip = Flow.sourceIp"; lines starting with # are
     * comments. Gives each source field with the target property it maps to.
     */
    public Map<String, String> getTypeMapperRegistry(String resource) {
        Properties lines = new Properties();
        try (Reader reader = Resources.asCharSource(Resources.getResource(resource), StandardCharsets.UTF_8)
                .openStream()) {
            lines.load(reader);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        return Maps.fromProperties(lines);
    }
}
