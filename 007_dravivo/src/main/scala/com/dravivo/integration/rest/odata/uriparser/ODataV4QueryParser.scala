/*
 * Parses OData V4 query options with packrat combinators: `$count` as a boolean, `contains()` as a
 * substring test, numbers typed as Long or Decimal, and `$expand` with nested select or expand
 * options in parentheses.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.odata.Expand.{ NestedExpand, NestedSelect, Path }
import com.dravivo.integration.model.odata.{ BinaryExp, BooleanLiteral, Expand, InlineCount, Number }

/**
 * V4 specific parsing rules
 */
object ODataV4QueryParser extends ODataQueryParser {

  lazy val inlineCount: PackratParser[InlineCount] = "$count=" ~> booleanLit ^^ { x => InlineCount(x.value) }

  lazy val substring: PackratParser[BinaryExp] =
    ("contains(" ~> predicate <~ ",") ~ predicate <~ ")" ^^ { case whole ~ part => BinaryExp(Substring, part, whole) }

  /**
   * `longLit` refuses a trailing ".", so "3.5" falls through to `doubleLit`.
   */
  lazy val numeric: PackratParser[Number] = longLit | doubleLit

  lazy val doubleLit: PackratParser[Number] = decimalNumber ^^ { x => Number(x, DataTypes.Decimal()) }

  lazy val longLit: PackratParser[Number] = wholeNumber <~ not(".") ^^ { x => Number(x, DataTypes.Long) }

  /**
   * This rejects zero and leading zeros, so "0" and "07" fail.
   */
  lazy val naturalNumberLiteral: PackratParser[Number] = "[1-9]\\d*".r <~ not(".") ^^ { x => Number(x, DataTypes.Long) }

  lazy val expand: PackratParser[Expand] = "$expand=" ~> repsep(expandItem, ",") ^^ { x => Expand(x) }

  private def expandPath: PackratParser[Path] = repsep(idn, "/") ^^ Path

  private def expandItem: PackratParser[Expand.Item] = expandPath ~ opt(expandOptionList) ^^ {
    // With no parentheses, `options` is None and the item has an empty option list.
    case path ~ options => Expand.Item(path, options.toList.flatten)
  }

  /**
   * A nested `expand` still needs its own "$expand=" prefix, and it recurses through `expandItem`.
   */
  private def expandOptionList =
    "(" ~> repsep(select ^^ NestedSelect | expand ^^ NestedExpand, ";") <~ ")"

}
