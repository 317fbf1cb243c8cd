/*
 * Pairs an association table with the access rules that need a constraint on it.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.associations.AssociationTable

final case class AssociationTableAccessRuleView(at: AssociationTable, accessRulesWithConstraint: List[Model.ModelAccessRule]) extends TableAccessRuleView
