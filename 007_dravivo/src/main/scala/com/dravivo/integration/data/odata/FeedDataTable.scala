/*
 * Presents a parsed OData feed as a DataTable, with each entry tag becoming one row in feed order
 * and a count tag, if any, giving the total row count. getRows, getRowCount and iterator all read
 * the same lazily built rows.
 */
package com.dravivo.integration.data.odata

import java.util.{Iterator => JavaIterator, List => JavaList}

import com.dravivo.basis.connectionbus.data.{DataRow, DataTable, DataTableSchema}
import com.dravivo.integration.data.odata.reader.{FeedCount, FeedEntry, FeedTag}
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow

import scala.jdk.CollectionConverters._
import scala.collection.immutable.Vector

case class FeedDataTable(schema: FeedDataTableSchema, feedTags: Vector[FeedTag]) extends DataTable with DataCellValue {

  /**
   * Built once, on first use; count and other non-entry tags are skipped, so tags [count, entry,
   * entry] give two rows.
   */
  private lazy val rows: Vector[FeedDataRow] = feedTags.collect {
    case feed: FeedEntry => FeedDataRow(this, feed)
  }

  override def getSchema(): DataTableSchema = schema

  override def getRowCount(): Int = rows.size

  override def getRows(): JavaList[_ <: DataRow] = rows.toList.asJava

  // -1 when the feed carries no count
  override def getTotalRowCount(): Long = feedTags.collectFirst {
    // Only the first count tag is used.
    case feed: FeedCount => feed.count
  }.getOrElse(-1L)

  /**
   * The ascription widens the element type to IDataRow before conversion, since the Java iterator
   * type is invariant.
   */
  override def iterator(): JavaIterator[IDataRow] = (rows.iterator: Iterator[IDataRow]).asJava

  override def asJava: AnyRef = this
}
