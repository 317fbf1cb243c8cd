/*
 * Holds the two sides of one SET term: the destination column being assigned and the expression
 * that gives its value.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.ColumnTypeChangeRenderer.{DestinationSelectColumn, SourceSelectColumn}

final case class UpdateQueryInfo(leftSide: DestinationSelectColumn, rightSide: SourceSelectColumn)
