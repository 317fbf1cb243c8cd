/*
 * Reads every association's metadata, together with its parent and child entity names and its
 * Oracle primary key constraint, and turns each association into SQL commands that rebuild its
 * primary key index under a name the mapper supplies. The commands also record that name in the
 * association table. commands reads all rows on one connection, closes it, and then builds the
 * command lists, which are returned but not run here.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.util.ResultSetConverter

import java.sql.Connection
import java.util.UUID
import scala.util.Using

class AssociationPrimaryKeyIndexRepair (dataStore: JdbcDataStore) {

  val mc = new MappingConstants(dataStore.getMapper)

  val mapper = dataStore.getMapper

  case class Association(id : String, name : String, parent : String, child : String, table : String, parentColumn : String, childColumn : String, hasSystemIndex : Boolean) {

  }

  def commands : List[SQLCommand] = {
    // The connection is closed before any commands are built, so command generation needs no open
    // connection.
    val associations = Using.resource(dataStore.getConnection())(c => getAssociations(c))
    associations.flatMap(getRepairIndexCommands)
  }

  def getAssociations(connection: Connection) : List[Association] = {
    // HAS_SYSTEM_INDEX is 0 when the primary key index name starts with IDX. It is 1 otherwise,
    // including when the LEFT JOIN finds no primary key row, because LIKE on a null name is not
    // true.
    def query =
      s"""SELECT a."${mc.getAssociationId}", -- 1
a."${mc.getAssociationAssociationName}", -- 2
p."${mc.getEntityEntityName}" "PARENT", -- 3
c."${mc.getEntityEntityName}" "CHILD", -- 4
a."${mc.getAssociationTableName}", -- 5
a."${mc.getAssociationParentColumnName}", -- 6
a."${mc.getAssociationChildColumnName}", -- 7
CASE WHEN pk.INDEX_NAME LIKE 'IDX%' THEN 0 ELSE 1 END HAS_SYSTEM_INDEX -- 8
FROM "${mc.getAssociation}" a
INNER JOIN "${mc.getEntity}" p ON p."${mc.getEntityId}" = a."${mc.getAssociationParentEntityId}"
INNER JOIN "${mc.getEntity}" c ON c."${mc.getEntityId}" = a."${mc.getAssociationChildEntityId}"
LEFT JOIN USER_CONSTRAINTS pk ON pk.CONSTRAINT_TYPE = 'P' AND pk.TABLE_NAME = a."${mc.getAssociationTableName}"
WHERE "${mc.getAssociationAssociationName}" != 'System.owner' AND "${mc.getAssociationAssociationName}" != 'System.changedBy'"""

    def executeQuery(statement: java.sql.Statement) = statement.executeQuery(query)

    // Reads by column position, so the getters must follow the numbered select list; getBoolean
    // turns 1 into true.
    def getAssociation(a: java.sql.ResultSet) = Association(a.getString(1), a.getString(2), a.getString(3), a.getString(4), a.getString(5), a.getString(6), a.getString(7), a.getBoolean(8))

    // toList reads every row before Using closes the result set and statement.
    def handleResult(a: java.sql.ResultSet) = ResultSetConverter.resultSetToIterator(a).asIterator.map(getAssociation).toList

    Using.resource(connection.createStatement())(st => Using.resource(executeQuery(st))(ps => handleResult(ps)))
  }

  def getRepairIndexCommands(a : Association) : List[SQLCommand] = {
    // Throws IllegalArgumentException if the association id is not a UUID string.
    val indexName = mapper.getOrCreatePkIndexName(UUID.fromString(a.id), a.name, a.parent, a.child)

    val updateAssociationAdministrationCommand =
    s"""UPDATE "${mc.getAssociation}" SET "${mc.getAssociationPkIndexName}" = '$indexName'
         | WHERE "${mc.getAssociationId}" = '${a.id}'""".stripMargin

    def recreatePrimaryKeyCommands = {
      val dropPkCommand = s"""ALTER TABLE "${a.table}" DROP PRIMARY KEY DROP INDEX"""

      val createPkCommand = s"""ALTER TABLE "${a.table}" ADD PRIMARY KEY("${a.parentColumn}", "${a.childColumn}")
           | USING INDEX ( CREATE UNIQUE INDEX "$indexName" ON "${a.table}" ("${a.parentColumn}", "${a.childColumn}"))""".stripMargin

      List(dropPkCommand, createPkCommand)
    }

    def alterPrimaryKeyCommand = {
      s"""ALTER TABLE "${a.table}" MODIFY PRIMARY KEY USING INDEX ( CREATE UNIQUE INDEX "$indexName"
         | ON "${a.table}" ("${a.parentColumn}", "${a.childColumn}"))""".stripMargin
    }

    // Tables flagged true get their key dropped with its index and recreated on the named index;
    // the rest keep their key and switch it to a new index. The administration update is appended
    // after these commands.
    val commands =
      if (a.hasSystemIndex)
        recreatePrimaryKeyCommands
      else
        List(alterPrimaryKeyCommand)

    (commands :+ updateAssociationAdministrationCommand)
      .map(new SqlCommandImpl(_))
  }

}
