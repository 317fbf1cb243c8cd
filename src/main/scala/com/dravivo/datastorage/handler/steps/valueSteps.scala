package com.dravivo.datastorage.handler.steps

import java.util.TimeZone

import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.datastorage.dependentqueries.LegacyParameterValue
import com.dravivo.datastorage.dependentqueries.LegacyParameterValue.{Collection, Range, Single}
import com.dravivo.datastorage.handler.steps.utils.ValueConverter
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedObjectType, ResolvedPath, ResolvedTable}
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * Replaces tokens ([%CurrentDateTime%], [%CurrentUser%], ...) by the values they resolve to.
 */
class TokenResolverTransformer(tokenResolver: TokenResolver) extends Transformer {
  override def transform(select: Select): Select = select.transform {
    case Token(value) => Literal(tokenResolver.resolve(value).value)
  }
}

/**
 * Turns the literal values in conditions (WHERE, HAVING, ON, and the conditions of CASE and of
 * security columns) into statement parameters, so the values never appear in the SQL text. NULL
 * and boolean literals stay, as they are rendered as IS NULL and as constant conditions.
 */
object LiteralParameterizer extends Transformer {
  private def inCondition(context: List[TreeNode]): Boolean = {
    val (expressions, plans) = context.span(_.isInstanceOf[Expression])
    expressions.exists(_.isInstanceOf[Predicate]) || plans.headOption.exists {
      case _: Where | _: Having | _: Join => true
      case _ => false
    }
  }

  override def transform(select: Select): Select = select.transform.withContext {
    case (Literal(value), context) if value != null && !value.isInstanceOf[java.lang.Boolean] && inCondition(context) =>
      AnonymousParameter(value)
  }
}

/**
 * Converts the values compared with an attribute to the type of the attribute, e.g. the text "1"
 * compared with an integer attribute becomes the integer 1.
 */
class ValuesInPredicateConverter(timeZone: TimeZone) extends Transformer {
  private val converter = new utils.ValueConverterImpl(timeZone)

  private def typed(dataType: DataType): Boolean = dataType match {
    case DataTypes.Unknown | DataTypes.Nothing => false
    case _ => true
  }

  private def convert(value: Expression, dataType: DataType): Expression = value match {
    case v: ValueExpr if v.value != null && typed(dataType) => v.copyValue(converter.convert(v.value, dataType))
    case other => other
  }

  override def transform(select: Select): Select = select.transform {
    case c: BinaryComparison if !c.isInstanceOf[Like] && StepUtils.isValue(c.right) && !StepUtils.isValue(c.left) =>
      c.withRight(convert(c.right, c.left.dataType))
    case c: BinaryComparison if !c.isInstanceOf[Like] && StepUtils.isValue(c.left) && !StepUtils.isValue(c.right) =>
      c.withLeft(convert(c.left, c.right.dataType))
    case In(value, list) if !StepUtils.isValue(value) =>
      In(value, list.map(convert(_, value.dataType)))
    case Between(value, begin, end) if !StepUtils.isValue(value) =>
      Between(value, convert(begin, value.dataType), convert(end, value.dataType))
  }
}

/**
 * Date parts and date differences without an explicit time zone are computed in the time zone of
 * the session.
 */
class DateTimeHandler(timeZone: TimeZone) extends Transformer {
  override def transform(select: Select): Select = select.transform {
    case DatePart(partType, child, None) if child.dataType == DataTypes.DateTime => DatePart(partType, child, Some(timeZone))
    case DateDiff(partType, start, end, None) => DateDiff(partType, start, end, Some(timeZone))
  }
}

/**
 * Replaces the named parameters by their values. A collection value used in IN gives one
 * parameter per element (or a range check per [from, to] pair); RANGEBEGIN and RANGEEND give the
 * bounds of a range value. Values are converted to the type of what they are compared with.
 */
class NamedParameterResolver(valueMap: Map[String, LegacyParameterValue], converter: ValueConverter) extends Transformer {

  private def lookup(name: String): LegacyParameterValue =
    valueMap.getOrElse(name, throw new AnalysisException(s"Parameter '$name' has no value"))

  private def typed(dataType: DataType): Boolean = dataType match {
    case DataTypes.Unknown | DataTypes.Nothing => false
    case _ => true
  }

  private def parameter(value: Any, dataType: DataType): Expression =
    if (value == null) Literal.empty
    // an object, or its id, is compared with an association or id column as the id number
    else if (value.isInstanceOf[IDravivoIdentifier]) AnonymousParameter(java.lang.Long.valueOf(value.asInstanceOf[IDravivoIdentifier].toLong()))
    else if (value.isInstanceOf[IDravivoObject]) AnonymousParameter(java.lang.Long.valueOf(value.asInstanceOf[IDravivoObject].getId().toLong()))
    else AnonymousParameter(if (typed(dataType)) converter.convert(value, dataType) else value)

  private def single(name: String, dataType: DataType): Expression = lookup(name) match {
    case Single(value) => parameter(value, dataType)
    case Collection(Seq(value)) => parameter(value, dataType)
    case other => throw new AnalysisException(s"Parameter '$name' must have a single value, but has $other")
  }

  private def rangeBound(parameter: NamedParameter, begin: Boolean, dataType: DataType): Expression = lookup(parameter.name) match {
    case Range(from, to) => (if (begin) from else to).map(this.parameter(_, dataType)).getOrElse(Literal.empty)
    case Collection.AsRange(Seq(Range(from, to))) => (if (begin) from else to).map(this.parameter(_, dataType)).getOrElse(Literal.empty)
    case Single(value) => this.parameter(value, dataType)
    case other => throw new AnalysisException(s"Parameter '${parameter.name}' is not a range: $other")
  }

  private def resolve(e: Expression, dataType: DataType): Expression = e match {
    case p: UnresolvedNamedParameter => single(p.name, dataType)
    case RangeBegin(p) => rangeBound(p, begin = true, dataType)
    case RangeEnd(p) => rangeBound(p, begin = false, dataType)
    case other => other
  }

  private def isParameter(e: Expression): Boolean = e match {
    case _: UnresolvedNamedParameter | _: RangeBegin | _: RangeEnd => true
    case _ => false
  }

  private def rangeCheck(value: Expression, range: Range): Predicate = (range.from, range.to) match {
    case (Some(f), Some(t)) => And(GreaterThanOrEqual(value, parameter(f, value.dataType)), LessThanOrEqual(value, parameter(t, value.dataType)))
    case (Some(f), None) => GreaterThanOrEqual(value, parameter(f, value.dataType))
    case (None, Some(t)) => LessThanOrEqual(value, parameter(t, value.dataType))
    case (None, None) => EqualTo(Literal(true), Literal(true))
  }

  override def transform(select: Select): Select = select.transform {
    case In(value, List(p: UnresolvedNamedParameter)) =>
      lookup(p.name) match {
        case Collection.AsRange(ranges) if ranges.nonEmpty => Or.attemptApply(ranges.toList.map(rangeCheck(value, _)))
        case Collection(values) if values.isEmpty => EqualTo(Literal(false), Literal(true))
        case Collection(values) => In(value, values.toList.map(parameter(_, value.dataType)))
        case r: Range => rangeCheck(value, r)
        case Single(v) => In(value, List(parameter(v, value.dataType)))
      }
    case In(value, list) if list.exists(isParameter) =>
      In(value, list.map(resolve(_, value.dataType)))
    case c: BinaryComparison if isParameter(c.right) => c.withRight(resolve(c.right, c.left.dataType))
    case c: BinaryComparison if isParameter(c.left) => c.withLeft(resolve(c.left, c.right.dataType))
    case Between(value, begin, end) if isParameter(begin) || isParameter(end) =>
      Between(value, resolve(begin, value.dataType), resolve(end, value.dataType))
    case p: UnresolvedNamedParameter => single(p.name, DataTypes.Unknown)
    case RangeBegin(p) => rangeBound(p, begin = true, DataTypes.Unknown)
    case RangeEnd(p) => rangeBound(p, begin = false, DataTypes.Unknown)
  }
}

/**
 * The next value of an auto number comes from the sequence of the attribute, so the attribute is
 * read from the entity that declares it, whatever path it was reached by.
 */
object AutoNumberResolver extends Transformer {
  override def transform(select: Select): Select = select.transform {
    case AutoNumber(attr: ResolvedAttribute) if attr.resolvedPath.path.nonEmpty || attr.table.entityType != attr.attributeType.parent =>
      AutoNumber(ResolvedAttribute(attr.attributeType, ResolvedPath(ResolvedTable(attr.attributeType.parent))))
  }
}

/**
 * Turns the instance-of checks into checks on the object type column: the object type must be the
 * entity or one of its specializations. A check that every object of the table passes becomes
 * true.
 */
object IsInstanceOfCheckResolver extends Transformer {
  override def transform(select: Select): Select = select.transform {
    case IsInstanceOf(table, entityType) =>
      val names = StepUtils.withSubTypes(entityType).map(_.name).distinct
      val tableTypes = StepUtils.withSubTypes(table.entityType).map(_.name).distinct
      if (tableTypes.forall(names.contains)) EqualTo(Literal(true), Literal(true))
      else if (!names.exists(tableTypes.contains)) EqualTo(Literal(false), Literal(true))
      else if (names.size == 1) EqualTo(ResolvedObjectType(table), Literal(names.head))
      else In(ResolvedObjectType(table), names.map(Literal(_)))
  }
}
