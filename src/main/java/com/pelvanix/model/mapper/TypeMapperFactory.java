package com.pelvanix.model.mapper;

/**
 * Gives the mapper of one kind of mapping.
 */
public interface TypeMapperFactory {

    TypeMapper getMapper();
}
