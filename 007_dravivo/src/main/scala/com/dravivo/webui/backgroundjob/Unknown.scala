package com.dravivo.webui.backgroundjob

/**
 * This case object represents a job state that is none of the other known states.
 */
case object Unknown extends JobState
