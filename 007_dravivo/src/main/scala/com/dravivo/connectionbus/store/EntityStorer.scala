/*
 * Persists store requests through the connection bus data store. Object requests are grouped by
 * type and turned into data tables by per-entity create, update or delete handlers; create and
 * update requests are first checked for decimal overflow. Binary requests become a single-row
 * update table keyed by the parent id. After handling, any connection held by the request is
 * committed. On an exception that connection is rolled back unless the execution context is in a
 * transaction. Either way it is then detached and closed through the data store.
 */
package com.dravivo.connectionbus.store

import java.math.BigDecimal

import com.dravivo.basis.connectionbus.requests.StoreType._
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.store.update.UpdateHandlerImpl
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.connectionbus.data.{InternalDataTable, InternalDataTableSchema}
import com.dravivo.connectionbus.util.DataValidator
import com.dravivo.core.objectmanagement.member.DravivoDecimal
import com.dravivo.datastorage.model.Model
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDravivoObjectMember}

import scala.jdk.CollectionConverters._

/**
 * The model resolves type and entity names to entity metadata for building tables.
 */
class EntityStorer(connectionBus: ConnectionBusImpl, model: Model) {
  private val core = connectionBus.getCore
  private val logger = core.getLogger("ConnectionBus_Update")

  /**
   * Request kinds other than object and binary are ignored, but they still go through commit and
   * cleanup. Commit and close happen only if the request holds a connection after handling.
   */
  def store(context: IContext, request: InternalStoreRequest): Unit = {
    try {
      request match {
        case storeRequest: ObjectStoreRequest =>
          if (logger.isDebugEnabled()) {
            logger.debug("EntityStorer: Incoming StoreRequest: " + storeRequest.toString)
          }
          if (logger.isTraceEnabled()) {
            logger.trace("EntityStorer: Incoming StoreRequest info: " + storeRequest.toTraceString)
          }

          handleRequest(context, storeRequest)
        case binaryStoreRequest: BinaryStoreRequest => handleRequest(binaryStoreRequest)
        case _ =>
      }

      commitTransactionIfNeeded(request)
    } catch {
      case ex: Exception =>
        // Inside an outer transaction rollback is skipped and left to that transaction. The
        // original exception is always rethrown, and a failed rollback is only logged so it cannot
        // replace it.
        if (!request.getExecutionContext.isInTransaction) {
          executeIfRequestHasConnection(request, connection => {
            try connection.rollback()
            catch {
              case sqe: java.sql.SQLException => logger.error("Error on rollback JDBC transaction.", sqe)
            }
          })
        }
        throw ex;
    } finally {
      // Runs after both commit and rollback, so the request never keeps a reference to a
      // connection that has been closed.
      executeIfRequestHasConnection(request, connection => {
        request.setConnection(null)

        val dataStore = connectionBus.getDataStore
        dataStore.closeConnection(request.getExecutionContext.transactionContext(), connection)
      })
    }
  }

  /**
   * A null connection makes the action a no-op, so commit, rollback and close are skipped for
   * requests without one.
   */
  private def executeIfRequestHasConnection(request: InternalStoreRequest, action : java.sql.Connection => Unit) = {
    Option(request.getConnection).foreach(connection => {
      action(connection)
    })
  }

  private def commitTransactionIfNeeded(request: InternalStoreRequest) =  {
    executeIfRequestHasConnection(request, connection => {
      try {
        connection.commit()
      } catch {
        // The wrapped exception reaches the catch in store, so a failed commit leads to a rollback
        // attempt.
        case e: java.sql.SQLException => throw new ConnectionBusRuntimeException(e)
      }
    })
  }

  /**
   * Builds the table of the entity that declares the attribute, which can differ from the parent
   * object's own type. The id column is added first with the flag true, and the binary column
   * second.
   */
  private def handleRequest(request: BinaryStoreRequest): Unit = {
    val parentObject = request.parentObject
    val parentEntity = model.apply(parentObject.getType())
    val attribute = parentEntity.attributeTypesByName.apply(request.primitiveName)
    val ownerEntity = attribute.parent

    val mapper = connectionBus.getDataStore.getMapper
    val tableName = mapper.getTableName(ownerEntity.name)
    val schema = new InternalDataTableSchema(tableName)
    schema.setMetaObjectName(ownerEntity.name)

    val idColumnName = mapper.getColumnName(ownerEntity.idAttribute)
    schema.addColumn(idColumnName, true)

    val binaryColumnName = mapper.getColumnName(attribute)
    schema.addColumn(binaryColumnName)

    val dataTable = new InternalDataTable(schema, UPDATE)
    val dataRow = dataTable.createRow
    val identifier = parentObject.getId
    // Positions 0 and 1 follow the order in which the columns were added to the schema.
    dataRow.setValue(0, identifier.toLong)
    dataRow.setValue(1, request.inputStream)
    dataTable.addRow(dataRow)

    // When no row has the id, the object no longer exists and the data store throws.
    connectionBus.getDataStore.store(request, java.util.List.of(dataTable))
  }

  /**
   * Create and update check decimals with the caller's context, then build tables with a sudo
   * clone; delete runs no check. A null or empty object list with a data table throws for every
   * store type, and with neither, nothing is stored.
   */
  private def handleRequest(context: IContext, request: ObjectStoreRequest) = {
    val objects = request.getObjects

    if (objects != null && objects.size() > 0) {
      val storeType = request.getStoreType

      if (CREATE == storeType) {
        checkNewObjects(context, objects)
        handleCreateRequest(context.createSudoClone(), request, objects)
      } else if (UPDATE == storeType) {
        checkChangedObjects(context, objects)
        handleUpdateRequest(context.createSudoClone(), request, objects)
      } else if (DELETE == storeType) {
        handleDeleteRequest(context.createSudoClone(), request, objects)
      } else if (READ == storeType) {
        throw new ConnectionBusRuntimeException("READ store type not allowed here.")
      } else {
        throw new ConnectionBusRuntimeException("Unsupported store type: " + request.getStoreType)
      }
    } else {
      if (request.getDataTable.nonEmpty) {
        val storeType = request.getStoreType

        if (CREATE == storeType || UPDATE == storeType || DELETE == storeType) {
          throw new UnsupportedOperationException
        } else if (READ == storeType) {
          throw new ConnectionBusRuntimeException("READ store type not allowed here.")
        } else {
          throw new ConnectionBusRuntimeException("Unsupported store type: " + request.getStoreType)
        }
      }
    }
  }

  private def checkNewObjects(context: IContext, objects: java.util.List[IDravivoObject]): Unit = {
    objects.forEach(_.getMembers(context).values.forEach(checkForOverflowingDecimalValue(context, _)))
  }

  private def checkChangedObjects(context: IContext, objects: java.util.List[IDravivoObject]): Unit = {
    objects.forEach(_.getChangedMembers(context).forEach(checkForOverflowingDecimalValue(context, _)))
  }

  /**
   * Null members, virtual members, non-decimal members and null values are skipped. A decimal
   * value is re-parsed from its string form and passed to the validator with the member name.
   */
  private def checkForOverflowingDecimalValue(context: IContext, member: IDravivoObjectMember[_]): Unit = {
    Option(member).filterNot(_.isVirtual) match {
      case Some(md: DravivoDecimal) =>
        if(Option(md.getValue(context)).nonEmpty) {
          val storeKey = member.getName
          val storeValue = new BigDecimal(md.parseValueToString(context))
          DataValidator.checkForOverflowingDecimalValue(storeKey, storeValue)
        }

      case _ =>
    }
  }

  private def handleCreateRequest(context: IContext, request: ObjectStoreRequest, objects: java.util.List[IDravivoObject]) = {
    // Sorting puts tables whose schema has a meta object name first; sortBy is stable. For
    // example, an unnamed table A followed by a named table B is stored as B, A.
    val dataSet = getObjectsPerTypeAndSetUseTransaction(request, objects).flatMap{ case (entityName, instances) =>
      val entity = model(entityName)
      val createHandler = new CreateHandler(context, entity, instances, connectionBus)
      createHandler.getCreateDataTables.asScala
    }.toSeq.sortBy(p => if (p.getSchema.getMetaObjectName.isDefined) 0 else 1)

    storeDataSetInstance(request, dataSet)
  }

  private def handleUpdateRequest(context: IContext, request: ObjectStoreRequest, objects: java.util.List[IDravivoObject]) = {
    val dataSet = getObjectsPerTypeAndSetUseTransaction(request, objects).flatMap{ case (entityName, instances) =>
      val entity = model(entityName)
      // Its tables are passed on in generated order, without the sort used for create and delete.
      val updateHandler = new UpdateHandlerImpl(entity, instances.asJava, connectionBus)(context)
      updateHandler.generateTables.asScala
    }

    storeDataSetInstance(request, dataSet)
  }

  private def handleDeleteRequest(context: IContext, request: ObjectStoreRequest, objects: java.util.List[IDravivoObject]) = {
    val dataSet = getObjectsPerTypeAndSetUseTransaction(request, objects).flatMap{ case (entityName, instances) =>
      val entity = model(entityName)
      val deleteHandler = new DeleteHandler(context, entity, connectionBus)
      deleteHandler.getDeleteDataTables(instances)
    }.toSeq.sortBy(p => if (p.getSchema.getMetaObjectName.isDefined) 1 else 0)

    storeDataSetInstance(request, dataSet)
  }

  /**
   * For example, two objects of type X and one of type Y give two groups, which sets the
   * transaction flag. The flag is only ever set here, never cleared.
   */
  private def getObjectsPerTypeAndSetUseTransaction(request: ObjectStoreRequest, objects: java.util.List[IDravivoObject]) = {
    val storeObjects = objects.asScala.groupBy(p => p.getType)

    // more than one type, transaction required
    if(storeObjects.size > 1) {
      request.setMustUseTransaction(true)
    }

    storeObjects
  }

  /**
   * Even a single type that yields two tables sets the flag. For example, one create handler
   * returning a main table and an extra table gives a size of 2.
   */
  private def storeDataSetInstance(request: ObjectStoreRequest, dataSet: Iterable[InternalDataTable]) = {
    // more than one table, transaction required
    if(dataSet.size > 1) {
      request.setMustUseTransaction(true)
    }

    val dataStore = connectionBus.getDataStore
    dataStore.store(request, dataSet.asJavaCollection)
  }
}
