/*
 * Requires the mapping constants and OQL renderer that mapping updaters use to build queries.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer

trait MappingUpdaterEnabler {
  def mc: MappingConstants
  def queryRenderer: IOqlRenderer
}
