//noinspection TypeAnnotation,ScalaStyle
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.retrieve.query.oql.{AggregateExpr, CaseExpr, DataType, DatePartType, ExtendedFunction, SelectColumn, SelectColumnGroup, SelectorLocation, SubQuery, Value, ValueString, ValueUnknown, WhereClauseItem}
import com.dravivo.datastorage.oqltree.expressions.{Expression => NewExpression}
import com.dravivo.datastorage.oqltree.types.{DataType => NewDataType}
import com.dravivo.datastorage.query.expressions._

import scala.jdk.CollectionConverters._

/**
 * Translates a legacy select-column tree into the new expression tree, relying on the self-typed
 * ConverterHelper for values, where-clause items and nested queries. convert adds an Alias when
 * the column has one and hands off to convertWithoutAlias, which dispatches on the column's
 * runtime subtype to one converter per kind. Because that dispatch and the data-type and date-part
 * mappings are implicit, legacy children passed straight to new expression constructors are
 * converted recursively. Arithmetic groups are first regrouped so multiplicative operators bind
 * tighter, then folded left to right into binary operator nodes. Subtraction signs are carried on
 * operands, so group conversion briefly clears and restores them on the legacy objects it is
 * given.
 */
trait SelectColumnConverter {
  self: ConverterHelper =>

  /**
   * Element text that marks a wildcard; a selector whose elements are just this, or a table
   * followed by this, becomes Star instead of an attribute.
   */
  val StarString = "*"

  /**
   * Declared as Nothing so it can stand as the result of any match branch, whatever type that
   * branch needs.
   */
  private def throwUOE(exceptionMessage: String): Nothing = {
    throw new UnsupportedOperationException(exceptionMessage)
  }

  /**
   * A null alias counts as none, so only aliased columns get the extra Alias node around the
   * converted expression.
   */
  def convert(column: SelectColumn): NewExpression = {
    Option(column.getAlias) match {
      case Some(alias) => Alias(convertWithoutAlias(column), alias)
      case None        => convertWithoutAlias(column)
    }
  }

  /**
   * Implicit so that legacy SelectColumn arguments handed to new expression constructors, as in
   * the aggregate, When and Cast calls below, are converted through this same dispatch. A column
   * of any other subtype ends in a MatchError, and nested columns converted here never get an
   * Alias node.
   */
  private implicit def convertWithoutAlias(column: SelectColumn): NewExpression = {
    column match {
      case aggregateExpr: AggregateExpr               => convertAggregateExpr(aggregateExpr)
      case caseExpr: CaseExpr                         => convertCaseExpr(caseExpr)
      case extendedFunction: ExtendedFunction         => convertExtendedFunction(extendedFunction)
      case selectColumnGroup: SelectColumnGroup       => convertSelectColumnGroup(selectColumnGroup)
      case selectorLocation: SelectorLocation         => convertSelectorLocation(selectorLocation)
      case subQuery: SubQuery                         => convertSubquery(subQuery)
      case value: Value                               => convert(value)
      case whereClauseItem: WhereClauseItem           => convert(whereClauseItem)
    }
  }

  /**
   * The inner legacy query goes through the helper's query conversion, and the result is wrapped
   * as a subquery expression.
   */
  private[fromlegacyquery] def convertSubquery(subQuery: SubQuery): SubqueryExpr = SubqueryExpr(convert(subQuery.getQuery))

  /**
   * The child is converted implicitly and the distinct flag from mustDistinctAggregate is passed
   * on unchanged, so a distinct COUNT over x becomes Count(x, true).
   */
  private[fromlegacyquery] def convertAggregateExpr(aggregateExpr: AggregateExpr) = {
    val child = aggregateExpr.getExpr
    aggregateExpr.getAggregateFunction match {
      case AggregateFunction.AVG => Average(child, aggregateExpr.mustDistinctAggregate())
      case AggregateFunction.COUNT => Count(child, aggregateExpr.mustDistinctAggregate())
      case AggregateFunction.MAX => Max(child, aggregateExpr.mustDistinctAggregate())
      case AggregateFunction.MIN => Min(child, aggregateExpr.mustDistinctAggregate())
      case AggregateFunction.SUM => Sum(child, aggregateExpr.mustDistinctAggregate())
    }
  }

  /**
   * A null switch expression gives None as the CASE operand, and a null else gives no else branch;
   * each when and then expression is converted implicitly, keeping the clause order.
   */
  private[fromlegacyquery] def convertCaseExpr(caseExpr: CaseExpr) = {
    def convertWhenClause(a: CaseExpr.WhenClause): When = When(a.getWhenExpr, a.getThenExpr)
    val option = Option(caseExpr.getSwitchExpr).map(convertWithoutAlias)
    val whens = caseExpr.getWhenClauses.asScala.toList.map(convertWhenClause)
    val elseValue = Option(caseExpr.getElseExpr).map(convertWithoutAlias)
    Case(option, whens, elseValue)
  }

  /**
   * Accepted shapes are column and type, where STRING and DECIMAL get their default new types;
   * column, STRING and a length; column, DECIMAL and a precision; or column, DECIMAL, precision
   * and scale. A length paired with any other type, or any other shape, ends in a MatchError.
   */
  private def convertCast(args: List[Object]): Cast = args match {
    case (column: SelectColumn) :: (t: DataType) :: Nil => Cast(column, t)
    case (column: SelectColumn) :: (t: DataType) :: (length: Integer) :: Nil if t == DataType.STRING => Cast(column, com.dravivo.datastorage.oqltree.types.DataTypes.String(length))
    case (column: SelectColumn) :: (t: DataType) :: (precision: Integer) :: Nil if t == DataType.DECIMAL => Cast(column, com.dravivo.datastorage.oqltree.types.DataTypes.Decimal(precision))
    case (column: SelectColumn) :: (t: DataType) :: (precision: Integer) :: (scale : Integer) :: Nil if t == DataType.DECIMAL => Cast(column, com.dravivo.datastorage.oqltree.types.DataTypes.Decimal(precision, scale))
  }

  /**
   * Chooses the target by function type and argument shape; the same type with or without a
   * trailing TimeZone picks the variant with Some or None zone. Nextvalue is matched by function
   * name for any type, but only after all the typed cases fail.
   */
  private[fromlegacyquery] def convertExtendedFunction(extendedFunction: ExtendedFunction): NewExpression with Serializable {
    def children: Seq[NewExpression]
  } = {
    val args = extendedFunction.iterator().asScala.toList
    (extendedFunction.getFunctionType, extendedFunction.getFunctionName, args) match {
      case (ExtendedFunction.FunctionType.CAST, _, a) =>
        convertCast(a)
      case (ExtendedFunction.FunctionType.DATEPART, _, (t: DatePartType) :: (c: SelectColumn) :: Nil) =>
        DatePart(t, convertWithoutAlias(c), None)
      case (ExtendedFunction.FunctionType.DATEDIFF, _, (t: DatePartType) :: (start: SelectColumn) :: (end: SelectColumn) :: Nil) =>
        DateDiff(t, convertWithoutAlias(start), convertWithoutAlias(end), None)
      case (ExtendedFunction.FunctionType.DATEPART, _, (t: DatePartType) :: (c: SelectColumn) :: (tz: TimeZone) :: Nil) =>
        DatePart(t, convertWithoutAlias(c), Option(tz))
      case (ExtendedFunction.FunctionType.DATEDIFF, _, (t: DatePartType) :: (start: SelectColumn) :: (end: SelectColumn) :: (tz: TimeZone) :: Nil) =>
        DateDiff(t, convertWithoutAlias(start), convertWithoutAlias(end), Option(tz))
      case (ExtendedFunction.FunctionType.ROUND, _, (c: SelectColumn) :: (length: SelectColumn) :: Nil) =>
        Round(convertWithoutAlias(c), convertWithoutAlias(length))
      case (ExtendedFunction.FunctionType.COALESCE, _, cs) =>
        // Every argument is cast to SelectColumn without checking its type, and each is converted
        // in order.
        Coalesce(cs.asInstanceOf[List[SelectColumn]].map(convertWithoutAlias))
      case (ExtendedFunction.FunctionType.LENGTH, _, (c: SelectColumn) :: Nil) =>
        Length(convertWithoutAlias(c))
      case (ExtendedFunction.FunctionType.LEFT, _, (c: SelectColumn) :: (length: SelectColumn) :: Nil) =>
        // LEFT(s, n) becomes a substring starting at position 1 with length n.
        Substring(convertWithoutAlias(c), Literal(1), Some(convertWithoutAlias(length)))
      case (ExtendedFunction.FunctionType.RANGEBEGIN | ExtendedFunction.FunctionType.RANGEEND, _, args) =>
        convertRange(extendedFunction.getFunctionType, args)
      case (_, "nextvalue", (c: SelectorLocation) :: Nil) =>
        AutoNumber(convertWithoutAlias(c))
      // The string's text is wrapped in a new SelectorLocation, so both nextvalue forms yield an
      // AutoNumber over a converted selector.
      case (_, "nextvalue", (name: ValueString) :: Nil) =>
        AutoNumber(convertSelectorLocation(new SelectorLocation(name.getValue)))
    }
  }

  // Multiplicative operators bind stronger than additive ones
  private implicit class SelectColumnOperatorTypePrioritizer(column: SelectColumn) {
    /**
     * For example a column joined by * has priority 1, while one joined by + or with no operator
     * has 0; groupOperatorsByPrecedence only compares these two values.
     */
    def priority: Int = column.getOperatorType match {
      case SelectColumn.OperatorType.MULTIPLICATION => 1
      case SelectColumn.OperatorType.DIVISION => 1
      case SelectColumn.OperatorType.MODULO => 1
      case _ => 0
    }
  }

  /**
   * Accepts exactly one ValueUnknown that names a parameter; the helper's conversion of it is cast
   * to NamedParameter. An unnamed value, more arguments or another type all end in
   * UnsupportedOperationException.
   */
  private def convertRange(functionType: ExtendedFunction.FunctionType, args: List[AnyRef]): RangeFn with Serializable = (functionType, args) match {
    case (ExtendedFunction.FunctionType.RANGEBEGIN, List(vu: ValueUnknown)) if vu.getParameterName != null => RangeBegin(convert(vu).asInstanceOf[NamedParameter])
    case (ExtendedFunction.FunctionType.RANGEEND,   List(vu: ValueUnknown)) if vu.getParameterName != null => RangeEnd(convert(vu).asInstanceOf[NamedParameter])
    case _ => throwUOE("RangeBegin/RangeEnd functions only accept one parameter of range type.")
  }

  /**
   * Each column's operator joins it to the column before, and the head's operator is ignored here.
   * Lists of two or fewer are returned unchanged, which also keeps sliding(2) on the tail from
   * yielding a one-element window the pattern below could not match. Example: a, +b, *c, +d gives
   * a, group(+){b, *c}, +d, later folded as a + (b*c) + d.
   */
  private[fromlegacyquery] def groupOperatorsByPrecedence(list: List[SelectColumn]): List[SelectColumn] = {
    if (list.size <= 2) {
      list
    } else {
      list match {
        case head :: tail =>
          def initItemsWithNextPriority =
            tail.sliding(2).toList.map {
              case List(current, next) => (current, next.priority)
            }
          // The last column has no successor, so it is paired with priority 0, which closes any
          // group still open at the end.
          def itemsWithNextPriority = initItemsWithNextPriority :+ ((list.last, 0))
          var newList = List[SelectColumn]()
          var subgroupOption: Option[SelectColumnGroup] = None
          def handleItems() = {
            itemsWithNextPriority.foreach {
              case (column, nextPriority) =>
                // Only an additive column followed by a multiplicative one opens a group, taking
                // the additive operator; a product right after the head stays flat because the
                // left fold applies it first, as in a, *b, +c giving (a*b)+c.
                if (nextPriority > column.priority) {
                  subgroupOption = Some(new SelectColumnGroup().setOperatorType(column.getOperatorType))
                  // The sign moves onto the group, whose SUBTRACTION makes the enclosing fold
                  // subtract it; clearing the first member's operator stops it being negated a
                  // second time. This changes the caller's column object.
                  if (column.getOperatorType == SelectColumn.OperatorType.SUBTRACTION) {
                    column.setOperatorType(null)
                  }
                }

                subgroupOption match {
                  case Some(group) =>
                    group.add(column)
                    // The product run ends when the next column is additive or the list ends, and
                    // the finished group is emitted in place of its members.
                    if (nextPriority < column.priority) {
                      newList ::= group
                      subgroupOption = None
                    }
                  case None => newList ::= column
                }
            }
            // Items were prepended, so the list is reversed to restore the original order.
            newList.reverse
          }

          head :: handleItems()
      }
    }
  }

  /**
   * An empty group ends in a MatchError, and a single column is converted on its own without an
   * operator node. Operators are applied left to right, so a - b - c becomes (a - b) - c.
   */
  private[fromlegacyquery] def convertSelectColumnGroup(group: SelectColumnGroup): NewExpression = {
    val list = groupOperatorsByPrecedence(group.asScala.toList)
    //noinspection ScalaStyle
    val convertedGroup = list match {
      case head :: Nil => convertWithoutAlias(head)
      case head :: tail => tail.foldLeft(convertWithoutAlias(head)) { (a: NewExpression, b: SelectColumn) =>
        b.getOperatorType match {
          case SelectColumn.OperatorType.ADDITION => Add(a, convertWithoutAlias(b))
          case SelectColumn.OperatorType.SUBTRACTION =>
            // Subtract already supplies the sign, so the operand's SUBTRACTION is cleared while
            // converting it, otherwise a selector or group would come back as UnaryMinus and be
            // negated twice; the operator is then put back on the legacy object.
            val converted = Subtract(a, convertWithoutAlias(b.setOperatorType(null)))
            b.setOperatorType(SelectColumn.OperatorType.SUBTRACTION)
            converted
          case SelectColumn.OperatorType.MULTIPLICATION => Multiply(a, convertWithoutAlias(b))
          case SelectColumn.OperatorType.DIVISION => Divide(a, convertWithoutAlias(b))
          case SelectColumn.OperatorType.MODULO => Remainder(a, convertWithoutAlias(b))

          case SelectColumn.OperatorType.EXPONENTIATION | SelectColumn.OperatorType.BITAND | SelectColumn.OperatorType.BITOR =>
            throwUOE("Conversion of EXPONENTIATION, BITAND and BITOR is not supported.")
        }
      }
    }

    // A group that itself carries SUBTRACTION, such as a leading minus before x*y, is negated as a
    // whole.
    if (group.getOperatorType == SelectColumn.OperatorType.SUBTRACTION) {
      UnaryMinus(convertedGroup)
    }
    else {
      convertedGroup
    }
  }

  private[fromlegacyquery] def convertSelectorLocation(selectorLocation: SelectorLocation) = {
    @inline
    def nameWithCorrectId(): String = {

      @inline
      def isNotNormalizedId(a: String) = ConnectionBusConstants.ID.equalsIgnoreCase(a) && ConnectionBusConstants.ID != a

      // Rewrites only a last element that equals ConnectionBusConstants.ID ignoring case yet
      // differs from it, so the name uses that constant's exact spelling; otherwise the name is
      // kept as it is.
      if (selectorLocation.size > 0 && isNotNormalizedId(selectorLocation.getLastElement)) {
        if (selectorLocation.size > 1) {
          // Rebuilds the path from all elements but the last, joined with slashes, then the
          // character three positions from the end of the full name, then the constant.
          selectorLocation.getElements.init.mkString("/") + selectorLocation.getName.charAt(selectorLocation.getName.length - 3) + ConnectionBusConstants.ID
        } else {
          ConnectionBusConstants.ID
        }
      } else {
        selectorLocation.getName
      }
    }

    @inline
    def convertLocation(): NewExpression with Serializable = selectorLocation.getElements.toList match {
      case StarString :: Nil          => Star()
      case table :: StarString :: Nil => Star(Some(table))
      // Star paths ignore the operator type, so a SUBTRACTION on them is dropped.
      case _ => if (selectorLocation.getOperatorType == SelectColumn.OperatorType.SUBTRACTION) {
                  UnaryMinus(Attr(nameWithCorrectId()))
                } else {
                  Attr(nameWithCorrectId())
                }
    }

    convertLocation()
  }

  /**
   * Implicit so Cast(column, t) in convertCast gets the new type directly; DECIMAL maps to the
   * default decimal and STRING to a string with no length.
   */
  private[fromlegacyquery] implicit def convertDataType(oldType: DataType): NewDataType = {
    import com.dravivo.datastorage.oqltree.types.DataTypes

    oldType match {
      case DataType.BINARY   => DataTypes.Binary
      case DataType.BOOLEAN  => DataTypes.Boolean
      case DataType.DATETIME => DataTypes.DateTime
      case DataType.DECIMAL  => DataTypes.Decimal()
      case DataType.FLOAT    => DataTypes.Float
      case DataType.INTEGER  => DataTypes.Integer
      case DataType.LONG     => DataTypes.Long
      case DataType.STRING   => DataTypes.String(None)
    }
  }

  /**
   * Implicit so DatePart and DateDiff receive the new date-part kind straight from the legacy
   * value; each legacy part maps to the same-named new part.
   */
  private[fromlegacyquery] implicit def convertDatePartType(oldType: DatePartType): com.dravivo.datastorage.query.expressions.DatePartType = {
    oldType match {
      case DatePartType.YEAR        => com.dravivo.datastorage.query.expressions.DatePartType.Year
      case DatePartType.QUARTER     => com.dravivo.datastorage.query.expressions.DatePartType.Quarter
      case DatePartType.MONTH       => com.dravivo.datastorage.query.expressions.DatePartType.Month
      case DatePartType.DAYOFYEAR   => com.dravivo.datastorage.query.expressions.DatePartType.Dayofyear
      case DatePartType.DAY         => com.dravivo.datastorage.query.expressions.DatePartType.Day
      case DatePartType.WEEK        => com.dravivo.datastorage.query.expressions.DatePartType.Week
      case DatePartType.WEEKDAY     => com.dravivo.datastorage.query.expressions.DatePartType.Weekday
      case DatePartType.HOUR        => com.dravivo.datastorage.query.expressions.DatePartType.Hour
      case DatePartType.MINUTE      => com.dravivo.datastorage.query.expressions.DatePartType.Minute
      case DatePartType.SECOND      => com.dravivo.datastorage.query.expressions.DatePartType.Second
      case DatePartType.MILLISECOND => com.dravivo.datastorage.query.expressions.DatePartType.Millisecond
    }
  }
}
