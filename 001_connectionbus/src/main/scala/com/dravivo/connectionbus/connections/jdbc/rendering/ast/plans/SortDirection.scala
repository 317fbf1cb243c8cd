/*
 * A sealed, closed set of two sort orders: ascending and descending.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

sealed abstract class SortDirection

case object Ascending  extends SortDirection

case object Descending extends SortDirection
