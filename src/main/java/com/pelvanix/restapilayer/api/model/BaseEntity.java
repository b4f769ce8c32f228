package com.pelvanix.restapilayer.api.model;

/**
 * Base of the entities of the public API.
 */
public abstract class BaseEntity {
}
