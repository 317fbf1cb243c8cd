/*
 * Wraps an AssociationTable as a TableInheritanceInfo, passing itself as the type parameter.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.query.associations.AssociationTable

final case class AssociationTableInfo(
  associationTable: AssociationTable
) extends TableInheritanceInfo[AssociationTableInfo]
