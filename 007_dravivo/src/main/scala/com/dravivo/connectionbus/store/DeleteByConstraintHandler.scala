/*
 * Deletes every object that a retrieve request matches, in batches, together with its rows in
 * supertype tables and its non-simple association tables. DeleteByConstraintHandler builds one
 * DeleteByConstraintRequest per call. Its execute method turns the request into an entity-only
 * retrieve, and doWithAmount repeats retrieve-and-delete passes until the requested amount is
 * reached or a pass returns a short batch. Each pass validates every entity involved before
 * issuing any delete query, then reports the ids it deleted to the callback.
 */
package com.dravivo.connectionbus.store

import com.dravivo.connectionbus.{ConnectionBusConstants, ConnectionBusImpl}
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.{ResultType, StoreType}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException

import scala.annotation.tailrec
import scala.collection.immutable.ArraySeq
import scala.jdk.CollectionConverters._
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.model.DeleteBehavior

class DeleteByConstraintHandler(connectionBus: ConnectionBusImpl) {

  private val mapper: Mapper = connectionBus.getDataStore.getMapper

  /**
   * The callback may run several times, once per pass, each time with only that pass's ids.
   */
  def doRequest(
      context: IContext,
      request: InternalGetRequest,
      callback: Seq[IDravivoIdentifier] => Unit
  ): Unit = new DeleteByConstraintRequest(context, request, callback).execute()

  private class DeleteByConstraintRequest(
      context: IContext,
      request: InternalGetRequest,
      callback: Seq[IDravivoIdentifier] => Unit
  ) {

    def execute(): Unit = {
      // Only ids are needed for deleting, so the retrieve is reduced to entities with no
      // associations and no meta-association data.
      request.setRetrieveOnlyRights(true)
      request.setResultType(ResultType.ENTITY)
      val schema = Option(request.getRetrievalSchema).getOrElse(connectionBus.createRetrievalSchema)
      request.setRetrievalSchema(schema)
      schema.setAssociationDepth(-1)
      schema.clearMetaAssociationSchemas()
      // An amount of 0 means no limit, and doWithAmount keeps looping until the matches run out.
      val originalAmount = schema.getAmount
      doWithAmount(originalAmount)
    }

    @tailrec
    private def doWithAmount(amount: Long): Unit = {
      val retrieveQueryLimit: Long = connectionBus.getDataStorageConfiguration.getDeleteByConstraintRetrieveLimit
      // Caps each pass at the configured retrieve limit. For example, with a limit of 1000 and an
      // amount of 2500, the passes request 1000, 1000 and then 500.
      val currentAmount            = if (amount == 0 || amount > retrieveQueryLimit) retrieveQueryLimit else amount
      request.getRetrievalSchema.setAmount(currentAmount)
      val retrievedAmount: Int = doSingleRetrieve()
      // A pass that returns fewer rows than it asked for means nothing more matches, so the loop
      // stops. Each pass reruns the same request, so it reaches the rows that earlier passes left
      // behind.
      if (retrievedAmount != currentAmount) {
        ()
      } else if (amount == 0) {
        doWithAmount(0)
      } else if (retrievedAmount >= amount) {
        ()
      } else {
        // The recursive call is the last step, so @tailrec turns it into a loop and long runs do
        // not grow the stack.
        doWithAmount(amount - retrievedAmount)
      }
    }

    private def doSingleRetrieve(): Int = {
      val maybeDataTable: Option[DataTable] = connectionBus.doRequest(context, request)
      val ids: Seq[IDravivoIdentifier] = maybeDataTable.fold(Seq.empty[IDravivoIdentifier])(
        _.getRows.asScala.to(ArraySeq).map(_.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier])
      )
      // All entities are checked before any delete runs, so a forbidden entity aborts the pass
      // before it changes anything.
      val idsByEntity                       = groupIdsWithSuperTypes(ids)
      idsByEntity.keys.foreach(checkValidEntity)
      val deleteQueryLimit: Int = connectionBus.getDataStorageConfiguration.getDeleteByConstraintDeleteLimit
      idsByEntity.foreachEntry((entity, idsOfEntity) => {
        // Splits each entity's ids into chunks of deleteQueryLimit. For example, 2500 ids with a
        // limit of 1000 give three queries of 1000, 1000 and 500 ids.
        idsOfEntity.grouped(deleteQueryLimit).foreach { group =>
          deleteEntityAndAssociations(entity, group)
        }
      })
      // The callback runs even when the pass found no rows, and then it gets an empty sequence.
      callback(ids)
      ids.size
    }

    /**
     * @return Map of entity -> Seq of ids, with sub entities expanded into super entities
     */
    private def groupIdsWithSuperTypes(
        ids: Seq[IDravivoIdentifier]
    ): Map[ModelEntityType, Seq[IDravivoIdentifier]] = {
      val model = connectionBus.getModel
      // An id of subtype B whose supertype is A is listed under both B and A. If A ids were
      // retrieved as well, the A entry holds both groups joined, so every table in the hierarchy
      // gets a delete.
      ids
        .groupBy(_.getObjectType)
        .toSeq
        .flatMap { case (entityName, ids) =>
          val entity = model.apply(entityName)
          (entity :: entity.superTypes).map { entity =>
            entity -> ids
          }
        }
        .groupMapReduce(_._1)(_._2)(_ ++ _)
    }

    private def checkValidEntity(entity: ModelEntityType): Unit = {
      if (entity.name() == "System.FileDocument") {
        throw new ConnectionBusRuntimeException("Cannot delete System.FileDocument by constraint")
      }
      // Any declared association whose parent delete behavior is not Keep is rejected, because
      // this handler deletes no associated objects.
      entity
        .declaredAssociationTypes()
        .find(_.getDeleteBehaviorParent() != DeleteBehavior.Keep)
        .foreach(association =>
          throw new ConnectionBusRuntimeException(
            s"Association ${association.name()} has delete behavior that does not allow delete by constraint"
          )
        )
    }

    private def deleteEntityAndAssociations(
        entity: ModelEntityType,
        ids: Seq[IDravivoIdentifier]
    ) = {
      // Association rows are removed before the entity row, for each chunk.
      deleteAssociations(entity, ids)
      deleteEntity(entity, ids)
    }

    private def deleteEntity(
        entity: ModelEntityType,
        ids: Seq[IDravivoIdentifier]
    ): Unit = {
      val tableName  = mapper.getTableName(entity.name())
      val columnName = mapper.getColumnName(entity.id(), entity.name(), ConnectionBusConstants.ID)
      doSingleDeleteQuery(tableName, columnName, ids)
    }

    private def deleteAssociations(entity: ModelEntityType, ids: Seq[IDravivoIdentifier]): Unit =
      entity
        .declaredAssociationTypes()
        .filterNot(_.isSimple)
        .foreach { association =>
          // When an entity is both sides of a self-association, both branches run, so the parent
          // column and the child column are each cleared.
          if (association.definedRight == entity) {
            deleteAssociation(association, isChild = false, ids)
          }
          if (association.definedLeft == entity && association.definedRight.isPersistable) {
            deleteAssociation(association, isChild = true, ids)
          }
        }

    private def deleteAssociation(
        association: ModelAssociationType,
        isChild: Boolean,
        ids: Seq[IDravivoIdentifier]
    ): Unit = {
      val tableName = mapper.getTableName(association.name())
      val columnName =
        if (isChild) mapper.getChildColumnName(association.reverse())
        else mapper.getParentColumnName(association)
      // only delete association rows explicitly when the mapper says the database won't
      if (mapper.useExplicitDeletes(tableName, columnName)) {
        doSingleDeleteQuery(tableName, columnName, ids)
      }
    }

    private def doSingleDeleteQuery(
        tableName: String,
        columnName: String,
        ids: Seq[IDravivoIdentifier]
    ): Unit = {
      val storeRequest: InternalStoreRequest = connectionBus.createStoreRequest(StoreType.DELETE)
      // The delete queries use the same timeout and execution context as the retrieve that found
      // the ids.
      storeRequest.setQueryTimeout(request.getQueryTimeout)
      storeRequest.setExecutionContext(request.getExecutionContext)
      val query: String = createDeleteQuery(tableName, columnName, ids)
      connectionBus.getDataStore.doSingleDeleteQuery(storeRequest, query)
    }

    private def createDeleteQuery(
        tableName: String,
        columnName: String,
        ids: Seq[IDravivoIdentifier]
    ): String = {
      val deleteQuery: DeleteQuery = new DeleteQuery()
      deleteQuery.setLocation(new FromLocation(tableName))
      val left: SelectorLocation =
        new SelectorLocation(columnName)
      // Each id is turned into a long, which gives a query of the form DELETE FROM table WHERE
      // column IN (id1, id2, …).
      val right = new ValueSequence(ids.map(id => new ValueInt(id.toLong)).asJava)
      val whereTerm =
        new WhereTerm(WhereTermOperatorType.IN, left, right)
      val whereClause = new WhereClause()
      whereClause.addItem(whereTerm)
      deleteQuery.setWhereClause(whereClause)
      // The data store's renderer builds the query text.
      connectionBus.getDataStore.getQueryRenderer.render(deleteQuery).toString()
    }
  }

}
