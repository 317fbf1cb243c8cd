package com.dravivo.datastorage.accessrules

import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{Case, Predicate}
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.schema.QuerySchema.AssociationQuerySchema
import com.dravivo.logging.ILogNode

/**
 * How security applies to a retrieve.
 *
 * @param restrictMemberAccess      whether only the access rights that restrict the result are
 *                                  determined (not all rights of all members)
 * @param retrieveOnlyRights        only the rights of the objects are retrieved, not their values
 * @param restrictAssociatedObjects associated ids are restricted like the objects themselves
 * @param enableOrderByEntityAccess sorting on members the user may not read is allowed
 */
final case class SecurityOptions(restrictMemberAccess: Boolean = true,
                                 retrieveOnlyRights: Boolean = false,
                                 restrictAssociatedObjects: Boolean = false,
                                 enableOrderByEntityAccess: Boolean = false)

/**
 * The user roles of a retrieve, and whether security applies at all (it does not for sudo
 * contexts and requests with security disabled).
 */
final case class UserRoleOptions(userRoles: Set[String] = Set.empty, applySecurity: Boolean = false)

/**
 * Turns the XPath constraint of an access rule into a predicate on a table of a query.
 */
trait ConstraintExpressionGenerator {

  /** The constraint applied to the objects of `table`. */
  def getConstraintAsExpr(constraint: String, table: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate

  /** The constraint of a rule of the specialization of `subTypeTable`, applied to the objects of `table`. */
  def getSpecializationConstraintAsExpr(constraint: String, table: ResolvedTable, subTypeTable: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate

  /** The constraint applied to the objects of `table` that are reached over an association. */
  def getIncomingAssociationConstraintAsExpr(constraint: String, table: ResolvedTable, associationSchema: AssociationQuerySchema): Predicate
}

trait ConstraintExpressionGeneratorFactory {
  def create(): ConstraintExpressionGenerator
}

/**
 * Applies access rules to the queries of a retrieve.
 */
trait AccessRules {
  /** The queries when the user may read the retrieved entity; None when access is denied. */
  def validateAccess(queryDef: QueryDef, userRoles: Set[String])(implicit logger: ILogNode): Option[QueryDef]

  /** The queries restricted to the objects the user may read; None when access is denied. */
  def addConstraints(queryDef: QueryDef, userRoles: Set[String], securityOptions: SecurityOptions, queryOptions: QueryOptions)
                    (constraintGenerator: ConstraintExpressionGenerator)(implicit logger: ILogNode): Option[QueryDef]
}

/**
 * A column of a query that tells, per row, whether an access rule applies to the object (the case
 * gives true when the constraint of the rule holds).
 */
final case class AccessRuleCase(accessRule: ModelAccessRule, caseExpr: Case) extends Expression {
  override def children: Seq[TreeNode] = caseExpr :: Nil

  override def dataType: DataType = caseExpr.dataType

  override def toString: String = s"$caseExpr -- rule ${accessRule.id}"
}
