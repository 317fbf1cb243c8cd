/*
 * Defines a closed set of three query outcomes: denied, complex with an optional cause, or mixed
 * over entity sources.
 */
package com.dravivo.datastorage.handler

import com.dravivo.datastorage.model.Model.ModelEntitySource

sealed abstract class QueryType
object QueryType {
  case object Denied extends QueryType

  case class Complex(cause: Option[Throwable]) extends QueryType

  case class Mixed(sources: Seq[ModelEntitySource]) extends QueryType
}
