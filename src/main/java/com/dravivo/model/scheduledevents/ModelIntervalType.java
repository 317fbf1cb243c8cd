package com.dravivo.model.scheduledevents;

/** The unit of a scheduled event's interval (callers switch on its constants). */
public enum ModelIntervalType {
	SECOND,
	MINUTE,
	HOUR,
	DAY,
	WEEK,
	MONTH,
	YEAR
}
