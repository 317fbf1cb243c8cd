package com.dravivo.connectionbus.retrieve.parameters;

/**
 * The kind of value a query parameter was given: a single value, a collection (for IN) or a range
 * (for RANGEBEGIN/RANGEEND). A Java enum because Java code names its constants.
 */
public enum ParameterType {
	COMMON, COLLECTION, RANGE
}
