package com.dravivo.webui.model.forms;

/**
 * How a widget shows an enumeration value: its caption or its image. A Java enum, because Java callers read its
 * constants as fields.
 */
public enum ModelEnumFormat {
	TEXT,
	IMAGE
}
