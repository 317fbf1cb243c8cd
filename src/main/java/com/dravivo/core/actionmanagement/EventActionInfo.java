package com.dravivo.core.actionmanagement;

/**
 * An action to run before or after an event action: the name of the action (a registered Java action), and whether a
 * false result of a before action raises an exception.
 * (A Java class because the Java event actions read its fields.)
 */
public class EventActionInfo<R> {
	public final String actionName;
	public final boolean raiseExceptionOnFalse;

	public EventActionInfo(String actionName, boolean raiseExceptionOnFalse) {
		this.actionName = actionName;
		this.raiseExceptionOnFalse = raiseExceptionOnFalse;
	}

	@Override
	public String toString() {
		return "EventActionInfo(" + actionName + ", raiseExceptionOnFalse=" + raiseExceptionOnFalse + ")";
	}
}
