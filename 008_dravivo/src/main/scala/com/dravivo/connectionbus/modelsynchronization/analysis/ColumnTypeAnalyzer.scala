/*
 * Compares a model attribute with its database column and records in a ColumnChangeInfo how the
 * column type must change. setColumnChanges calls collectColumnChanges, which first asks
 * shouldChangeColumnType whether a change is needed at all. It then asks canAlterColumnType
 * whether the column can be altered in place; if not, the column is marked to be dropped and
 * created again. When a change is recorded, the indexes and unique constraints holding the column
 * are queued for removal from the database table and re-creation from the model table.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo
import com.dravivo.datastorage.model.MemberDataType

import scala.jdk.CollectionConverters._
import scala.language.implicitConversions

object ColumnTypeAnalyzer {

  /**
   * Digit counts and string sizes used by the conversion checks. getNecessaryLength adds one to
   * the long and int counts, so a Long or Autonumber needs a string length of 20 and an Integer
   * needs 11.
   */
  private val LongDigitsAmount   = 19
  private val IntDigitsAmount    = 10
  private val DoubleDigitsAmount = 16
  private val BooleanSize        = 5
  private val FloatSize          = 24

  /**
   * Returns the same decision as collectColumnChanges. The index and constraint queues of the
   * table change info are touched only when that decision is true.
   */
  def setColumnChanges(
      modelAttribute: Attribute,
      dbAttribute: Attribute,
      columnChangeInfo: ColumnChangeInfo,
      representationConverter: RepresentationConverter
  ): Boolean = {
    val columnChanged = collectColumnChanges(modelAttribute, dbAttribute, columnChangeInfo)
    if (columnChanged) {
      val dbIndices = dbAttribute.getEntity.getIndices.asScala
      dbIndices.foreach(dbIndex => {
        modelAttribute.getEntity
          .getIndex(dbIndex.getGuid)
          .foreach(modelIndex => {
            // An index is rebuilt only when the model entity has an index with the same guid and
            // the database index contains this column. The removal is built from the database
            // table and the creation from the model table.
            if (dbIndex.getAttribute(dbAttribute.getGuid).isDefined) {
              val tableChangeInfo = columnChangeInfo.getTableChangeInfo
              tableChangeInfo.addIndexToRemove(
                representationConverter.convertToIndex(tableChangeInfo.getDbTable, dbIndex)
              )
              tableChangeInfo.addIndexToCreate(
                representationConverter.convertToIndex(tableChangeInfo.getModelTable, modelIndex)
              )
            }
          })
      })

      // Every database constraint holding the column is handled; its model counterpart is
      // looked up by name.
      dbAttribute.getEntity.uniqueConstraintsList
        .filter(_.columnIds.contains(dbAttribute.getGuid))
        .foreach(dbConstraint => {
          val modelConstraints = modelAttribute.getEntity.uniqueConstraints
          for {
            // The model constraint must exist under the same name and still contain the column's
            // guid. If it was removed or no longer covers the column, nothing is queued for it.
            modelConstraint <- modelConstraints.get(dbConstraint.name)
            if modelConstraint.columnIds.contains(dbAttribute.getGuid)
          } {
            val tableChangeInfo = columnChangeInfo.getTableChangeInfo
            tableChangeInfo.addUniqueConstraintToRemove(
              tableChangeInfo.getDbTable.getUniqueConstraint(dbConstraint.name)
            )
            tableChangeInfo.addUniqueConstraintToCreate(
              tableChangeInfo.getModelTable.getUniqueConstraint(modelConstraint.name)
            )
          }
        })
    }
    columnChanged
  }

  /**
   * Sets either the alter flag or both the drop and create flags, and only when the type must
   * change.
   */
  private def collectColumnChanges(
      modelAttribute: Attribute,
      dbAttribute: Attribute,
      columnChangeInfo: ColumnChangeInfo
  ): Boolean = {
    val shouldChangeColumnType = ColumnTypeAnalyzer.shouldChangeColumnType(modelAttribute, dbAttribute)
    if (shouldChangeColumnType) {
      val alterColumnType = canAlterColumnType(dbAttribute, modelAttribute)
      if (alterColumnType) {
        columnChangeInfo.setAlterColumnType(true)
      } else {
        columnChangeInfo.setDropColumn(true)
        columnChangeInfo.setCreateColumn(true)
      }
    }
    shouldChangeColumnType
  }

  /**
   * Chooses a check by the model type, and each check then tests the database type. Model types
   * not matched below, such as Boolean, can never be altered in place.
   */
  private def canAlterColumnType(dbAttribute: Attribute, modelAttribute: Attribute): Boolean = {
    val dbType = dbAttribute.getType

    def canAlterColumnTypeToUnlimitedString: Boolean =
      dbType match {
        case _: MemberDataType.String | _: MemberDataType.Autonumber | _: MemberDataType.Decimal |
            _: MemberDataType.Enum | _: MemberDataType.Long | _: MemberDataType.Integer |
            _: MemberDataType.Float | _: MemberDataType.Boolean =>
          true
        case _ => false
      }

    // A numeric or Boolean source needs enough room. For example, an Integer column fits
    // String(11) but not String(10). A Decimal needs more characters than its precision, so
    // Decimal(10,2) needs a length of at least 11. An Enum only needs a different length, and any
    // String can be altered.
    def canAlterColumnTypeToLimitedString(length: Int): Boolean = dbType match {
      case _: MemberDataType.Autonumber | _: MemberDataType.Long | _: MemberDataType.Integer |
          _: MemberDataType.Float | _: MemberDataType.Boolean
          if length >= getNecessaryLength(dbType) =>
        true
      case _: MemberDataType.Decimal if length > dbAttribute.getPrecision => true
      case _: MemberDataType.Enum if length != dbAttribute.getLength     => true
      case _: MemberDataType.String                                      => true
      case _                                                             => false
    }

    def canAlterColumnTypeToFloat: Boolean =
      dbType match {
        case _: MemberDataType.Autonumber | _: MemberDataType.Long | _: MemberDataType.Integer => true
        // A Decimal converts to Float only if it has fewer than 16 integer digits. Decimal(20,5)
        // has 15 and passes, while Decimal(20,4) has 16 and fails.
        case _: MemberDataType.Decimal if dbAttribute.integerPart < DoubleDigitsAmount        => true
        case _                                                                                => false
      }

    def canAlterColumnTypeToDecimal: Boolean =
      dbType match {
        case _: MemberDataType.Autonumber | _: MemberDataType.Long | _: MemberDataType.Integer
            // Integer sources need room in the model's integer part. Decimal(10,2) has 8 integer
            // digits, fewer than the 11 an Integer needs, so the column is dropped and created
            // again.
            if modelAttribute.integerPart >= getNecessaryLength(dbType) =>
          true
        case _: MemberDataType.Decimal | _: MemberDataType.Float => true
        case _                                                   => false
      }

    def canAlterColumnTypeToLong: Boolean =
      dbType match {
        case _: MemberDataType.Float | _: MemberDataType.Integer                     => true
        // Decimals with fewer than 19 integer digits fit a Long, and those with fewer than 10 fit
        // an Integer.
        case _: MemberDataType.Decimal if dbAttribute.integerPart < LongDigitsAmount => true
        case _                                                                       => false
      }

    def canAlterColumnTypeToInteger: Boolean =
      dbType match {
        case _: MemberDataType.Decimal if dbAttribute.integerPart < IntDigitsAmount => true
        case _                                                                        => false
      }

    def canAlterColumnTypeToEnum: Boolean =
      dbType match {
        // An enum column can only be altered when it is widened.
        case _: MemberDataType.Enum if modelAttribute.getLength > dbAttribute.getLength => true
        case _                                                                          => false
      }

    modelAttribute.getType match {
      case _: MemberDataType.Autonumber | _: MemberDataType.Long =>
        canAlterColumnTypeToLong
      case _: MemberDataType.Decimal =>
        canAlterColumnTypeToDecimal
      case _: MemberDataType.Enum =>
        canAlterColumnTypeToEnum
      case _: MemberDataType.Float =>
        canAlterColumnTypeToFloat
      case _: MemberDataType.Integer =>
        canAlterColumnTypeToInteger
      case string: MemberDataType.String =>
        string.length match {
          case None    => canAlterColumnTypeToUnlimitedString
          case Some(l) => canAlterColumnTypeToLimitedString(l)
        }
      case _ =>
        false
    }
  }

  private def shouldChangeColumnType(modelAttribute: Attribute, dbAttribute: Attribute): Boolean = {
    val modelType = modelAttribute.getType
    val dbType    = dbAttribute.getType

    (dbType, modelType) match {
      case (_: MemberDataType.Decimal, _: MemberDataType.Decimal) =>
        modelAttribute.getPrecision != dbAttribute.getPrecision ||
          modelAttribute.getScale != dbAttribute.getScale
      case (_: MemberDataType.Enum, _: MemberDataType.Enum) =>
        // Shrinking an enum is not a type change here, so only a longer model length triggers one.
        modelAttribute.getLength > dbAttribute.getLength
      case (_: MemberDataType.Enum, _: MemberDataType.String) =>
        modelAttribute.getLength != dbAttribute.getLength
      case (_: MemberDataType.String, _: MemberDataType.String) =>
        modelAttribute.getLength != dbAttribute.getLength
      case (
            _: MemberDataType.Autonumber | _: MemberDataType.Long,
            _: MemberDataType.Autonumber | _: MemberDataType.Long
          ) =>
        false
      case _ => dbType.getClass != modelType.getClass
    }
  }

  /**
   * The shown callers reach this only through guards that match the handled types, so the
   * exception is not raised from them.
   */
  private def getNecessaryLength(dataType: MemberDataType): Int = dataType match {
    case _: MemberDataType.Autonumber | _: MemberDataType.Long => LongDigitsAmount + 1
    case _: MemberDataType.Boolean                             => BooleanSize
    case _: MemberDataType.Float                               => FloatSize
    case _: MemberDataType.Integer                             => IntDigitsAmount + 1
    case _ =>
      throw new ConnectionBusRuntimeException(s"Type $dataType should not be converted to string column")
  }

  private implicit class DecimalAttribute(attribute: Attribute) {

    /**
     * Number of digits before the decimal point. For example, precision 10 with scale 2 gives 8.
     */
    def integerPart: Int = attribute.getPrecision - attribute.getScale
  }

}
