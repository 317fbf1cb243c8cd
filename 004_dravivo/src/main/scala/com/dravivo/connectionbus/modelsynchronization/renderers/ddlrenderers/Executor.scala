/*
 * Contract for an action run with database metadata and a JDBC store, returning A or throwing
 * SQLException.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import java.sql.{DatabaseMetaData, SQLException}

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore

trait Executor[A] {
  @throws[SQLException]
  def execute(metaData: DatabaseMetaData, dataStore: JdbcDataStore): A
}
