package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence

/**
 * Every method returns a list of commands, so one change can be rendered as several statements or
 * as none.
 */
trait SequenceDefinitionRenderer {
  /** True if the database supports sequences. */
  def supportsSequences: Boolean = true

  /** Returns the create sequence syntax. */
  def createSequence(sequence: Sequence): Seq[SQLCommand]

  /** Returns the alter sequence syntax. */
  def alterSequence(sequence: Sequence): Seq[SQLCommand]

  /** Indicates that the name of the sequence defined on the database is different that the one defined in the model */
  def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand]

  /** Return the drop sequence syntax. */
  def dropSequence(sequence: Sequence): Seq[SQLCommand]
}
