package com.pelvanix.model.datamodel;

/**
 * The data model of the back end, handed to the parts that map its objects to other forms.
 */
public class DataModel {
}
