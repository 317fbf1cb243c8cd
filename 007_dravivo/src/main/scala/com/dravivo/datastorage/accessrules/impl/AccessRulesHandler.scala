/*
 * Rewrites a Select according to the caller's roles and security options, choosing the steps by
 * query kind. Association-id and aggregation queries pass through untouched. Generic and
 * association-object queries are first checked for access, and a denial yields None. Otherwise row
 * constraints are added and protected columns are handled. Constraint handling starts from the
 * original select, not from the plan returned by validation, which is used only to detect a
 * denial.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.dependentqueries.{QueryExpressionType, QueryOptions}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions}
import com.dravivo.datastorage.dependentqueries.QueryExpressionType.QueryExpressionType
import com.dravivo.logging.ILogNode

class AccessRuleHandlerContext(
    schema: Option[EntityQuerySchema],
    userRoles: Set[String],
    securityOptions: SecurityOptions,
    queryOptions: QueryOptions,
    constraintGenerator: ConstraintExpressionGenerator,
    applyResultRestrictions: Boolean = true)(implicit logger: ILogNode) {
  /**
   * Returns None only when validation yields DeniedSelect. Every other outcome returns a rewritten
   * Select.
   */
  def execute(select: Select, queryExpressionType: QueryExpressionType = QueryExpressionType.GenericQuery): Option[Select] = {
    // Access is only validated when result restrictions apply
    def verifyAccess: QueryPlan = if (applyResultRestrictions) applyAccessValidationHandling(select) else select
    def handleConstraints: Select = applyConstraintHandling(select)

    queryExpressionType match {
          case QueryExpressionType.AssociationIdQuery | QueryExpressionType.AggregationQuery =>
            Some(select)
          case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationObjectQuery =>
            verifyAccess match {
              // A denied query produces no select at all, so callers must treat None as "return
              // nothing".
              case DeniedSelect => None
              case _ => Some(handleConstraints)
            }
        }
  }

  private def applyAccessValidationHandling(select: Select): QueryPlan = {
    val validation = new AccessValidationHandling(schema, userRoles)
    validation.execute(select)
  }

  private def applyConstraintHandling(select: Select): Select = {
    // Row constraints are skipped when restrictions are off or only rights are being retrieved.
    val constrainedSelect = if (applyResultRestrictions && !securityOptions.retrieveOnlyRights) {
      val resultConstraint = new SecurityConstraintHandling(queryOptions.fromXPath, userRoles, securityOptions, constraintGenerator)
      resultConstraint.execute(select)
    } else select

    // Column handling always runs and decides for itself how to use applyResultRestrictions.
    val hideProtected = new SecurityColumnHandling(schema, queryOptions, userRoles, securityOptions, constraintGenerator, applyResultRestrictions)
    hideProtected.execute(constrainedSelect)
  }
}
