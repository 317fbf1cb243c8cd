/*
 * Lists six OData primitive types as case objects and renders each as its qualified Edm name, such
 * as Int64 to "Edm.Int64", through a cats Show instance.
 */
package com.dravivo.integration.rest.odata.representation

import cats.Show

sealed trait EdmType

object EdmType {
  case object Binary extends EdmType
  case object Boolean extends EdmType
  case object DateTimeOffset extends EdmType
  case object Decimal extends EdmType
  case object Int64 extends EdmType
  case object String extends EdmType

  /**
   * A new case object needs its own branch here, or show throws a MatchError for it.
   */
  implicit val show: Show[EdmType] = Show.show[EdmType] {
    case Binary ⇒ "Edm.Binary"
    case Boolean ⇒ "Edm.Boolean"
    case DateTimeOffset ⇒ "Edm.DateTimeOffset"
    case Decimal ⇒ "Edm.Decimal"
    case Int64 ⇒ "Edm.Int64"
    case String ⇒ "Edm.String"
  }

}
