package com.dravivo.webui.backgroundjob

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.systemwideinterfaces.core.UserException

/**
 * Every job state is one of these four cases, Running, or Unknown (in its own file).
 */
trait JobState

    case class Successful(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo], stateInfo: StateInfo, requestInfo: RequestInfo) extends JobState

/**
  *     When an executed BackgroundJob fails with data validation errors, this will result in a DatavalidationError.
  */
case class DatavalidationError(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo], stateInfo: StateInfo, requestInfo: RequestInfo) extends JobState

/**
 * Carries the UserException found in the failure chain, or None if the failure held none.
 */
case class Failed(ue: Option[UserException]) extends JobState

case object Running extends JobState
