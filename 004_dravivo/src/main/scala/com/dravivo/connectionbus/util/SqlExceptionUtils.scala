package com.dravivo.connectionbus.util

import java.sql.SQLException

import com.ibm.db2.jcc.DB2Diagnosable
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.ConnectionBusRuntimeException

import scala.jdk.CollectionConverters.IterableHasAsScala

object SqlExceptionUtils {
  def getDetailedExceptionMsg(msg: String, sqe: SQLException): String = {
    // Iterate over the linked list of exceptions, to build a string with all relevant information
    val remainingExceptions: Iterable[Throwable] = sqe.asScala.tail
    // The first element is sqe itself, whose state and code already appear in the message. Only
    // the chained exceptions after it are listed.
    val remainingExceptionsString: String =
      if (remainingExceptions.nonEmpty) remainingExceptions.mkString(" Detail Message: ", ", ", "")
      else ""

    // SQLException is the base class for multiple different types, try to cast it to DB2's subclass for some extra info
    val errorMessage: String = sqe match {
      case db2: DB2Diagnosable =>
        // getSqlca may be null, and then no DB2 section is added.
        Option(db2.getSqlca)
          .fold(ifEmpty = "")(sqlca => s"\n\nDB2 error: ${sqlca.getMessage}\n")
      case _ => ""
    }

    s"$msg (SQL State: ${sqe.getSQLState}, Error Code: ${sqe.getErrorCode})$errorMessage" + remainingExceptionsString
  }

  def getDetailedException(msg: String, ex: SQLException): ConnectionBusException = {
    // This always throws, so callers never receive the return value.
    throw new ConnectionBusException(getDetailedExceptionMsg(msg, ex), ex)
  }

  def getDetailedRuntimeException(msg: String, ex: SQLException): ConnectionBusRuntimeException =  {
    throw new ConnectionBusRuntimeException(getDetailedExceptionMsg(msg, ex), ex)
  }
}
