package com.pelvanix.databus.model;

/**
 * Base of the documents that the data bus keeps as resources: routes, streams and receiver
 * starters.
 */
public class Document {
}
