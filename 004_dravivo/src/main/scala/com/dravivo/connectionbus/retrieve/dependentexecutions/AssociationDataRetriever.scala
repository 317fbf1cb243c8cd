/*
 * Fetches the associated data for the rows of an already retrieved main table. executeQueries
 * collects key values from that table, either the primary key or, for a simple association, the
 * foreign key column it names. It schedules each association's id and object queries on the shared
 * LimitedExecutor and then reads their tables. Object queries bound to a remote source run
 * remotely, filtered by the child ids from the id query. Every object table is passed back through
 * DependentDataRetriever so that its own subtypes and associations are filled in.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions

import java.util

import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.data.{InternalDataColumnSchema, InternalDataTable}
import com.dravivo.connectionbus.retrieve._
import com.dravivo.connectionbus.retrieve.dependentexecutions.AssociationDataRetriever._
import com.dravivo.connectionbus.retrieve.query.oql.{SelectQuery, SelectorLocation}
import com.dravivo.connectionbus.retrieve.query.{QueryRequest, QueryRequestAssociation}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.model.Model.ModelQueryBasedRemoteEntitySource
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.associations.DependsOn
import com.dravivo.datastorage.query.expressions.Literal
import com.dravivo.logging.ILogNode

import scala.jdk.CollectionConverters._

class AssociationDataRetriever(context: ExecutionContext, connectionBus: ConnectionBusImpl, logger: ILogNode, executor: LimitedExecutor, request: InternalGetRequest, queryRequest: QueryRequest, mainDataTable: InternalDataTable) {

  private def executeQueries(): Seq[AssociationQueryResult] = {
    if (mainDataTable.getRowCount > 0) {
      val associations = queryRequest.getAssociationQueries

      // Normal associations have no simpleAssociationName and are keyed on the primary key. Simple
      // ones are keyed on the foreign key column of that name, so each runs alone with its own
      // column.
      val (normalAssociations, simpleAssociations) = associations.partition(_.objectQuery.flatMap(_.simpleAssociationName).isEmpty)

      val dataTableSchema = mainDataTable.getSchema

      val primaryKeyColumnSchema = dataTableSchema.getPrimaryKey
      val normalAssocResults = executeQueryInstances(normalAssociations, primaryKeyColumnSchema)

      val simpleAssocResults = simpleAssociations.flatMap { association =>
        val foreignKeyColumnSchema = dataTableSchema.getColumnSchema(association.objectQuery.get.simpleAssociationName.get) //TODO: handle exception gracefully
        executeQueryInstances(List(association), foreignKeyColumnSchema)
      }

      normalAssocResults ++ simpleAssocResults
    } else {
      Nil
    }
  }

  private def executeQueryInstances(associations: List[QueryRequestAssociation], keyColumnSchema: InternalDataColumnSchema): Seq[AssociationQueryResult] = {
    // Lazy so that the rows are not scanned when there are no associations. A null column schema
    // yields no ids, and so no queries.
    lazy val ids = Option(keyColumnSchema) map determineIds getOrElse IndexedSeq()

    if (associations.nonEmpty && ids.nonEmpty) {
      executeQueriesPerAssociation(associations, ids)
    } else {
      Nil
    }
  }

  private def determineIds(keyColumnSchema: InternalDataColumnSchema): IndexedSeq[Long] = {
    val rows = mainDataTable.getRows.asScala.toIndexedSeq
    rows.flatMap { row =>
      // Null key values are dropped, so rows without a key add nothing to the id list.
      Option(row.getValue(context.underlyingContext, keyColumnSchema))
    }
  }

  /**
   * Entry point for callers that already hold the ids: it runs all association queries, without
   * the normal/simple split or any key-column lookup.
   */
  def executeDependentQueriesWithIds(ids: IndexedSeq[Long]): util.List[AssociationQueryResult] = {
    executeQueriesPerAssociation(queryRequest.getAssociationQueries, ids).asJava
  }

  private def executeQueriesPerAssociation(associations: List[QueryRequestAssociation], ids: IndexedSeq[Long]): Seq[AssociationQueryResult] = {
    // Associations whose first remote source shares a provider with the main query's remote
    // sources are dropped here and produce no result.
    val executions = associations.filterNot(isRemoteFromSameSource).map(createLocalQueryExecutions(_, ids))
    val tables = executions.map(handleLocalQueryResults)
    tables.flatMap(addDataIfObjectRemote)
  }

  private def isRemoteFromSameSource(association: QueryRequestAssociation) = {
    val assocSources = association.remoteSources
    // Only the head of the association's remote sources is compared.
    assocSources.nonEmpty && queryRequest.mainQueryRemoteSources.exists(_.hasSameProvider(assocSources.head))
  }

  private def createLocalQueryExecutions(association: QueryRequestAssociation, ids: IndexedSeq[Long]) = {
    val idExecution = createLocalExecution(association.idQuery, ids)
    val objectExecution = createLocalExecution(association.objectQuery, ids)
    (association, idExecution, objectExecution)
  }

  private def createLocalExecution(qrOption: Option[QueryRequest], ids: IndexedSeq[Long]) = {
    // Yields None when the query has remote sources, so only local queries are scheduled on the
    // executor.
    qrOption.filter(_.mainQueryRemoteSources.isEmpty).map { qr =>
      val origQuery = qr.getQuery
      val hasLimit = origQuery.getLimit > 0 || origQuery.getOffset > 0
      val query = createUnionQueryForLimits(origQuery, ids)

      // A limited query is built as one union part per id, capped at MaxIdsPerQuery parts, so the
      // ids are cut to match: with 1500 ids and a limit, only the first 1000 are queried.
      val idsToRetrieve = if (ids.size > MaxIdsPerQuery && hasLimit) {
        logger.warn(s"A dependent association query has a limit or offset specified." +
          s" Associations are only retrieved for the first $MaxIdsPerQuery items. More are not supported.")
        ids.take(MaxIdsPerQuery)
      } else {
        ids
      }

      QueryExecution.schedule(executor, qr, query, idsToRetrieve)
    }
  }

  private def createUnionQueryForLimits(dependentQuery: SelectQuery, ids: IndexedSeq[Long]): SelectQuery = {
    val firstKeyLength = Math.min(ids.size, MaxIdsPerQuery)
    // With a limit or offset, the query is cloned once per id, up to MaxIdsPerQuery. With 3 ids
    // and limit 5 the result is a union of 3 copies, instead of one query limited to 5 rows in
    // total. A single id needs no union.
    if ((dependentQuery.getLimit > 0 || dependentQuery.getOffset > 0) && firstKeyLength > 1) {
      val unionDependentQuery = new SelectQuery
      unionDependentQuery.setName(dependentQuery.getName)
      if (dependentQuery.getOrderByTerms != null) {
        unionDependentQuery.setOrderByTerms(dependentQuery.getOrderByTerms.clone())
        unionDependentQuery.getOrderByTerms.asScala.foreach { orderByTerm =>
          val selectorLocation = orderByTerm.getField.asInstanceOf[SelectorLocation]
          if (!dependentQuery.getSelectColumns.contains(selectorLocation)) {
            // Each order-by field is added to the original select list before the parts are cloned
            // below, so every part returns the column the union sorts on.
            dependentQuery.getSelectColumns.addColumns(selectorLocation.clone())
          }
          if (selectorLocation.size > 1) {
            // The order-by entry is renamed to its last path element, while the select column
            // added above keeps a clone of the full path.
            selectorLocation.setName(selectorLocation.getLastElement)
          }
        }
      }
      (0 until firstKeyLength).foreach { _ =>
        val dependentQueryUnionPart = dependentQuery.clone
        unionDependentQuery.addSelectQuery(dependentQueryUnionPart)
      }
      unionDependentQuery
    } else {
      dependentQuery
    }
  }

  private def handleLocalQueryResults(tuple: (QueryRequestAssociation, Option[QueryExecution], Option[QueryExecution])) = {
    val (association, idExecution, objectExecution) = tuple
    val idResult = idExecution.flatMap(handleIdQueryResult)
    val objectResult = objectExecution.flatMap(handleObjectQueryResult)
    (association, idResult, objectResult)
  }

  private def handleIdQueryResult(queryExecution: QueryExecution) = {
    queryExecution.getDataTable
  }

  private def handleObjectQueryResult(queryExecution: QueryExecution) = {
    val dependentDataTableOption = queryExecution.getDataTable
    dependentDataTableOption map { dependentDataTable =>
      val dependentQueryRequest = queryExecution.queryRequest
      addDependentQueryResults(dependentDataTable, dependentQueryRequest)
    }
  }

  private def addDataIfObjectRemote(tuple: (QueryRequestAssociation, Option[InternalDataTable], Option[QueryResult])): Option[AssociationQueryResult] = {
    val (association, idTableOption, localObjectTable) = tuple
    val assocSource = association.remoteSources
    // For a remote association, the object query needs the local id table. Without one, or with an
    // empty one, there is no object table.
    val objectTable = if (assocSource.nonEmpty) {
      idTableOption.flatMap(idTable => association.objectQuery.flatMap(executeRemoteQuery(_, assocSource.head, idTable)))
    } else {
      localObjectTable
    }

    // Simple associations yield a result only when an object table exists. Normal ones need an id
    // table, and the object table is optional.
    association.objectQuery.flatMap(_.simpleAssociationName) match {
      case Some(name) =>
        objectTable.map(new SimpleAssociationQueryResult(name, _))
      case None =>
        createNormalAssocTables(idTableOption, objectTable)
    }
  }

  private def createNormalAssocTables(idTableOption: Option[InternalDataTable], objectTableOption: Option[QueryResult]): Option[AssociationQueryResult] = {
    // No id table means no result, even when an object table is present.
    idTableOption.map { idTable =>
      objectTableOption map { objectTable =>
        AssociationObjectQueryResult(idTable, objectTable)
      } getOrElse {
        AssociationIdQueryResult(idTable)
      }
    }
  }

  private def executeRemoteQuery(dependentQuery: QueryRequest, source: ModelQueryBasedRemoteEntitySource, idTable: InternalDataTable) = {
    // An empty id table skips the remote call entirely.
    if(idTable.getRowCount == 0) {
      None
    } else {
      val query = insertIds(dependentQuery, idTable)

      val dependentDataTable = new QueryRequestExecutor(connectionBus).executeRemoteQuery(context, dependentQuery, source, query)

      Some(addDependentQueryResults(dependentDataTable.result, dependentQuery))
    }
  }

  private def insertIds(dependentQuery: QueryRequest, idTable: InternalDataTable): QueryDef = {
    val rows = idTable.getRows.asScala.toSeq
    // Child ids are deduplicated: rows with child values 7, 7, 9 give the list 7, 9.
    val ids = rows.map(row => row.getValue(context.underlyingContext, "child").asInstanceOf[Long]).distinct

    val query = dependentQuery.getQueryDef
    val transformed = (query.query.transform apply {
      // Every DependsOn node in the query tree gets the child ids as literal arguments,
      // restricting the remote query to those children.
      case depends: DependsOn => depends.apply(ids.map(Literal(_)): _*)
    })
    query.copy(query = transformed)
  }

  private def addDependentQueryResults(dataTable: InternalDataTable, dependentQueryRequest: QueryRequest): QueryResult = {
    // Recurses into DependentDataRetriever, which can reach this class again for nested
    // associations. The returned subtype and association results are bundled with the table.
    val (subtypeResult, associationResult) = DependentDataRetriever.executeQueries(context, connectionBus, logger, executor, request, dependentQueryRequest, dataTable)
    QueryResult(dataTable, subtypeResult, associationResult)
  }
}

object AssociationDataRetriever {
  /**
   * Builds a retriever for one main table and runs its association queries. An empty main table
   * gives an empty result.
   */
  def executeAssociationQueries(context: ExecutionContext, connectionBus: ConnectionBusImpl, logger: ILogNode, executor: LimitedExecutor, request: InternalGetRequest, queryRequest: QueryRequest, mainDataTable: InternalDataTable): Seq[AssociationQueryResult] = {
    val retriever = new AssociationDataRetriever(context, connectionBus, logger, executor, request, queryRequest, mainDataTable)
    retriever.executeQueries()
  }

  /**
   * Upper bound on union parts, and on ids queried, when a dependent query has a limit or offset.
   */
  private val MaxIdsPerQuery = 1000
}
