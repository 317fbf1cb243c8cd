package com.dravivo.model.scheduledevents;

/** The time zone a scheduled event's start date and time are given in: UTC or the server's time zone. */
public enum ModelTimeZoneEnum {
	UTC,
	SERVER
}
