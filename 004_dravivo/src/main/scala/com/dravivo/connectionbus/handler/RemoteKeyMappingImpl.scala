/*
 * Maps the remote primary keys of remote entities to internal numeric identifiers, stored in a
 * per-entity remote-primary-key table through the JDBC data store. Key-to-id lookups go through
 * IdRetriever: it first queries for existing rows, then inserts freshly generated ids for keys not
 * found. When those inserts hit conflicts, rollbacks or serialization failures, which concurrent
 * callers inserting the same keys can cause, it queries again and retries. Id-to-key lookups go
 * through PkRetriever, and both use the Retriever trait to resolve table and column names from the
 * model and run selects. Deletion removes rows from the key table and from association tables of
 * persistable, non-remote child entities, in batches, retrying transient failures.
 */
package com.dravivo.connectionbus.handler

import java.sql.{BatchUpdateException, SQLException, SQLTransactionRollbackException}
import java.util.UUID

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping.RemoteKey
import com.dravivo.basis.connectionbus.handler._
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.data.{InternalDataRow, InternalDataTable, InternalDataTableSchema}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.store.ObjectStoreRequest
import com.dravivo.datastorage.exception.{UniqueConstraintViolationException, UpdateConflictException}
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelAttributeType, ModelQueryBasedRemoteEntitySource}
import com.dravivo.datastorage.query.expressions.{And, AnonymousParameter, Attr, EqualTo, In, Or, Predicate}
import com.dravivo.datastorage.query.plans.{Select, Table}
import com.dravivo.datastorage.{ExecutionContext, model}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._

/**
 * The data store and its mapper are fetched once, at construction, and shared by all retrievers
 * and deletes of this instance.
 */
class RemoteKeyMappingImpl(cb: ConnectionBusImpl, model: com.dravivo.datastorage.model.Model) extends RemoteKeyMapping {
  private val dataStore: JdbcDataStore = cb.getDataStore
  private val mapper: Mapper = dataStore.getMapper

  import RemoteKeyMappingImpl._

  /**
   * The result has the same length and order as pkList; keys that have no row yet get new ids,
   * which are inserted before returning.
   */
  override def getDravivoIdFromPKs(entityId: UUID, pkList: Seq[RemoteKey]): Seq[IDravivoIdentifier] = {
    cb.verifyRunningState()
    val idRetriever = new IdRetriever(entityId)
    idRetriever.retrieveIdsForPKs(pkList)
  }

  @tailrec
  final def shouldRetry(e: Throwable): Boolean = e match {
    case _: UniqueConstraintViolationException => true
    case _: UpdateConflictException => true
    case _: SQLTransactionRollbackException => true
    case e: SQLException if dataStore.isSerializationFailure(e) => true
    case e: ConnectionBusException => shouldRetry(e.getCause)
    case e: BatchUpdateException => shouldRetry(e.getNextException)
    case _ => false
  }

  /**
   * The result follows the order of dravivoIds; an id with no stored row raises
   * IllegalArgumentException.
   */
  override def getPKFromDravivoIds(entityId: UUID, dravivoIds: Seq[IDravivoIdentifier]): Seq[RemoteKey] = {
    cb.verifyRunningState()
    val pkRetriever = new PkRetriever(entityId)
    pkRetriever.retrievePksForIds(dravivoIds)
  }

  /**
   * All pairs go into one transactional create request with caller-supplied ids and no retry. A
   * retryable failure comes back as Left and is rethrown here; any other failure propagates
   * directly from the store call.
   */
  def saveRemotePKs(entityId: UUID, idToPkPairs: Seq[(IDravivoIdentifier, RemoteKey)]): Unit = {
    cb.verifyRunningState()
    val idRetriever = new IdRetriever(entityId)
    idRetriever.saveIdForPK(idToPkPairs).fold(e => throw e, identity)
  }

  /**
   * For each batch, the key-table rows and the association rows are deleted together in a single
   * transactional store call.
   */
  def deleteRemotePKs(entityId: UUID, dravivoIds: Seq[IDravivoIdentifier]): Unit = {
    val context = cb.getCore.createSystemContext
    val executionContext = cb.createExecutionContext(context)
    val entityType = model.entityTypesById(entityId)

    // Delete in batches of at most MAX_OBJECTS_IN_QUERY ids
    dravivoIds.grouped(MAX_OBJECTS_IN_QUERY).foreach { batch =>
      // Association records in the tables of persistable, non-remote child entities
      val associationTables = entityType.associationTypes
        .filter(t => t.child.isPersistable && !t.child.entitySource.isRemote)
        .map(t => createTable(mapper.getTableName(t.name), mapper.getChildColumnName(t.reverse), batch))

      // The primary key records
      val tableName = mapper.getRemotePrimaryKeyTableName(entityType.name)
      // This is the same id column name that Retriever.getTableInfo computes.
      val idColumn = mapper.getColumnName(entityId, entityType.name, IdAttributeName)
      val remotePKTable = createTable(tableName, idColumn, batch)

      // The whole batch is retried up to DEADLOCK_RETRIES more times, so up to 11 attempts, while
      // shouldRetry accepts the failure.
      deleteIdsForPKs(executionContext, Seq(remotePKTable) ++ associationTables, DEADLOCK_RETRIES)
    }
  }

  /**
   * Builds a DELETE table with one column; each id becomes one row holding id.toLong at index 0.
   */
  private def createTable(tableName: String, idColumn: String, dravivoIds: Seq[IDravivoIdentifier]): InternalDataTable = {
    val schema = new InternalDataTableSchema(tableName)
    schema.addColumn(idColumn)
    val dataTable = new InternalDataTable(schema, StoreType.DELETE)

    dravivoIds.foreach { id =>
      val row = dataTable.createRow()
      row.setValue(0, id.toLong)
      dataTable.addRow(row)
    }

    dataTable
  }

  /**
   * A failure that is not retryable, or any failure once retries reaches 0, is rethrown to the
   * caller.
   */
  @tailrec
  private def deleteIdsForPKs(executionContext: ExecutionContext, dataTables: Seq[InternalDataTable], retries: Int): Unit = {
    executeDelete(executionContext, dataTables) match {
      case util.Failure(e) if shouldRetry(e) && retries > 0 =>
        deleteIdsForPKs(executionContext, dataTables, retries - 1)
      case util.Failure(e) =>
        throw e
      case util.Success(_) =>
    }
  }

  /**
   * The store call is wrapped in Try so that a failure is returned as a value and the connection
   * is still closed before returning.
   */
  private def executeDelete(executionContext: ExecutionContext, dataTables: Seq[InternalDataTable]): util.Try[Unit] = {
    val connection = dataStore.getConnection(executionContext)

    val result = util.Try {
      dataStore.store(
        {
          val request = new ObjectStoreRequest(StoreType.DELETE)
          request.setConnection(connection)
          request.setExecutionContext(executionContext)
          request.setMustUseTransaction(true)
          request
        },
        dataTables.asJava
      )

      ()
    }

    dataStore.closeConnection(connection)

    result
  }

  /**
   * KeyWithIndex keeps each key's position in the caller's list, so ids found or created out of
   * order land in the right slot of the ids array.
   */
  private class IdRetriever(override val entityId: UUID) extends Retriever {
    type KeyWithIndex = (RemoteKey, Int)

    final def retrieveIdsForPKs(pkList: Seq[RemoteKey]): Seq[IDravivoIdentifier] = {
      checkDataTypes(pkList)
      val ids = new Array[Long](pkList.size)

      // The batch size is divided by the number of key columns
      pkList.zipWithIndex.grouped(MAX_OBJECTS_IN_QUERY / columns.size).foreach { pkList =>
        retrieveIdsForPKs(pkList, ids, DEADLOCK_RETRIES)
      }

      val core = cb.getCore
      // By now every slot of ids has been filled; otherwise an exception has already left this
      // method.
      ids.toSeq.map(core.createDravivoIdentifier)
    }

    /**
     * Each key part is checked against the part class for the attribute at the same position; an
     * attribute of an unsupported type throws before any key is examined.
     */
    private def checkDataTypes(pkList: Seq[RemoteKey]): Unit = {
      val dataTypes = attributes.map {
        _.dataType match {
          case _: MemberDataType.Boolean => classOf[BooleanKeyPart]
          case _: MemberDataType.Decimal => classOf[DecimalKeyPart]
          case _: MemberDataType.Integer => classOf[IntegerKeyPart]
          case _: MemberDataType.Long    => classOf[LongKeyPart]
          case _: MemberDataType.String  => classOf[StringKeyPart]
          case other => throw new IllegalArgumentException(s"Unsupported data type $other")
        }
      }

      pkList.foreach { keyParts =>
        (dataTypes zip keyParts).foreach {
          case (dataType, keyPart) =>
            if (!dataType.isInstance(keyPart)) {
              throw new IllegalArgumentException(s"Incorrect keyPart type $keyPart, expected ${dataType.getSimpleName}")
            }
        }
      }
    }

    /**
     * Fills the existing ids first, then inserts the rest. When an insert fails, it queries again
     * because another writer may have inserted some keys. For example, with 5 missing keys, if the
     * re-query finds 2, the remaining 3 are retried with the budget reset to 10. If all 5 are
     * still missing and triesLeft is 0, the original failure is rethrown.
     */
    private def retrieveIdsForPKs(pkList: Seq[KeyWithIndex], ids: Array[Long], retries: Int): Unit = {
      @tailrec
      def retrieve(missing: Seq[KeyWithIndex], triesLeft: Int): Unit = {
        val (missingPKs, missingIdxs) = missing.unzip
        createIdsForPKs(missingPKs) match {
          case Right(newIds) =>
            missingIdxs.zip(newIds).foreach {
              case (idx, id) => ids(idx) = id
            }
          case Left(t) =>
            val stillMissing = retryRetrieveIdsForPKs(missing, ids)
            // If we made any headway, we can keep retrying for a long time;
            // otherwise, we only retry a few times and eventually give up
            if (stillMissing.nonEmpty) {
              val newRetries =
                if (stillMissing.size < missing.size) DEADLOCK_RETRIES
                else if (triesLeft <= 0) throw t
                else triesLeft - 1

              retrieve(stillMissing, newRetries)
            }
        }
      }

      val missing = findExistingPKs(pkList, ids)

      if (missing.nonEmpty) {
        retrieve(missing, retries)
      }
    }

    /**
     * If no key was resolved, it falls back to one-by-one inserts. For example, with 4 keys where
     * only one conflicts, 3 are inserted, so the next round counts as progress.
     */
    private def retryRetrieveIdsForPKs(pkList: Seq[KeyWithIndex], ids: Array[Long]): Seq[KeyWithIndex] = {
      val missing = findExistingPKs(pkList, ids)
      // If we failed to process even a single element, try inserting them one-by-one to find the problematic PK
      if (missing.size == pkList.size && pkList.size > 1) {
        createIdsForPKsByOne(pkList, ids)
      } else missing
    }

    /**
     * Writes the ids of found keys into their slots and returns the rest. The check can only fail
     * if the select returned a row whose rebuilt key equals none of the requested keys.
     */
    private def findExistingPKs(pkList: Seq[KeyWithIndex], ids: Array[Long]): Seq[KeyWithIndex] = {
      val rowByPk = executeQueryByPk(pkList.map(_._1))
      val missing = findIdsInList(pkList, ids)(x => rowByPk.get(x))
      if (rowByPk.size + missing.size > pkList.size) {
        throw new IllegalStateException(s"Retrieved id unused, pkList = $pkList, rowByPk = $rowByPk, missing = $missing")
      }
      missing
    }

    /**
     * One key column uses IN; several use an OR of ANDs, e.g. keys (a,1) and (b,2) give (c1=a AND
     * c2=1) OR (c1=b AND c2=2). If two rows share a key, the later row wins in the map.
     */
    private def executeQueryByPk(pkList: Seq[RemoteKey]): Map[RemoteKey, Long] = {
      val where =
        if (columns.tail.isEmpty) {
          // Simplify the query if there is only 1 column to search on
          In(Attr(columns.head), pkList.map(key => AnonymousParameter(key.head.jdbcValue)).toList)
        } else {
          Or.attemptApply(pkList.map { key =>
            And(columns.zip(key).map { case (column, keyPart) => EqualTo(Attr(column), AnonymousParameter(keyPart.jdbcValue)) })
          }.toList)
        }

      val rows = executeSelectQuery(where)
      rows.map(_.swap).toMap
    }

    /**
     * Each key gets its own insert request; a retryable failure becomes None, leaving that key
     * missing, while other failures propagate.
     */
    private def createIdsForPKsByOne(pkList: Seq[KeyWithIndex], ids: Array[Long]): Seq[KeyWithIndex] = {
      findIdsInList(pkList, ids) { key =>
        createIdsForPKs(key :: Nil).toOption.map(_.head)
      }
    }

    /**
     * Stores each found id at its key's index and returns the unresolved pairs in input order.
     */
    private def findIdsInList(pkList: Seq[KeyWithIndex], ids: Array[Long])(findSingleId: (RemoteKey => Option[Long])): Seq[KeyWithIndex] = {
      val missing = scala.collection.mutable.Buffer[KeyWithIndex]()
      pkList.foreach { t =>
        val (key, idx) = t
        findSingleId(key) match {
          case Some(id) =>
            ids(idx) = id
          case None =>
            missing += t
        }
      }
      missing.toSeq
    }

    /**
     * Fresh ids are generated from the entity's short id before inserting. If the insert fails
     * they are dropped, and the next attempt generates new ones. On success the ids are returned
     * in pkList order.
     */
    private def createIdsForPKs(pkList: Seq[RemoteKey]): Either[Throwable, Seq[Long]] = {
      val entityShortId = cb.getEntityIdsByUUID.get(entityId)
      val newIds = Seq.fill(pkList.size)(cb.newIdentifier(entityShortId))

      val dataTable = prepareDataTable()
      newIds.zip(pkList).foreach(Function.tupled(makeDataRowForIdAndPk(_, _, dataTable)))

      executeRequest(dataTable).map(_ => newIds)
    }

    def saveIdForPK(idToPkPairs: Seq[(IDravivoIdentifier, RemoteKey)]): Either[Throwable, Unit] = {
      val dataTable = prepareDataTable()
      idToPkPairs.foreach { case (id, pk) => makeDataRowForIdAndPk(id.toLong, pk, dataTable) }
      executeRequest(dataTable)
    }

    /**
     * Only failures accepted by shouldRetry become Left; the connection is closed in both cases.
     */
    private def executeRequest(dataTable: InternalDataTable): Either[Throwable, Unit] = {
      val connection = dataStore.getConnection(executionContext)
      try {
        val request = createStoreRequest(connection)
        dataStore.store(request, List(dataTable).asJava)
        Right(())
      } catch {
        case t: Throwable if shouldRetry(t) => Left(t)
      } finally {
        dataStore.closeConnection(connection)
      }
    }

    /**
     * The id column is added first and the key columns follow in attribute order, which matches
     * the value indices used by makeDataRowForIdAndPk.
     */
    private def prepareDataTable(): InternalDataTable = {
      val dataTableSchema = new InternalDataTableSchema(tableName)

      dataTableSchema.addColumn(idColumn, true)

      columns.foreach { columnName => dataTableSchema.addColumn(columnName) }
      new InternalDataTable(dataTableSchema, StoreType.CREATE)
    }

    /**
     * Key part i is written to column i + 1, after the id in column 0.
     */
    private def makeDataRowForIdAndPk(id: Long, pk: RemoteKey, dataTable: InternalDataTable): Unit = {
      val row: InternalDataRow = dataTable.createRow()
      row.setValue(0, id)

      pk.zipWithIndex.foreach { case (keyPart, index) =>
        row.setValue(index + 1, keyPart.jdbcValue)
      }

      dataTable.addRow(row)
    }

    /**
     * Builds a transactional CREATE request bound to this connection and the retriever's execution
     * context.
     */
    private def createStoreRequest(connection: java.sql.Connection): com.dravivo.connectionbus.store.InternalStoreRequest = {
      val request = new ObjectStoreRequest(StoreType.CREATE)
      request.setConnection(connection)
      request.setExecutionContext(executionContext)
      request.setMustUseTransaction(true)
      request
    }
  }

  /**
   * Looks up keys by id in groups of up to MAX_OBJECTS_IN_QUERY ids using one IN query per group.
   */
  private class PkRetriever(override val entityId: UUID) extends Retriever {
    def retrievePksForIds(dravivoIds: Seq[IDravivoIdentifier]): Seq[RemoteKey] = {
      // Query the ids in batches and flatten the results
      dravivoIds.map(_.toLong).grouped(MAX_OBJECTS_IN_QUERY).flatMap { ids =>
        val rowById = executeQueryById(ids)
        // Return a result ordered by the input
        ids.map(id => rowById.getOrElse(id, throw new IllegalArgumentException(s"Dravivo identifier $id not found")))
      }.toSeq
    }

    private def executeQueryById(ids: Seq[Long]): Map[Long, RemoteKey] = {
      val where = In(Attr(idColumn), ids.map(AnonymousParameter).toList)
      val rows = executeSelectQuery(where)
      rows.toMap
    }
  }

  /**
   * Shared setup for both retrievers. Each instance creates its own system and execution context
   * and resolves the table layout once, from the entityId that the implementing class supplies.
   */
  private trait Retriever {
    val entityId: UUID
    val context = cb.getCore.createSystemContext
    val executionContext = cb.createExecutionContext(context)
    /**
     * columns follows the order of attributes; idColumn is the column of the model's id attribute.
     */
    val (tableName, attributes, idColumn, columns) = getTableInfo(entityId)

    // Retrieve the necessary information from the model
    private def getTableInfo(entityId: UUID) = {
      val entityType = model.entityTypesById(entityId)
      val entityName = entityType.name
      val tableName = mapper.getRemotePrimaryKeyTableName(entityName)
      entityType.entitySource match {
        case source: ModelQueryBasedRemoteEntitySource =>
          val attributes = source.remotePrimaryKeyAttributes
          if (attributes.isEmpty) {
            throw new IllegalArgumentException(s"Entity $entityName has no remote primary key attributes")
          }
          val idColumn = mapper.getColumnName(entityId, entityName, IdAttributeName)
          val columns = attributes.map(attr => mapper.getColumnName(entityId, entityName, attr.name))
          (tableName, attributes, idColumn, columns)
        case _ =>
          throw new IllegalArgumentException(s"Entity $entityName is not remote")
      }
    }

    /**
     * The id is selected first and the key columns after it, so in each row index 0 is the id and
     * index i + 1 is key part i.
     */
    def executeSelectQuery(where: Predicate): Seq[(Long, RemoteKey)] = {
      val select = Select((idColumn +: columns).map(Attr)).from(Table(tableName)).where(where)
      val selectQuery = cb.convertToSelectQuery(select)

      val dataTable = dataStore.retrieve(executionContext, selectQuery, None)

      dataTable.getRows().asScala.map { row =>
        // The id is read as a Number and narrowed with longValue.
        val id = row.getValue[Number](context, 0).longValue
        val key = attributes.zipWithIndex.map { case (attribute, index) => convertToKeyPart(attribute, row.getValue(context, index + 1)) }
        (id, key)
      }.toSeq
    }

    /**
     * Uses the same type-to-part mapping as checkDataTypes, so a key read back has the same part
     * classes as a validated input key.
     */
    private def convertToKeyPart(attribute: ModelAttributeType, value: AnyRef): KeyPart = attribute.dataType match {
      case _: MemberDataType.Boolean => BooleanKeyPart(value)
      case _: MemberDataType.Decimal => DecimalKeyPart(value)
      case _: MemberDataType.Integer => IntegerKeyPart(value)
      case _: MemberDataType.Long    => LongKeyPart(value)
      case _: MemberDataType.String  => StringKeyPart(value)
      case other => throw new IllegalArgumentException(s"Unsupported data type $other")
    }
  }
}

/**
 * Limits shared by the lookup and delete paths.
 */
object RemoteKeyMappingImpl {
  /**
   * Caps the ids per query or delete batch; key lookups divide this cap by the number of key
   * columns.
   */
  private val MAX_OBJECTS_IN_QUERY = 1000
  /**
   * Retry budget for transient failures; key retrieval resets it whenever a round resolves at
   * least one key.
   */
  private val DEADLOCK_RETRIES = 10
}
