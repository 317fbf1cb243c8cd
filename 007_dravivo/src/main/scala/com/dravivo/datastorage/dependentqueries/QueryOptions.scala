/*
 * Models legacy parameter values as a single value, a collection or a range with optional bounds,
 * and reads a collection of two-element arrays as ranges.
 */
package com.dravivo.datastorage.dependentqueries

sealed trait LegacyParameterValue
object LegacyParameterValue {

  case class Single(obj: Any) extends LegacyParameterValue
  case class Collection(obj: Seq[Any]) extends LegacyParameterValue
  object Collection {
    object AsRange {
      def unapply(arg: LegacyParameterValue): Option[Seq[Range]] = arg match {
        case Collection(seq) => unapply(seq)
        case _ => None
      }
      def unapply(arg: Seq[Any]): Option[Seq[Range]] = arg match {
        // One non-pair element makes the whole match None; null bounds become None, so
        // Seq(Array(1, 5), Array(null, 9)) gives two ranges, the second without a lower bound.
        case Array(start, end) +: t => unapply(t).map(Range(Option(start), Option(end)) +: _)
        case Seq() => Some(Seq())
        case _ => None
      }
    }
  }
  case class Range(from: Option[Any], to: Option[Any]) extends LegacyParameterValue

}
