/*
 * Holds the inputs for turning a finished background job into a JSON reply, and defines the key
 * names that the serializer in this package writes. BackgroundJobInfo keeps the core, the job's
 * client context, the changes the request carried and an async id. Its toJson passes these to a
 * BackgroundJobResultToJson, together with the job's optional user exception.
 */
package com.dravivo.webui.backgroundjob

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.webui.jsonserialization.IncomingChange
import com.dravivo.webui.requesthandling.ClientContext

class BackgroundJobInfo(
  val core: ICore,
  val jobContext: ClientContext,
  val incomingChanges: Seq[IncomingChange],
  val asyncId: Long) {

  /**
   * Builds a new serializer on each call, so calls share no state; None leaves the userexception
   * key out of the result.
   */
  def toJson(ueo: Option[UserException]): String = {
    new BackgroundJobResultToJson(core).toJson(jobContext, incomingChanges, ueo)
  }
}

object BackgroundJobInfo {
  /**
   * A Long constant of -1 that stands apart from the asyncId values of other jobs.
   */
  val NonClientBackgroundJobId = -1l
}

private[backgroundjob] object FeedbackJSONFields {
  val Instructions = "instructions"
  /**
   * Both this key and ArgType are "type", but they sit in different objects: this one in each
   * instruction, ArgType in each of its args entries.
   */
  val FeedbackType = "type"
  val Target = "target"
  val Args = "args"
  val ArgName = "name"
  val ArgType = "type"
  val ArgValue = "value"
}

private[backgroundjob] object DataValidationInfoJSONFields {
  val DataValidation = "datavalidation"
  val Guid = "guid"
  val ErrorFields = "errorFields"
  val Message = "message"
  val Name = "name"
}

private[backgroundjob] object UserExceptionJSONFields {
  val UserExc = "userexception"
}

private[backgroundjob] object StateJSONFields {
  val State = "state"
  val Objects = "objects"
  val Commits = "commits"
  val Rollbacks = "rollbacks"
  val Deletes = "deletes"
  val Creates = "creates"
}

private[backgroundjob] object RequestJSONFields {
  val Request = "request"
  val Changes = "changes"
  val ID = "id"
  val Members = "members"
  val Name = "name"
  val Value = "value"
  val Hash = "hash"
}
