/*
 * Turns a QueryOperations value into a map of OData URI query parameters, spelled for OData 2/3 or
 * for OData 4 depending on the given version. The implicit class picks a QueryParams subclass and
 * calls it with a PrettyPrinter's prettyPrint, which renders filter and orderby expressions. Each
 * clause becomes an optional "$name" -> value pair, and clauses that are absent add nothing to the
 * map. For OData 4, selections on navigation properties are moved into nested expand options,
 * which NestedExpand builds by grouping expand paths by their first segment at each level.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelODataVersion

import scala.annotation.tailrec
import scala.collection.immutable.ListMap

object QueryOperationsUtil {
  implicit class RichQueryOperations(val operations: QueryOperations) extends AnyVal {
    def toUriQueryComponent(oDataVersion: ModelODataVersion): Map[String, String] = {

      val params = oDataVersion match {
        case ModelODataVersion.ODATA2 | ModelODataVersion.ODATA3 =>
          new OData3QueryParams(operations)
        case ModelODataVersion.ODATA4 =>
          new OData4QueryParams(operations)
      }

      val printer = new PrettyPrinter(oDataVersion)
      params(printer.prettyPrint)
    }
  }

  private def param[A](name: String, option: Option[A])(f: A => String): Option[(String, String)] =
    option.map(value => param(name, f(value)))

  private def param(name: String, value: String): (String, String) =
    // The doubled dollar is an escaped literal "$", so param("top", "5") gives "$top" -> "5".
    s"$$$name" -> value

  private abstract class QueryParams(operations: QueryOperations) {
    /**
     * Each Option adds zero or one pair, and every clause uses a distinct key, so no entry
     * overwrites another.
     */
    def apply(prettyPrint: Expression => String): Map[String, String] = {
      (Map.empty[String, String] ++
        select ++
        inlineCount ++
        filter(prettyPrint) ++
        top ++
        skip ++
        orderBy(prettyPrint) ++
        expand)
    }

    protected def select: Option[(String, String)]
    protected def inlineCount: Option[(String, String)]
    protected def expand: Option[(String, String)]

    protected def filter(prettyPrint: Expression => String): Option[(String, String)] = {
      param("filter", operations.filter)(f => prettyPrint(f.expression))
    }

    protected def top: Option[(String, String)] = {
      param("top", operations.top)(t => t.p.toString)
    }

    protected def skip: Option[(String, String)] = {
      param("skip", operations.skip)(s => s.p.toString)
    }

    protected def orderBy(prettyPrint: Expression => String): Option[(String, String)] = {
      param("orderby", operations.orderBy) { o =>
        val items = o.orderByItems.map {
          case OrderByItem(expression, ascending) =>
            // For example, an ascending item printed as Name becomes "Name asc", and items are
            // joined with commas.
            s"${prettyPrint(expression)} ${if (ascending) "asc" else "desc"}"
        }
        items.mkString(",")
      }
    }
  }

  private class OData3QueryParams(operations: QueryOperations) extends QueryParams(operations) {
    protected override def select: Option[(String, String)] = {
      param("select", operations.select) { s =>
        val items = s.selectClause.map(selectItemAsString(_))
        items.mkString(",")
      }
    }

    protected override def inlineCount: Option[(String, String)] = {
      operations.inlineCount.collect {
        // A count of false, or no count at all, adds no parameter.
        case InlineCount(true) => param("inlinecount", "allpages")
      }
    }

    protected override def expand: Option[(String, String)] = {
      param("expand", operations.expand) { e =>
        // Each expand path is written with slashes, so the path Orders then Items becomes
        // "Orders/Items".
        val properties = e.items.map(_.path.propertyPath.map(_.value))
        val elements = properties.map(_.mkString("/"))
        elements.mkString(",")
      }
    }

    @tailrec
    private def selectItemAsString(selectItem: SelectItem, result: Seq[String] = Vector.empty): String = {
      selectItem match {
        case Property(value) =>
          (result :+ value).mkString("/")
        case NavigationPropertySelectItem(Property(value), None) =>
          (result :+ value).mkString("/")
        case NavigationPropertySelectItem(Property(value), Some(item)) =>
          selectItemAsString(item, result :+ value)
      }
    }
  }

  private class OData4QueryParams(operations: QueryOperations) extends QueryParams(operations) {
    protected override def select: Option[(String, String)] = {
      param("select", operations.select) { s =>
        // Only plain properties stay at the top level, and navigation items are dropped here.
        val items = s.selectClause.collect {
          case Property(value) => value
        }
        // Selections on navigation properties are written inside expand, see below.
        items.mkString(",")
      }
    }

    protected override def inlineCount: Option[(String, String)] = {
      operations.inlineCount.collect {
        // OData 4 writes "$count" -> "true" where OData 2/3 writes "$inlinecount" -> "allpages".
        case InlineCount(true) => param("count", "true")
      }
    }

    protected override def expand: Option[(String, String)] = {
      param("expand", operations.expand) { e =>
        val properties = e.items.map(_.path.propertyPath.map(_.value))
        // The whole select is passed in so that navigation selections end up inside the matching
        // expand entry.
        val elements = NestedExpand(properties, operations.select)
        elements.mkString(",")
      }
    }
  }

  private case class NestedExpand(property: String, select: Option[Select], expand: Seq[NestedExpand]) {
    override def toString(): String = {
      // Only plain properties are written here, because deeper navigation selections are carried
      // by the nested expand entries.
      val selectString = select.map { s => s"$$select=" + s.selectClause.collect { case Property(value) => value }.mkString(",") }
      val expandString = if (expand.nonEmpty) Some(s"$$expand=${expand.mkString(",")}") else None
      val brackets = (selectString, expandString) match {
        case (None, None) =>
          None
        case (Some(s), None) =>
          Some(s)
        case (None, Some(e)) =>
          Some(e)
        case (Some(s), Some(e)) =>
          // When both options are present they are joined with ";", giving for example
          // "Orders($select=Id;$expand=Items)".
          Some(s"$s;$e")
      }
      // An entry with no options is written as just the property name, with no parentheses.
      property ++ brackets.map(b => s"($b)").getOrElse("")
    }
  }

  private object NestedExpand {
    def apply(properties: Seq[Seq[String]], select: Option[Select]): Seq[NestedExpand] = {
      // Groups the property paths by their first segment, keeping the order of appearance
      val groupedByProperty = properties.foldLeft(ListMap.empty[String, Seq[Seq[String]]]) {
        // Empty paths are skipped, which also stops the recursion once every path has run out of
        // segments.
        case (result, Nil) =>
          result
        // For example, the paths [Orders, Items], [Orders] and [Customer] group into Orders ->
        // [[Items], []] and Customer -> [[]], in that order.
        case (result, property +: tail) =>
          val existing = result.getOrElse(property, Vector.empty)
          result + (property -> (existing :+ tail))
      }

      groupedByProperty.view.map {
        case (property, nestedProperties) =>
          val selectItems = select.map(_.selectClause.collect {
            // A navigation selection on this property with no child selects the property itself
            // inside this expand.
            case NavigationPropertySelectItem(p @ Property(value), None) if property == value =>
              p
            // A child item that is a Property goes into this level's $select, and a child that is
            // a navigation item is passed down to the nested level.
            case NavigationPropertySelectItem(Property(value), Some(item)) if property == value =>
              item
          })
          val propertySelect = selectItems.flatMap { s =>
            val items = s.collect {
              case p: Property => p
            }
            // Returns None instead of an empty Select, so no "$select=" with an empty value is
            // written.
            Option.when(items.nonEmpty) {
              Select(items)
            }
          }
          val nestedSelect = selectItems.flatMap { s =>
            val items = s.collect {
              case p: NavigationPropertySelectItem => p
            }
            Option.when(items.nonEmpty) {
              Select(items)
            }
          }
          // Every nested call gets paths that are one segment shorter, so the recursion always
          // ends.
          NestedExpand(property, propertySelect, NestedExpand(nestedProperties, nestedSelect))
      }.toSeq
    }
  }
}
