package com.dravivo.modules.microflowengine.microflow.impl

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.{MicroflowException, MicroflowUtil}
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.debugger.internal.{ExecutionMode, MicroflowMonitor}
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.IContext
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * A run of a microflow structure in a context: the objects run one after the other, each action's result going to
 * its output variable, until the end event gives the result. While it runs it is on the context's action stack, where
 * the debugger finds it; before each object it lets the debugger stop it when a breakpoint is set in its structure or
 * it is being stepped through. With continueOnError a failing run gives an empty result instead of the error.
 */
class MicroflowImpl(component: LocalComponent, context: IContext, structure: MicroflowStructure, continueOnError: Boolean)
  extends CoreAction[AnyRef](context) with Microflow {

  private val scope = new Scope
  @volatile private var currentObject: MicroflowObject = _
  @volatile private var executionMode: ExecutionMode = ExecutionMode.RUN
  @volatile private var stepInto = false

  setActionName(structure.name)

  override def getName: String = structure.name

  override def getContext(): Context = super.getContext().asInstanceOf[Context]

  override def getScope: Scope = scope

  override def getVariable(name: String): DravivoValue =
    scope.getVariable(name).getOrElse(throw new MicroflowException(context, s"The microflow '$getName' has no variable '$name'."))

  override def getScopeVariables: java.util.Map[String, Object] =
    scope.getVariables.map { case (name, value) => name -> plain(value) }.asJava

  private def plain(value: DravivoValue): Object = value match {
    case EnumerationValue(e) => e
    case other => other.get
  }

  def getStructure: MicroflowStructure = structure

  def getCurrentlyExecutingMicroflowObject(): MicroflowObject = currentObject

  def getExecutionMode(): ExecutionMode = executionMode

  def setExecutionMode(executionMode: ExecutionMode): Unit = this.executionMode = executionMode

  def isStepInto: Boolean = stepInto

  def setStepInto(stepInto: Boolean): Unit = this.stepInto = stepInto

  /** This engine runs no loop bodies as microflows of their own. */
  def isLoop: Boolean = false

  /** The microflow that called this one, if any. */
  def getCallingFlowName: String = callers.lastOption.map(_.getName).orNull

  override def getMetaInfo(): JSONObject = {
    val info = new JSONObject().put("type", "Microflow").put("name", getName)
    Option(currentObject).foreach(o => info.put("current", o.getMetaInfo))
    info
  }

  private def callers: Seq[MicroflowImpl] =
    getContext().getActionStack.asScala.toSeq.collect { case m: MicroflowImpl if m ne this => m }

  override def execute(): AnyRef = {
    // a microflow called while its caller is stepped into starts in step mode
    if (callers.lastOption.exists(_.isStepInto)) executionMode = ExecutionMode.STEP
    try run()
    catch {
      case e: Exception if continueOnError =>
        component.core.getLogger("MicroflowEngine").error(s"The microflow '$getName' failed; its caller goes on.", e)
        null
    }
  }

  private def run(): AnyRef = {
    structure.getMicroflowObjects.asScala.foreach { microflowObject =>
      currentObject = microflowObject
      if (component.debugger.isEnabled && (structure.getHasBreakpoint || executionMode == ExecutionMode.STEP))
        new MicroflowMonitor(component, getContext).handleExecution()
      microflowObject match {
        case end: EndEvent =>
          return end.returnValue.map(_.evaluate(Option(context), scope.getVariables)).getOrElse(EmptyValue) match {
            case ListValue(list, _) => list
            case value => plain(value)
          }
        case activity: ActionActivity =>
          if (!runAction(activity.getMicroflowAction)) return null
        case _ =>
      }
    }
    null
  }

  /** Runs the action and stores its result; false when the microflow stops after an error the action handled. */
  private def runAction(action: MicroflowAction): Boolean = {
    val outcome = try action.execute(this) catch {
      case e: Exception =>
        MicroflowUtil.processException(e, this, action)
        Error_NotRollbacked
    }
    outcome match {
      case Error_Rollbacked | Error_NotRollbacked =>
        // without error flows in the model, a handled error ends the microflow unless the action continues
        action.errorHandlingType == ModelErrorHandlingType.CONTINUE
      case Result(value) =>
        setOutput(action, value)
        true
      case () => true
      case other =>
        setOutput(action, DravivoValue(other))
        true
    }
  }

  private def setOutput(action: MicroflowAction, value: DravivoValue): Unit =
    Option(action.getOutputVariableName).filter(_.nonEmpty).foreach(scope.setVariable(_, value))
}
