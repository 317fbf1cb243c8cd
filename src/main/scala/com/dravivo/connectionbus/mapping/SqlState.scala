package com.dravivo.connectionbus.mapping

/**
 * A vendor error code paired with an SQL state, as a database reports them in an SQLException.
 * Both must be equal for an exception to have this state.
 */
final case class SqlState(vendor: Int, state: String) {
  def errorCode: Int = vendor
}
