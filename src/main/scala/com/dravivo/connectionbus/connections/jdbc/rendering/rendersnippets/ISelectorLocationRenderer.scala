package com.dravivo.connectionbus.connections.jdbc.rendering.rendersnippets

import com.dravivo.connectionbus.connections.jdbc.rendering.{InvalidQueryException, QueryStringBuilder}
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn

/**
 * Renders the field of an ORDER BY term into the query being built; the renderers pass it as a
 * lambda.
 */
trait ISelectorLocationRenderer {
  @throws[InvalidQueryException]
  def renderOrderByTermField(queryBuilder: QueryStringBuilder, column: SelectColumn): Unit
}
