/*
 * Describes one resolved table in an inheritance chain relative to the main query table. It holds
 * an optional equality constraint linking the two, and splits the access rules by whether they
 * carry a constraint. Nested views for subtypes build a tree.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.expressions.EqualTo
import com.dravivo.datastorage.query.resolved.ResolvedTable

final case class TableInheritanceAccessRuleView(mainQueryTable: ResolvedTable,
                                                resolvedTable: ResolvedTable,
                                                constraint: Option[EqualTo],
                                                accessRulesWithoutConstraint: List[Model.ModelAccessRule],
                                                accessRulesWithConstraint: List[Model.ModelAccessRule],
                                                subTypeConstraints: List[TableInheritanceAccessRuleView]) extends TableAccessRuleView
