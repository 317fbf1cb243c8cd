/*
 * Computes time zone data for every zone id that ZoneRulesProvider knows about: each zone's
 * current standard offset, and a list of UTC time ranges, each with the offset in effect during
 * it. Transition ranges come from daylightSavingTimeRecords. It calls allTransitions, which takes
 * the zone's historical transitions and extends them by rule up to the cut-off year.
 * constructDstRecords then turns each pair of neighbouring transitions into one range. Zones with
 * fewer than two historical transitions produce no ranges. All offsets are in seconds.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones

import java.time.zone.{ZoneRules, ZoneRulesProvider}
import java.time.{Instant, ZoneId, ZonedDateTime}

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._

trait TimeZoneDefinitionsGenerator {

  type TimeZoneName = String
  type DefaultOffset = Int

  type TransitionStartTime = ZonedDateTime
  type TransitionEndTime = ZonedDateTime
  type TransitionOffset = Int

  /**
   * Start and end are UTC instants, and the offset is in seconds from UTC.
   */
  type Transition = (TransitionStartTime, TransitionEndTime, TransitionOffset)
  type TimeZoneTransition = (TimeZoneName, TransitionStartTime, TransitionEndTime, TransitionOffset)

  def generateTimeZoneDefaultOffsets: List[(TimeZoneName, DefaultOffset)] = {

    val availableZoneIds = ZoneRulesProvider.getAvailableZoneIds.asScala.toList

    for (timeZoneId <- availableZoneIds) yield {
      val zoneRules = ZoneRulesProvider.getRules(timeZoneId, true)
      // Reads the standard offset at the moment of the call, so daylight saving is left out, and a
      // zone whose base offset has changed reports its present value.
      val defaultOffset = zoneRules.getStandardOffset(Instant.now).getTotalSeconds
      (timeZoneId, defaultOffset)
    }
  }

  def generateTimeZonesTransitions: List[TimeZoneTransition] = {

    def toTransitions(zoneId: String): List[TimeZoneTransition] = {

      // Prefixes each range with the zone id, keeping the order of the ranges.
      daylightSavingTimeRecords(zoneId).map((dr) => (zoneId, dr._1, dr._2, dr._3))
    }

    ZoneRulesProvider.getAvailableZoneIds.asScala.toList.flatMap(toTransitions)
  }

  private def daylightSavingTimeRecords(zoneId: String): List[Transition] = {

    val zoneRules = ZoneRulesProvider.getRules(zoneId, true)

    val transitions = allTransitions(zoneRules)

    transitions match {
      case None => List.empty
      case Some(zoneOffsetTransitions) => constructDstRecords(zoneOffsetTransitions, List.empty)
    }

  }

  // Builds UTC ranges between consecutive transitions, each with the offset in effect after the earlier one
  @tailrec
  private def constructDstRecords(zots: List[java.time.zone.ZoneOffsetTransition], dstRecords: List[Transition]): List[Transition] = {
    val prevTransition = zots.head
    val nextTransition = zots.tail.head

    val prevTransitionDateTimeAfter = prevTransition.getDateTimeAfter // LocalDateTime type
    val startOffsetDateTime = prevTransitionDateTimeAfter.atOffset(prevTransition.getOffsetAfter)
    val startUtcDateTime = startOffsetDateTime.atZoneSameInstant(ZoneId.of("UTC"))

    val nextTransitionDateTimeAfter = nextTransition.getDateTimeAfter
    val endOffsetDateTime = nextTransitionDateTimeAfter.atOffset(nextTransition.getOffsetAfter)
    val endUtcDateTime = endOffsetDateTime.atZoneSameInstant(ZoneId.of("UTC"))

    val offsetFromUtcInSeconds = prevTransition.getOffsetAfter.getTotalSeconds

    val transitionRangesWithOffset = List((startUtcDateTime, endUtcDateTime, offsetFromUtcInSeconds))

    val records = dstRecords ++ transitionRangesWithOffset

    // Stops once the second element is the last, so the final pair has been recorded.
    zots.last == nextTransition match {
      case true => records
      case _ => constructDstRecords(zots.tail, records)
    }
  }

  private def allTransitions(zoneRules: ZoneRules): Option[List[java.time.zone.ZoneOffsetTransition]] = {

    val cutOffYear = 2040
    var transitions = zoneRules.getTransitions.asScala.toList

    // Extends the known transitions with rule-based ones until the cut-off year
    def makeTransitions(zots: List[java.time.zone.ZoneOffsetTransition]): Option[List[java.time.zone.ZoneOffsetTransition]] = {
      val lastInstant = zots.last.getInstant
      val nextTransition = zoneRules.nextTransition(lastInstant)
      // Stops when the rules predict no further transition, or when the next one falls in or after
      // the cut-off year, local time before the change.
      Option(nextTransition).isEmpty || nextTransition.getDateTimeBefore.getYear >= cutOffYear match {
        case true => Some(zots)
        case false => makeTransitions(zots ++ List(nextTransition))
      }
    }

    // Zones with zero or one historical transition return None, so they give no ranges.
    transitions.size > 1 match {
      case true => makeTransitions(transitions)
      case false => None
    }
  }

}
