/*
 * Base for validations on one primitive attribute. isValid converts the raw value with the
 * companion's valueOf, using the primitive's type. It then passes the result to the subclass's
 * isValidValue. Any exception thrown during conversion or checking yields false. Subclasses that
 * compare against other operands override referencedValues to expose them.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import java.util.Date

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value._
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.meta.{IDataValidation, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.Try

abstract class DataValidation(val metaPrimitive: MetaPrimitive, val i18nMessageKey: String) extends IDataValidation {
  override def getMetaPrimitive(): IMetaPrimitive = metaPrimitive

  override final def isValid(context: IContext, mxObject: IDravivoObject, value: scala.AnyRef): Boolean =
    Try(isValidValue(context, mxObject, valueOf(value))).getOrElse(false)

  def referencedValues: Set[ValidationValue] = Set.empty

  protected def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean

  protected def valueOf(value: scala.AnyRef): DravivoValue = DataValidation.valueOf(metaPrimitive.getType, value)
}

object DataValidation {
  import PrimitiveType._

  /**
   * The order of the cases matters. String-like types match first, so an empty string stays a
   * StringValue. For every other type, null or "" becomes EmptyValue. For example, (Integer, "42")
   * gives LongValue 42, while (Integer, "4x") throws, which isValid reports as false.
   */
  private[datavalidation] def valueOf(primitiveType: PrimitiveType, value: scala.AnyRef): DravivoValue = (primitiveType, value) match {
    case (String | HashString | Enum | Binary, str: String) => StringValue.of(str)
    case (_, null | "") => EmptyValue
    case (Long | Integer | AutoNumber, num: Number) => LongValue.of(num.longValue())
    case (Long | Integer | AutoNumber, num: String) => LongValue.of(num.toLong)
    case (Decimal, num: java.math.BigDecimal) => DecimalValue.of(num)
    case (Decimal, num) => DecimalValue(num.toString).get
    case (DateTime, date: Date) => DateTimeValue.of(date)
    case (DateTime, date) => DateTimeValue(DateUtils.parseDate(date.toString))
    case (Boolean, bool: String) => BooleanValue(bool.toBoolean)
    case (_, anyOther) => DravivoValue(anyOther)
  }
}
