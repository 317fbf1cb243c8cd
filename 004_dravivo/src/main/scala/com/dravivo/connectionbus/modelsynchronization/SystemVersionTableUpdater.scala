/*
 * Writes the model version, the dravivo version and, optionally, the project name into the version
 * table. It builds an OQL update from the mapping constants, renders it to parameterized SQL,
 * binds the values and executes the statement on a connection from the data store. An SQLException
 * is rethrown as ConnectionBusRuntimeException, and the connection and statement always reach
 * closeConnection.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.retrieve.query.oql.{FromLocation, SelectorLocation, UpdateQuery, UpdateTerm, ValueUnknown}
import com.dravivo.shared.util.StringUtils

import java.sql.{Connection, PreparedStatement, SQLException}
import scala.jdk.CollectionConverters._

object SystemVersionTableUpdater {
  def update(dataStore: JdbcDataStore, dravivoVersion: String, modelVersion: String, sprintrProjectName: String): Unit = {
    val queryRenderer = dataStore.getQueryRenderer
    val mc = new MappingConstants(dataStore.getMapper)

    // No condition term is added to this update query.
    val updateQuery = new UpdateQuery(new FromLocation(mc.getVersion))
    val modelVersionSelectorLocation = new SelectorLocation(mc.getVersionModelVersionNumber)
    val dravivoVersionSelectorLocation = new SelectorLocation(mc.getVersionDravivoVersion)
    updateQuery.addUpdateTerm(new UpdateTerm(modelVersionSelectorLocation, ValueUnknown.getInstanceWithValue(modelVersion)))
    updateQuery.addUpdateTerm(new UpdateTerm(dravivoVersionSelectorLocation, ValueUnknown.getInstanceWithValue(dravivoVersion)))
    // When the name is empty, no term is added and the existing project-name column is left
    // untouched.
    if (StringUtils.isNotEmpty(sprintrProjectName)) {
      val sprintrProjectNameSelectorLocation = new SelectorLocation(mc.getVersionSprintrProjectName)
      updateQuery.addUpdateTerm(new UpdateTerm(sprintrProjectNameSelectorLocation, ValueUnknown.getInstanceWithValue(sprintrProjectName)))
    }

    val query = queryRenderer.render(updateQuery)
    // These start as null so the finally block can close whatever was opened, even if
    // getConnection or prepareStatement throws.
    var connection: Connection = null
    var statement: PreparedStatement = null
    try {
      connection = dataStore.getConnection()
      statement = connection.prepareStatement(query.toString)
      // JDBC parameter indexes start at 1, so zipping with LazyList from 1 binds three values to
      // indexes 1, 2 and 3.
      query.getParameterValues.asScala.zip(LazyList from 1).foreach({ case (value, index) =>
        statement.setObject(index, value.getParameterValue)
      })
      statement.execute
    } catch {
      // Only SQLException is wrapped, and any other exception propagates unchanged.
      case e: SQLException =>
        throw new ConnectionBusRuntimeException("Error during system version table update", e)
    } finally dataStore.closeConnection(connection, statement)
  }
}
