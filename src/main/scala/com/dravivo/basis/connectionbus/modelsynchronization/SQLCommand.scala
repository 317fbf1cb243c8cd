package com.dravivo.basis.connectionbus.modelsynchronization

/**
 * One SQL statement of a database synchronization, with the values of its parameters.
 */
trait SQLCommand {

  /**
   * The SQL text; parameters stand as `?`.
   */
  def getValue(): String

  def getParameters(): Seq[Any]

  def executionType: ExecutionType

  /**
   * A failing optional command is logged and skipped; any other failure stops the run.
   */
  def isOptional: Boolean
}
