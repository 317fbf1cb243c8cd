/*
 * A case expression that carries one or more model access rules.
 */
package com.dravivo.connectionbus.retrieve.query.mapping

import com.dravivo.connectionbus.retrieve.query.oql._

import com.dravivo.datastorage.model.Model.ModelAccessRule

class ObjectAccessCaseExpr(val accessRules: Seq[ModelAccessRule]) extends CaseExpr {
  def this(accessRule: ModelAccessRule) {
    this(Seq(accessRule))
  }
}
