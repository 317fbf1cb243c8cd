package com.dravivo.basis.connectionbus.requests;

/**
 * Aggregate a retrieval schema can ask for over a column.
 * A Java enum, because Java callers read the constants as fields and switch on them.
 */
public enum AggregateFunction {
	AVG,
	COUNT,
	MAX,
	MIN,
	SUM
}
