/*
 * Checks a value against a lower bound, an upper bound or both, as chosen by rangeType. The bounds
 * are ValidationValue objects that are evaluated again against the context and object on every
 * check. isValidValue picks the check. satisfiesMin and satisfiesMax evaluate their bound and
 * leave the ordering to compare, which can only order two values of the same kind.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel._
import com.dravivo.basis.value._
import com.dravivo.model.domainmodels.ModelRangeType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class RangeValidation(
    metaPrimitive: MetaPrimitive,
    i18nMessageKey: String,
    val minValue: ValidationValue,
    val maxValue: ValidationValue,
    val rangeType: ModelRangeType
) extends DataValidation(metaPrimitive, i18nMessageKey) {

  override def getValidationType(): ValidationType = RANGE

  /**
   * An empty value passes here, so whether a value is present is left to a separate required
   * validation.
   */
  override def isValidValue(context: IContext, dravivoObject: IDravivoObject, value: DravivoValue): Boolean = {
    if (EmptyValue == value)
      return true

    rangeType match {
      case ModelRangeType.GREATERTHANOREQUALTO =>
        satisfiesMin(context, dravivoObject, value)
      case ModelRangeType.SMALLERTHANOREQUALTO =>
        satisfiesMax(context, dravivoObject, value)
      case ModelRangeType.BETWEEN =>
        satisfiesMin(context, dravivoObject, value) && satisfiesMax(context, dravivoObject, value)
      // Any range type other than the three handled ones throws, so a new type has to be added to
      // this match.
      case _ =>
        throw new DravivoRuntimeException("Rangetype not supported: " + rangeType)
    }
  }

  /**
   * Both bounds are reported even when rangeType uses only one of them.
   */
  override def referencedValues: Set[ValidationValue] =
    Set(minValue, maxValue)

  /**
   * Returns a negative, zero or positive result. Strings are ordered by String.compareTo, so "10"
   * sorts before "9". Mixed kinds, such as a LongValue against a DecimalValue, throw rather than
   * convert.
   */
  private def compare(left: DravivoValue, right: DravivoValue): Int = (left, right) match {
    case (l: LongValue, r: LongValue)         => l.value.compare(r.value)
    case (l: DecimalValue, r: DecimalValue)   => l.value.compareTo(r.value)
    case (l: StringValue, r: StringValue)     => l.value.compareTo(r.value)
    case (l: DateTimeValue, r: DateTimeValue) => l.value.compareTo(r.value)
    case _                                    => throw new DravivoRuntimeException("Values are not comparable: " + left + " and " + right)
  }

  /**
   * The bound is inclusive: with a minimum of 5, the values 5 and 7 pass and 4 fails. If the bound
   * evaluates to nothing, exists returns false and the value fails.
   */
  private def satisfiesMin(context: IContext, dravivoObject: IDravivoObject, value: DravivoValue): Boolean = {
    val minOption = minValue.evaluate(context, dravivoObject).toOption
    minOption.exists((x: DravivoValue) => compare(value, x) >= 0)
  }

  /**
   * The bound is inclusive: with a maximum of 10, the value 10 passes and 11 fails. A bound that
   * evaluates to nothing makes the value fail.
   */
  private def satisfiesMax(context: IContext, dravivoObject: IDravivoObject, value: DravivoValue): Boolean = {
    val maxOption = maxValue.evaluate(context, dravivoObject).toOption
    maxOption.exists((x: DravivoValue) => compare(value, x) <= 0)
  }
}
