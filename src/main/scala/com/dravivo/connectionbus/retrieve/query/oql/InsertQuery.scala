/*
 * Collects the target location, the column-value terms and an optional select query for an insert
 * statement. Terms are added through addTerm or addUpdateTerm, which append to the current
 * InsertTerms. clone, equals and hashCode cover all three fields.
 */
package com.dravivo.connectionbus.retrieve.query.oql

/**
 * An INSERT INTO location (columns) VALUES (...), or with an insert select query in place of the
 * VALUES list.
 */
class InsertQuery extends Cloneable {
  private var location: FromLocation = _
  /**
   * Starts as an empty InsertTerms so that terms can be added without any setup.
   */
  private var insertTerms: InsertTerms = new InsertTerms
  private var insertSelectQuery: SelectQuery = _

  def getLocation(): FromLocation = location

  def setLocation(location: FromLocation): InsertQuery = {
    this.location = location
    this
  }

  def setLocation(name: String): InsertQuery = setLocation(new FromLocation(name))

  def getInsertTerms(): InsertTerms = insertTerms

  def setInsertTerms(insertTerms: InsertTerms): InsertQuery = {
    this.insertTerms = insertTerms
    this
  }

  def addUpdateTerm(term: UpdateTerm): InsertQuery = {
    insertTerms.addTerm(term)
    this
  }

  /** A column whose value is bound later through a parameter placeholder. */
  def addTerm(property: String): InsertQuery = addTerm(property, ValueUnknown.getInstance())

  /**
   * The property name becomes a one-part SelectorLocation on the column side; the value side can
   * be any select column.
   */
  def addTerm(property: String, value: SelectColumn): InsertQuery = addUpdateTerm(new UpdateTerm(new SelectorLocation(property), value))

  def getInsertSelectQuery(): SelectQuery = insertSelectQuery

  def setInsertSelectQuery(insertSelectQuery: SelectQuery): InsertQuery = {
    this.insertSelectQuery = insertSelectQuery
    this
  }

  /**
   * Each field is cloned when present and left null when absent, so the copy shares no mutable
   * parts with the original.
   */
  override def clone(): InsertQuery = {
    val copy = new InsertQuery
    copy.location = Option(location).map(_.clone()).orNull
    copy.insertTerms = Option(insertTerms).map(_.clone()).orNull
    copy.insertSelectQuery = Option(insertSelectQuery).map(_.clone()).orNull
    copy
  }

  override def hashCode: Int = java.util.Objects.hash(location, insertTerms, insertSelectQuery)

  override def equals(obj: Any): Boolean = obj match {
    case other: InsertQuery =>
      java.util.Objects.equals(location, other.getLocation) && java.util.Objects.equals(insertTerms, other.getInsertTerms) &&
        java.util.Objects.equals(insertSelectQuery, other.getInsertSelectQuery)
    case _ => false
  }

  override def toString: String = {
    val builder = new java.lang.StringBuilder("INSERT INTO ").append(location)
    // Null or empty terms render DEFAULT VALUES and ignore any insert select. Otherwise the column
    // list comes first, followed by either the select query or a VALUES list in the same term
    // order: terms a and b give (a, b) and then their two values in parentheses.
    if (insertTerms != null && insertTerms.size > 0) {
      var first = true
      builder.append(" (")
      // The first flag keeps a separator from appearing before the first item; it is reset before
      // the VALUES loop.
      insertTerms.forEach { term =>
        if (!first) builder.append(", ")
        first = false
        builder.append(term.getLocation)
      }
      builder.append(")")
      if (insertSelectQuery != null) builder.append(' ').append(insertSelectQuery)
      else {
        first = true
        builder.append(" VALUES (")
        insertTerms.forEach { term =>
          if (!first) builder.append(", ")
          first = false
          builder.append(term.getValue)
        }
        builder.append(")")
      }
    } else builder.append(" DEFAULT VALUES")
    builder.toString
  }
}
