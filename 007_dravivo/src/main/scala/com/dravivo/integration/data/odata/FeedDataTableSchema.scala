/*
 * Builds a tree of table schemas from a SchemaEntity. The companion apply turns the entity's
 * attributes and then its associations into indexed columns. It also recurses into associations
 * whose entity is not an id query to build named child schemas. The case class answers each column
 * lookup by a linear search over columnSchemas, by name or by stored index.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.{DataColumnSchema, DataTableSchema}
import com.dravivo.integration.data.odata.querySchema.{SchemaAssociation, SchemaAttribute, SchemaEntity}
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema

import java.util
import scala.jdk.CollectionConverters._

case class FeedDataTableSchema(name: String, columnSchemas: Seq[FeedDataColumnSchema],
  children: Map[String, FeedDataTableSchema]) extends DataTableSchema {

  /**
   * First column flagged as primary key, or None if there is none; it is searched once, on first
   * access.
   */
  lazy val primaryKey: Option[DataColumnSchema] = columnSchema(_.isPrimaryKey)

  private def columnSchema(p: FeedDataColumnSchema => Boolean): Option[FeedDataColumnSchema] = columnSchemas.find(p)

  override def getName: String = name

  override def hasColumn(columnName: String): Boolean = columnSchema(_.getName == columnName).isDefined

  override def getColumnCount(): Int = columnSchemas.size

  override def getColumnSchemas(): util.List[_ <: IDataColumnSchema] = columnSchemas.asJava

  /**
   * Matches the column's stored index, not its list position; in apply the two agree because
   * indices come from zipWithIndex.
   */
  override def getColumnSchema(columnIndex: Int): FeedDataColumnSchema = columnSchema(_.getIndex == columnIndex) match {
    case Some(column) => column
    case None => throw new IndexOutOfBoundsException(s"Column index out of range [$columnIndex/${columnSchemas.size}]")
  }

  /**
   * Returns null for an unknown name, whereas getColumnIndex throws.
   */
  override def getColumnSchema(columnName: String): FeedDataColumnSchema = columnSchema(_.getName == columnName).orNull

  override def getColumnIndex(columnName: String): Int = columnSchema(_.getName == columnName) match {
    case Some(column) => column.getIndex
    case None => throw new IllegalArgumentException(s"This data table '$name' doesn't have the column '$columnName'.")
  }
}

object FeedDataTableSchema {
  def apply(schemaEntity: SchemaEntity): FeedDataTableSchema = {
    // Keyed by association name, so a repeated name keeps the last child. Id-query associations
    // get no child table but still get a column below.
    val childFeedDataTableSchemas = schemaEntity.associations.view.collect {
      case sa: SchemaAssociation if !sa.schemaEntity.isIdQuery => sa.metaAssociation.getName -> apply(sa.schemaEntity)
    }.toMap

    // Attributes take the first indices and associations follow, e.g. two attributes and one
    // association give 0, 1 and 2.
    val columns = (schemaEntity.attributes ++ schemaEntity.associations).zipWithIndex.collect {
      case (sa: SchemaAttribute, index) => FeedDataColumnSchema(index, sa)
      // Columns for associations, including unmapped association columns
      case (sa: SchemaAssociation, index) => FeedDataColumnSchema(index, sa)
    }

    FeedDataTableSchema(schemaEntity.entity.getName, columns, childFeedDataTableSchemas)
  }
}
