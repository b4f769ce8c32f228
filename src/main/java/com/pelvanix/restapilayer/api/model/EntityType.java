package com.pelvanix.restapilayer.api.model;

/**
 * The kinds of entity of the public API.
 */
public enum EntityType {
    FLOW
}
