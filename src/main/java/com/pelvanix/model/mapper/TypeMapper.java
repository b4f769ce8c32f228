package com.pelvanix.model.mapper;

/**
 * Maps an object to another type.
 */
public interface TypeMapper {

    /**
     * The source as an object of the target type, as it stood at the given time in milliseconds.
     */
    Object map(Object source, Type target, long time);
}
