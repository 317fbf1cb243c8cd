package com.dravivo.webui.model.forms;

/**
 * How a widget shows a date-time value: the date, the time, both, or by its own pattern (CUSTOM). A Java enum,
 * because Java callers switch on its constants.
 */
public enum ModelDateFormat {
	DATE,
	TIME,
	DATETIME,
	CUSTOM
}
