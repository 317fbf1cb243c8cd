package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * The part of a date that OQL DATEPART and DATEDIFF work on. A Java enum because the renderers
 * switch over it.
 */
public enum DatePartType {
	YEAR, QUARTER, MONTH, DAYOFYEAR, DAY, WEEK, WEEKDAY, HOUR, MINUTE, SECOND, MILLISECOND
}
