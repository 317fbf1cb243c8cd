/*
 * Read-only view of a paused microflow: its ids and names, named scope variables, JSON meta info
 * and action context.
 */
package com.dravivo.modules.microflowengine.debugger

import java.util.UUID

import com.dravivo.basis.action.Context
import org.json.JSONObject

trait PausedMicroflow {

  def debugId: UUID

  def microflowId: UUID

  def microflowName: String

  def objectId: UUID

  def objectName: String

  def scopeVariables: Map[String, AnyRef]

  def metaInfo: JSONObject

  def context: Context

}
