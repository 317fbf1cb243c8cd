package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap

/**
 * A get request whose query is given as text, with named parameters.
 */
trait TextGetRequest extends GetRequest {

  def getQuery(): String

  def setQuery(query: String): Unit

  def getParameters(): IParameterMap

  def setParameters(parameterMap: IParameterMap): Unit

  def createParameterMap(): IParameterMap
}
