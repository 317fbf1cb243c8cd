package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules._
import com.dravivo.datastorage.dependentqueries.{QueryExpressionType, QueryOptions}
import com.dravivo.datastorage.handler.XPathParser
import com.dravivo.datastorage.model.Model.{ModelAccessRule, ModelEntityType}
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.accessrules.ConditionalAccessRule
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved._
import com.dravivo.datastorage.query.schema.QuerySchema.{AssociationQuerySchema, EntityQuerySchema}
import com.dravivo.logging.{ILogNode, LogLevel}

/**
 * Per table of a query: which entity the rows are of and the check on the object type that selects
 * those rows (None when every row of the table qualifies).
 */
trait TableInheritanceInfo[T <: TableInheritanceInfo[T]]

/** The access rules that apply to a table of a query. */
trait TableAccessRuleView

/** The result of access validation when the user may not read the queried entity. */
case object DeniedSelect extends QueryPlan {
  override def children: Seq[TreeNode] = Nil
}

private[impl] object AccessRuleSupport {

  /** The entity and all entities that specialize it (subTypes gives all levels). */
  def entityWithSubTypes(entity: ModelEntityType): List[ModelEntityType] =
    entity :: entity.subTypes()

  /** The access rules of the entity that apply to the given roles. */
  def applicableRules(entity: ModelEntityType, userRoles: Set[String]): List[ModelAccessRule] =
    entity.accessRules.filter(_.isApplicable(userRoles)).toList

  /** The tables a select reads its objects from (not the tables of its subqueries). */
  def relationTables(select: Select): List[ResolvedTable] =
    select.from.toList.flatMap(_.relations).collect { case t: ResolvedTable => t }

  val alwaysFalse: Predicate = EqualTo(Literal(false), Literal(true))
}

/**
 * Denies a query when, for some table it reads from, no access rule of the user's roles applies to
 * the entity or to any of its specializations.
 */
class AccessValidationHandling(schema: Option[EntityQuerySchema], userRoles: Set[String]) {
  import AccessRuleSupport._

  def execute(select: Select): QueryPlan = {
    val tables = relationTables(select) ++ schema.map(_.table).toList.filterNot(t => relationTables(select).exists(_.entityType == t.entityType))
    val denied = tables.exists(table => entityWithSubTypes(table.entityType).forall(e => applicableRules(e, userRoles).isEmpty))
    if (denied) DeniedSelect else select
  }
}

/**
 * Restricts the rows of every table a query reads from to the objects the user may read: an object
 * qualifies when an access rule of its entity applies to the user's roles and its XPath constraint
 * (if any) holds. For a table of a generalization the rules of the specialization of each row
 * apply. Conditions of tables in FROM go into the WHERE, those of joined tables into the ON.
 */
class SecurityConstraintHandling(fromXPath: Boolean,
                                 userRoles: Set[String],
                                 securityOptions: SecurityOptions,
                                 constraintGenerator: ConstraintExpressionGenerator)(implicit logger: ILogNode)
  extends AccessRuleHandlingBase(constraintGenerator) {

  import AccessRuleSupport._

  private val useCorrelatedSubquery = fromXPath

  def execute(select: Select): Select = {
    // Only the selects of the query itself are restricted, not the subqueries the constraints add.
    val originals = select.collect { case s: Select => s }
    def isOriginal(s: Select) = originals.exists(_ eq s)
    select.transform { case s: Select if isOriginal(s) => constrain(s) }
  }

  /** The condition on the rows of the table; None when the user may read all of them. */
  def rowConstraint(table: ResolvedTable): Option[Predicate] = {
    val entities = entityWithSubTypes(table.entityType)
    val perEntity: List[(ModelEntityType, Option[Option[Predicate]])] = entities.map { entity =>
      val rules = applicableRules(entity, userRoles)
      val condition: Option[Option[Predicate]] =
        if (rules.isEmpty) None
        else if (rules.exists(_.constraintText.isEmpty)) Some(None)
        else {
          val subTypeTable = ResolvedTable(entity)
          val predicates = rules.map { rule =>
            if (entity == table.entityType) rule.generateConstraint(table, useCorrelatedSubquery)
            else rule.generateSpecializationConstraint(table, subTypeTable, useCorrelatedSubquery)
          }
          Some(Some(Or.attemptApply(predicates)))
        }
      (entity, condition)
    }
    if (perEntity.forall(_._2.contains(None))) None
    else if (entities.size == 1) Some(perEntity.head._2.flatten.getOrElse(alwaysFalse))
    else {
      val allowed = perEntity.collect {
        case (entity, Some(condition)) =>
          val isOfEntity: Predicate = EqualTo(ResolvedObjectType(table), Literal(entity.name))
          condition.fold(isOfEntity)(c => And(isOfEntity, c))
      }
      Some(if (allowed.isEmpty) alwaysFalse else Or.attemptApply(allowed))
    }
  }

  private def constrain(select: Select): Select = select.from match {
    case None => select
    case Some(from) =>
      val whereConstraints = from.relations.collect { case t: ResolvedTable => t }.flatMap(rowConstraint)
      val joins = from.joins.map {
        case join @ Join(_, t: ResolvedTable, condition) =>
          rowConstraint(t).fold(join)(c => join.copy(condition = Some(condition.fold(c)(existing => And(existing, c)))))
        case join => join
      }
      val withJoins = select.copy(from = Some(from.copy(joins = joins)))
      if (whereConstraints.isEmpty) withJoins
      else {
        val constraint = And.attemptApply(whereConstraints)
        if (logger.isEnabled(LogLevel.DEBUG)) logger.debug(s"Access rule constraint added: $constraint")
        withJoins.andWhere(constraint)
      }
  }
}

/**
 * For queries that return objects, adds per access rule with a constraint a column that tells
 * whether the rule applies to the object of the row, so that the rights of each object can be
 * determined from its row.
 */
class SecurityColumnHandling(schema: Option[EntityQuerySchema],
                             queryOptions: QueryOptions,
                             userRoles: Set[String],
                             securityOptions: SecurityOptions,
                             constraintGenerator: ConstraintExpressionGenerator,
                             applyResultRestrictions: Boolean)(implicit logger: ILogNode)
  extends AccessRuleHandlingBase(constraintGenerator) {

  import AccessRuleSupport._

  private val SecurityAliasPrefix = "__sec_"

  def execute(select: Select): Select = {
    if (queryOptions.resultType != com.dravivo.basis.connectionbus.requests.ResultType.ENTITY) select
    else {
      val table = schema.map(_.table).filter(t => relationTables(select).contains(t)).orElse(relationTables(select).headOption)
      table match {
        case None => select
        case Some(t) =>
          val rules = entityWithSubTypes(t.entityType).flatMap { entity =>
            applicableRules(entity, userRoles).filter(_.constraintText.isDefined).map(rule => (entity, rule))
          }
          val columns = rules.zipWithIndex.map { case ((entity, rule), index) =>
            // On a table of a generalization a rule only applies to the rows of its own entity.
            val condition =
              if (entity == t.entityType && !t.entityType.isSuperType()) rule.generateConstraint(t, useCorrelatedSubquery = true)
              else if (entity == t.entityType) And(EqualTo(ResolvedObjectType(t), Literal(entity.name)), rule.generateConstraint(t, useCorrelatedSubquery = true))
              else And(EqualTo(ResolvedObjectType(t), Literal(entity.name)),
                rule.generateSpecializationConstraint(t, ResolvedTable(entity), useCorrelatedSubquery = true))
            val ruleCase = Case(None, List(When(condition, Literal(true))), Some(Literal(false)))
            Alias(ConditionalAccessRule(rule, ruleCase), s"$SecurityAliasPrefix${index + 1}")
          }
          if (columns.isEmpty) select else select.copy(projections = select.projections ::: columns)
      }
    }
  }
}

/**
 * Applies the access rules of the user's roles to all queries of a retrieve.
 */
class AccessRulesHandler extends AccessRules {

  override def validateAccess(queryDef: QueryDef, userRoles: Set[String])(implicit logger: ILogNode = AccessRulesHandler.noLogging): Option[QueryDef] =
    new AccessValidationHandling(queryDef.schema, userRoles).execute(queryDef.query) match {
      case DeniedSelect => None
      case _ => Some(queryDef)
    }

  override def addConstraints(queryDef: QueryDef, userRoles: Set[String], securityOptions: SecurityOptions, queryOptions: QueryOptions)
                             (constraintGenerator: ConstraintExpressionGenerator)(implicit logger: ILogNode = AccessRulesHandler.noLogging): Option[QueryDef] = {

    def handle(qd: QueryDef, queryExpressionType: QueryExpressionType.QueryExpressionType): Option[QueryDef] = {
      val context = new AccessRuleHandlerContext(qd.schema, userRoles, securityOptions, queryOptions, constraintGenerator)
      context.execute(qd.query, queryExpressionType).map { query =>
        val associations = qd.associations.map { association =>
          val associationContext = new AccessRuleHandlerContext(association.schema, userRoles, securityOptions, queryOptions, constraintGenerator)
          val idQuery = association.idQuery.flatMap { idQuery =>
            if (securityOptions.restrictAssociatedObjects) restrictIds(idQuery, association.schema, userRoles, securityOptions)(constraintGenerator)
            else associationContext.execute(idQuery, QueryExpressionType.AssociationIdQuery)
          }
          // Associated objects the user may not read are not retrieved.
          val objectQuery = association.objectQuery.map { oq =>
            handle(oq, QueryExpressionType.AssociationObjectQuery).getOrElse(oq.copy(query = oq.query.andWhere(AccessRuleSupport.alwaysFalse)))
          }
          association.copy(idQuery = idQuery, objectQuery = objectQuery)
        }
        qd.copy(query = query, associations = associations)
      }
    }

    handle(queryDef, QueryExpressionType.GenericQuery)
  }

  /** Restricts the child ids of an id query to the objects the user may read. */
  private def restrictIds(idQuery: Select, schema: Option[EntityQuerySchema], userRoles: Set[String], securityOptions: SecurityOptions)
                         (constraintGenerator: ConstraintExpressionGenerator)(implicit logger: ILogNode): Option[Select] = {
    val childTable = schema.map(_.table)
    val associationTable = idQuery.from.toList.flatMap(_.relations).collectFirst { case t: AssociationTable => t }
    (childTable, associationTable) match {
      case (Some(table), Some(at)) =>
        val handling = new SecurityConstraintHandling(false, userRoles, securityOptions, constraintGenerator)
        handling.rowConstraint(table) match {
          case None => Some(idQuery)
          case Some(constraint) =>
            val objects = Select(StepIds.idOf(table)).from(table).where(constraint)
            Some(idQuery.andWhere(InSubquery(at.childColumn, SubqueryExpr(objects))))
        }
      case _ => Some(idQuery)
    }
  }
}

object AccessRulesHandler {
  /** Used when no log node is given: messages are not written. */
  val noLogging: ILogNode = new ILogNode {
    override def getName: String = "DataStorage_AccessRules"

    override def log(level: LogLevel, message: Any, e: Throwable): Unit = ()

    override def isEnabled(level: LogLevel): Boolean = false
  }
}

private[impl] object StepIds {
  def idOf(table: ResolvedTable): ResolvedAttribute = ResolvedAttribute(table.entityType.idAttribute, ResolvedPath(table))
}

/**
 * Creates constraint generators that parse the XPath constraints of access rules with the query
 * parser and resolve them against the model.
 */
class ConstraintExpressionGeneratorFactoryImpl(xpathParser: XPathParser, modelResolver: OQLTreeIdentifierToModelResolver)
  extends ConstraintExpressionGeneratorFactory {

  override def create(): ConstraintExpressionGenerator = new ConstraintExpressionGeneratorImpl(xpathParser, modelResolver)
}

/**
 * Parses `//Entity[constraint]`, resolves it against the model and rewrites it onto the table of the
 * query: a constraint that reads only the entity's own table becomes a condition on that table;
 * one that needs joins becomes a subquery on the ids (correlated with EXISTS, or with IN).
 */
class ConstraintExpressionGeneratorImpl(xpathParser: XPathParser, modelResolver: OQLTreeIdentifierToModelResolver)
  extends ConstraintExpressionGenerator {

  private def parse(entity: ModelEntityType, constraint: String): (Select, ResolvedTable) = {
    val parsed = xpathParser.parse(s"//${entity.name}$constraint") match {
      case s: Select => s
      case other => throw new AnalysisException(s"Access rule constraint '$constraint' of ${entity.name} is no select: $other")
    }
    val resolved = modelResolver.resolveIdentifiersToModel(parsed)
    val table = AccessRuleSupport.relationTables(resolved).headOption
      .getOrElse(throw new AnalysisException(s"Access rule constraint '$constraint' of ${entity.name} reads no entity"))
    (resolved, table)
  }

  private def rebase(condition: Predicate, from: ResolvedTable, to: ResolvedTable): Predicate = condition.transform {
    case t: ResolvedTable if t == from => to
    case a: ResolvedAttribute if a.resolvedPath.origin == from => a.copy(resolvedPath = a.resolvedPath.copy(origin = to))
    case i: IsInstanceOf if i.table == from => i.copy(table = to)
  }

  private def onlyOwnTable(select: Select, table: ResolvedTable): Boolean =
    select.from.forall(f => f.joins.isEmpty && f.relations == List(table))

  private def constraintOn(constraint: String, entity: ModelEntityType, table: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate = {
    val (select, constraintTable) = parse(entity, constraint)
    select.whereClause match {
      case None => EqualTo(Literal(true), Literal(true))
      case Some(Where(condition)) if onlyOwnTable(select, constraintTable) && entity == table.entityType =>
        rebase(condition, constraintTable, table)
      case Some(_) =>
        val ids = select.copy(distinct = false, projections = List(StepIds.idOf(constraintTable)), orderByClause = None, limitClause = None, offsetClause = None)
        if (useCorrelatedSubquery) Exists(SubqueryExpr(ids.andWhere(EqualTo(StepIds.idOf(constraintTable), StepIds.idOf(table)))))
        else InSubquery(StepIds.idOf(table), SubqueryExpr(ids))
    }
  }

  override def getConstraintAsExpr(constraint: String, table: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate =
    constraintOn(constraint, table.entityType, table, useCorrelatedSubquery)

  override def getSpecializationConstraintAsExpr(constraint: String, table: ResolvedTable, subTypeTable: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate =
    constraintOn(constraint, subTypeTable.entityType, table, useCorrelatedSubquery)

  override def getIncomingAssociationConstraintAsExpr(constraint: String, table: ResolvedTable, associationSchema: AssociationQuerySchema): Predicate =
    constraintOn(constraint, associationSchema.association.parent, table, useCorrelatedSubquery = false)
}
