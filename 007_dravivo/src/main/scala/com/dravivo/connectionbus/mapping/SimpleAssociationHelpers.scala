/*
 * Decides whether an association is simple, meaning it is named System.owner or System.changedBy.
 * Every overload reduces to the String check.
 */
package com.dravivo.connectionbus.mapping

import com.dravivo.datastorage.model.Model
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation

trait SimpleAssociationHelpers {

  protected[mapping] def isSimpleAssociation(associationType: Model.ModelAssociationType): Boolean =
    isSimpleAssociation(associationType.name)

  /**
   * IMetaAssociation types from two different packages each get an overload, and both compare
   * getName.
   */
  protected[mapping] def isSimpleAssociation(metaAssociation: IMetaAssociation): Boolean =
    isSimpleAssociation(metaAssociation.getName)

  protected[mapping] def isSimpleAssociation(metaAssociation: com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation): Boolean =
    isSimpleAssociation(metaAssociation.getName)

  protected[mapping] def isSimpleAssociation(associationName: String): Boolean =
    associationName == "System.owner" || associationName == "System.changedBy"
}
