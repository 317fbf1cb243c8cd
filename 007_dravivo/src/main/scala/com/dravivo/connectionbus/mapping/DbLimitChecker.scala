package com.dravivo.connectionbus.mapping

import com.dravivo.datastorage.model.MemberDataType

trait DbLimitChecker {

  /**
   * None by default, and calculateAttributeSize returns 0, so no limit applies unless overridden.
   */
  def maxAttributeSize: Option[Int] = None
  def maxAttributeCount: Option[Int] = None

  /**
    * Calculates the attribute size for limited databases.
    *
    * @param dataType the MemberDataType of the attribute
    * @return the size of the attribute in the database.
    */
  def calculateAttributeSize(dataType: MemberDataType): Int = 0
}
