package com.dravivo.connectionbus.retrieve.query.oql

/**
 * The column = value pairs of an INSERT: the columns go into the column list and the values into
 * VALUES, in the same order.
 */
class InsertTerms extends UpdateTerms {
  override def clone(): InsertTerms = clone(new InsertTerms)
}
