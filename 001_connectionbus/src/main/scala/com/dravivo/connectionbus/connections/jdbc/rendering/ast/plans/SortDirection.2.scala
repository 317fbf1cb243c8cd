package com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans

/**
 * Not sealed; any subclass other than Ascending renders as DESC in SortOrder.
 */
abstract class SortDirection
