package com.dravivo

import java.sql.{Connection, SQLException, Statement}
import java.util.UUID

import com.dravivo.connectionbus.retrieve.query.oql.{InsertQuery, SelectColumns, SelectQuery, SelectorLocation, UpdateTerm, ValueInt, ValueUnknown}
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.component.ICore

import scala.collection.JavaConverters._

class EntityIdStore(private val core: ICore, metaModel: MetaModel,
                    private val runner: QueryRunner,
                    private val connection: Connection) {
  /**
   * Column and table names for the identifier table are derived from the meta model once, at
   * construction.
   */
  private val entityTable = new EntityTable(metaModel)

  def getEntityTable: EntityTable = entityTable

  @throws[SQLException]
  def this(q: ConnectionContext) {
    this(q.application().core, q.metaModel(), q.queryRunner(), q.connection())
  }

  /**
   * Built lazily on first use and then reused. It selects the GUID column first and the id column
   * second, the order readEntry reads them in.
   */
  private lazy val selectSql: String = {
    val query = new SelectQuery
    val location = new SelectorLocation(getEntityTable.guidColumn)
    val location1 = new SelectorLocation(getEntityTable.idColumn)
    query.setSelectColumns(new SelectColumns(location, location1))
    query.addFrom(getEntityTable.table)
    runner.translate(core.createSystemContext, query).toString
  }

  /**
   * The insert has two placeholders, id then GUID, and a count fixed at 1. insertIdentifiers binds
   * parameters 1 and 2 in that order.
   */
  private lazy val insertSql: String = {
    val query = new InsertQuery
    query.setLocation(getEntityTable.table)
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(getEntityTable.idColumn), ValueUnknown.getInstance()))
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(getEntityTable.guidColumn), ValueUnknown.getInstance()))
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(getEntityTable.countColumn), new ValueInt(1L)))
    runner.translate(core.createSystemContext, query).toString
  }

  /**
   * Loads the stored ids, numbers every meta object GUID not yet stored, inserts those, and
   * returns stored and new mappings together, so each meta object GUID has an entry.
   */
  def ensureIdentifiers: Map[UUID, Short] = FunctionApplier.using(connection) { connection =>
    val existing = loadExistingIds
    val map = assignNewIds(existing)

    insertIdentifiers(map)
    existing ++ map
  }

  def loadExistingIds: Map[UUID, Short] = FunctionApplier.using(connection.createStatement())(queryIds)

  /**
   * Fails with ConnectionBusRuntimeException if two meta objects share a model GUID, naming the
   * first such GUID and its objects' names. Otherwise only GUIDs absent from existing get numbers.
   */
  def assignNewIds(existing: Map[UUID, Short]): Map[UUID, Short] = {
    val metaObjects = core.getMetaObjects.asScala
    val duplicates = metaObjects.groupBy(_.getModelGUID).filter(_._2.size > 1)
    if (duplicates.size > 0) {
      throw new ConnectionBusRuntimeException("There is more than one entity with id " + duplicates.head._1 + ": " +
        duplicates.head._2.map(_.getName).mkString(", "))
    }
    val newIds = metaObjects.map(_.getModelGUID).filterNot(existing.contains)
    // new identifiers continue after the highest existing one
    val offset = if (existing.isEmpty) 1 else existing.values.max + 1
    // Example: existing values 1, 2 and 5 give offset 6, so two new GUIDs get 6 and 7; with
    // nothing stored they get 1 and 2. toShort keeps only the low 16 bits of larger values.
    val map = newIds.zip(offset until offset + newIds.size).toMap
    map.mapValues(_.toShort)
  }

  def insertIdentifiers(newIdentifiers: Map[UUID, Short]): Unit =
    // When there is nothing new, no statement is prepared and no batch runs.
    if (newIdentifiers.nonEmpty) {
      FunctionApplier.using(connection.prepareStatement(insertSql)) { statement =>
        newIdentifiers foreach { case (uuid, int) =>
          statement.setShort(1, int)
          statement.setString(2, uuid.toString)
          statement.addBatch()
        }

        // All rows go in one batch, and any failure is rethrown as ConnectionBusRuntimeException
        // with SQL details added by buildException.
        try {
          statement.executeBatch()
        } catch {
          case e: Exception => throw buildException("Exception occurred while inserting new entity identifiers.", e)
        }
      }
    }

  /**
   * The message starts with s; for an SQLException it also gets the SQL state and vendor error
   * code.
   */
  def buildException(s: String, e: Exception): ConnectionBusRuntimeException = {
    val builder = new StringBuilder
    builder.append(s)
    e match {
      case e1: SQLException =>
        builder.append(" ")
        builder.append("(SQL State: ")
        builder.append(e1.getSQLState)
        builder.append(", Error Code: ")
        builder.append(e1.getErrorCode)
        builder.append(')')
        // A SQLException iterates over itself followed by its chained exceptions, so the tail
        // holds only the extra ones; with none, no detail text is added.
        val details = e1.asScala
        if (details.size > 1) {
          builder.append(details.tail.mkString(" Detail Message: ", ", ", ""))
        }
      case _ =>
    }
    new ConnectionBusRuntimeException(builder.toString(), e)
  }

  /**
   * Column 1 holds the GUID text and column 2 the short id, matching selectSql.
   */
  private def readEntry(rs: java.sql.ResultSet): (UUID, Short) = {
    (UUID.fromString(rs.getString(1)), rs.getShort(2))
  }

  /**
   * Runs selectSql on the given statement and collects each row into a map; a GUID seen twice
   * keeps the later row's id.
   */
  def queryIds(statement: Statement): Map[UUID, Short] =
    FunctionApplier.using(statement.executeQuery(selectSql)) {
      ResultSetIteratorFactory.iterator(_).map(readEntry).toMap
    }
}
