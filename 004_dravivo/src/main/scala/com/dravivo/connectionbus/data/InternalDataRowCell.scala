/*
 * Value and access-flag view that InternalDataRow getCell and setCell exchange.
 */
package com.dravivo.connectionbus.data

trait InternalDataRowCell {
  def value: AnyRef
  def readAccess: Boolean
  def writeAccess: Boolean
}
