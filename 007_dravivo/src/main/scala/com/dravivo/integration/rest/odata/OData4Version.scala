package com.dravivo.integration.rest.odata

sealed abstract class OData4Version(val representation: String)

object OData4Version {
  case object Four extends OData4Version("4.0")
  case object FourZeroOne extends OData4Version("4.01")

  /**
   * A version left out of this set is never parsed, and its header silently falls back to Four.
   */
  private val map: Map[String, OData4Version] = Set(Four, FourZeroOne).map(v => v.representation -> v).toMap

  // Falls back to 4.0 when the header is absent or holds an unknown version
  def apply(headerValue: Option[String]): OData4Version = {
    headerValue.flatMap(map.get).getOrElse(Four)
  }
}
