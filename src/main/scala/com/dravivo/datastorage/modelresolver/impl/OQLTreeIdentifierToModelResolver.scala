package com.dravivo.datastorage.modelresolver.impl

import java.util.Locale

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelAssociationType, ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.expressions.{Alias, AliasReference, And, Attr, EqualTo, Star, Subquery, SubqueryExpr}
import com.dravivo.datastorage.query.plans.{From, Join, Query, Relation, Select, Table, Union}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedStar, ResolvedTable}

/**
 * Resolves the names in a parsed query against the domain model: tables (entity names) become
 * ResolvedTables, attribute paths become ResolvedAttributes, a `*` projection becomes a ResolvedStar, and names of
 * projection aliases and of columns of aliased subqueries become AliasReferences.
 *
 * Attribute paths have the forms `Attribute`, `table.Attribute`, `table/Attribute` and
 * `table/Module.Association/Module.Entity/.../Attribute`, where table is the alias of a table of the
 * query or the name of its entity; a path may end at an association (its value is the id of the
 * associated object) or at an entity (the id of that object). `@Module.Association` follows the
 * association from its child to its owner. A joined table may also be given as a path from another
 * table (`table/Module.Association/Module.Entity`); it is joined on the id of the object the path
 * leads to. Names in a subquery are looked up in the subquery first and then in the queries around it.
 */
class OQLTreeIdentifierToModelResolver(model: Model) {

  def resolveIdentifiersToModel(select: Select): Select = resolveSelect(select, Nil)

  private def entity(name: String): ModelEntityType =
    NameResolution.findEntity(model.entityTypesByName, name)
      .getOrElse(throw new AnalysisException(s"Entity '$name' not found in the domain model"))

  private def resolveQuery(query: Query, outer: List[Scope]): Query = query match {
    case select: Select => resolveSelect(select, outer)
    case union: Union => union.copy(queries = union.queries.map(resolveQuery(_, outer)))
    case other => other
  }

  private def resolveSelect(select: Select, outer: List[Scope]): Select = {
    val resolvedFrom = select.from.map(resolveFrom(_, outer))
    val scope = Scope(resolvedFrom.toList.flatMap(f => f.relations ::: f.joins.map(_.target)),
      select.projections.collect { case a: Alias => a })
    val scopes = scope :: outer
    val rule: PartialFunction[TreeNode, TreeNode] = {
      case subquery: SubqueryExpr => SubqueryExpr(resolveQuery(subquery.select, scopes))
      case attr: Attr => NameResolution.resolve(attr.name, scopes, model.entityTypesByName)
        .getOrElse(throw new AnalysisException(s"Attribute '${attr.name}' not found in ${scope.describe}"))
    }
    // only a star standing as projection selects attributes; COUNT(*) keeps its star
    val projections = select.projections.map {
      case star: Star => resolveStar(star, scope)
      case other => other
    }
    select.copy(projections = projections, from = resolvedFrom).transform(rule)
  }

  private def resolveFrom(from: From, outer: List[Scope]): From = {
    val relations = from.relations.map(resolveRelation)
    val joins = from.joins.foldLeft(List.empty[Join]) { (done, join) =>
      val known = Scope(relations ::: done.map(_.target), Nil) :: outer
      val resolved = join.target match {
        case table: Table if NameResolution.isPath(table.name) =>
          val (target, condition) = resolvePathTable(table, known)
          join.copy(target = target, condition = Some(join.condition.fold[com.dravivo.datastorage.query.expressions.Predicate](condition)(c => And(condition, c))))
        case other => join.copy(target = resolveRelation(other))
      }
      done :+ resolved
    }
    From(relations, joins)
  }

  private def resolveRelation(relation: Relation): Relation = relation match {
    case Table(name, alias) => ResolvedTable(entity(name), alias)
    case Subquery(select, alias) => Subquery(resolveSelect(select, Nil), alias)
    case other => other
  }

  /** A table given as path from another table, with the condition joining it to that table. */
  private def resolvePathTable(table: Table, scopes: List[Scope]): (ResolvedTable, EqualTo) = {
    val segments = NameResolution.segments(table.name)
    val start = NameResolution.findTable(segments.head, scopes)
      .getOrElse(throw new AnalysisException(s"Table '${segments.head}' of path '${table.name}' not found"))
    val (path, lastEntity) = NameResolution.followPath(start.entityType, segments.tail, model.entityTypesByName, table.name)
    if (path.isEmpty) throw new AnalysisException(s"Path '${table.name}' follows no association")
    val reachedPath = ResolvedPath.along(start, path)
    val targetEntity = lastEntity.getOrElse(reachedPath.targetEntity)
    // An alias equal to the entity name is dropped, as for any table, so the table is read by its own name.
    val target = ResolvedTable(targetEntity, table.alias.filterNot(_ == targetEntity.name), Some(reachedPath))
    val reached = reachedPath.targetEntity
    val condition = EqualTo(
      ResolvedAttribute(target.entityType.idAttribute(), ResolvedPath(target)),
      ResolvedAttribute(reached.idAttribute(), reachedPath))
    (target, condition)
  }

  private def resolveStar(star: Star, scope: Scope): Expression = star.table match {
    case None => ResolvedStar(scope.resolvedTables, None)
    case Some(name) =>
      scope.resolvedTables.find(_.aliasOrName == name)
        .orElse(scope.resolvedTables.find(_.name == name))
        .map(t => ResolvedStar(List(t), Some(name)))
        .getOrElse(star)
  }
}

/** The names visible in one select: its tables (and subqueries) and its projection aliases. */
private[impl] final case class Scope(relations: List[Relation], aliases: List[Alias]) {
  def resolvedTables: List[ResolvedTable] = relations.collect { case t: ResolvedTable => t }

  def subqueries: List[(String, Select)] = relations.collect { case Subquery(select, Some(alias)) => alias -> select }

  def describe: String = relations.collect {
    case t: ResolvedTable => t.toString
    case Subquery(_, Some(alias)) => alias
  }.mkString("{", ", ", "}")
}

/**
 * The context an attribute name is resolved in outside a query: the tables it may belong to and the
 * projection aliases it may name.
 */
class Context(val tables: List[ResolvedTable], val attributeAliases: Map[String, Alias]) {
  private[impl] def scope: Scope = Scope(tables, attributeAliases.values.toList)
}

/** Parses attribute names given outside a query (in retrieval schemas). */
object PathParser {

  /** An attribute name as written: a path of segments separated by '/'. */
  final class AttributePath private[PathParser](val name: String) {

    /**
     * The attribute, alias reference or associated id the name stands for in the context; `Attr`
     * with the name when it is none of these. Throws AnalysisException for a path over an unknown
     * association or entity.
     */
    def resolve(entitiesByName: Map[String, ModelEntityType], context: Context): NamedExpression =
      NameResolution.resolve(name, context.scope :: Nil, entitiesByName)
        // a path may start at an association of the (first) table, as in `Module.Association/Module.Entity/Attribute`
        .orElse(context.tables.headOption.filter(_ => NameResolution.isPath(name))
          .flatMap(t => NameResolution.resolve(t.aliasOrName + "/" + name, context.scope :: Nil, entitiesByName)))
        .collect { case named: NamedExpression => named }
        .getOrElse(Attr(name))

    override def toString: String = name
  }

  def parseAttribute(name: String): AttributePath = {
    if (name == null || name.isEmpty || NameResolution.segments(name).exists(_.isEmpty))
      throw new AnalysisException(s"Invalid attribute path '$name'")
    new AttributePath(name)
  }
}

/** The lookups shared by the resolvers. */
private[impl] object NameResolution {

  def isPath(name: String): Boolean = name.contains('/')

  def segments(name: String): List[String] = name.split("/", -1).toList

  def findEntity(entitiesByName: Map[String, ModelEntityType], name: String): Option[ModelEntityType] =
    entitiesByName.get(name).orElse {
      val lower = name.toLowerCase(Locale.ROOT)
      entitiesByName.collectFirst { case (n, e) if n.toLowerCase(Locale.ROOT) == lower => e }
    }

  /**
   * The table a reference (alias or entity name) stands for, nearest scope first; a table named as it stands in
   * any scope (by its alias, or by its entity name when it has none) before an aliased table by its entity name.
   */
  def findTable(reference: String, scopes: List[Scope]): Option[ResolvedTable] = {
    def nearest(find: List[ResolvedTable] => Option[ResolvedTable]) =
      scopes.iterator.map(scope => find(scope.resolvedTables)).collectFirst { case Some(t) => t }
    nearest(tables => tables.find(_.alias.contains(reference)).orElse(tables.find(t => t.alias.isEmpty && t.name == reference)))
      .orElse(nearest(_.find(_.name == reference)))
      .orElse(nearest(_.find(_.aliasOrName.equalsIgnoreCase(reference))))
  }

  def findSubquery(reference: String, scopes: List[Scope]): Option[(String, Select)] =
    scopes.iterator.map(_.subqueries.find(_._1 == reference)).collectFirst { case Some(s) => s }

  /** An attribute or association of the entity (also inherited ones); the id attribute by any case. */
  def findMember(entity: ModelEntityType, name: String): Option[ModelMemberType] = {
    val attributeName = if (name.equalsIgnoreCase(IdAttributeName)) IdAttributeName else name
    if (attributeName == IdAttributeName) Some(entity.idAttribute())
    else entity.attributeTypesByName.get(attributeName)
      .orElse(findAssociation(entity, name))
      .orElse(entity.attributeTypes().find(_.name().equalsIgnoreCase(name)))
      .orElse(entity.associationTypes().find(_.name().equalsIgnoreCase(name)))
  }

  /** An association of the entity, `@Name` for the association followed from its child. */
  def findAssociation(entity: ModelEntityType, name: String): Option[ModelAssociationType] =
    if (name.startsWith("@")) {
      val associationName = name.drop(1)
      entity.associationTypes().find(a => a.name() == associationName && a.isReversed())
        .orElse(entity.associationTypesByName.get(associationName))
    } else entity.associationTypesByName.get(name)

  /**
   * Follows `Association/Entity/Association/Entity...` from the entity. Gives the associations and
   * the entity named last (a path may end at an association). Throws when a segment is neither.
   */
  def followPath(from: ModelEntityType,
                 steps: List[String],
                 entitiesByName: Map[String, ModelEntityType],
                 fullName: String): (List[ModelAssociationType], Option[ModelEntityType]) = {
    @annotation.tailrec
    def loop(current: ModelEntityType, rest: List[String], path: List[ModelAssociationType], named: Option[ModelEntityType]):
        (List[ModelAssociationType], Option[ModelEntityType]) = rest match {
      case Nil => (path.reverse, named)
      case associationName :: tail =>
        val association = findAssociation(current, associationName)
          .getOrElse(throw new AnalysisException(s"Association '$associationName' of '${current.name()}' in path '$fullName' not found"))
        val reached = if (association.parent() == current || current.superTypes().contains(association.parent())) association.child() else association.parent()
        tail match {
          case entityName :: more =>
            val entity = findEntity(entitiesByName, entityName)
              .getOrElse(throw new AnalysisException(s"Entity '$entityName' in path '$fullName' not found"))
            loop(entity, more, association :: path, Some(entity))
          case Nil => loop(reached, Nil, association :: path, None)
        }
    }
    loop(from, steps, Nil, None)
  }

  /** Resolves a name in the scopes (nearest first); None when it names nothing there. */
  def resolve(name: String, scopes: List[Scope], entitiesByName: Map[String, ModelEntityType]): Option[Expression] = {
    segments(name) match {
      case single :: Nil => resolveSingle(single, scopes)
      case first :: rest => resolveLong(first, rest, scopes, entitiesByName, name)
      case Nil => None
    }
  }

  /** `Attribute`, `table.Attribute` or an alias name. */
  private def resolveSingle(name: String, scopes: List[Scope]): Option[Expression] = {
    def unqualified: Option[Expression] = scopes.iterator.map { scope =>
      scope.resolvedTables.iterator
        .map(t => findMember(t.entityType, name).map(m => ResolvedAttribute(m, ResolvedPath(t))))
        .collectFirst { case Some(a) => a }
    }.collectFirst { case Some(a) => a }

    // `table.Member`; both the table (an entity name) and the member (an association) may contain dots
    def qualified: Option[Expression] = {
      val dots = name.indices.filter(name.charAt(_) == '.').reverse
      dots.iterator.filter(_ > 0).map { dot =>
        val (reference, member) = (name.substring(0, dot), name.substring(dot + 1))
        findTable(reference, scopes)
          .flatMap(t => findMember(t.entityType, member).map(m => ResolvedAttribute(m, ResolvedPath(t))))
          .orElse(findSubquery(reference, scopes).map { case (alias, select) => subqueryColumn(alias, select, member) })
      }.collectFirst { case Some(e) => e }
    }

    def aliasReference: Option[Expression] = scopes.iterator
      .map(_.aliases.find(_.name == name).map(a => AliasReference(a)))
      .collectFirst { case Some(a) => a }

    qualified.orElse(unqualified).orElse(aliasReference)
  }

  /** `table/Member` or `table/Association/Entity/.../Member`. */
  private def resolveLong(first: String,
                          rest: List[String],
                          scopes: List[Scope],
                          entitiesByName: Map[String, ModelEntityType],
                          fullName: String): Option[Expression] = {
    val start: Option[(ResolvedTable, List[String])] = findTable(first, scopes).map(_ -> rest).orElse {
      // `table.Association/Entity/...`
      val dots = first.indices.filter(first.charAt(_) == '.').reverse
      dots.iterator.filter(_ > 0)
        .map(dot => findTable(first.substring(0, dot), scopes).map(_ -> (first.substring(dot + 1) :: rest)))
        .collectFirst { case Some(s) => s }
    }
    start.flatMap { case (table, steps) =>
      steps match {
        case member :: Nil =>
          findMember(table.entityType, member).map(m => ResolvedAttribute(m, ResolvedPath(table)))
        case _ =>
          val (associationSteps, last) =
            if (steps.size % 2 == 1) (steps.init, Some(steps.last)) else (steps, None)
          val (path, named) = followPath(table.entityType, associationSteps, entitiesByName, fullName)
          val reachedPath = ResolvedPath.along(table, path)
          val entity = named.getOrElse(reachedPath.targetEntity)
          last match {
            case Some(member) =>
              findMember(entity, member).map(m => ResolvedAttribute(m, reachedPath))
            case None if named.isDefined =>
              Some(ResolvedAttribute(reachedPath.targetEntity.idAttribute(), reachedPath))
            case None =>
              // the path ends at an association: its value is the id of the associated object
              Some(ResolvedAttribute(reachedPath.targetEntity.idAttribute(), reachedPath))
          }
      }
    }.orElse {
      findSubquery(first, scopes).collect { case (alias, select) if rest.size == 1 => subqueryColumn(alias, select, rest.head) }
    }
  }

  /** A column of an aliased subquery, by the name it has in the subquery's projections. */
  private def subqueryColumn(subqueryAlias: String, select: Select, column: String): Expression = {
    val dataType = select.projections.collectFirst {
      case named: NamedExpression if named.name == column => named.dataType
    }.getOrElse(DataTypes.Unknown)
    AliasReference(column, dataType, Some(subqueryAlias))
  }
}

/**
 * Checks a resolved query: every table is resolved, and every join has a condition.
 */
object TablesAndJoinVerification {

  def execute(select: Select): Select = {
    select.foreach {
      case table: Table =>
        throw new AnalysisException(s"Table '${table.name}' is not resolved against the domain model")
      case join: Join if join.condition.isEmpty =>
        throw new AnalysisException(s"Join with ${join.target} has no condition")
      case s: Select =>
        val aliases = s.from.toList.flatMap(f => f.relations ::: f.joins.map(_.target)).collect {
          case t: ResolvedTable => t.aliasOrName
          case Subquery(_, Some(alias)) => alias
        }
        val duplicates = aliases.diff(aliases.distinct).distinct
        if (duplicates.nonEmpty)
          throw new AnalysisException(s"Table alias(es) ${duplicates.mkString(", ")} used more than once in: $s")
      case _ =>
    }
    select
  }
}
