package com.dravivo.basis.action.admin

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.{AdminAction, AdminException, IMxRuntime}
import org.json.JSONObject

/**
 * An admin or monitoring action of the runtime: the app container finds it by its name and calls
 * it with the request's parameters; the returned object is the answer.
 */
abstract class RuntimeAdminAction(name: String, protected val runtime: MxRuntime) extends AdminAction {

  override def getName: String = name

  @throws[AdminException]
  override def call(params: JSONObject): JSONObject

  /** Fails unless the runtime has been started completely. */
  protected def requireRunning(): Unit =
    if (runtime.getStatus != IMxRuntime.RuntimeState.RUNNING)
      throw new AdminException(s"The runtime is not running (status: ${runtime.getStatus.toString.toLowerCase}).", name, 1, null)

  /** A required text parameter; fails when it is missing or empty. */
  protected def requiredString(params: JSONObject, key: String): String = {
    val value = if (params == null) "" else params.optString(key, "")
    if (value.isEmpty) throw new AdminException(s"Parameter '$key' is missing.", name, 1, null)
    value
  }
}
