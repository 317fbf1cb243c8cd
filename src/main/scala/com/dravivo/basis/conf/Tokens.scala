package com.dravivo.basis.conf

import java.util.{Calendar, Date, TimeZone}

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.basis.session.Session
import com.dravivo.core.CoreRuntimeException

import scala.jdk.CollectionConverters._

/**
 * Resolves the tokens of queries and default values: [%CurrentDateTime%], [%CurrentUser%],
 * [%UserRole_<Name>%], the beginnings and ends of the current minute, hour, day, week, month and
 * year ([%BeginOfCurrentDay%], [%EndOfCurrentMonthUTC%], ...; in the session's time zone, or UTC with
 * the UTC suffix) and the lengths of time units in milliseconds ([%DayLength%], ...). Text that is
 * not a token is its own value.
 */
object Tokens {

  /** The outcome of resolving a text: its value and whether it was a token. */
  final case class Resolution(value: TokenResolver.Resolved, isToken: Boolean)

  /** Deeper nesting than this means tokens that refer to each other. */
  val MaxRecursionDepth = 10

  private val TokenPattern = """\[%(.+)%\]""".r

  private val Lengths: Map[String, Long] = Map(
    "SecondLength" -> 1000L,
    "MinuteLength" -> 60000L,
    "HourLength" -> 3600000L,
    "DayLength" -> 86400000L,
    "WeekLength" -> 604800000L,
    "MonthLength" -> 2592000000L,
    "YearLength" -> 31536000000L
  )

  private val Units: Map[String, Int] = Map(
    "Minute" -> Calendar.MINUTE,
    "Hour" -> Calendar.HOUR_OF_DAY,
    "Day" -> Calendar.DAY_OF_MONTH,
    "Week" -> Calendar.WEEK_OF_YEAR,
    "Month" -> Calendar.MONTH,
    "Year" -> Calendar.YEAR
  )

  private val BoundaryPattern = """(BeginOf|EndOf)Current(Minute|Hour|Day|Week|Month|Year)(UTC)?""".r

  def resolveTokens(component: LocalComponent, context: Context, input: String, recursionDepth: Int): Resolution = {
    if (recursionDepth > MaxRecursionDepth)
      throw new CoreRuntimeException(s"Tokens nested deeper than $MaxRecursionDepth levels in '$input'.")
    input match {
      case null => Resolution(TokenResolver.Resolved(null), isToken = false)
      case TokenPattern(name) => Resolution(TokenResolver.Resolved(resolveToken(component, context, name, input)), isToken = true)
      case other => Resolution(TokenResolver.Resolved(other), isToken = false)
    }
  }

  private def session(context: Context): Option[Session] = Option(context).flatMap(c => Option(c.getSession()))

  private def resolveToken(component: LocalComponent, context: Context, name: String, input: String): AnyRef = name match {
    case "CurrentDateTime" => new Date()
    case "CurrentUser" =>
      session(context).filterNot(_.isSystemSession()).map(_.getUserId()).orNull
    case n if n.startsWith("UserRole_") =>
      val roleName = n.stripPrefix("UserRole_")
      val roles = component.core.retrieveXPathQuery(component.createSystemContext(), "//System.UserRole").asScala
      roles.find(role => roleName == role.getValue[String](component.createSystemContext(), "Name"))
        .map(_.getId())
        .getOrElse(throw new CoreRuntimeException(s"Token '$input' names an unknown user role."))
    case n if Lengths.contains(n) => java.lang.Long.valueOf(Lengths(n))
    case BoundaryPattern(side, unit, utc) =>
      val zone = if (utc != null) TimeZone.getTimeZone("UTC") else session(context).flatMap(s => Option(s.getTimeZone())).getOrElse(TimeZone.getDefault)
      boundary(side == "BeginOf", Units(unit), zone)
    case _ => throw new CoreRuntimeException(s"Unknown token '$input'.")
  }

  /** The first (or last) millisecond of the current unit in the time zone. */
  private def boundary(begin: Boolean, unit: Int, zone: TimeZone): Date = {
    val calendar = Calendar.getInstance(zone)
    val finer = Seq(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
    unit match {
      case Calendar.WEEK_OF_YEAR =>
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek)
        finer.drop(3).foreach(f => calendar.set(f, calendar.getActualMinimum(f)))
      case _ =>
        finer.dropWhile(_ != unit).drop(1).foreach(f => calendar.set(f, calendar.getActualMinimum(f)))
    }
    if (!begin) {
      calendar.add(unit, 1)
      calendar.add(Calendar.MILLISECOND, -1)
    }
    calendar.getTime
  }
}
