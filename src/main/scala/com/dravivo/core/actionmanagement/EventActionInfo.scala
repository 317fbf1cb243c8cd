package com.dravivo.core.actionmanagement

/**
 * An action to run before or after an event action: the name of the action (a microflow or a
 * registered Java action), and whether a false result of a before action raises an exception.
 */
class EventActionInfo[R](val actionName: String, val raiseExceptionOnFalse: Boolean) {
  override def toString: String = s"EventActionInfo($actionName, raiseExceptionOnFalse=$raiseExceptionOnFalse)"
}
