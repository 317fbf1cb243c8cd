/*
 * Turns a RetrievalSchema request into an EntityQuerySchema tree for the table it names. The root
 * table, primitive attributes, sorts, aggregation rows, paging and association sub-schemas are
 * each resolved against the implicit QuerySchemaContext, whose first resolved table is taken as
 * the root. Nested retrieval schemas are converted recursively with a context narrowed to the
 * nested table. Associations the request leaves out are filled in to the requested association
 * depth. Any AnalysisException raised while resolving paths is rethrown as a
 * QuerySchemaValidationException.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.basis.connectionbus.requests.{ RetrievalSchema, AggregateFunction => PagingSchemaAggregate }
import com.dravivo.datastorage.modelresolver.impl.{ Context, PathParser }
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelAssociationType, ModelEntityType}
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.query.plans.{Ascending, Descending}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema._
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection.ASC

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._

object QuerySchemaInterpreter {

  /**
   * Only ResolvedTableExtension and RetrievalSchemaExtension are public; the private extensions
   * exist to build fallback association schemas.
   */
  object Implicits {

    private final implicit class ModelAssociationTypeExtension(val at: ModelAssociationType) extends AnyVal {
      /**
       * Depth -1 yields nothing, and depth 0 yields an id-only schema for non-simple associations.
       * A larger depth builds a full child-table schema and recurses one level down. For example,
       * depth 2 gives the child's associations at depth 1, whose own associations become id-only.
       * Sorts are passed on only along self references.
       */
      def schemaByDepth(d: Int, sorts: ResolvedTable => List[SortSchema]): Option[AssociationQuerySchema] = d match {
        case -1 => None
        case 0  => if (at.isSimple) None else Some(AssociationQuerySchema(at, AssociatedIdQuery))
        case n =>
          val table = ResolvedTable(at.child)
          val childSchemas = at.child.schemaByDepth(n - 1, if (at.isSelfReference) sorts else (_ => Nil))
          // only self references keep the sorts of the query
          val tableSorts = if (at.isSelfReference) sorts(table) else Nil
          Some(AssociationQuerySchema(at, EntityQuerySchema(table, Nil, childSchemas, None, Nil, tableSorts, None, None)))
      }

      /**
       * Fallback schemas are built only for associations owned by the given entity type; any other
       * association is dropped.
       */
      def fallbackSchema(et: ModelEntityType, d: Int, sorts: ResolvedTable => List[SortSchema]): Option[AssociationQuerySchema] = {
        if (at.isOwnedBy(et)) schemaByDepth(d, sorts) else None
      }
    }

    /**
     * Adds depth-limited schema building for all associations owned by an entity type.
     */
    private final implicit class ModelEntityTypeExtension(val entityType: ModelEntityType) extends AnyVal {
      def schemaByDepth(d: Int, sorts: ResolvedTable => List[SortSchema]): List[AssociationQuerySchema] = {
        // Sorting by name keeps the order stable, and flatMap drops associations that produce no
        // schema, such as simple ones at depth 0.
        entityType.ownedAssociationTypes.sortBy(_.name).flatMap(_.schemaByDepth(d, sorts))
      }
    }

    /**
     * A count over any row, used as the optional count column of a query.
     */
    private def countQuery(): AggregationColumnSchema = AggregationColumnSchema(AggregationAnyRef, Aggregate.Count)

    final implicit class ResolvedTableExtension(val resolvedTable: ResolvedTable) extends AnyVal {
      /**
       * The default schema has no attributes, sorts or paging, and only id-only schemas for the
       * table's non-simple owned associations.
       */
      def defaultQuerySchema(queryOptions: QueryOptions = QueryOptions.default): EntityQuerySchema = {
        val childSchemas = resolvedTable.entityType.schemaByDepth(0, _ => Nil)
        val countOption = if (queryOptions.createCountQuery) Some(countQuery()) else None
        EntityQuerySchema(resolvedTable, attributes = Nil, childSchemas, countOption, Nil, Nil, None, None)
      }
    }

    final implicit class RetrievalSchemaExtension(val oldSchema: RetrievalSchema) extends AnyVal {
      /**
       * Association schemas are built first, so an unknown association fails before attributes are
       * resolved.
       */
      def toQuerySchema(queryOptions: QueryOptions)(implicit context: QuerySchemaContext): EntityQuerySchema = {
        try {
          val (specifiedSchemas, remainingSchemas) = createAssociationSchemas(context)
          val associationSchemas = specifiedSchemas ::: remainingSchemas

          // we assume exposed associations are from the root entity, only if none are specified, we take the children:
          val schemasToCheckSimpleAssocs = if (specifiedSchemas.nonEmpty) specifiedSchemas else remainingSchemas

          val table = findTableByEntityName(Option(oldSchema.getMetaObjectName))(context.rts)
          val attributes = attributeSchemas
          // Amount and offset that are not above zero become None, so amount 0 means no limit.
          if(queryOptions.createCountQuery)
            EntityQuerySchema(table, attributes ::: simpleAssociationsInSchema(schemasToCheckSimpleAssocs)(context.rts), associationSchemas, Some(countQuery()), aggregationSchemas, sorts, Option(oldSchema.getAmount).filter(_ > 0), Option(oldSchema.getOffset).filter(_ > 0))
          else
            EntityQuerySchema(table, attributes ::: simpleAssociationsInSchema(schemasToCheckSimpleAssocs)(context.rts), associationSchemas, None, aggregationSchemas, sorts, Option(oldSchema.getAmount).filter(_ > 0), Option(oldSchema.getOffset).filter(_ > 0))
        } catch {
          // Wrapping keeps a single exception type for callers of schema conversion.
          case ae: AnalysisException => throw new QuerySchemaValidationException(ae.getMessage, ae)
        }
      }

      /** Returns the simple associations of the given schemas as attributes of their parent tables. */
      private def simpleAssociationsInSchema(schemasToCheckSimpleAssocs: List[AssociationQuerySchema])(rts: List[ResolvedTable]): List[ResolvedAttribute] =
        // Sorting by name and then reversing gives descending order, so associations b, a, c come
        // out as c, b, a. Each attribute's path points to the table for its parent entity.
        schemasToCheckSimpleAssocs.map(_.association).filter(_.isSimple).sortBy(_.name).reverse.map(as =>
        ResolvedAttribute(as, ResolvedPath(findTableByEntityName(Some(as.parent.name))(rts))))

      private def associationTypeByName(entities: List[ModelEntityType], name: String): List[ModelAssociationType] =
        // Entities without the name contribute nothing; callers take the first match.
        entities.flatMap(_.associationTypesByName.get(name))

      private def resolvedAttributeName(name: String)(implicit context: QuerySchemaContext): NamedExpression = {
        // uses the canonical id attribute name regardless of case
        def normalizeName(name: String): String = {
          if (name.equalsIgnoreCase(IdAttributeName)) IdAttributeName else name
        }

        // Parsing and resolution use the context's tables and attribute aliases, so a name may
        // resolve through an association path.
        PathParser.parseAttribute(normalizeName(name))
          .resolve(context.modelContext.entitiesByName, new Context(context.rts, context.attributeAliases))
      }

      private def attributeSchemas(implicit context: QuerySchemaContext): List[ResolvedAttribute] = {
        val attrExpressions = for {
          name <- oldSchema.getMetaPrimitiveNames.asScala.toList
        } yield resolvedAttributeName(name)

        val resolvedAttributes = attrExpressions.collect {
          // Only attributes that sit directly on a table, with an empty path, are kept; path-based
          // or unresolved expressions count as invalid.
          case attr: ResolvedAttribute if attr.resolvedPath != null && attr.resolvedPath.path == Nil =>
            attr
        }

        // Every rejected expression is named in one error, with newlines turned into spaces so the
        // message is a single line.
        val invalidAttributes = attrExpressions.diff(resolvedAttributes)
        if (invalidAttributes.isEmpty) resolvedAttributes else throw new QuerySchemaValidationException(
          s"""|Attribute(s) ${invalidAttributes.map(attr => s"'${attr.name}'").mkString(", ")}
              |not found in entities ${context.rts map (_.entityType.name) mkString ", "}."""
            .stripMargin.replaceAll("\n", " "))
      }

      /** Returns a tuple containing
       *  - the association schemas specified in this scheme. The order is the same as specified in this schema.
       *  - the remaining, non specified association schemas */
      private[dependentqueries] def createAssociationSchemas(context: QuerySchemaContext): (List[AssociationQuerySchema], List[AssociationQuerySchema]) = {
        // Only the root table is inspected, so the context's table list must not be empty.
        val resolvedTables = context.rts.head :: Nil
        val entityTypes = resolvedTables map (_.entityType)
        val specifiedSchemas = oldSchema.getMetaAssociationSchemas.asScala.toList.map(mas => {
          val modelAssoc =
            associationTypeByName(entityTypes, mas.getMetaAssociationName).headOption
              .getOrElse(throw new QuerySchemaValidationException(
                s"Association '${mas.getMetaAssociationName}' not found in entities ${entityTypes map (_.name) mkString ", "}"))

          // Find the actual entity by name, and not the assumed entity (child of the association).
          val retrievalSchema = mas.getRetrievalSchema
          val maybeEntityName = Option(retrievalSchema) flatMap (schema => Option(schema.getMetaObjectName))
          val table = ResolvedTable {
            // A nested schema may name a specific associated entity type, for example a subtype;
            // without a name, the association's child is used.
            maybeEntityName flatMap (entityName => modelAssoc.associatedEntityTypes.find(_.name == entityName)) getOrElse modelAssoc.child
          }

          // Checks that the named entity matches the chosen table or one of its supertypes, and
          // fails otherwise.
          val resolvedTable = findTableByEntityName(maybeEntityName)(table :: Nil)

          // Without a nested retrieval schema the default schema is used; otherwise the nested
          // schema is converted recursively against the nested table only.
          AssociationQuerySchema(
            modelAssoc,
            if (retrievalSchema == null) resolvedTable.defaultQuerySchema(QueryOptions.default)
            else retrievalSchema.toQuerySchema(QueryOptions.default)(context.copy(rts = resolvedTable :: Nil)(context.modelContext)))
        })

        val nonSpecifiedAssociations =
          // diff removes the explicitly specified associations, so each association gets exactly
          // one schema.
          entityTypes.flatMap(_.ownedAssociationTypes.sortBy(_.name)) diff (specifiedSchemas map (_.association))

        // Sort expressions are re-resolved against whichever table the fallback builder supplies,
        // so self-referencing children can reuse this schema's sorts.
        val associationSorts: ResolvedTable => List[SortSchema] =
          (table: ResolvedTable) => sorts(context.copy(rts = table :: Nil)(context.modelContext))

        val remainingSchemas =
          // The requested association depth drives the fallback schemas for associations owned by
          // their parent.
          nonSpecifiedAssociations.flatMap(assoc => assoc.fallbackSchema(assoc.parent, oldSchema.getAssociationDepth, associationSorts))
        (specifiedSchemas, remainingSchemas)
      }

      /**
       * Each aggregate row becomes a list of column aggregates, and empty rows are dropped. For
       * example, the row {price→SUM, qty→AVG} becomes [Sum(price), Average(qty)].
       */
      private[dependentqueries] def aggregationSchemas(implicit context: QuerySchemaContext): List[List[AggregationColumnSchema]] = {
        def asAggregate(function: PagingSchemaAggregate): Aggregate = function match {
          case PagingSchemaAggregate.AVG => Aggregate.Average
          case PagingSchemaAggregate.COUNT => Aggregate.Count
          case PagingSchemaAggregate.MAX => Aggregate.Max
          case PagingSchemaAggregate.MIN => Aggregate.Min
          case PagingSchemaAggregate.SUM => Aggregate.Sum
        }

        def toAggregationColumnSchemas(columnDefinitions: Map[String, PagingSchemaAggregate]): List[AggregationColumnSchema] =
          columnDefinitions.map { case (attrRef, fn) =>
            AggregationColumnSchema(AggregationColumnRef(resolvedAttributeName(attrRef)), asAggregate(fn)) }.toList

        // ListMap keeps each row's columns in the order the request lists them.
        oldSchema.getAggregateRowDefinitions.asScala
          .map(row => ListMap(row.asScala.toList: _*))
          .map(toAggregationColumnSchemas)
          .filter(_.nonEmpty)
          .toList
      }

      private def sorts(implicit context: QuerySchemaContext): List[SortSchema] =
        // ASC maps to Ascending, and every other direction maps to Descending.
        oldSchema.getSortExpressions.asScala.toList.map(se =>
          SortSchema(resolvedAttributeName(se.getMemberName),
            if (se.getDirection == ASC) Ascending else Descending))

      /**
        * Finds the table for an entity.
        * If the entity is a supertype of one of the provided tables
        * we'll return that subtype table instead.
        * Without an entity name the first provided table is returned.
        */
      private def findTableByEntityName(entityName: Option[String])(resolvedTables: List[ResolvedTable]): ResolvedTable = {
        /** Returns all super types up the whole inheritance chain */
        def superTypes(entity: ModelEntityType): List[ModelEntityType] =
          // For Car extends Vehicle extends Thing, superTypes(Car) is [Vehicle, Thing].
          entity.superType map (st => st :: superTypes(st)) getOrElse Nil

        (entityName map { name =>
          // An exact name match wins. Otherwise the first table whose supertype chain includes the
          // name is chosen, so "Vehicle" resolves to the Car table.
          resolvedTables.find(_.name == name)
            .orElse(resolvedTables.find(entity => superTypes(entity.entityType).exists(_.name == name)))
            .getOrElse(throw new QuerySchemaValidationException(s"Entity '$name' not found neither in list of entities ${resolvedTables.map(_.name).mkString(", ")} nor in their super-type entities"))
        }).orElse(resolvedTables.headOption)
          .getOrElse(throw new QuerySchemaValidationException(s"Invalid main query. It must specify at least one entity"))
      }

    }

  }

}
