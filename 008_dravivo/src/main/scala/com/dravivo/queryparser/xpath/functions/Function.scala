/*
 * Turns a predicate function name into a Function value through one string match, with an error
 * for names it does not know.
 */
package com.dravivo.queryparser.xpath.functions

trait Function

object Function {

  /**
   * Matching is exact and case-sensitive, and each call builds a new instance.
   */
  def parse(name: String): Function = name match {
    case "ends-with"                 => EndsWith()
    case "quarter-from-dateTime"     => QuarterFromDateTime()
    case "day-from-dateTime"         => DayFromDateTime()
    // Both "string-length" and "length" map to Length, so the two names give the same function.
    case "string-length"             => Length()
    case "hours-from-dateTime"       => HoursFromDateTime()
    case "minutes-from-dateTime"     => MinutesFromDateTime()
    case "length"                    => Length()
    case "starts-with"               => StartsWith()
    case "contains"                  => Contains()
    case "reversed"                  => Reversed()
    case "week-from-dateTime"        => WeekFromDateTime()
    case "not"                       => Not()
    case "true"                      => True()
    case "false"                     => False()
    case "seconds-from-dateTime"     => SecondsFromDateTime()
    case "day-of-year-from-dateTime" => DayOfYearFromDateTime()
    case "weekday-from-dateTime"     => WeekDayFromDateTime()
    case "month-from-dateTime"       => MonthFromDateTime()
    case "year-from-dateTime"        => YearFromDateTime()
    // Any name not listed throws a RuntimeException that carries the name, so a misspelled
    // function stops parsing.
    case _ => throw new RuntimeException(s"Unknown predicate function: $name")

  }
}
