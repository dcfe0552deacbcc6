package com.syterel.exchange;

/**
 * The base shape of a response: ids only, the default set, or all properties.
 */
public enum ShapeType {
	ID, DEFAULT, ALL_PROPERTIES
}
