/*
 * Converts between MemberDataType values and a flat triple of integer type code, length and
 * default-value string, in both directions. extract builds the triple with three separate matches
 * on the data type. toMemberDataType reverses it: it parses the default string with a converter
 * chosen per type code, and for date-times it picks a UTC SimpleDateFormat pattern from the
 * string's length. Currency comes back as Float and HashString as String, so those codes are not
 * preserved. Enum values are not kept; only the length of the longest value is.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.math.BigDecimal
import java.text.{ParseException, SimpleDateFormat}
import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneOffset}
import java.util.{Date, TimeZone}
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.model.{DefaultValueDataType, MemberDataType}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.util.Try

object DatabasePrimitiveType {
	
	type TypeAsInt = Int
	type Length = Int
	type DefaultValue = String
	
	/**
	 * Codes are grouped by tens; toMemberDataType rejects any other number.
	 */
	val AutoNumber: Int = 0
	val Currency: Int = 1
	val Float: Int = 2
	val Integer: Int = 3
	val Long: Int = 4
	val Decimal: Int = 5
	val Boolean: Int = 10
	val DateTime: Int = 20
	val String: Int = 30
	val HashString: Int = 31
	val Enum: Int = 40
	val Binary: Int = 50

	def extract(dataType: MemberDataType): (TypeAsInt, Length, DefaultValue) = {
		(getTypeAsInt(dataType), getLength(dataType), getDefaultValue(dataType))
	}
	
	/**
	 * Currency and HashString are never produced here.
	 */
	private def getTypeAsInt(dataType: MemberDataType): TypeAsInt = dataType match {
		case _: MemberDataType.Autonumber => AutoNumber
		case _: MemberDataType.Float      => Float
		case _: MemberDataType.Integer    => Integer
		case _: MemberDataType.Long       => Long
		case _: MemberDataType.Decimal    => Decimal
		case _: MemberDataType.Boolean    => Boolean
		case _: MemberDataType.DateTime   => DateTime
		case _: MemberDataType.String     => String
		case _: MemberDataType.Enum       => Enum
		case MemberDataType.Binary        => Binary
	}
	
	private def getLength(dataType: MemberDataType): Length = dataType match {
		// Length is the longest value's character count, e.g. List("red", "green") gives 5; the
		// empty check is needed because maxBy throws on an empty list.
		case MemberDataType.Enum(values, _)   => if (values.isEmpty) 0 else values.maxBy(_.length).length
		// A missing length becomes 0, which toMemberDataType reads back as None.
		case MemberDataType.String(length, _) => length.getOrElse(0)
		case _                                => 0
	}
	
	/**
	 * An empty string means no default; toMemberDataType treats it as absent.
	 */
	private def getDefaultValue(dataType: MemberDataType): DefaultValue = dataType match {
		case MemberDataType.Autonumber(startValue)        => startValue.toString
		// Written in UTC with the 19-character seconds pattern so parseDateTime selects the
		// matching pattern and reads back the same instant.
		case MemberDataType.DateTime(Some(defaultValue))  =>
			val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			LocalDateTime.ofInstant(defaultValue.toInstant, ZoneOffset.UTC).format(formatter)
		case DefaultValueDataType(defaultValue)           => defaultValue.toString
		case _                                            => ""
	}
	
	def toMemberDataType(typeAsInt: TypeAsInt, length: Length, defaultValue: DefaultValue): MemberDataType = {
		// Both null and "" become None, so no converter runs.
		val option: Option[DefaultValue] = Option(defaultValue).filter(_.nonEmpty)
		
		// The converter runs only when a default is present; a bad value such as "abc" for Integer
		// throws from toInt and is not caught.
		def dataType[A](converter: DefaultValue => A, f: Option[A] => MemberDataType, default: Option[DefaultValue]) = {
			f(default.map(converter))
		}
		
		// the date pattern is chosen by the length of the value
		def parseDateTime(value: DefaultValue): Date = {
			def throwFormatException(e: Option[Throwable] = None): Nothing = {
				throw new DravivoRuntimeException(s"Failed to parse date default value '$value'", e.orNull)
			}
			
			val length = value.length
			
			// Lengths 19, 16 and 10 select the seconds, minutes and date-only patterns; any other
			// length fails with the format exception, which date.get rethrows.
			val pattern = length match {
				case TimestampWithSecondsPatternSize => Try(TimestampWithSecondsPattern)
				case TimestampWithMinutesPatternSize => Try(TimestampWithMinutesPattern)
				case DatePatternSize                 => Try(DatePattern)
				case _                               => Try(throwFormatException())
			}
			
			def format(pattern: String): Try[Date] = {
				val formatter = new SimpleDateFormat(pattern)
				// UTC matches the zone getDefaultValue writes in.
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"))
				Try(formatter.parse(value))
			}
			
			val date = pattern
				.flatMap(pattern => format(pattern))
				.recoverWith {
					case e: ParseException => throwFormatException(Some(e))
				}
			
			date.get
		}
		
		typeAsInt match {
			case `AutoNumber`   => option.map(s => MemberDataType.Autonumber(s.toLong)).getOrElse(MemberDataType.Autonumber())
			case `Binary`       => MemberDataType.Binary
			case `Boolean`      => dataType[Boolean](_.toBoolean, MemberDataType.Boolean(_), option)
			case `Currency`     => dataType[Double](_.toDouble, MemberDataType.Float(_), option)
			case `Float`        => dataType[Double](_.toDouble, MemberDataType.Float(_), option)
			// This guard must precede the plain DateTime case, or the token would be sent to
			// parseDateTime.
			case `DateTime` if option.exists(s => s.startsWith("[%"))  =>
				// tokens such as [%CurrentDateTime%] and [%CurrentDate%] are not parsed into a default value
				MemberDataType.DateTime()
			case `DateTime`     => dataType[Date](parseDateTime, MemberDataType.DateTime(_), option)
			case `Decimal`      => dataType[BigDecimal](s => new BigDecimal(s), MemberDataType.Decimal(_), option)
			// The real values are lost, so one placeholder of `length` underscores is rebuilt,
			// e.g. length 5 gives "_____".
			case `Enum`         => dataType[String](_.toString, s => MemberDataType.Enum(List("_" * length), s), option)
			case `Integer`      => dataType[Int](_.toInt, MemberDataType.Integer(_), option)
			case `Long`         => dataType[Long](_.toLong, MemberDataType.Long(_), option)
			case `String`
				| `HashString`  =>
				// A zero or negative length means no limit.
				val length_ = if (length > 0) Some(length) else None
				dataType[String](_.toString, s => MemberDataType.String(length_, s), option)
			case _              => throw new ConnectionBusRuntimeException(s"Unknown primitive type: $typeAsInt")
		}
	}
	
	/**
	 * The pattern sizes below are derived from these strings, so editing a pattern also changes
	 * which lengths parseDateTime accepts.
	 */
	private val DatePattern = "yyyy-MM-dd"
	private val TimestampWithMinutesPattern = s"yyyy-MM-dd HH:mm"
	private val TimestampWithSecondsPattern = s"yyyy-MM-dd HH:mm:ss"
	private val DatePatternSize = DatePattern.length
	private val TimestampWithMinutesPatternSize = TimestampWithMinutesPattern.length
	private val TimestampWithSecondsPatternSize = TimestampWithSecondsPattern.length
	
}
