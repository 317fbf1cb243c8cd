/*
 * Turns named columns of the ResultSet's current row into Scala values: readTyped takes the
 * TypedGet instance for the requested type by implicit search, and each readTuple arity calls
 * readTyped once per column. Instances in the TypedGet companion are found without an import.
 */
package com.dravivo.shared.util

import java.sql.{ResultSet, Timestamp}
import java.util.UUID

/**
 * Reads ResultSet columns (by name) as typed values. A TypedGet[T] decides how one column value
 * is read as T; import TypedResultSet._ for readTyped/readTuple on a ResultSet.
 */
object TypedResultSet {

  /**
   * Reads from the row the cursor is on, so next must have returned true first.
   */
  trait TypedGet[T] {
    def get(resultSet: ResultSet, columnName: String): T
  }

  object TypedGet {
    implicit object StringGet extends TypedGet[String] {
      /**
       * SQL NULL gives null.
       */
      override def get(rs: ResultSet, columnName: String): String = rs.getString(columnName)
    }

    /** A UUID stored as its text; null stays null. */
    implicit object UuidGet extends TypedGet[UUID] {
      /**
       * Trimmed before parsing so padded text still parses; text not in UUID form throws
       * IllegalArgumentException from UUID.fromString.
       */
      override def get(rs: ResultSet, columnName: String): UUID = Option(rs.getString(columnName)).map(s => UUID.fromString(s.trim)).orNull
    }

    /** SQL NULL reads as false. */
    implicit object BooleanGet extends TypedGet[Boolean] {
      override def get(rs: ResultSet, columnName: String): Boolean = rs.getBoolean(columnName)
    }

    /** SQL NULL reads as 0. */
    implicit object IntGet extends TypedGet[Int] {
      override def get(rs: ResultSet, columnName: String): Int = rs.getInt(columnName)
    }


    implicit object DateTimeGet extends TypedGet[Timestamp] {
      /**
       * SQL NULL gives null; without a Calendar, JDBC reads the value in the JVM's default time
       * zone.
       */
      override def get(rs: ResultSet, columnName: String): Timestamp = rs.getTimestamp(columnName)
    }
  }

  implicit class TypedResultSetOps(val resultSet: ResultSet) extends AnyVal {
    /**
     * T is usually given explicitly, as in readTyped[UUID]("id"); a type with no TypedGet instance
     * fails to compile.
     */
    def readTyped[T](columnName: String)(implicit g: TypedGet[T]): T = g.get(resultSet, columnName)

    /**
     * Columns are read in argument order; readTuple[String, Int, Boolean]("name", "count",
     * "active") gives ("x", 0, false) when count and active are NULL.
     */
    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet](c1: String, c2: String, c3: String): (T1, T2, T3) =
      (readTyped[T1](c1), readTyped[T2](c2), readTyped[T3](c3))

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet](c1: String, c2: String, c3: String, c4: String): (T1, T2, T3, T4) =
      (readTyped[T1](c1), readTyped[T2](c2), readTyped[T3](c3), readTyped[T4](c4))

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet](
        c1: String, c2: String, c3: String, c4: String, c5: String): (T1, T2, T3, T4, T5) =
      (readTyped[T1](c1), readTyped[T2](c2), readTyped[T3](c3), readTyped[T4](c4), readTyped[T5](c5))

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet](
        c1: String, c2: String, c3: String, c4: String, c5: String, c6: String): (T1, T2, T3, T4, T5, T6) =
      (readTyped[T1](c1), readTyped[T2](c2), readTyped[T3](c3), readTyped[T4](c4), readTyped[T5](c5), readTyped[T6](c6))

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet, T7: TypedGet](
        c1: String, c2: String, c3: String, c4: String, c5: String, c6: String, c7: String): (T1, T2, T3, T4, T5, T6, T7) =
      (readTyped[T1](c1), readTyped[T2](c2), readTyped[T3](c3), readTyped[T4](c4), readTyped[T5](c5), readTyped[T6](c6), readTyped[T7](c7))
  }
}
