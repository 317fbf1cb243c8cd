/*
 * Parses OData version 3 query options on top of the shared ODataQueryParser grammar: inline-count
 * flags, substringof calls, typed numeric literals and $expand navigation paths.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.BinaryOperations.Substring
import com.dravivo.integration.model.odata.Expand.{Item, Path}
import com.dravivo.integration.model.odata.{BinaryExp, Expand, InlineCount, Number}

object ODataV3QueryParser  extends ODataQueryParser {

  lazy val inlineCount: PackratParser[InlineCount] = "$inlinecount=allpages" ^^^ InlineCount(true) | "$inlinecount=none" ^^^ InlineCount(false)

  /**
   * The first argument is the part, so substringof('a', Name) builds BinaryExp(Substring, 'a',
   * Name).
   */
  lazy val substring: PackratParser[BinaryExp] = (("substringof(" ~> predicate <~ ",") ~ predicate <~ ")") ^^ {
    case part ~ whole => BinaryExp(Substring, part, whole)
  }

  /**
   * Order matters: "5L" becomes Long, "5" Integer, while "5.0" or "5d" fail intLit's lookahead and
   * fall through to doubleLit as Decimal.
   */
  lazy val numeric: PackratParser[Number] = (longBigLit | intLit | doubleLit)

  lazy val doubleLit: PackratParser[Number] = (decimalNumber <~ opt("M" | "m" | "F" | "f" | "D" | "d") ^^ (s => Number(s, DataTypes.Decimal())))

  lazy val intLit: PackratParser[Number] = (wholeNumber <~ not ("." | "M" | "m" | "F" | "f" | "D" | "d") ^^ (s => Number(s,DataTypes.Integer)))

  lazy val longBigLit: PackratParser[Number] = (wholeNumber <~ ("L" | "l") ^^ (s => Number(s, DataTypes.Long)))

  lazy val expand: PackratParser[Expand] = "$expand=" ~> repsep(expandItem, ",") ^^ (l => new Expand(l))

  /**
   * A slash-separated item such as "a/b" yields Item(Path(List(a, b))).
   */
  lazy val expandItem: PackratParser[Item] = repsep(idn, "/") ^^ Path ^^ (p => Item(p))
}
