/*
 * Fetches the subtype-specific columns for rows of an already retrieved main table whose stored
 * subtype name differs from the table's own type. Rows are grouped by that name. For each subtype,
 * an OQL select is built over the subtype and its intermediate supertypes, joined on the main id
 * and limited by a DependsOn condition, then mapped to a QueryRequest and scheduled on the
 * LimitedExecutor with the grouped ids. Each returned data table becomes a SubtypeQueryResult,
 * with results from AssociationDataRetriever added when the mapped request carries association
 * queries.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.AssociationQueryResult
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.retrieve.LimitedExecutor
import com.dravivo.connectionbus.retrieve.OqlRequestHandler
import com.dravivo.connectionbus.retrieve.SubtypeQueryResult
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.query.QueryRequest
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.associations.DependsOn
import com.dravivo.datastorage.query.expressions.EqualTo
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.logging.ILogNode
import com.dravivo.queryparser.SelectResult

import scala.concurrent.duration.Deadline
import scala.jdk.CollectionConverters.IterableHasAsJava
import scala.jdk.CollectionConverters.IterableHasAsScala
import scala.jdk.CollectionConverters.ListHasAsScala

/**
 * mainDataTable is the supertype table whose rows are inspected. context, request, executor and
 * logger are also handed on unchanged to AssociationDataRetriever for nested association queries.
 */
class HorizontalDataRetriever(
                               context: ExecutionContext,
                               connectionBus: ConnectionBusImpl,
                               logger: ILogNode,
                               executor: LimitedExecutor,
                               request: InternalGetRequest,
                               queryRequest: QueryRequest,
                               mainDataTable: InternalDataTable
) {

    /**
     * Built once per retriever from the bus's model and log manager. createDependsOnObjectQuery
     * uses it to turn each generated OQL request into a QueryRequest, which may come back empty.
     */
    private val oqlRequestHandler: OqlRequestHandler = new OqlRequestHandler(connectionBus, connectionBus.getModel, connectionBus.getLogManager)

    /**
     * Only executes dependent queries when no primitive names have explicitly been requested.
     * @return a possibly empty sequence of subtype results
     */
    def executeQueries(): Seq[SubtypeQueryResult] =
        // A missing schema, a null name list and an empty name list all lead to doExecuteQueries.
        // Only a non-empty list of primitive names short-circuits to Nil.
        queryRequest.schema flatMap (s => Option(s.getMetaPrimitiveNames)) filter (_.size > 0) match {
            case Some(_) => Nil
            case None => doExecuteQueries()
        }

    private def doExecuteQueries(): Seq[SubtypeQueryResult] = {
        val schema = mainDataTable.getSchema
        val unmappedSubMetaObjectName = "submetaobjectname"

        // Each of three conditions yields Nil when unmet: the schema has a primary key, the table
        // has at least one row, and it has the unmapped subtype name column.
        Option(schema.getPrimaryKey)
            .filter(_ => mainDataTable.getRowCount > 0)
            .filter(_ => schema.hasColumn(unmappedSubMetaObjectName))
            .map { pkColumnSchema =>
                val subTypeIndex = schema.getColumnIndex(unmappedSubMetaObjectName)
                val superTypeName = schema.getName
                // query the sub entities per id
                val metaObjectIds = mainDataTable
                    .asScala
                    .flatMap { dataRow =>
                        // A row is skipped when its subtype value is null, empty or equal to the
                        // table's own name ignoring case, since it then belongs to the supertype.
                        // Otherwise it yields (subtype name, primary key). Example: rows (1,"B"),
                        // (2,"A"), (3,"B") in table A group to Seq(("B", [1, 3])), and sorting by
                        // name fixes the order of types.
                        Option(dataRow.getValue[String](context.underlyingContext, subTypeIndex))
                            .filterNot(_ == "")
                            .filterNot(_.equalsIgnoreCase(superTypeName))
                            .map((_, dataRow.getValue[Long](context.underlyingContext, pkColumnSchema)))
                    }
                    .groupMap(_._1) (_._2)
                    .toSeq
                    .sortBy(_._1)

                if (metaObjectIds.isEmpty) Nil
                else executeQueriesPerType(metaObjectIds)
            } getOrElse Nil
    }

    private def executeQueriesPerType(metaObjectIds: Seq[(String, Iterable[Long])]): Seq[SubtypeQueryResult] = {
        // Without a schema the depth defaults to 0, so createRetrievalSchema lists owned
        // associations but gives them no nested schemas.
        val associationDepth = queryRequest.schema.map(_.getAssociationDepth).getOrElse(0)
        val superMetaObjectName = mainDataTable.getSchema.getName

        // Types are processed in name order, and each type's result is handled before the next
        // type's request is created. A type whose request maps to None contributes nothing.
        metaObjectIds.flatMap { case (metaObjectName, ids) =>
            createDependsOnObjectQuery(metaObjectName, superMetaObjectName, ids, associationDepth, queryRequest.deadline)
                .map { dependentQueryRequest =>
                    // The ids are passed as a Java collection of boxed Longs. queryExecution.ids
                    // is what the association queries later read.
                    val queryExecution = QueryExecution.scheduleJava(
                        executor,
                        dependentQueryRequest,
                        dependentQueryRequest.getQuery,
                        ids.map(id => Long.box(id)).asJavaCollection
                    )

                    (dependentQueryRequest, queryExecution)
                }
                .flatMap { case (qr, qe) => handleQueryResult(qr, qe) }
        }
    }

    /**
     * Yields None when the execution has no data table, which drops that subtype from the result.
     */
    private def handleQueryResult(queryRequest: QueryRequest, queryExecution: QueryExecution): Option[SubtypeQueryResult] = {
        queryExecution
            .getDataTable
            .map { dataTable =>
                // If sub associations are requested, the dependent queries for the sub entity must run as well.
                val assocTables =
                    if (queryRequest.getAssociationQueries.isEmpty) Nil
                    else executeDependentAssociationQueries(queryRequest, queryExecution)

                new SubtypeQueryResult(dataTable, assocTables)
            }
    }

    private def executeDependentAssociationQueries(queryRequest: QueryRequest, queryExecution: QueryExecution): Seq[AssociationQueryResult] = {
        // A new retriever is built per subtype and given the dependent request, so its association
        // queries come from the subtype's request while the main data table is still passed along.
        val associationDataRetriever = new AssociationDataRetriever(
            context,
            connectionBus,
            logger,
            executor,
            request,
            queryRequest,
            mainDataTable
        )

        ListHasAsScala(associationDataRetriever
            .executeDependentQueriesWithIds(queryExecution.ids))
            .asScala
            .toSeq
    }

    private def createDependsOnObjectQuery(
                                            metaObjectName: String,
                                            superMetaObjectName: String,
                                            ids: Iterable[Long],
                                            associationDepth: Int,
                                            deadline: Option[Deadline]
    ): Option[QueryRequest] = {
        // An unknown subtype name means rows still carry a type name the model no longer defines.
        // This throws and aborts the whole retrieval, listing the ids so those rows can be
        // corrected.
        val entityType = connectionBus
            .getModel.get(metaObjectName)
            .getOrElse(throw new ConnectionBusRuntimeException("In the past, the object '" + metaObjectName + "' derives from the object '" + superMetaObjectName + "'. This is the case for the following id('s): " + ids.mkString(", ") + ". " +
                "To resolve this issue, change manually the data rows with these id's in all the tables which affect this object type. " +
                "You can delete these rows or change the text in the column '" + connectionBus.getDataStore.getMapper.getMappedSubMetaObjectNameColumnName + "' to the name of a higher existing object type " +
                "in the deriving sequence."))

        // Walks from the subtype up its supertype chain and stops before the main type. Example: C
        // extends B extends A with main table A gives List(C, B). The name match here is exact; if
        // the main type never appears in the chain, every supertype is kept.
        val subEntities = (entityType::entityType.superTypes).takeWhile(_.name != superMetaObjectName)
        val depSelect = createSelect(subEntities)
        val retrievalSchema = createRetrievalSchema(associationDepth, subEntities)

        val request = new InternalOqlGetRequest
        // The select binds no parameters, so an empty ParameterMap is given. Any remaining
        // deadline time, truncated to whole seconds, becomes the query timeout; without a deadline
        // no timeout is set.
        request.setSecurityDisabled(true)
        request.setParsedQuery(new SelectResult(depSelect, new ParameterMap))
        request.setRetrievalSchema(retrievalSchema)
        deadline.map(_.timeLeft.toSeconds.toInt).foreach(request.setQueryTimeout)

        // Map the OQL request to a query request.
        val queryRequest = oqlRequestHandler.handleRequest(context.underlyingContext, request)
        // The mapped request is only rendered into the log when trace logging is enabled.
        queryRequest.filter(_ => logger.isTraceEnabled()).foreach(qr => logger.trace("Mapped query dependent of " + metaObjectName + ": " + qr))
        queryRequest
    }

    // depSelect must select over the mainEntity and the entities intermediate until (e.g. excluding) the subMainEntity.
    private def createSelect(subEntities: List[Model.ModelEntityType]): Select = {
        val resolvedTables = subEntities.map(e => ResolvedTable(e))
        val mainResolvedTable = resolvedTables.head
        // The main id attribute must come first, because the joins below use attributes.head as
        // their target. Each table then adds its own declared attributes except ids and binary
        // ones, plus its simple associations.
        val attributes = {
            val entityType = subEntities.head
            val mainIdAttr = new ResolvedAttribute(entityType.idAttribute, mainResolvedTable)
            mainIdAttr +: resolvedTables.flatMap { rt =>
                (rt.entityType.declaredAttributeTypes
                    .filterNot(_.isIdAttribute())
                    .filterNot(_.dataType() == MemberDataType.Binary) :::
                    rt.entityType.declaredAssociationTypes
                    .filter(_.isSimple)
                    )
                    .map(m => new ResolvedAttribute(m, rt))
            }
        }

        // The fold inner-joins each remaining table on its id equal to the main id. For List(C, B)
        // this gives: select from C where DependsOn(C.id), inner join B on B.id = C.id.
        resolvedTables
            .tail
            .foldLeft(
                Select(attributes)
                    .from(mainResolvedTable) // Start from the entity itself.
                    .where(new DependsOn(new ResolvedAttribute(subEntities.head.idAttribute, mainResolvedTable)))
            )((select, rt) => {
                select.innerJoin(
                    rt,
                    new EqualTo(
                        new ResolvedAttribute(rt.entityType.idAttribute, rt),
                        attributes.head // This must be the main id attribute
                    )
                )
            })
    }

    private def createRetrievalSchema(associationDepth: Int, entities: List[Model.ModelEntityType]): InternalRetrievalSchema = {
        val retrievalSchema = connectionBus.createRetrievalSchema
        // The root depth stays -1. Associations are requested only through the meta association
        // schemas added below, and only when the original depth is 0 or more.
        retrievalSchema.setAssociationDepth(-1) // Default is to not retrieve any subAssociations.

        // Only retrieve the sub associations when an association depth was set for the original query.
        if (associationDepth >= 0) {

            // Owned associations of the subtype and of each intermediate supertype are sorted by
            // name, so they are added in a stable order.
            entities.flatMap(_.declaredOwnedAssociationTypes())
                .sortBy(_.name)
                .foreach { association =>
                    // At depth 0 the association gets a null sub-schema. Above 0, its child gets a
                    // schema one level shallower; for example, depth 2 gives each child schema
                    // depth 1.
                    val subSchema = Option.when(associationDepth > 0)({
                        val schema: InternalRetrievalSchema = connectionBus.createRetrievalSchema
                        schema.setMetaObjectName(association.child.name)  // The schema is for the sub entity.
                        schema.setAssociationDepth(associationDepth - 1)
                        schema
                    })

                    val metaAssociationSchema = connectionBus.createMetaAssociationSchema(
                        association.name,
                        subSchema.orNull[RetrievalSchema]
                    )

                    retrievalSchema.addMetaAssociationSchema(metaAssociationSchema)
                }
        }

        retrievalSchema
    }
}
