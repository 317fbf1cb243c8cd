/*
 * Represents one SQL command as query text, an execution type that defaults to SharedConnection,
 * an optional flag and an ordered list of parameters. The auxiliary constructor copies both the
 * text and the parameter values from a QueryStringBuilder.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.{ExecutionType, SQLCommand, SharedConnection}
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder

import scala.collection.immutable.ArraySeq
import scala.collection.mutable
import scala.jdk.CollectionConverters._

class SqlCommandImpl(val getValue: String,
                     val executionType: ExecutionType = SharedConnection,
                     val isOptional: Boolean = false)
  extends SQLCommand {

  def this(queryStringBuilder: QueryStringBuilder) =  {
    this(queryStringBuilder.toString)
    // The primary constructor runs first and initialises parameters, so this append is safe.
    // Values keep the builder's order.
    this.parameters ++= queryStringBuilder.getParameterValues.asScala.map(_.getParameterValue)
  }

  private val parameters: mutable.Buffer[Any] = mutable.Buffer.empty

  /**
   * Copies into an immutable ArraySeq, so later addParameter calls don't change a returned
   * sequence.
   */
  override def getParameters: Seq[Any] = parameters.to(ArraySeq)

  def addParameter(parameterValue: Any): Unit = this.parameters += parameterValue

  override def toString(): String = {
    getValue
  }
}
