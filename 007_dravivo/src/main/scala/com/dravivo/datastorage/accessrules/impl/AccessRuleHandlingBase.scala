/*
 * Provides implicit helpers for access-rule handling. Rule methods read the rule's XPath
 * constraint text and pass it, with the target tables, to the injected
 * ConstraintExpressionGenerator, which builds the predicate. Other helpers gather the resolved
 * tables of a From plan and build inheritance info for a table and its direct subtypes. The only
 * shared state is the generator.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.ConstraintExpressionGenerator
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.query.expressions.{ EqualTo, Literal, Predicate }
import com.dravivo.datastorage.query.plans.{ From, Join }
import com.dravivo.datastorage.query.resolved.{ ResolvedObjectType, ResolvedTable }
import com.dravivo.datastorage.query.schema.QuerySchema.AssociationQuerySchema

class AccessRuleHandlingBase(constraintGenerator: ConstraintExpressionGenerator) {

  /**
   * Precondition for all three AccessRuleEx methods: a rule without constraint text throws
   * IllegalArgumentException before the generator is called.
   */
  private def getConstraintText(accessRule: ModelAccessRule): String = {
    accessRule.constraintText.getOrElse(throw new IllegalArgumentException("Access rule does not have an XPath constraint!"))
  }

  // Extension methods that turn the XPath constraint of an access rule into predicates
  implicit class AccessRuleEx(accessRule: ModelAccessRule) {
    def generateConstraint(table: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate = {
      constraintGenerator.getConstraintAsExpr(getConstraintText(accessRule), table, useCorrelatedSubquery)
    }
    def generateSpecializationConstraint(table: ResolvedTable, subTypeTable: ResolvedTable, useCorrelatedSubquery: Boolean): Predicate = {
      constraintGenerator.getSpecializationConstraintAsExpr(getConstraintText(accessRule), table, subTypeTable, useCorrelatedSubquery)
    }

    def generateIncomingAssociationConstraint(table: ResolvedTable, associationSchema: AssociationQuerySchema): Predicate = {
      constraintGenerator.getIncomingAssociationConstraintAsExpr(getConstraintText(accessRule), table, associationSchema)
    }
  }

  implicit class CollectResolvedTables(f: From) {
    /**
     * Get all [[ResolvedTable]] from the relations and joins
     *
     * @return list of [[ResolvedTable]]
     */
    def collectAllResolvedTables: List[ResolvedTable] = {
      val relationTables = f.relations.collect { case t: ResolvedTable => t }
      // Only joins whose target is a ResolvedTable contribute; other targets are skipped without
      // error.
      val joinTables = f.joins.collect { case join: Join if join.target.isInstanceOf[ResolvedTable] => join.target.asInstanceOf[ResolvedTable] }

      // Relation tables come first, then join targets, each in plan order; duplicates are kept.
      relationTables ++ joinTables
    }
  }

  implicit class TableInheritanceInfoGenerator(table: ResolvedTable) {
    /**
     * The root info pairs this table with itself and holds one child per direct subtype; children
     * get Nil, so the tree is one level deep.
     */
    def generateInheritanceInfo(): ResolvedTableInheritanceInfo = {
      // Yields a check on the object type column only when rt is a supertype; otherwise the result is None.
      def subMetaObjectNameConstraint(rt: ResolvedTable, srt: ResolvedTable): Option[EqualTo] = {
        // For example, a supertype with subtype B gives the child a check that the object type
        // equals 'B', and the root a check against its own name.
        Option.when(rt.entityType.isSuperType)(EqualTo(ResolvedObjectType(rt), Literal(srt.entityType.name)))
      }

      // Each direct subtype becomes a new ResolvedTable with this table as parent.
      def subTypes(rt: ResolvedTable): List[ResolvedTableInheritanceInfo] = {
        table.entityType.subTypes
          .map(ResolvedTable(_))
          .map(srt =>
            ResolvedTableInheritanceInfo(
              table,
              srt,
              subMetaObjectNameConstraint(rt, srt),
              Nil))
      }

      ResolvedTableInheritanceInfo(
        table,
        table,
        subMetaObjectNameConstraint(table, table),
        subTypes(table)
      )
    }
  }

}
