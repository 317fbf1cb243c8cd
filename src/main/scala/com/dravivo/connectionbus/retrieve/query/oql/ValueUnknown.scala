package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

/**
 * A query parameter: rendered as a '?' placeholder and bound to parameterValue. A parameter written
 * in OQL as $name keeps its name until the mapping fills in the value.
 */
class ValueUnknown(private var parameterName: String) extends Value {
  private var parameterValue: Any = _
  private var primitiveType: IMetaPrimitive.PrimitiveType = _

  def this() = this(null)

  def getParameterName(): String = parameterName

  def setParameterName(parameterName: String): ValueUnknown = {
    this.parameterName = parameterName
    this
  }

  def getParameterValue(): Any = parameterValue

  def setParameterValue(parameterValue: Any): ValueUnknown = {
    this.parameterValue = parameterValue
    this
  }

  def setPrimitiveType(primitiveType: IMetaPrimitive.PrimitiveType): ValueUnknown = {
    this.primitiveType = primitiveType
    this
  }

  /**
   * The type set explicitly, otherwise the type of the bound value; null when neither is known.
   */
  override def getPrimitiveType(): IMetaPrimitive.PrimitiveType =
    if (primitiveType != null) primitiveType
    else parameterValue match {
      case _: String => IMetaPrimitive.PrimitiveType.String
      case _: java.lang.Integer => IMetaPrimitive.PrimitiveType.Integer
      case _: java.lang.Long => IMetaPrimitive.PrimitiveType.Long
      case _: java.math.BigDecimal => IMetaPrimitive.PrimitiveType.Decimal
      case _: java.lang.Double | _: java.lang.Float => IMetaPrimitive.PrimitiveType.Float
      case _: java.lang.Boolean => IMetaPrimitive.PrimitiveType.Boolean
      case _: java.util.Date => IMetaPrimitive.PrimitiveType.DateTime
      case _ => null
    }

  override def setAlias(alias: String): ValueUnknown = super.setAlias(alias).asInstanceOf[ValueUnknown]

  override def setOperatorType(operatorType: SelectColumn.OperatorType): ValueUnknown =
    super.setOperatorType(operatorType).asInstanceOf[ValueUnknown]

  override def toValueString(): String = "?"

  /**
   * $name for a named parameter, otherwise the placeholder.
   */
  override protected def toString(builder: java.lang.StringBuilder): Unit =
    if (parameterName != null) builder.append('$').append(parameterName) else builder.append(toValueString())

  override def clone(): ValueUnknown = {
    val copy = new ValueUnknown(parameterName)
    copy.parameterValue = parameterValue
    copy.primitiveType = primitiveType
    copy.copyValuesFrom(this).asInstanceOf[ValueUnknown]
  }

  override def hashCode: Int = 31 * (31 * super.hashCode + java.util.Objects.hashCode(parameterName)) + java.util.Objects.hashCode(parameterValue)

  override def equals(obj: Any): Boolean = super.equals(obj) && {
    val other = obj.asInstanceOf[ValueUnknown]
    java.util.Objects.equals(parameterName, other.getParameterName) && java.util.Objects.equals(parameterValue, other.getParameterValue)
  }
}

object ValueUnknown {
  /**
   * A new unnamed parameter without a value.
   */
  def getInstance(): ValueUnknown = new ValueUnknown

  /**
   * A new unnamed parameter bound to value.
   */
  def getInstanceWithValue(value: Any): ValueUnknown = new ValueUnknown().setParameterValue(value)
}
