package com.dravivo.basis.connectionbus.requests;

/**
 * What a get request returns: ENTITY gives rows that represent objects of an entity (with their
 * identifiers and access rights), RAW gives the plain column values the query selects.
 * A Java enum, because Java callers read the constants as fields and switch on them.
 */
public enum ResultType {
	ENTITY,
	RAW
}
