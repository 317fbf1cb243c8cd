package com.dravivo.modules.microflowengine

import com.dravivo.basis.value._
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/** Helpers of the microflow engine and its actions. */
object MicroflowUtil {

  private val Placeholder = """\{(\d+)\}""".r

  /** The text with each {n} replaced by the n-th argument (an empty text for null); unknown numbers stay. */
  def formatMessage(text: String, args: AnyRef*): String =
    if (text == null) null
    else Placeholder.replaceAllIn(text, m => {
      val index = m.group(1).toInt
      java.util.regex.Matcher.quoteReplacement(
        if (index < args.length) Option(args(index)).map(String.valueOf).getOrElse("") else m.matched)
    })

  /**
   * Handles the failure of an action by its error handling type: with ROLLBACK the microflow stops with the error;
   * with the other types it is logged and the microflow goes on as the type says.
   */
  def processException(e: Exception, microflow: Microflow, action: MicroflowAction): Unit =
    action.errorHandlingType match {
      case ModelErrorHandlingType.ROLLBACK => e match {
        case m: MicroflowException => throw m
        case other =>
          val error = new MicroflowException(microflow.getContext,
            s"An error occurred in the action '${action.getName}' of the microflow '${microflow.getName}': ${other.getMessage}")
          error.initCause(other)
          throw error
      }
      case handling =>
        microflow.getContext.getSession.getComponent.core.getLogger("MicroflowEngine").error(
          s"The action '${action.getName}' of the microflow '${microflow.getName}' failed (error handling $handling).", e)
    }

  /** The object a variable holds; null when it is empty. */
  def translateVariableValueToObj(value: DravivoValue): IDravivoObject = value match {
    case ObjectValue(obj, _) => obj
    case EmptyValue => null
    case other => throw new MicroflowException(null, s"An object is expected, not '${other.get}'.")
  }

  /** The objects a variable holds: those of a list, the one object, or none when it is empty. */
  def translateVariableValueToObjectList(value: DravivoValue): java.util.List[IDravivoObject] = value match {
    case ListValue(list, _) => list
    case ObjectValue(obj, _) => java.util.Collections.singletonList(obj)
    case EmptyValue => java.util.Collections.emptyList()
    case other => throw new MicroflowException(null, s"A list of objects is expected, not '${other.get}'.")
  }
}
