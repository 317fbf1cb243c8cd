/*
 * Holds the microflow debugger's state: breakpoints keyed by microflow object id, and monitors of
 * paused flows keyed by their debug id, both in concurrent maps. enable registers a request
 * handler under the debugger path, and a client then calls startSession, which replaces every
 * breakpoint and swaps in a fresh event pusher. As a flow runs, handleMonitor decides whether it
 * pauses at its current object; if so its monitor is stored and a paused event is pushed, and the
 * step and continue calls later look that monitor up by id. stopSession and disable resume the
 * paused flows and clear this state.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import java.util
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.languages.LanguageParser
import com.dravivo.logging.ILogNode
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.microflowengine.MicroflowExecuter
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction
import com.dravivo.modules.microflowengine.debugger.{BreakpointInfo, Debugger, DebuggerConstants, PausedMicroflow}
import com.dravivo.modules.microflowengine.microflow.impl.{EndEvent, MicroflowImpl, MicroflowObject, StartEvent}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class DebuggerImpl(component: LocalComponent, engine: MicroflowEngineModule) extends Debugger {

  /**
   * Handed to each EventPusher this class creates; its unit is left to EventPusher.
   */
  private val EventPollTimeout: Int = 30
  /**
   * Adding a breakpoint for an object id that is already present replaces the earlier one.
   */
  private val breakpoints: scala.collection.concurrent.Map[UUID, Breakpoint] = new ConcurrentHashMap[UUID, Breakpoint]().asScala
  private val monitors: scala.collection.concurrent.Map[UUID, MicroflowMonitor] = new ConcurrentHashMap[UUID, MicroflowMonitor]().asScala
  private val logger: ILogNode = component.core.getLogger("MicroflowDebugger")

  /**
   * Both flags are written only inside synchronized blocks, while isEnabled and isClientConnected
   * read them without the lock.
   */
  private var enabled: Boolean = false
  private var clientConnected: Boolean = false
  private var eventPusher: EventPusher = new EventPusher(EventPollTimeout)

  def getEventPusher = eventPusher

  /**
   * A breakpoint that fails to resolve or parse is logged and skipped, so one bad entry does not
   * abort the session; the result lists flows that are already paused.
   */
  override def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedMicroflow] = synchronized {
    removeAllBreakpoints()
    newBreakpoints.foreach(bp => {
      try {
        addBreakpoint(bp)
      } catch {
        case e: DebuggerException => logger.warn("Error applying breakpoint: " + e.getMessage)
      }
    })

    // The old pusher is told about the takeover before it is replaced, so a client still polling
    // it learns it lost the session; swapping these two lines would send the event to the new
    // session instead.
    eventPusher.sendSessionTakeoverEvent()
    eventPusher = new EventPusher(EventPollTimeout)
    clientConnected = true
    pausedMicroflows
  }

  /**
   * Builds a new PausedMicroflowImpl from each stored monitor on every call; this is empty when
   * nothing is paused.
   */
  override def pausedMicroflows: Iterable[PausedMicroflowImpl] = monitors.values.map(monitor => new PausedMicroflowImpl(monitor.id, monitor.getCurrentMicroflow))

  def addBreakpoint(breakpointInfo: BreakpointInfo): Unit = {
    val mainStructure = engine.getMicroflowStructure(breakpointInfo.microflowName)
    if (mainStructure == null) {
      throw new DebuggerException("Unknown microflow '" + breakpointInfo.microflowName + "'")
    }
    val structureAndObject = findMicroflowObject(breakpointInfo.objectId, mainStructure)
    if (structureAndObject == null) {
      throw new DebuggerException("Microflow object with object id '" + breakpointInfo.objectId + "' not found in microflow '" + breakpointInfo.microflowName + "'")
    }
    // For an object inside a nested loop this is the loop's structure, not the named microflow's,
    // so the flag below is set where that object actually runs.
    val structure = structureAndObject._1

    // A null or empty condition gives a null condition; parse errors become DebuggerExceptions,
    // which startSession logs.
    val condition = if (StringUtils.isNotEmpty(breakpointInfo.conditionText)) try {
      LanguageParser.parseMxExpression(component, breakpointInfo.conditionText)
    } catch {
      case e: Exception =>
        throw new DebuggerException("Failed to parse condition: " + e.getMessage)
    }
    else null
    structure.setHasBreakpoint(true)
    breakpoints.put(breakpointInfo.objectId, new Breakpoint(component.core, structure, condition))
  }

  def removeBreakpoint(objectId: UUID): Unit = {
    // An unknown id removes nothing; otherwise the structure keeps its flag while any other
    // breakpoint still points at it.
    breakpoints.remove(objectId).foreach(bp => bp.microflowStructure.setHasBreakpoint(stillHasBreakpoints(bp.microflowStructure)))
  }

  private def stillHasBreakpoints(structure: MicroflowStructure): Boolean = breakpoints.values.exists(_.microflowStructure == structure)

  /**
   * Returns true when the flow should pause here. While disabled it never pauses.
   */
  def handleMonitor(monitor: MicroflowMonitor): Boolean = {
    val microflow = monitor.getCurrentMicroflow
    val microflowObject = microflow.getCurrentlyExecutingMicroflowObject()
    this.synchronized {
      if (!enabled) {
        false
      } else if (microflow.getExecutionMode() != ExecutionMode.RUN && shouldBreakWhenStepping(microflow, microflowObject) || breakpoints.get(microflowObject.getId()).exists(bp => bp.evaluateExpression(microflow))) {
        monitors.put(monitor.id, monitor)
        eventPusher.sendPausedMicroflowEvent(new PausedMicroflowImpl(monitor.id, microflow))
        true
      } else {
        false
      }
    }
  }

  /**
   * Stepping never stops on a start event, and stops on an end event only when the microflow is
   * not a loop body, so the end of each iteration is passed over.
   */
  private def shouldBreakWhenStepping(microflow: MicroflowImpl, microflowObject: MicroflowObject): Boolean = microflowObject match {
    case _: StartEvent => false
    case _: EndEvent => !microflow.isLoop
    case _ => true
  }

  def deregisterMonitor(monitor: MicroflowMonitor): Unit = {
    monitors.remove(monitor.id)
  }

  override def shutdown(): Unit = disable()

  /**
   * Acts only while enabled, so repeated calls do nothing; paused flows are resumed before the
   * request handler is removed.
   */
  override def disable(): Unit = {
    this.synchronized(
      if (enabled) {
        enabled = false
        stopSession()
        component.runtime.getConnector.removeRequestHandler(DebuggerConstants.PATH);
        if (component.configuration.isInDevelopment()) {
          logger.debug("Disabled microflow debugger.")
        } else logger.info("Disabled microflow debugger.")
      }
    )
  }

  override def stopSession(): Unit = {
    this.synchronized({
      // Breakpoints are cleared before paused flows resume, so a resumed flow finds no breakpoint
      // to stop at; the monitor map is then emptied whether or not each monitor deregistered
      // itself.
      removeAllBreakpoints()
      continueAllFlows()
      monitors.clear()
      eventPusher.sendStopDebuggingEvent()
      clientConnected = false
    })
  }

  private def removeAllBreakpoints(): Unit = {
    // Flags are reset on every structure before the map is cleared, since removeBreakpoint's
    // recount is bypassed here.
    breakpoints.foreach(e => e._2.microflowStructure.setHasBreakpoint(false))
    breakpoints.clear()
  }

  private def continueAllFlows(): Unit = monitors.values.foreach(_.continue())

  override def enable(password: String): Unit = {
    this.synchronized({
      // The password is passed to the handler, and the flag is set only after the handler is
      // registered.
      component.runtime.getConnector.addRequestHandler(DebuggerConstants.PATH, new DebuggerHandler(component, this, password))
      enabled = true
      if (component.configuration.isInDevelopment()) {
        logger.debug("Enabled microflow debugger.")
      } else logger.info("Enabled microflow debugger.")
    })
  }

  override def isEnabled: Boolean = enabled

  override def isClientConnected: Boolean = clientConnected

  override def getNumberOfPausedMicroflows: Int = monitors.size

  override def stepOver(debugId: UUID): Unit = getMonitor(debugId).stepOver()

  override def stepInto(debugId: UUID): Unit = getMonitor(debugId).stepInto()

  override def stepOut(debugId: UUID): Unit = getMonitor(debugId).stepOut()

  override def continueFlow(debugId: UUID): Unit = getMonitor(debugId).continue()

  def getMxObject(debugId: UUID, variableName: String): IDravivoObject = getVariable(debugId, variableName) match {
    case mxObject: ObjectValue => mxObject.value
    case _ => throw new DebuggerException(s"The variable '$variableName' is not a Dravivo object.")
  }

  def getMxObjectFromList(debugId: UUID, listName: String, index: Integer): IDravivoObject = {
    // An index outside the list's bounds makes List.apply throw IndexOutOfBoundsException rather
    // than a DebuggerException.
    getList(debugId, listName)(index)
  }

  def getList(debugId: UUID, listName: String): scala.List[IDravivoObject] = getVariable(debugId, listName) match {
    // Copies the Java list into an immutable Scala list.
    case mxObjectList: ListValue => mxObjectList.value.asScala.toList
    case _ => throw new DebuggerException(s"The variable '$listName' is not a list of Dravivo objects.")
  }

  /**
   * A missing variable and one holding EmptyValue both raise errors, so callers only ever receive
   * an actual value.
   */
  private def getVariable(debugId: UUID, variableName: String): DravivoValue =
    getMonitor(debugId).getCurrentMicroflow.getScope.getVariable(variableName) match {
      case None => throw new DebuggerException(s"The variable '$variableName' does not exist.")
      case Some(EmptyValue) => throw new DebuggerException(s"The variable '$variableName' is empty.")
      case Some(actualValue) => actualValue
    }

  /**
   * Throws for an unknown id, including one whose flow was deregistered or released by
   * stopSession.
   */
  def getMonitor(debugId: UUID): MicroflowMonitor = monitors.get(debugId) match {
    case Some(monitor) => monitor
    case None => throw new DebuggerException(s"Could not find microflow in debug with id: $debugId")
  }

  def getDebugContext(debugId: UUID): IContext = getMonitor(debugId).context

  // Searches the microflow and, recursively, the structures of nested loops
  private def findMicroflowObject(objectId: UUID, mainStructure: MicroflowStructure): (MicroflowStructure, MicroflowObject) = {
    // The return inside this closure exits findMicroflowObject itself, giving the first match in
    // depth-first order; null comes back only when no structure holds the id.
    mainStructure.getMicroflowObjects.asScala.foreach(microflowObject => {
      if (objectId == microflowObject.getId) {
        return (mainStructure, microflowObject)
      }
      microflowObject.getMicroflowAction match {
        case _: NestedLoopedMicroflowAction =>
          // The nested loop's structure is named by its action's "microflowStructure" input
          // constant and is searched before the outer microflow's remaining objects.
          val loopStructureName: String = microflowObject.getMicroflowAction.getInputConstants.get("microflowStructure").asInstanceOf[String]
          val loopStructure: MicroflowStructure = engine.getMicroflowStructure(loopStructureName)
          val objectInLoop = findMicroflowObject(objectId, loopStructure)
          if (objectInLoop != null) {
            return objectInLoop
          }
        case _ => // continue
      }
    })
    null;
  }

  /**
   * An unknown flow name throws at once instead of returning a failed Future. A completed run
   * yields true with its result wrapped in Option, so a null result becomes None; a failure is
   * recovered into false with the exception's text, so the returned Future does not fail for
   * errors raised during execution.
   */
  override def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult] = {
    logger.debug(s"Executing microflow '$flowName'.")
    val microflow = engine.createMicroflow(context, flowName, true, new util.HashMap[String, DravivoValue]())
    if (microflow != null)
      MicroflowExecuter.execute(component, microflow)
        .map(x => new DebuggerExecutionResult(true, Option(x)))
        .recover{ case z => new DebuggerExecutionResult(false, Some(z.toString)) }
    else
      throw new DebuggerException("invalid flow name")
  }
}
