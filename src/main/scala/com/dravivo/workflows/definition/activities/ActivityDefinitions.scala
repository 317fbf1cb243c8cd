package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.{ExecutionContext, VariableMap}

/** The first activity of a workflow; it passes on to the next one. */
case class StartActivityDefinition(id: UUID, name: String, next: Option[WorkflowActivityDefinition]) extends WorkflowActivityDefinition

/** The last activity of a workflow: the workflow ends there. */
case class EndActivityDefinition(id: UUID, name: String) extends WorkflowActivityDefinition {
  override def next: Option[WorkflowActivityDefinition] = None
}

/** An expression of the model, evaluated against the workflow's variables. */
trait WorkflowExpression {
  def evaluate(context: ExecutionContext, variables: VariableMap): AnyRef
}

object WorkflowExpression {
  /** The value of a variable of the workflow ("$WorkflowContext"), or of a member of it ("$WorkflowContext/Name"). */
  case class Variable(text: String) extends WorkflowExpression {
    override def evaluate(context: ExecutionContext, variables: VariableMap): AnyRef = variables.evaluate(text)
  }
}

/** A parameter of a microflow a workflow calls, by its qualified name, and the expression giving its value. */
case class MicroflowCallParameter(name: String, expression: WorkflowExpression)

/** The microflow a workflow activity calls and the values of its parameters. */
case class MicroflowCallSettings(microflowName: String, parameters: Seq[MicroflowCallParameter])

/** The value a flow leaving an activity is taken for. */
sealed trait FlowValue
object FlowValue {
  /** The flow of an activity with one way on, or taken for an empty result. */
  case object NoValue extends FlowValue
  case class BooleanValue(value: Boolean) extends FlowValue
  case class EnumerationValue(value: String) extends FlowValue
}

/** A flow that leaves an activity for one of its outcomes. */
trait OutcomeBasedFlow {
  def id: UUID
  def value: FlowValue
  /** The activity the flow leads to. */
  def next: Option[WorkflowActivityDefinition]
  def describe(): String
}

/** The flow of a system task taken when the microflow's result matches its value. */
case class ConditionOutcomeFlow(id: UUID, value: FlowValue, next: Option[WorkflowActivityDefinition]) extends OutcomeBasedFlow {
  override def describe(): String = value match {
    case FlowValue.NoValue => "(empty)"
    case FlowValue.BooleanValue(b) => b.toString
    case FlowValue.EnumerationValue(e) => e
  }
}

/** The flow of a user task taken for the outcome with this name. */
case class UserTaskOutcomeFlow(id: UUID, name: String, next: Option[WorkflowActivityDefinition]) extends OutcomeBasedFlow {
  override def value: FlowValue = FlowValue.EnumerationValue(name)
  override def describe(): String = name
}

/** How the users a user task is meant for are found. */
sealed trait UserTargeting
case object NoUserTarget extends UserTargeting
/** The users are the ones the microflow returns. */
case class MicroflowBasedUserTarget(microflowCallSettings: MicroflowCallSettings) extends UserTargeting

/** A task a microflow does: the flow taken is the one whose value the microflow's result matches. */
case class CallMicroflowTaskActivityDefinition(id: UUID, name: String, callSettings: MicroflowCallSettings,
                                               outgoingFlows: Seq[ConditionOutcomeFlow]) extends WorkflowActivityDefinition {
  override def next: Option[WorkflowActivityDefinition] = None
}

/** A task a user does on a page: the flow taken is the outcome the user chooses. */
case class UserTaskActivityDefinition(id: UUID, name: String, pageName: String, userTargeting: UserTargeting,
                                      onCreated: Option[MicroflowCallSettings],
                                      outgoingFlows: Seq[UserTaskOutcomeFlow]) extends WorkflowActivityDefinition {
  override def next: Option[WorkflowActivityDefinition] = None
}
