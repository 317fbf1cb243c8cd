/*
 * Turns one OData feed entry into named cell values that follow a table schema, giving one pair
 * per column in schema order. Object-typed columns are read from the entry's link entries. They
 * become a nested FeedDataTable when the schema has a child schema for that column, and key values
 * otherwise. Other columns come from the entry's properties. A missing Boolean falls back to
 * false, and any other missing column stays None.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.value.BooleanValue
import com.dravivo.integration.data.odata.reader._
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.systemwideinterfaces.core.IDataType

object ParseFeedEntry {

  def apply(entry: FeedEntry, schema: FeedDataTableSchema): Seq[(String, Option[DataCellValue])] = {
    schema.columnSchemas.map { columnSchema =>
      (columnSchema.name, dataCellValue(entry, columnSchema, schema).orElse(defaultValue(columnSchema)))
    }
  }

  /**
   * Only Boolean columns get a fallback, so an absent Boolean reads as false rather than None.
   */
  private def defaultValue(columnSchema: FeedDataColumnSchema): Option[PrimitiveDataCellValue] = columnSchema.dataType.getType match {
    case IDataType.DataTypeEnum.Boolean =>
      Some(PrimitiveDataCellValue(BooleanValue.apply(false)))
    case _ =>
      None
  }

  private def dataCellValue(entry: FeedEntry, columnSchema: FeedDataColumnSchema, schema: FeedDataTableSchema): Option[DataCellValue] = {
    if (columnSchema.dataType.isDravivoObject)
      dataCellValue(entry.linkEntries, columnSchema, schema.children.get(columnSchema.name))
    else
      dataCellValue(entry.properties, columnSchema)
  }

  private def dataCellValue(linkEntries: Map[String, Vector[FeedTag]],
                            columnSchema: FeedDataColumnSchema,
                            schema: Option[FeedDataTableSchema]) = {
    linkEntries.collectFirst {
      case (name, value) if columnSchema.name == name =>
        schema match {
          case Some(tableSchema) =>
            FeedDataTable(tableSchema, value)
          case None =>
            keyDataCellValues(value)
        }
    }
  }

  /**
   * Gathers the defined key-property values of every FeedEntry among the tags, skipping other tag
   * kinds, non-key properties and undefined values.
   */
  private def keyDataCellValues(feedTags: Vector[FeedTag]) = {
    val values = for {
      feedEntry <- feedTags.collect { case fe: FeedEntry => fe }
      property <- feedEntry.properties
      value <- property match {
        case p: EntryKeyProperty if p.value.isDefined => Some(p.value.get)
        case _ => None
      }
    } yield value

    KeyDataCellValues(values)
  }

  private def dataCellValue(properties: Vector[EntryProperty], columnSchema: FeedDataColumnSchema) = {
    // The first property whose name matches and whose value is defined is taken. Value properties
    // are converted to the column's data type, while key properties are kept as they are.
    properties collectFirst {
      case EntryValueProperty(name, value) if name == columnSchema.name && value.isDefined =>
        PrimitiveDataCellValue(DravivoValueUtil.fromString(Some(value.get), columnSchema.dataType).get.get)
      case EntryKeyProperty(name, value) if name == columnSchema.name && value.isDefined =>
        KeyDataCellValue(value.get)
    }
  }
}
