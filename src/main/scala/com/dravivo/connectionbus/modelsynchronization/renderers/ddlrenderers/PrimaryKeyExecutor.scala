package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import java.sql.DatabaseMetaData

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table

import scala.util.Using

/**
 * Looks up the name of the primary key constraint the database holds for a table, by the table's
 * original name in the configured schema. None when the table has no (named) primary key.
 */
final case class PrimaryKeyExecutor(table: Table) extends Executor[Option[String]] {
  override def execute(metaData: DatabaseMetaData, dataStore: JdbcDataStore): Option[String] =
    Using.resource(metaData.getPrimaryKeys(null, dataStore.getConfigurator.getSchemaPattern, table.getOriginalTableName)) { rs =>
      // Every key column gives a row with the same key name, so the first row is enough.
      if (rs.next()) Option(rs.getString("PK_NAME")) else None
    }
}
