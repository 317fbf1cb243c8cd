package com.dravivo.model.scheduledevents

import java.util.Date

import com.dravivo.model.projects.ModelDocument

/**
 * A scheduled event of a module: the microflow it runs, from when (in UTC or server time) and how often (an
 * interval of 0: once).
 */
class ModelScheduledEvent(
  name: String,
  documentation: String,
  microflow: String,
  startDateTime: Date,
  timeZone: ModelTimeZoneEnum,
  interval: Int,
  intervalType: ModelIntervalType
) extends ModelDocument {

  override def getName: String = name

  def getDocumentation: String = documentation

  def getMicroflow: String = microflow

  def getStartDateTime: Date = startDateTime

  def getTimeZone: ModelTimeZoneEnum = timeZone

  def getInterval: Int = interval

  def getIntervalType: ModelIntervalType = intervalType
}
