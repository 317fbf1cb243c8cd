package com.dravivo.core.actionmanagement;

/**
 * The stage an action has reached: not started, running, finished, or ended in an error.
 * (A Java enum because the Java action classes read its constants as fields.)
 */
public enum ActionState {
	NONE, RUNNING, FINISHED, ERROR
}
