/*
 * Copy strategy that pairs a destination column with a source column purely by name, with no
 * conversion applied to the copied value.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.ColumnTypeChangeRenderer.{DestinationDbColumn, SourceDbColumn}
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation

case object CopyAsItIs extends CopyStrategy {
  override def getUpdateQuerySides(to: DestinationDbColumn, from: SourceDbColumn): UpdateQueryInfo = {
    // The destination selector goes first and the source selector second.
    UpdateQueryInfo(new SelectorLocation(to.getColumnName), new SelectorLocation(from.getColumnName))
  }
}
