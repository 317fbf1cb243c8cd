package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.datastorage.oqltree.expressions.{Attribute, Expression}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{In, Predicate}
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.RootLevelDomainElement
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

/**
 * The queries that retrieve one association of the objects of a main query.
 *
 * @param idQuery     selects (parent id, child id) pairs of the association
 * @param objectQuery retrieves the associated objects themselves
 */
case class AssociationQueryDef(associationType: ModelAssociationType,
                               schema: Option[EntityQuerySchema],
                               idQuery: Option[Select],
                               objectQuery: Option[QueryDef])

/**
 * The table that stores the pairs of an association: one column with the id of the owner (the
 * parent as the association is defined), one with the id of the associated object (the child).
 * The columns are the same for both directions of the association.
 */
case class AssociationTable(associationType: ModelAssociationType, alias: Option[String]) extends RootLevelDomainElement {
  override def name: String = associationType.name

  override def domainName: String = associationType.name

  override def aliasOrName: String = alias.getOrElse(name)

  def parentColumn: AssociationColumn = AssociationColumn(this, parentSide = true)

  def childColumn: AssociationColumn = AssociationColumn(this, parentSide = false)

  /** The column of the side the association type is followed from (its parent). */
  def nearColumn: AssociationColumn = if (associationType.isReversed()) childColumn else parentColumn

  /** The column of the side the association type leads to (its child). */
  def farColumn: AssociationColumn = if (associationType.isReversed()) parentColumn else childColumn

  override def children: Seq[TreeNode] = Nil

  override def mapChildren(rule: Rule): TreeNode = this

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = this

  override def toString: String = s"{$name}" + alias.map(" AS " + _).getOrElse("")
}

object AssociationTable {
  def apply(associationType: ModelAssociationType): AssociationTable = new AssociationTable(associationType, None)
}

/**
 * The parent or child id column of an association table.
 */
case class AssociationColumn(table: AssociationTable, parentSide: Boolean) extends Attribute {
  /** The entity whose ids the column holds. */
  def entityType: ModelEntityType = if (parentSide) table.associationType.definedRight() else table.associationType.definedLeft()

  override def name: String = if (parentSide) AssociationColumn.ParentColumnName else AssociationColumn.ChildColumnName

  override def dataType: DataType = DataTypes.Long

  override def toString: String = s"${table.aliasOrName}/$name"
}

object AssociationColumn {
  val ParentColumnName = "parent"
  val ChildColumnName = "child"
}

/**
 * Placeholder for the condition of a dependent query: the attribute must be one of the ids that the
 * query it depends on returned. Those ids are filled in with apply once they are known.
 */
class DependsOn(val attribute: Expression) extends Expression with Predicate {
  /** The condition with the given ids. */
  def apply(values: Expression*): Predicate = In(attribute, values.toList)

  override def children: Seq[Expression] = attribute :: Nil

  override def mapChildren(rule: Rule): TreeNode = new DependsOn(Transformer.transformNode(attribute, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    new DependsOn(Transformer.transformNode(attribute, context, contextOp, rule))

  override def equals(other: Any): Boolean = other match {
    case d: DependsOn => d.attribute == attribute
    case _ => false
  }

  override def hashCode(): Int = attribute.hashCode() * 31 + 7

  override def toString: String = s"$attribute IN (<ids>)"
}
