/*
 * Turns expression nodes from the oql tree into the legacy query's select-column objects. The
 * convert method dispatches on the node's runtime class to a per-kind method. Each per-kind method
 * calls convert again on its child expressions, so a whole tree becomes a nested legacy structure.
 * Function-like nodes are built through createExtendedFunction, and literals through
 * convertDataType and createValue. Node kinds without a matching case reach ???, which throws
 * NotImplementedError.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import java.math
import java.util.Date

import scala.collection.JavaConverters._

import com.dravivo.datastorage.query
import com.dravivo.datastorage.{accessrules, oqltree, oqltreemodelenricher}
import com.dravivo.languages.expressions.AggregateFunction

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.retrieve.query.mapping
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType._
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn.OperatorType._

/**
 * The self-type means this trait can only be mixed into a ConverterHelper, which supplies the
 * domainModelUtil used by convertAccessRuleCase.
 */
trait OqlTreeExprConverter {
  this: ConverterHelper =>

  import oqltree.types.{DataType => DT, DataTypes}
  import oqltree.expressions._
  import query.{expressions => e}
  import com.dravivo.connectionbus.retrieve.query.{oql => o}

  private implicit def convertPredicate(predicate: e.Predicate): o.WhereClauseItem = convert(predicate)

  /**
   * Because this method is implicit, any Expression can stand where a SelectColumn is expected,
   * including inside the per-kind methods below. Cases are tried from top to bottom, so the first
   * one whose type matches wins.
   */
  implicit def convert(expr: Expression): o.SelectColumn = expr match {
    // oql tree expressions to legacy query columns
    case expr: accessrules.AccessRuleCase         => convertAccessRuleCase(expr)
    case expr: e.AggregateExpr                    => convertAggregateExpr(expr)
    case expr: e.Alias                            => convertAlias(expr)
    case expr: e.AutoNumber                       => convertAutoNumber(expr)
    case expr: e.BinaryArithmetic                 => convertBinaryArithmetic(expr)
    case expr: e.Case                             => convertCase(expr)
    case expr: e.Cast                             => convertCast(expr)
    case expr: e.Coalesce                         => convertCoalesce(expr)
    case expr: e.DateDiff                         => convertDateDiff(expr)
    case expr: e.DatePart                         => convertDatePart(expr)
    case expr: e.Length                           => convertLength(expr)
    case expr: e.Literal                          => convertLiteral(expr)
    case expr: e.Predicate                        => convertPredicate(expr)
    case expr: oqltreemodelenricher.ResolvedAttribute  => convertResolvedAttribute(expr)
    case expr: oqltreemodelenricher.ResolvedStar       => convertResolvedStar(expr)
    case expr: e.Round                            => convertRound(expr)
    // Only a substring that starts at the literal position 1 can become LEFT. For example,
    // Substring(child, Literal(1), Some(3)) becomes LEFT(child, 3), while any other start position
    // falls through to ???.
    case expr: e.Substring if expr.startPosition == e.Literal(1) => convertSubstring(expr)

    // unsupported cases
    case _ => ???
  }

  /**
   * Finds the persistable meta object named by the rule's parent, then picks the access entry
   * whose id equals the rule id. It fills an ObjectAccessCaseExpr with the wrapped case's switch,
   * whens and else. If no entry matches, it throws ConnectionBusRuntimeException.
   */
  private[tolegacyquery] def convertAccessRuleCase(accessRuleCase: accessrules.AccessRuleCase): o.SelectColumn = {
    val accessRule = accessRuleCase.accessRule
      val metaObject =  domainModelUtil.getPersistableMetaObject(accessRule.parent.name)
      val metaObjectAccess = metaObject.getMetaObjectAccesses.asScala.find(_.getId == accessRule.id)
      metaObjectAccess match {
        case Some(a) => fillCaseExprFields(accessRuleCase.caseExpr,new mapping.ObjectAccessCaseExpr(a))
        case None =>
          throw new ConnectionBusRuntimeException(s"Meta object access is not found for $accessRuleCase")
      }
  }

  /**
   * The cast throws ClassCastException for anything other than a ResolvedAttribute, so callers
   * must pass an attribute node.
   */
  private def newSelectorLocation(expr: Expression) =
    new o.SelectorLocation(expr.asInstanceOf[oqltreemodelenricher.ResolvedAttribute].name)

  private def createAggregateExpr(aggrFunc: AggregateFunction, expr: Expression) =
    new o.AggregateExpr(aggrFunc, convert(expr))

  /**
   * The operator is set on the right operand inside the group. For example, Add(a, b) becomes a
   * group holding [a, b with ADDITION].
   */
  private def createBinaryArithmetic(leftExpr: Expression, rightExpr: Expression, opType: o.SelectColumn.OperatorType) =
    new o.SelectColumnGroup().add(convert(leftExpr)).add(convert(rightExpr).setOperatorType(opType))

  /**
   * The function is curried so callers fix the function type first. The items keep their order.
   * Expression items are converted recursively, and any other item, such as a data type, a date
   * part type or a boxed Integer, is added as it is.
   */
  private def createExtendedFunction(funcType: o.ExtendedFunction.FunctionType)(items: Seq[Any]) = {
    val extFunc = new o.ExtendedFunction(funcType)
    items.foreach { 
      case item: Expression => extFunc.addItem(convert(item))
      case item => extFunc.addItem(item)
    } 
    extFunc
  }

  /**
   * A null data type, which comes from DataTypes.Nothing, yields ValueNull. LONG is wrapped in
   * ValueInt as well. Each value is cast to the JVM type matching its data type, so a mismatched
   * literal fails at the cast.
   */
  private def createValue(dataType: o.DataType, value: Any): o.Value = Option(dataType).map {
    case o.DataType.BOOLEAN  => o.ValueBoolean.getInstance(value.asInstanceOf[Boolean])
    case o.DataType.DATETIME => new o.ValueDate(value.asInstanceOf[Date])
    case o.DataType.DECIMAL  => new o.ValueDecimal(value.asInstanceOf[math.BigDecimal])
    case o.DataType.FLOAT    => new o.ValueFloat(value.asInstanceOf[Double])
    case o.DataType.INTEGER  => new o.ValueInt(value.asInstanceOf[Int])
    case o.DataType.LONG     => new o.ValueInt(value.asInstanceOf[Long])
    case o.DataType.STRING   => new o.ValueString(value.asInstanceOf[String])
  }.getOrElse(o.ValueNull.getInstance())

  /**
   * Only these five aggregate kinds are handled, and any other AggregateExpr subtype throws a
   * MatchError.
   */
  private[tolegacyquery] def convertAggregateExpr(expr: e.AggregateExpr) = expr match {
    case e.Average(child)           => createAggregateExpr(AggregateFunction.AVG, child)
    case e.Count(child)             => createAggregateExpr(AggregateFunction.COUNT, child)
    case e.Max(child)               => createAggregateExpr(AggregateFunction.MAX, child)
    case e.Min(child)               => createAggregateExpr(AggregateFunction.MIN, child)
    case e.Sum(child)               => createAggregateExpr(AggregateFunction.SUM, child)
  }

  /**
   * The alias is set on the column converted from the child, not on a new wrapper.
   */
  private[tolegacyquery] def convertAlias(alias: e.Alias) =
    convert(alias.child).setAlias(alias.name)

  /**
   * The child must be a resolved attribute, because newSelectorLocation casts it.
   */
  private[tolegacyquery] def convertAutoNumber(autoNumber: e.AutoNumber) =
    new o.ExtendedFunction("nextvalue").addItem(newSelectorLocation(autoNumber.child))

  private[tolegacyquery] def convertBinaryArithmetic(expr: e.BinaryArithmetic) = expr match {
    case e.Add(leftExpr, rightExpr)       => createBinaryArithmetic(leftExpr, rightExpr, ADDITION)
    case e.Subtract(leftExpr, rightExpr)  => createBinaryArithmetic(leftExpr, rightExpr, SUBTRACTION)
    case e.Multiply(leftExpr, rightExpr)  => createBinaryArithmetic(leftExpr, rightExpr, MULTIPLICATION)
    case e.Divide(leftExpr, rightExpr)    => createBinaryArithmetic(leftExpr, rightExpr, DIVISION)
    case e.Remainder(leftExpr, rightExpr) => createBinaryArithmetic(leftExpr, rightExpr, MODULO)
  }

  /**
   * Precision, scale and string length are dropped here, so convertCast reads them back from the
   * original type. Nothing maps to null, which createValue turns into ValueNull.
   */
  private def convertDataType(dataType: DT) = dataType match {
    case DataTypes.Boolean        => o.DataType.BOOLEAN
    case DataTypes.DateTime       => o.DataType.DATETIME
    case DataTypes.Decimal(_, _)  => o.DataType.DECIMAL
    case DataTypes.Float          => o.DataType.FLOAT
    case DataTypes.Integer        => o.DataType.INTEGER
    case DataTypes.Long           => o.DataType.LONG
    case DataTypes.String(_)      => o.DataType.STRING
    case DataTypes.Nothing        => null // scalastyle:off null
    case _                        => ???
  }

  private def convertDatePartType(datePartType: e.DatePartType) = datePartType match {
     case e.DatePartType.Year        => o.DatePartType.YEAR
     case e.DatePartType.Quarter     => o.DatePartType.QUARTER
     case e.DatePartType.Month       => o.DatePartType.MONTH
     case e.DatePartType.Dayofyear   => o.DatePartType.DAYOFYEAR
     case e.DatePartType.Day         => o.DatePartType.DAY
     case e.DatePartType.Week        => o.DatePartType.WEEK
     case e.DatePartType.Weekday     => o.DatePartType.WEEKDAY
     case e.DatePartType.Hour        => o.DatePartType.HOUR
     case e.DatePartType.Minute      => o.DatePartType.MINUTE
     case e.DatePartType.Second      => o.DatePartType.SECOND
     case e.DatePartType.Millisecond => o.DatePartType.MILLISECOND
  }

  private[tolegacyquery] def convertCase(expr: e.Case) = 
    fillCaseExprFields(expr,new o.CaseExpr())

  /**
   * The by-name parameter is evaluated once, into caseExpr, so every later call fills the same
   * instance. A missing switch or else becomes null, and the when/then pairs are added in their
   * source order.
   */
  private def fillCaseExprFields(expr: e.Case, generateCaseExpr : => o.CaseExpr) = {
    val caseExpr = generateCaseExpr
    caseExpr
      .setSwitchExpr(expr.switch.map(convert).orNull)
      .setElseExpr(expr.elseValue.map(convert).orNull)
    expr.whens.foreach(w => caseExpr.addWhen(convert(w.when), convert(w.then)))
    caseExpr
  }

  /**
   * Decimal(10, 2) becomes CAST(child, DECIMAL, 10, 2). A string type with length 20 becomes
   * CAST(child, STRING, 20), and without a length only the child and the type are passed. A null
   * type from Nothing takes the last branch.
   */
  private[tolegacyquery] def convertCast(expr: e.Cast) = {
    val dt = expr.dataType
    val dataType = convertDataType(dt)
    dataType match {
      case o.DataType.DECIMAL => 
        val decimal = dt.asInstanceOf[DataTypes.Decimal]
        createExtendedFunction(CAST)(Seq(expr.child, dataType, decimal.precision: Integer, decimal.scale: Integer))
      case o.DataType.STRING => 
        val length = dt.asInstanceOf[DataTypes.String].length
        createExtendedFunction(CAST)(Seq(expr.child, dataType) ++ (if (length.isDefined) Seq(length.get: Integer) else Nil))
      case _ => createExtendedFunction(CAST)(Seq(expr.child, dataType)) 
    }
  }

  private[tolegacyquery] def convertCoalesce(expr: e.Coalesce) = 
    createExtendedFunction(COALESCE)(expr.childs)

  /**
   * The date part type comes before the expression in the argument list.
   */
  private[tolegacyquery] def convertDatePart(expr: e.DatePart) = {
    val datePartType = convertDatePartType(expr.datePartType)
    createExtendedFunction(DATEPART)(Seq(datePartType, expr.child))
  }

  /**
   * The arguments are ordered as the part type, then the start, then the end.
   */
  private[tolegacyquery] def convertDateDiff(expr: e.DateDiff) = {
    val datePartType = convertDatePartType(expr.datePartType)
    createExtendedFunction(DATEDIFF)(Seq(datePartType, expr.start, expr.end))
  }

  private[tolegacyquery] def convertLiteral(expr: e.Literal) = {
    val dataType = convertDataType(expr.dataType)
    createValue(dataType, expr.value)
  }

  private[tolegacyquery] def convertLength(expr: e.Length) = {
    createExtendedFunction(LENGTH)(Seq(expr.child))
  }

  private[tolegacyquery] def convertResolvedAttribute(expr: oqltreemodelenricher.ResolvedAttribute) = 
    new o.SelectorLocation(expr.name)

  private[tolegacyquery] def convertResolvedStar(expr: oqltreemodelenricher.ResolvedStar) = {
    val name = expr.resolvedTables.toSeq match {
      case Seq(a) => a.alias.getOrElse(a.name) + "/*"
      case _      => "*"
    }
    new o.SelectorLocation(name)
  }

  /**
   * The length argument is left out when it is absent, giving LEFT(child).
   */
  private[tolegacyquery] def convertSubstring(expr: e.Substring) = {
    val child: Seq[AnyRef] = if (expr.length.isDefined) Seq(expr.child, expr.length.get) else Seq(expr.child)
    createExtendedFunction(LEFT)(child)
  }

  /**
   * The children are passed in their existing order, and each Expression among them is converted.
   */
  private[tolegacyquery] def convertRound(expr: e.Round) =
    createExtendedFunction(ROUND)(expr.children)
}
