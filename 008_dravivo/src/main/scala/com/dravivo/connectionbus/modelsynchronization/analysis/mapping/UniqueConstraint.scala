/*
 * Declares what every unique constraint exposes: a name and a table id.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

trait UniqueConstraint {
  def name: String
  def tableId: UUID
}
