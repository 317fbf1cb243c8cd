/*
 * Converts storage rows into platform objects and builds storage execution contexts from a
 * platform context. As an OSGi component it receives an MxRuntime through its reference setter,
 * and reads the scheme manager from it only when the manager is first needed. The companion
 * object's implicit conversions let code that has an implicit context and Converters in scope pass
 * rows and contexts directly.
 */
package com.dravivo.datastorage.utils

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.datastorage.{ExecutionContext, Row, SessionContext, TransactionContext}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.osgi.service.component.annotations.{Component, Reference}

import scala.language.implicitConversions

@Component(service = Array(classOf[Converters]))
class Converters {

  private var _mxRuntime: MxRuntime = _

  /**
   * Resolved on first access, so the reference setter must have run before this is read.
   */
  lazy val schemeManager: SchemeManager = mxRuntime.getMainComponent.schemeManager

  @Reference
  def mxRuntime_=(mxRuntime: MxRuntime): Unit = _mxRuntime = mxRuntime

  private[utils] def mxRuntime: MxRuntime = _mxRuntime

  def asDravivoObject(context: IContext, row: Row): IDravivoObject = {
    // The row must actually be a DataRow, or the cast throws ClassCastException.
    schemeManager.getInstance(context, row.asInstanceOf[DataRow])
  }

  def asExecutionContext(context: IContext) : ExecutionContext = {
    Converters.asExecutionContext(context)
  }

}

object Converters {

  implicit def asDravivoObject(row: Row)(implicit context: IContext, converters: Converters): IDravivoObject = {
    converters.asDravivoObject(context, row)
  }

  implicit def asExecutionContext(context: IContext): ExecutionContext = {
    ExecutionContext(
      context = context,
      session = SessionContext(userName = Option(context.getSession.getUser(context)).map(user => user.getName).orNull),
      transaction = if (context.isInTransaction) Some(TransactionContext(context.getTransactionId)) else None
    )
  }
}
