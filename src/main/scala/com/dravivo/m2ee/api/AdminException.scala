package com.dravivo.m2ee.api

import org.json.JSONObject

/**
 * A failure that the runtime reports to its admin caller: a message, the action it happened in (if given), an
 * error code the caller acts on (for example 2: the database does not exist, 3: the database has to be updated)
 * and optional data about it. The code is 1 unless given.
 */
class AdminException(message: String, val actionName: String, val errorCode: Int, val errorData: JSONObject, cause: Throwable)
  extends Exception(message, cause) {

  def this(message: String) = this(message, null, 1, null, null)
  def this(message: String, errorCode: Int) = this(message, null, errorCode, null, null)
  def this(message: String, errorCode: Int, errorData: JSONObject) = this(message, null, errorCode, errorData, null)
  def this(message: String, cause: Throwable) = this(message, null, 1, null, cause)
  def this(message: String, actionName: String, errorCode: Int, cause: Throwable) = this(message, actionName, errorCode, null, cause)

  def getErrorCode: Int = errorCode
  def getErrorData: JSONObject = errorData
}
