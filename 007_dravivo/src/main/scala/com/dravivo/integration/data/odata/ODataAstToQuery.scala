/*
 * Turns a parsed OData query model into a URL query string. Each clause that is present becomes a
 * "$name=value" pair, and the pairs are joined with "&" in a fixed order: select, inlinecount,
 * filter, top, skip, orderby, expand. Filter and orderby expressions are rendered through
 * toODataResult and URL-encoded.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.odata.ToODataImpl._
import com.dravivo.integration.data.odata.ToODataResult._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.util.StringUtil._

import scala.annotation.tailrec

object ODataAstToQuery {
  def apply(expression: QueryOperations): Option[String] = {
    Seq(
      expression.select.map(toQuery),
      expression.inlineCount.map(toQuery),
      expression.filter.map(toQuery),
      expression.top.map(toQuery),
      expression.skip.map(toQuery),
      expression.orderBy.map(toQuery),
      expression.expand.map(toQuery)
    ).flatten.mkString("&").toOption
  }

  private def toQuery(select: Select) = {
    s"$$select=${selectItemsAsString(select.selectClause)}"
  }

  private def toQuery(filter: Filter): String = {
    filter match {
      case Filter(ODataExpression(exp)) => s"$$filter=${exp.toEncodedUrl}"
    }
  }

  private def toQuery(top: Top): String = {
    s"$$top=${top.p}"
  }

  private def toQuery(skip: Skip): String = {
    s"$$skip=${skip.p}"
  }

  private def toQuery(count: InlineCount): String = {
    // The count value is not read; the clause is always rendered as allpages.
    s"$$inlinecount=allpages"
  }

  private def toQuery(orderByList: OrderByList): String = {
    s"$$orderby=${orderByItemsAsString(orderByList.orderByItems)}"
  }

  private def toQuery(expandList: ExpandList): String = {
    s"$$expand=${expandItemsAsString(expandList.expandItems)}"
  }

  /**
   * This extractor lets patterns match an Expression and bind its rendered string from
   * toODataResult.
   */
  private object ODataExpression {
    def unapply(expression: Expression): Option[String] = {
      expression.toODataResult
    }
  }

  private def selectItemsAsString(seq: Seq[SelectItem]): String = {
    seq.map(selectItemAsString(_)).mkString(",")
  }

  @tailrec
  private def selectItemAsString(selectItem: SelectItem, result: Vector[String] = Vector()): String = {
    selectItem match {
      case p: Property => (result :+ p.value).mkString("/")
      case NavigationPropertySelectItem(Property(value), None) => (result :+ value).mkString("/")
      case NavigationPropertySelectItem(Property(value), Some(next)) => selectItemAsString(next, result :+ value)
    }
  }

  private def orderByItemsAsString(seq: Seq[OrderByItem]): String = {
    // Using collect drops any item whose expression renders to None. The whole "value asc" text,
    // space included, is encoded as one piece.
    seq.collect {
      case item @ OrderByItem(ODataExpression(value), _) => {
        s"$value ${if(item.ascending) "asc" else "desc"}".toEncodedUrl
      }
    }
    .mkString(",")
  }

  private def expandItemsAsString(seq: Seq[ExpandItem]): String = {
    // Path segments are joined with "/" and items with ",". For example, paths [a,b] and [c] give
    // "a/b,c".
    seq.map(_.propertyPath.map(_.value).mkString("/")).mkString(",")
  }

}
