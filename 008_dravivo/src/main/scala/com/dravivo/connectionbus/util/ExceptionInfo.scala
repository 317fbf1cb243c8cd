/*
 * Turns an SQLException into a ConnectionBusRuntimeException whose message adds the SQL state, the
 * error code and any chained exceptions.
 */
package com.dravivo.connectionbus.util

import java.sql.SQLException

import com.dravivo.connectionbus.ConnectionBusRuntimeException

import scala.jdk.CollectionConverters._

object ExceptionInfo {

  def createClearException(startMessage: String, sqlException: SQLException): ConnectionBusRuntimeException = {

    val detailMessage: String = sqlException.asScala.toList match {
      // The first element is the exception itself, so only chained ones appear: three elements
      // give ", Detail Message: e2, e3", and one gives "".
      case _ :: tail if tail.nonEmpty => tail.mkString(", Detail Message: ", ", ", "")
      case _ => ""
    }

    def newMessage(sqlState: String, errorCode: Int): String =
      startMessage + " (SQL State: " + sqlState + ", Error Code: "+ errorCode + ")" + detailMessage

    new ConnectionBusRuntimeException(newMessage(sqlException.getSQLState, sqlException.getErrorCode), sqlException)
  }

}
