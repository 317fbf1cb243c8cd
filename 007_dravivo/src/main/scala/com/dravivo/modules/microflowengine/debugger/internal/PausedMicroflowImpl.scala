package com.dravivo.modules.microflowengine.debugger.internal

import java.util.UUID

import com.dravivo.modules.microflowengine.debugger.PausedMicroflow
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.core.IContext
import org.json.JSONObject

import scala.collection.JavaConverters._

/**
 * Presents a paused microflow to the debugger. The executing object is captured once at
 * construction. All other values are read from the microflow on each call.
 */
class PausedMicroflowImpl(_debugId: UUID, microflow: MicroflowImpl) extends PausedMicroflow {

  private val microflowObject = microflow.getCurrentlyExecutingMicroflowObject

  def debugId: UUID = _debugId

  def microflowId: UUID = microflow.getStructure.getModelMicroflowId

  /**
   * For a loop, reports the calling flow's name instead of the loop's own name.
   */
  def microflowName: String = if (microflow.isLoop) microflow.getCallingFlowName else microflow.getName

  def objectId: UUID = microflowObject.getId

  def objectName: String = microflowObject.getObjectName

  /**
   * Builds a new immutable Scala Map from the scope variables on each call.
   */
  def scopeVariables: Map[String, Object] = microflow.getScopeVariables.asScala.toMap

  def metaInfo: JSONObject = microflow.getMetaInfo

  def context: com.dravivo.basis.action.Context = microflow.getContext
}
