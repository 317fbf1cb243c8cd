/*
 * Holds the target location and the optional where clause of a delete statement, with chaining
 * setters and value-based equality.
 */
package com.dravivo.connectionbus.retrieve.query.oql

/**
 * A DELETE FROM location WHERE ...; without where items every row is deleted.
 */
class DeleteQuery extends Cloneable {
  private var location: FromLocation = _
  private var whereClause: WhereClause = _

  def getLocation(): FromLocation = location

  def setLocation(location: FromLocation): DeleteQuery = {
    this.location = location
    this
  }

  def setLocation(name: String): DeleteQuery = setLocation(new FromLocation(name))

  def getWhereClause(): WhereClause = whereClause

  def setWhereClause(whereClause: WhereClause): DeleteQuery = {
    this.whereClause = whereClause
    this
  }

  override def clone(): DeleteQuery =
    // A deep copy: the location and the where clause are cloned when present and stay null when
    // absent, so changing the copy leaves the original alone.
    new DeleteQuery().setLocation(Option(location).map(_.clone()).orNull).setWhereClause(Option(whereClause).map(_.clone()).orNull)

  /**
   * Hash and equality use only the location and the where clause, both null-tolerant through
   * Objects.
   */
  override def hashCode: Int = java.util.Objects.hash(location, whereClause)

  override def equals(obj: Any): Boolean = obj match {
    case other: DeleteQuery => java.util.Objects.equals(location, other.getLocation) && java.util.Objects.equals(whereClause, other.getWhereClause)
    case _ => false
  }

  override def toString: String = {
    // Without a where clause the text ends right after the location.
    val builder = new java.lang.StringBuilder("DELETE FROM ").append(location)
    if (whereClause != null) builder.append(" WHERE ").append(whereClause)
    builder.toString
  }
}
