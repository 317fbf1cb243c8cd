package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelAttributeType, ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.oqltree.expressions.{Attribute, Expression, LeafExpression, NamedExpression}
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
 * A table of the logical (domain) schema: the table of an entity, optionally aliased. resolvedPath
 * is set on a table joined to reach the end of a path of associations: where the path starts and
 * the associations it follows.
 */
case class ResolvedTable(entityType: ModelEntityType, alias: Option[String], resolvedPath: Option[ResolvedPath] = None) extends RootLevelDomainElement {
  override def name: String = entityType.name

  override def domainName: String = entityType.name

  override def aliasOrName: String = alias.getOrElse(name)

  def withAlias(newAlias: Option[String]): ResolvedTable = copy(alias = newAlias)

  override def children: Seq[TreeNode] = Nil

  override def mapChildren(rule: Rule): TreeNode = this

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = this

  override def toString: String = s"{$name}" + alias.map(" AS " + _).getOrElse("")
}

object ResolvedTable {
  def apply(entityType: ModelEntityType): ResolvedTable = new ResolvedTable(entityType, None)
}

/**
 * Where an attribute is read: the table in the query it starts from, and the steps (associations)
 * followed from there (none when the attribute belongs to the table itself).
 */
case class ResolvedPath(origin: ResolvedTable, path: List[ResolvedPath.Step]) {
  /** The entity the path ends at: the destination of the last step. */
  def targetEntity: ModelEntityType = path.lastOption.map(_.destination).getOrElse(origin.entityType)

  def isLongPath: Boolean = path.nonEmpty

  override def toString: String = (origin.aliasOrName :: path.map(_.association.name)).mkString("/")
}

object ResolvedPath {
  /** One association followed from parent to child, and the entity it reaches (its child). */
  case class Step(association: ModelAssociationType, destination: ModelEntityType)

  def apply(origin: ResolvedTable): ResolvedPath = new ResolvedPath(origin, Nil)

  /** The path from origin along the associations, each followed from its parent to its child. */
  def along(origin: ResolvedTable, associations: List[ModelAssociationType]): ResolvedPath =
    new ResolvedPath(origin, associations.map(association => Step(association, association.child())))
}

/**
 * An attribute (or the id column of a simple association) of a resolved table.
 */
case class ResolvedAttribute(attributeType: ModelMemberType, resolvedPath: ResolvedPath) extends Attribute {

  def this(attributeType: ModelMemberType, table: ResolvedTable) = this(attributeType, ResolvedPath(table))

  override def name: String = attributeType.name

  def table: ResolvedTable = resolvedPath.origin

  override def dataType: DataType = ResolvedAttribute.dataTypeOf(attributeType)

  override def toString: String = s"$resolvedPath/$name"
}

object ResolvedAttribute {
  def apply(attributeType: ModelMemberType, table: ResolvedTable): ResolvedAttribute =
    new ResolvedAttribute(attributeType, ResolvedPath(table))

  /** Type of the values of a member: associations hold the id of the associated object. */
  def dataTypeOf(member: ModelMemberType): DataType = member match {
    case a: ModelAttributeType =>
      a.dataType.getClass.getSimpleName.stripSuffix("$") match {
        case "String" | "Enum" | "HashString" => DataTypes.String()
        case "Integer" => DataTypes.Integer
        case "Long" | "Autonumber" => DataTypes.Long
        case "Decimal" => DataTypes.Decimal()
        case "Float" => DataTypes.Float
        case "Boolean" => DataTypes.Boolean
        case "DateTime" => DataTypes.DateTime
        case "Binary" => DataTypes.Binary
        case _ => DataTypes.Unknown
      }
    case _ => DataTypes.Long
  }
}

/**
 * A star (all attributes) over the tables of a query; tableName is set for `alias.*`.
 */
case class ResolvedStar(resolvedTables: List[ResolvedTable], tableName: Option[String]) extends LeafExpression {
  override def dataType: DataType = DataTypes.Unknown

  override def toString: String = tableName.map(_ + ".").getOrElse("") + "*" + resolvedTables.map(_.name).mkString("{", ", ", "}")
}

/**
 * The object type column of a table: the name of the most specialized entity of each object. Only
 * tables of entities that have specializations have one.
 */
object ResolvedObjectType {
  def apply(table: ResolvedTable): ResolvedAttribute = {
    val attribute = table.entityType.subMetaObjectNameAttribute().getOrElse(
      throw new com.dravivo.datastorage.oqltree.AnalysisException(s"Entity ${table.entityType.name} has no specializations, so no object type column"))
    ResolvedAttribute(attribute, ResolvedPath(table))
  }
}
