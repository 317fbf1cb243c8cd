/*
 * Builds a tree of OData expand clauses from property paths, merging paths that share a leading
 * segment.
 */
package com.dravivo.integration.data.odata

import scala.collection.immutable.ListMap

case class NestedExpand(property: String, expand: Seq[NestedExpand]) {

  override def toString: String = expand match {
    case Nil => property
    // The doubled dollar yields a literal $, so a with children b and c renders as a($expand=b,c).
    case _   => s"${property}($$expand=${expand.map(_.toString).mkString(",")})"
  }
}

object NestedExpand {
  def apply(props: Seq[Seq[String]]): Seq[NestedExpand] = {
    // Group the property paths by their first segment, keeping first-seen order
    val grouped = props.
      foldLeft[ListMap[String, Seq[Seq[String]]]](ListMap.empty) {
        // Empty paths are skipped, so Seq("d") leaves d with no children.
        case (result, Nil) => result
        case (result, property +: tail) =>
          val existing = result.getOrElse(property, Vector.empty)
          result + (property -> (existing :+ tail))
      }

    grouped.view.map {
      // Recursion on the tails stops once every tail is empty.
      case (property, group) => NestedExpand(property, apply(group))
    }.toSeq
  }
}
