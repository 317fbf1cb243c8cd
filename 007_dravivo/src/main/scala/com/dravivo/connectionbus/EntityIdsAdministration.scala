/*
 * Hands out a persistent short numeric id for each model entity GUID known to the core, keeping
 * the ids already stored in the entity identifier table. It reads the stored pairs, numbers unseen
 * GUIDs after the highest stored id, batch-inserts those new pairs and merges both maps. All of
 * this runs on one connection, which is closed at the end. The SQL for reading and inserting is
 * built lazily by rendering OQL queries against mapping constants.
 */
package com.dravivo.connectionbus

import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.ResultSetConverter.resultSetToIterator
import com.dravivo.connectionbus.util.SqlExceptionUtils.getDetailedRuntimeException
import com.dravivo.core.internal.ICore

import java.sql.{Connection, ResultSet, SQLException}
import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.Using

object EntityIdsAdministration {
  def entityIdsByUUID(dataStore: JdbcDataStore): Map[UUID, Short] =
    new EntityIdsAdministration(dataStore).entityIdsByUUID()
}

protected class EntityIdsAdministration(core: ICore, mapper: Mapper, queryRenderer: IOqlRenderer, connection: Connection) {
  def this(dataStore: JdbcDataStore) = {
    this(dataStore.getCore, dataStore.getMapper, dataStore.getQueryRenderer, dataStore.getConnection)
  }

  import connection._

  val mc: MappingConstants = new MappingConstants(mapper)

  /**
   * Order matters: stored ids must be read before new ones are numbered, and new ones inserted
   * before the merged map is returned. The two maps share no keys because the new GUIDs exclude
   * stored ones.
   */
  def entityIdsByUUID(): Map[UUID, Short] = {
    // the connection is closed once the identifiers have been read and stored
    Using.resource(connection) {_ =>
      val currentEntityIdsByUUID: Map[UUID, Short] = getCurrentEntityIdsByUUID
      val newEntityIdsByUUID = getNewEntityIdsByUUID(currentEntityIdsByUUID)
      storeIdsForNewEntities(newEntityIdsByUUID)
      val entityIdsByUUID = currentEntityIdsByUUID ++ newEntityIdsByUUID

      entityIdsByUUID
    }
  }

  private def getCurrentEntityIdsByUUID: Map[UUID, Short] = {
    Using.resource(createStatement()) { statement =>
      Using.resource(statement.executeQuery(selectQueryTemplate)) { resultSet =>
        // Column 1 is the GUID text and column 2 the short id, following the select column order
        // in selectQueryTemplate.
        def getEntityIdByUUID(row: ResultSet) = UUID.fromString(row.getString(1)) -> row.getShort(2)
        resultSetToIterator(resultSet).asIterator.map(getEntityIdByUUID).toMap
      }
    }
  }
  
  private def getNewEntityIdsByUUID(currentEntityIdsByUUID: Map[UUID, Short]) = {
    val allEntities = core.getMetaObjects.asScala
    // Two meta objects sharing a GUID abort the run; only the first duplicate group found is named
    // in the message.
    val notUniqueEntities = allEntities.groupBy(_.getModelGUID).filter(_._2.size > 1)
    if (notUniqueEntities.nonEmpty) {
      val entityNames = notUniqueEntities.head._2.map(_.getName).mkString(", ")
      val message = s"There is more than one entity with id ${notUniqueEntities.head._1}: $entityNames"
      throw new ConnectionBusRuntimeException(message)
    }

    val newEntityUUIDs = allEntities.map(_.getModelGUID).filterNot(currentEntityIdsByUUID.contains)
    // Example: stored ids 1 and 5 give startId 6, so three new GUIDs get 6, 7 and 8; an empty
    // table starts at 1.
    val startId = if (currentEntityIdsByUUID.isEmpty) 1 else currentEntityIdsByUUID.values.max + 1
    val idRange = startId until startId + newEntityUUIDs.size
    newEntityUUIDs.zip(idRange).toMap.view.mapValues(_.toShort).toMap
  }

  private def storeIdsForNewEntities(newEntityIdsByUUID: Map[UUID, Short]): Unit = {
    if (newEntityIdsByUUID.nonEmpty) {
      Using.resource(prepareStatement(insertQueryTemplate)) { statement =>
        for ((newEntityUUID, id) <- newEntityIdsByUUID) {
          // Parameter positions follow the update term order in insertQueryTemplate: short id,
          // GUID text, then object sequence.
          statement.setShort(1, id)
          statement.setString(2, newEntityUUID.toString)
          statement.setLong(3, 1L) // object sequence
          statement.addBatch()
        }
        // A batch failure is rethrown as a detailed runtime exception.
        try statement.executeBatch
        catch {
          case e: SQLException =>
            throw getDetailedRuntimeException("Exception occurred while inserting new entity identifiers.", e)
        }
      }
    }
  }

  /**
   * Lazy, so the query is rendered once per instance, on first use.
   */
  private lazy val selectQueryTemplate = {
    val selectQuery = new SelectQuery
    val idLocation = new SelectorLocation(mc.getEntityIdentifierId)
    val identifierLocation = new SelectorLocation(mc.getEntityIdentifierShortId)
    selectQuery.setSelectColumns(new SelectColumns(idLocation, identifierLocation))
    selectQuery.addFrom(mc.getEntityIdentifier)
    queryRenderer.render(selectQuery).toString
  }

  private lazy val insertQueryTemplate = {
    val insertQuery = new InsertQuery
    insertQuery.setLocation(mc.getEntityIdentifier)
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityIdentifierShortId), ValueUnknown.getInstance))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityIdentifierId), ValueUnknown.getInstance))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityIdentifierObjectSequence), ValueUnknown.getInstance)) // object sequence
    queryRenderer.render(insertQuery).toString
  }
}
