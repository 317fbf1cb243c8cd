package com.dravivo.systemwideinterfaces.connectionbus.requests

import java.util

import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo

/**
 * The values of the named parameters of a text query: single values, ranges and collections.
 */
trait IParameterMap {

  /**
   * The value given for the parameter, or null when none was given.
   */
  def getParameterValueInfo(parameterName: String): ParameterValueInfo

  def put(parameterName: String, value: Object): Unit

  def putRange(parameterName: String, value1: Object, value2: Object): Unit

  def putCollection(parameterName: String, values: util.List[Object]): Unit
}
