/*
 * Declares empty case classes that extend Function, one per function name, so each function is
 * told apart by its class alone; with no fields, all instances of one class compare equal.
 */
package com.dravivo.queryparser.xpath.functions

case class Not() extends Function

case class True() extends Function
case class False() extends Function

case class Contains() extends Function
case class StartsWith() extends Function
case class EndsWith() extends Function
case class Length() extends Function

/**
 * Ten date-time variants follow, each a separate class rather than one class with a field.
 */
case class YearFromDateTime() extends Function
case class MonthFromDateTime() extends Function
case class DayFromDateTime() extends Function
case class HoursFromDateTime() extends Function
case class MinutesFromDateTime() extends Function
case class SecondsFromDateTime() extends Function
case class QuarterFromDateTime() extends Function
case class DayOfYearFromDateTime() extends Function
case class WeekFromDateTime() extends Function
case class WeekDayFromDateTime() extends Function

case class Reversed() extends Function
