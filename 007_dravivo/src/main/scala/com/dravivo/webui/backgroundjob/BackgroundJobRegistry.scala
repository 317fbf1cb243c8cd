/*
 * Tracks client-started background jobs as persisted System.BackgroundJob records so their outcome
 * can be polled later. execute commits a record with the start time, session and XAS instance,
 * runs the action, and when the future completes stores the end time, success flag and JSON
 * result. determineStatusOf reports Running until EndTime is set, then turns the stored result
 * into a JobState and deletes the record. Jobs with the non-client id are never persisted, so
 * polling them yields Unknown. A scheduled clean-up removes records whose start or end time is
 * older than the expiry durations.
 */
package com.dravivo.webui.backgroundjob

import java.util.Date
import java.util.concurrent.TimeUnit
import scala.collection.JavaConverters.asScalaBufferConverter
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.concurrent.duration.FiniteDuration
import scala.util.Failure
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.core.conf.Configuration
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.util.Exceptions
import com.dravivo.webui.jsonserialization.IncomingChange
import com.dravivo.webui.requesthandling.ClientContext

object BackgroundJobRegistry {
  /**
   * Records started more than 7 days ago are removed by deleteExpired even if they never finished.
   */
  private val START_TIME_EXPIRATION_DURATION: FiniteDuration = 7.days
  /**
   * Finished records whose status is not fetched within 1 day are removed.
   */
  private val END_TIME_EXPIRATION_DURATION: FiniteDuration = 1.day
}

class BackgroundJobRegistry(component: LocalComponent) {
  private val core: InternalCore = component.core
  /**
   * Evaluated on the first tracked registration; head throws if no XASInstance matches this XASId.
   */
  private lazy val xasInstanceId = {
    core
      .retrieveXPathQuery(core.createSystemContext(), "//System.XASInstance[XASId ='" + core.getXASId + "']")
      .asScala
      .head
      .getId()
  }

  /**
   * Jobs carrying NonClientBackgroundJobId get no record, so register and withEntity do nothing
   * for them.
   */
  private def isTrackable(asyncId: Long): Boolean =
    asyncId != BackgroundJobInfo.NonClientBackgroundJobId

  private def isTrackable(backgroundJob: BackgroundJobInfo): Boolean = isTrackable(backgroundJob.asyncId)

  /**
   * The record is committed before the action starts, so a poll made while the action runs sees
   * Running rather than Unknown.
   */
  def execute(asyncId: Long, action: () => Future[_], incomingChanges: Seq[IncomingChange])(implicit context: ClientContext): Unit = {
    val jobInfo = new BackgroundJobInfo(core, context, incomingChanges, asyncId)
    register(jobInfo)
    val future = action()
    future.onComplete { result =>
      val ueo = result match {
        // Option turns a null result from findException into None.
        case Failure(t) => Option(Exceptions.findException(t, classOf[UserException]))
        case _          => None
      }
      // Only data-validation exceptions add their feedback to the job context, and this happens
      // before markFinished serialises the job.
      ueo
        .filter(_.getCategory() == UserException.ExceptionCategory.DataValidation)
        .foreach(ue => jobInfo.jobContext.addDataValidation(ue.getDataValidationFeedback()))
      markFinished(jobInfo, ueo, result.isSuccess)
    }
  }

  private def register(backgroundJob: BackgroundJobInfo): Unit =
    if (isTrackable(backgroundJob)) {
      val context = core.createSystemContext()
      val bgJobEntry = core.instantiate(context, "System.BackgroundJob")
      bgJobEntry.setValue(context, "JobId", backgroundJob.asyncId)
      bgJobEntry.setValue(context, "StartTime", new Date())
      bgJobEntry.setValue(context, "System.BackgroundJob_Session", backgroundJob.jobContext.getSession().getDravivoObject().getId())
      bgJobEntry.setValue(context, "System.BackgroundJob_XASInstance", xasInstanceId)
      core.commit(context, bgJobEntry)
    }

  private def withEntity[R](backgroundJob: BackgroundJobInfo)(f: => (IContext, com.dravivo.systemwideinterfaces.core.IDravivoObject) => R): Option[R] =
    withEntity(backgroundJob.asyncId)(f)

  /**
   * Returns None both for untrackable ids and when no record has this JobId; only the first
   * matching record is used.
   */
  private def withEntity[R](asyncId: Long)(f: => (IContext, com.dravivo.systemwideinterfaces.core.IDravivoObject) => R): Option[R] =
    if (isTrackable(asyncId)) {
      val context = core.createSystemContext()
      val bgJobEntryOption = core.retrieveXPathQuery(context, s"//System.BackgroundJob[JobId ='$asyncId']").asScala.headOption
      bgJobEntryOption.map(f(context, _))
    } else {
      None
    }

  /**
   * If the record is already gone, for example removed by expiry, nothing is written.
   */
  private def markFinished(backgroundJob: BackgroundJobInfo, ue: Option[UserException], successful: Boolean): Unit = {
    withEntity(backgroundJob) { (context, bgJobEntry) =>
      bgJobEntry.setValue(context, "EndTime", new Date())
      bgJobEntry.setValue(context, "Successful", successful)
      bgJobEntry.setValue(context, "Result", backgroundJob.toJson(ue))
      core.commit(context, bgJobEntry)
    }
  }

  /**
   * Returns Unknown for untrackable ids or when no record exists.
   */
  def determineStatusOf(context: ClientContext, asyncId: Long): JobState = {
    def toJobState(resultAsString: String, isSuccessful: Boolean): JobState = {
      val (feedbackList, dataValidationList, userException, stateInfo, requestInfo) = new JsonToBackgroundJobResult(component).fromJson(context, asyncId, resultAsString)
      if (isSuccessful) {
        Successful(feedbackList, dataValidationList, stateInfo, requestInfo)
      } else if (dataValidationList.nonEmpty) {
        DatavalidationError(feedbackList, dataValidationList, stateInfo, requestInfo)
      } else if (userException.isDefined) {
        Failed(userException)
      } else {
        Failed(None)
      }
    }

    withEntity(asyncId) { (systemContext, bgJobEntry) =>
      if (bgJobEntry.getValue(systemContext, "EndTime") == null) {
        Running
      } else {
        val result = toJobState(
          bgJobEntry.getValue(systemContext, "Result").asInstanceOf[String],
          bgJobEntry.getValue(systemContext, "Successful").asInstanceOf[Boolean]
        )
        // The record is deleted once its final state is read, so a second call for the same
        // asyncId returns Unknown.
        core.delete(systemContext, bgJobEntry)
        result
      }
    }.getOrElse(Unknown)
  }

  def scheduleDeleteExpiredJobs(configuration: Configuration, schemeManager: SchemeManager): Unit = {
    val cleanUpAction: CoreAction[Unit] = new CoreAction[Unit](core.createSystemContext()) {
      override def execute(): Unit = deleteExpired(schemeManager)
    }
    // The first run starts after 1000 ms, then runs repeat with the configured interval in
    // milliseconds as the delay.
    core.scheduleWithFixedDelay(cleanUpAction, 1000L, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS, true)
  }

  private def deleteExpired(schemeManager: SchemeManager): Unit = {
    val oqlRequest = core.createOQLTextGetRequest()
    oqlRequest.setQuery(
      """SELECT *
           FROM System.BackgroundJob
           WHERE
               EndTime < $END_TIME
               or StartTime < $START_TIME"""
    )
    val parameterMap = oqlRequest.createParameterMap()
    // With END_TIME at now minus 86,400,000 ms and START_TIME at now minus 604,800,000 ms, a
    // record matches if either threshold is passed.
    val now = System.currentTimeMillis()
    parameterMap.put("END_TIME", new Date(now - BackgroundJobRegistry.END_TIME_EXPIRATION_DURATION.toMillis))
    parameterMap.put("START_TIME", new Date(now - BackgroundJobRegistry.START_TIME_EXPIRATION_DURATION.toMillis))
    oqlRequest.setParameters(parameterMap)

    val context = core.createSystemContext()
    // A ConnectionBusException skips only that row, which stays until a later run; any other
    // exception aborts the remaining rows.
    core.retrieveOQLDataTable(context, oqlRequest).getRows().asScala.map { row =>
      try {
        val bgJob = schemeManager.getInstance(context, row)
        core.delete(context, bgJob)
      } catch {
        case e: ConnectionBusException => //ignore, we will try again in next iteration
      }
    }
  }
}
