/*
 * Breakpoint info for a nanoflow object: an optional spray-json condition alongside the object id
 * passed to BreakpointInfo.
 */
package com.dravivo.webui.debugger

import java.util.UUID

import com.dravivo.modules.debugger.BreakpointInfo
import spray.json._

case class NanoflowBreakpointInfo(override val objectId: UUID, condition: Option[JsObject]) extends BreakpointInfo(objectId)
