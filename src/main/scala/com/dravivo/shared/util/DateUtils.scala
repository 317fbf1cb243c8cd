package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, DateTimeParseException}
import java.time.temporal.ChronoField
import java.time.{LocalDate, LocalDateTime, ZonedDateTime}
import java.util.{Date, Locale, TimeZone}

/** Date helpers. Stored and rendered date-times are in UTC. */
object DateUtils {

  private val UTC = TimeZone.getTimeZone("UTC")

  /** A non-lenient SimpleDateFormat for pattern, in UTC. */
  def createSimpleDateFormat(pattern: String): SimpleDateFormat = createSimpleDateFormat(pattern, Locale.getDefault(Locale.Category.FORMAT))

  /** A non-lenient SimpleDateFormat for pattern in the locale's names and symbols, in UTC. */
  def createSimpleDateFormat(pattern: String, locale: Locale): SimpleDateFormat = {
    val format = new SimpleDateFormat(pattern, locale)
    format.setTimeZone(UTC)
    format.setLenient(false)
    format
  }

  private val DatePattern = "yyyy-MM-dd"
  private val TimestampWithMinutesPattern = "yyyy-MM-dd HH:mm"
  private val TimestampWithSecondsPattern = "yyyy-MM-dd HH:mm:ss"

  /**
   * Parses the default value of a date-time attribute: "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or
   * "yyyy-MM-dd HH:mm:ss", read as UTC; the pattern is chosen by the length of the text. Throws
   * IllegalArgumentException for any other text.
   */
  def parseDefaultDateValue(value: String): Date = {
    val text = Option(value).map(_.trim).getOrElse(throw new IllegalArgumentException("No date default value"))
    val pattern = Seq(DatePattern, TimestampWithMinutesPattern, TimestampWithSecondsPattern)
      .find(_.length == text.length)
      .getOrElse(throw new IllegalArgumentException(s"Unsupported date default value '$text'"))
    try createSimpleDateFormat(pattern).parse(text)
    catch {
      case e: java.text.ParseException => throw new IllegalArgumentException(s"Unsupported date default value '$text'", e)
    }
  }

  /** yyyy-MM-dd, then optionally 'T' or ' ' and HH:mm, optionally :ss and a fraction. */
  private val LocalDateTimeFormat: DateTimeFormatter = new DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .optionalStart().appendLiteral('T').optionalEnd()
    .optionalStart().appendLiteral(' ').optionalEnd()
    .appendPattern("HH:mm")
    .optionalStart().appendPattern(":ss")
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
    .optionalEnd()
    .toFormatter

  /**
   * Parses a date-time text. Text with its own offset or zone (ISO-8601, e.g.
   * "2020-01-31T10:00:00Z" or "...+01:00[Europe/Amsterdam]") keeps it; a local date-time
   * ("yyyy-MM-dd HH:mm[:ss[.fraction]]", with ' ' or 'T') or a date alone (start of the day) is
   * read in timeZone. Returns null when the text is in none of these forms.
   */
  def parseDateIntoZonedDateTime(value: String, timeZone: TimeZone): ZonedDateTime = {
    if (value == null) return null
    val text = value.trim
    val zone = Option(timeZone).getOrElse(UTC).toZoneId
    def attempt[A](f: => A): Option[A] =
      try Some(f) catch { case _: DateTimeParseException => None }

    attempt(ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME))
      .orElse(attempt(LocalDateTime.parse(text, LocalDateTimeFormat).atZone(zone)))
      .orElse(attempt(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(zone)))
      .orNull
  }

  /** The date-time the text gives, as parseDateIntoZonedDateTime reads it in UTC; throws IllegalArgumentException for other text. */
  def parseDate(value: String): Date = Option(parseDateIntoZonedDateTime(value, UTC)).map(date => Date.from(date.toInstant))
    .getOrElse(throw new IllegalArgumentException(s"Unsupported date '$value'"))
}
