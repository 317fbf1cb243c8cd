/*
 * Turns each expression of the query tree into a legacy select column through one recursive match
 * whose cases call convert again on their children, so nested arithmetic, functions and case
 * expressions become nested columns. Table and column names go through the mapper's database name
 * mapper, and resolved attributes are built by its location mapper with a primitive type read from
 * the model. Sub queries and predicates in expression position are handed to the conversions of
 * the other traits, which the self type makes available. An expression that no case matches throws
 * a ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import java.util.{Date, TimeZone}

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn.OperatorType
import com.dravivo.connectionbus.retrieve.query.{oql => o}
import com.dravivo.datastorage.model.Model.{ModelAttributeType, ModelMemberType}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.accessrules.ConditionalAccessRule
import com.dravivo.datastorage.query.associations.AssociationColumn
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedStar}

import scala.jdk.CollectionConverters._

/**
 * Converts the expressions of the query tree into legacy select columns. Attributes become
 * selector locations on the mapped table and column names.
 */
trait OqlTreeExprConverter {
  this: ConverterHelper with OqlTreeConverter =>

  /**
   * Case order matters: the specific expression classes come before the general Predicate case,
   * and of the two AutoNumber cases the guarded one is tried first. Alias converts its child and
   * then puts the name on the resulting column.
   */
  def convert(expr: Expression): o.SelectColumn = expr match {
    case e: ResolvedAttribute => convertResolvedAttribute(e)
    case e: AssociationColumn =>
      new o.SelectorLocation(mapper.databaseNameMapper.getColumnName(e.table.name, e.name, e.table.alias))
    case e: ResolvedStar => convertResolvedStar(e)
    case Attr(name) => new o.SelectorLocation(name)
    case Star(table) => new o.SelectorLocation(table.map(_ + "/*").getOrElse("*"))
    case e: AliasReference => new o.SelectorLocation(e.aliasName)
    case Alias(child, name) => convert(child).setAlias(name)
    case e: Literal => createValue(e.value)
    // Parameters become unknown values: an anonymous one carries only its value, a resolved named
    // one its name and its value, and an unresolved one only its name.
    case AnonymousParameter(value) => o.ValueUnknown.getInstanceWithValue(value)
    case ResolvedNamedParameter(name, value) => new o.ValueUnknown(name).setParameterValue(value)
    case UnresolvedNamedParameter(name) => new o.ValueUnknown(name)
    case Token(value) => new o.ValueString(value)
    case e: AggregateExpr => convertAggregateExpr(e)
    case e: BinaryArithmetic => convertBinaryArithmetic(e)
    case UnaryMinus(child) => negate(convert(child))
    case e: Case => fillCaseExpr(e, new o.CaseExpr())
    case e: ConditionalAccessRule => fillCaseExpr(e.ruleCase, new ObjectAccessCaseExpr(e.rule))
    case Cast(child, dataType) => convertCast(child, dataType)
    case Coalesce(childs) => createFunction(FunctionType.COALESCE, childs)
    case DatePart(datePartType, child, timeZone) =>
      createFunction(FunctionType.DATEPART, Seq(convertDatePartType(datePartType), child) ++ timeZone.toSeq)
    case DateDiff(datePartType, start, end, timeZone) =>
      createFunction(FunctionType.DATEDIFF, Seq(convertDatePartType(datePartType), start, end) ++ timeZone.toSeq)
    case Length(child) => createFunction(FunctionType.LENGTH, Seq(child))
    case Round(child, length) => createFunction(FunctionType.ROUND, Seq(child, length))
    case Upper(child) => createFunction(FunctionType.UPPER, Seq(child))
    case Lower(child) => createFunction(FunctionType.LOWER, Seq(child))
    case Replace(child, search, replacement) => createFunction(FunctionType.REPLACE, Seq(child, search, replacement))
    // Only a substring from the first character can be written as LEFT.
    case Substring(child, Literal(1), length) => createFunction(FunctionType.LEFT, child +: length.toSeq)
    // This repeats the case for a Long literal 1, so 1 and 1L both give LEFT(child, length), with
    // the length left out when it is absent; a Substring from any other start matches neither
    // case.
    case Substring(child, Literal(1L), length) => createFunction(FunctionType.LEFT, child +: length.toSeq)
    // The next value of an auto number comes from the sequence of its attribute: the renderers take the sequence's name.
    case AutoNumber(attr: ResolvedAttribute) if mapper.databaseNameMapper.isInstanceOf[DatabaseSpecificNameMapping.MapperDatabaseNameMapper] =>
      val sequence = mapper.databaseNameMapper.asInstanceOf[DatabaseSpecificNameMapping.MapperDatabaseNameMapper]
        .getSequenceName(attr.attributeType.parent.name, attr.attributeType.name)
      new o.ExtendedFunction("nextvalue").addItem(new o.ValueString(sequence)).setPrimitiveType(PrimitiveType.Long)
    // Without the mapper that knows sequence names, or for a child that is not a resolved
    // attribute, nextvalue gets the converted child and no primitive type.
    case AutoNumber(child) => new o.ExtendedFunction("nextvalue").addItem(convert(child))
    case RangeBegin(parameter) => createFunction(FunctionType.RANGEBEGIN, Seq(parameter))
    case RangeEnd(parameter) => createFunction(FunctionType.RANGEEND, Seq(parameter))
    case SubqueryExpr(query) => convertQuery(query)
    case predicate: Predicate => convertPredicateColumn(predicate)
    case other => throw new ConnectionBusRuntimeException(s"Unsupported expression in query: $other")
  }

  private def convertResolvedAttribute(attribute: ResolvedAttribute): o.SelectColumn = {
    val table = attribute.table
    val member = attribute.attributeType
    // The column name comes from the table name, the member name and the table alias. The last
    // argument below is true only for an id attribute whose resolved path is not a long path.
    val name = mapper.databaseNameMapper.getColumnName(table.name, member.name, table.alias)
    mapper.locationMapper.createSelectorLocation(member, name, table.alias,
      attributeIsPresentInAssociationSchema = true, noStarsOrStarsWithSchema = true,
      primitiveTypeOf(member), member.isIdAttribute && !attribute.resolvedPath.isLongPath)
  }

  /** All columns of the one table read, or of every table. */
  private def convertResolvedStar(star: ResolvedStar): o.SelectColumn = star.resolvedTables match {
    case List(table) =>
      if (mapper.databaseNameMapper eq DatabaseSpecificNameMapping.IdentityNameMapper) new o.SelectorLocation(table.aliasOrName + "/*")
      else new o.SelectorLocation(table.alias.getOrElse(mapper.databaseNameMapper.getTableName(table.name)) + ".*")
    case _ => new o.SelectorLocation("*")
  }

  private def primitiveTypeOf(member: ModelMemberType): PrimitiveType = member match {
    case attribute: ModelAttributeType =>
      // The data type is recognised by the simple name of its class, with the trailing $ of Scala
      // object classes removed, so DataTypes.Integer gives Integer. Any name not listed maps to
      // String.
      attribute.dataType.getClass.getSimpleName.stripSuffix("$") match {
        case "Autonumber" => PrimitiveType.AutoNumber
        case "Binary" => PrimitiveType.Binary
        case "Boolean" => PrimitiveType.Boolean
        case "DateTime" => PrimitiveType.DateTime
        case "Decimal" => PrimitiveType.Decimal
        case "Enum" => PrimitiveType.Enum
        case "Float" => PrimitiveType.Float
        case "HashString" => PrimitiveType.HashString
        case "Integer" => PrimitiveType.Integer
        case "Long" => PrimitiveType.Long
        case _ => PrimitiveType.String
      }
    // Associations hold the id of the associated object.
    case _ => PrimitiveType.Long
  }

  /** A literal by the runtime type of its value; null is NULL. */
  private def createValue(value: Any): o.Value = value match {
    case null => o.ValueNull.getInstance()
    case b: Boolean => o.ValueBoolean.getInstance(b)
    // Int and Short are widened to the same Long-based ValueInt as Long. Other types not listed,
    // for example Byte, become an unknown value that holds the raw object.
    case i: Int => new o.ValueInt(i.toLong)
    case l: Long => new o.ValueInt(l)
    case s: Short => new o.ValueInt(s.toLong)
    case d: java.math.BigDecimal => new o.ValueDecimal(d)
    case d: BigDecimal => new o.ValueDecimal(d.bigDecimal)
    case d: Double => new o.ValueFloat(d)
    case f: Float => new o.ValueFloat(f.toDouble)
    case s: String => new o.ValueString(s)
    case d: Date => new o.ValueDate(d)
    case other => o.ValueUnknown.getInstanceWithValue(other)
  }

  private def convertAggregateExpr(expr: AggregateExpr): o.SelectColumn = {
    val function = expr match {
      case _: Average => AggregateFunction.AVG
      case _: Count => AggregateFunction.COUNT
      case _: Max => AggregateFunction.MAX
      case _: Min => AggregateFunction.MIN
      case _: Sum => AggregateFunction.SUM
      case other => throw new ConnectionBusRuntimeException(s"Unsupported aggregate: $other")
    }
    // An aggregate without children reads *, so a Count with no argument gives COUNT(*); only the
    // first child is converted.
    val child = expr.children.headOption.map(c => convert(c)).getOrElse(new o.SelectorLocation("*"))
    new o.AggregateExpr(function, child).setDistinctAggregate(expr.distinct)
  }

  /**
   * a op b becomes the group (a, b) with the operator on b, as the renderer writes it.
   */
  private def convertBinaryArithmetic(expr: BinaryArithmetic): o.SelectColumn = {
    val (left, right, operator) = expr match {
      case Add(l, r) => (l, r, OperatorType.ADDITION)
      case Subtract(l, r) => (l, r, OperatorType.SUBTRACTION)
      case Multiply(l, r) => (l, r, OperatorType.MULTIPLICATION)
      case Divide(l, r) => (l, r, OperatorType.DIVISION)
      case Remainder(l, r) => (l, r, OperatorType.MODULO)
      case Power(l, r) => (l, r, OperatorType.EXPONENTIATION)
      case BitAnd(l, r) => (l, r, OperatorType.BITAND)
      case BitOr(l, r) => (l, r, OperatorType.BITOR)
      case other => throw new ConnectionBusRuntimeException(s"Unsupported arithmetic: $other")
    }
    // Nesting follows the tree: Add(a, Multiply(b, c)) gives the group (a, (b, c with
    // MULTIPLICATION) with ADDITION), so each group keeps the precedence of its subtree.
    new o.SelectColumnGroup().add(convert(left)).add(convert(right).setOperatorType(operator))
  }

  /** A negative number literal is folded; anything else gets the minus as its operator. */
  private def negate(column: o.SelectColumn): o.SelectColumn = column match {
    // Number literals come from createValue, which builds a new value object for each one, so the
    // value is negated in place: UnaryMinus(Literal(5)) gives ValueInt -5.
    case int: o.ValueInt => int.setValue(-int.getValue)
    case decimal: o.ValueDecimal => decimal.value = decimal.value.negate; decimal
    case float: o.ValueFloat => float.setValue(-float.getValue)
    // Other columns, such as attributes or functions, keep their content and are marked with the
    // SUBTRACTION operator.
    case other => other.setOperatorType(OperatorType.SUBTRACTION)
  }

  private def fillCaseExpr(expr: Case, caseExpr: o.CaseExpr): o.CaseExpr = {
    // A missing switch or else is passed as null. The when-then pairs are added in their order.
    caseExpr.setSwitchExpr(expr.switch.map(convert).orNull)
    caseExpr.setElseExpr(expr.elseValue.map(convert).orNull)
    expr.whens.foreach(w => caseExpr.addWhen(convert(w.when), convert(w.thenDo)))
    caseExpr
  }

  /**
   * CAST(x AS type): the items are the column, the type and, for STRING its length and for DECIMAL
   * its precision and scale, as far as given.
   */
  private def convertCast(child: Expression, dataType: DataType): o.SelectColumn = {
    val (legacyType, sizes) = dataType match {
      case DataTypes.Binary => (o.DataType.BINARY, Nil)
      case DataTypes.Boolean => (o.DataType.BOOLEAN, Nil)
      case DataTypes.DateTime => (o.DataType.DATETIME, Nil)
      // Decimal(Some(10), Some(2)) gives the sizes 10, 2, and String(Some(255)) gives 255. Sizes
      // that are absent are left out.
      case DataTypes.Decimal(precision, scale) => (o.DataType.DECIMAL, (precision.toList ++ scale.toList))
      case DataTypes.Float => (o.DataType.FLOAT, Nil)
      case DataTypes.Integer => (o.DataType.INTEGER, Nil)
      case DataTypes.Long => (o.DataType.LONG, Nil)
      case DataTypes.String(length) => (o.DataType.STRING, length.toList)
      case other => throw new ConnectionBusRuntimeException(s"Unsupported cast type: $other")
    }
    createFunction(FunctionType.CAST, Seq(child, legacyType) ++ sizes.map(Integer.valueOf))
  }

  /**
   * The lookup is by constant name, so each date part of the query tree needs a legacy constant
   * with the same name.
   */
  private def convertDatePartType(datePartType: DatePartType): o.DatePartType = o.DatePartType.valueOf(datePartType.name)

  /**
   * Expressions among the items become columns; types, numbers and time zones are added as they
   * are, in order.
   */
  private def createFunction(functionType: FunctionType, items: Seq[Any]): o.ExtendedFunction = {
    val function = new o.ExtendedFunction(functionType)
    items.foreach {
      // Only Expression items are converted, recursively through convert. Date parts, cast types,
      // boxed sizes and time zones are added as raw objects, keeping the order of the items.
      case item: Expression => function.addItem(convert(item))
      case item: TimeZone => function.addItem(item: Object)
      case item => function.addItem(item.asInstanceOf[Object])
    }
    function
  }
}
