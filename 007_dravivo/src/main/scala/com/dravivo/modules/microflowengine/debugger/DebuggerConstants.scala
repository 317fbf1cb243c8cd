/*
 * Holds the fixed strings shared by the Microflow Debugger: a path prefix, action names, parameter
 * and field keys, and labels for data and value types. Each member is an immutable String val on a
 * single object, so callers use them directly.
 */
package com.dravivo.modules.microflowengine.debugger

/** Constants to be used in the Microflow Debugger.
  *
  */

object DebuggerConstants {

	//URLs
	val PATH: String = "/debugger/"

	/**
	 * Action names. None contains a slash, so one appended to PATH gives, for example,
	 * "/debugger/poll_events".
	 */
	val POLL_EVENTS = "poll_events"
	val GET_LIST = "get_list"
	val GET_OBJECT = "get_object"
	val GET_OBJECT_FROM_LIST = "get_object_from_list"
	val GET_PAUSED_MICROFLOWS = "get_paused_microflows"
	val START_SESSION = "start_session"
	val STOP_SESSION = "stop_session"
	val STEP_OVER = "step_over"
	val STEP_INTO = "step_into"
	val STEP_OUT = "step_out"
	val CONTINUE = "continue"
	val EXECUTE = "execute"
	val ADD_BREAKPOINT = "add_breakpoint"
	val REMOVE_BREAKPOINT = "remove_breakpoint"

	//Parameter names
	val SESSION_TOKEN = "session_token"
	val BREAKPOINTS = "breakpoints"
	val DEBUG_ID = "debug_id"
	val ACTION = "action"
	val PARAMS = "params"
	val INDEX = "index"
	val VARIABLE_NAME = "variable_name"
	val MICROFLOW_NAME = "microflow_name"
	val MICROFLOW_ID = "microflow_id"
	val CONDITION = "condition"
	val MODEL = "model"
	val RESULT = "result"
	val STATUS = "status"
	val MESSAGE = "message"
	val RUNTIME_VERSION = "runtime_version"
	val PROJECT_ID = "project_id"
	val PAUSED_MICROFLOWS = "paused_microflows"
	/**
	 * Holds the same text as TYPE, so a key written with either constant matches a key read with
	 * the other.
	 */
	val EVENT_TYPE = "type"
	val DATA = "data"
	val PAUSED_MICROFLOW = "paused_microflow"
	val STOP_DEBUGGING = "stop_debugging"
	val SESSION_TAKEOVER = "session_takeover"
	val RETURN_VALUE = "return_value"
	val STATE = "state"
	val ID = "id"
	val OBJECTS = "objects"
	val OBJECT_ID = "object_id"
	/**
	 * Holds the same text as OBJECT_ID, so both constants name one key.
	 */
	val MXOBJECT_ID = "object_id"
	val NAME = "name"
	val VALUE = "value"
	/**
	 * This is the four-letter text, not a Scala null reference, so it can be written out as a
	 * value.
	 */
	val NULL = "null"
	val ENTITY = "entity"
	val TYPE = "type"
	val SIZE = "size"
	val ITERATIONS = "iterations"
	val CURRENT = "current"
	val TOTAL = "total"
	val SESSION_TIME = "session_time"
	val ENUMERATION_NAME = "enumeration_name"
	val CUSTOM_RETURN_TYPE = "custom"
	val SUCCESS = "success"

	//Data types
	val OBJECT = "object"
	val LIST = "list"

	// MicroflowBaseElement.Type
	val REFERENCE = "reference"
	val REFERENCE_SET = "reference_set"

	// AttributeType
	val ATTRIBUTE = "attribute"

	// ValueType
	val AUTO_NUMBER = "auto_number"
	/**
	 * Lower-case, underscore-separated labels, one per value type.
	 */
	val BINARY = "binary"
	val BOOLEAN = "boolean"
	val CURRENCY = "currency"
	val DOUBLE = "double"
	val DATE_TIME = "date_time"
	val ENUM = "enum"
	val HASH_STRING = "hash_string"
	val INTEGER = "integer"
	val LONG = "long"
	val STRING = "string"
	val DECIMAL = "decimal"
}
