/*
 * Builds a mutable table schema that keeps its columns both in insertion order and in a map keyed
 * by raw column name. Every addColumn overload creates or configures a column and passes it to
 * addColumn(column), which registers the name, checks duplicates, may infer the table name,
 * records the primary key and assigns the column's position. Lookups by index read the ordered
 * list, while lookups by name read the map, so both collections must stay in step. The table name,
 * data store name and meta object name are optional and can be changed after construction.
 */
package com.dravivo.connectionbus.data

import java.util
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.data.DataTableSchema
import com.dravivo.connectionbus.data.InternalDataTableSchema.getTabs
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive
import scala.jdk.CollectionConverters._

/**
 * Internal implementation of [[DataTableSchema]], providing some additional methods, that are only used internally, such as `.addColumn()`
 */
case class InternalDataTableSchema private (private var name: Option[String],
                                   private val columns: util.List[InternalDataColumnSchema],
                                   private val columnsByName: util.Map[String, InternalDataColumnSchema],
                                   private var primaryKey: Option[InternalDataColumnSchema]) extends DataTableSchema {
  def this() = this(None, new util.ArrayList[InternalDataColumnSchema](), new util.HashMap[String, InternalDataColumnSchema](), None);

  /**
   * Option turns a null object type name into None, so this behaves like the no-argument
   * constructor.
   */
  def this(objectTypeName: String) = this(Option(objectTypeName), new util.ArrayList[InternalDataColumnSchema](), new util.HashMap[String, InternalDataColumnSchema](), None)

  def addColumn(columnName: String, isPrimaryKey: Boolean, isForeignKey: Boolean): InternalDataColumnSchema = {
    val column = new InternalDataColumnSchema(columnName)
    column.setPrimaryKey(isPrimaryKey)
    column.setForeignKey(isForeignKey)
    this.addColumn(column)
  }

  def addColumn(columnName: String, isPrimaryKey: Boolean): InternalDataColumnSchema = {
    val column = new InternalDataColumnSchema(columnName)
    column.setPrimaryKey(isPrimaryKey)
    this.addColumn(column)
  }

  def addColumn(columnName: String): InternalDataColumnSchema = {
    val column = new InternalDataColumnSchema(columnName)
    this.addColumn(column)
  }

  /**
   * The column takes its name from the primitive, so a primitive with a null name skips all name
   * handling in addColumn(column).
   */
  def addColumn(primitive: IMetaPrimitive): InternalDataColumnSchema = {
    val column = new InternalDataColumnSchema(primitive.getName)
    column.setMetaPrimitive(primitive)
    this.addColumn(column)
  }

  def addColumn(columnName: String, dataStoreName: String): InternalDataColumnSchema = {
    val column = this.addColumn(columnName)
    column.setDataStoreName(dataStoreName)
    column
  }

  def addColumn(primitive: IMetaPrimitive, columnName: String, dataStoreName: String): InternalDataColumnSchema = {
    // A null primitive falls back to a column built from the given name alone.
    val column = if (primitive == null) this.addColumn(columnName) else this.addColumn(primitive)
    column.setDataStoreName(dataStoreName)
    column
  }

  def addColumn(column: InternalDataColumnSchema): InternalDataColumnSchema = {
    var columnName = column.getName
    if (columnName != null) {
      // The map keeps the first column stored under a name, so a later column with the same raw
      // name never replaces it.
      val isUnique = !columnsByName.containsKey(columnName)
      if (isUnique) {
        this.columnsByName.put(columnName, column)
      }

      // A repeated raw name throws only when this condition is false: the table has a name and the
      // column name is neither prefixed with it nor present in prefixed form. Otherwise the repeat
      // is still appended to the list.
      if (name.isDefined && !columnName.startsWith(name.get + ".") && !columnsByName.containsKey(name.get +  "." + columnName)) {
        columnName = name.get + "." + columnName
      } else if (!isUnique) {
        val schemaName = name.fold("")(" '" + _ + "'")
        throw new ConnectionBusException("The column name '" + columnName + "' is already present in the data table schema" + schemaName + ".")
      }

      // Infers the table name from a qualified first column: with no name, adding "Order.id" sets
      // the name to "Order"; a name without a dot leaves it unset.
      if (name.isEmpty) {
        val dotIndex = columnName.lastIndexOf('.')
        if (dotIndex != -1) {
          name = Some(columnName.substring(0, dotIndex))
        }
      }
    }

    // If several primary-key columns are added, the last one becomes the primary key.
    if (column.isPrimaryKey) {
      primaryKey = Some(column)
    }

    // The index is the list size before appending, so columns get consecutive zero-based positions
    // 0, 1, 2 in insertion order.
    column.setIndex(this.columns.size)
    this.columns.add(column)
    column
  }

  override def hasColumn(columnName: String): Boolean =
    columnsByName.containsKey(columnName)

  override def getColumnCount(): Int = this.columns.size

  def getPrimaryKey: InternalDataColumnSchema = primaryKey.orNull

  /**
   * Unlike getColumnSchema(String), which returns null for a missing name, this throws
   * IllegalArgumentException.
   */
  override def getColumnIndex(columnName: String): Int = {
    Option(columnsByName.get(columnName)) match {
      case Some(dataColumnSchema) => dataColumnSchema.getIndex
      case None => throw new IllegalArgumentException(s"This data table '${name.orNull}' doesn't have the column '$columnName'.")
    }
  }

  protected[data] def getColumnIndex(objectName: String, columnName: String): Int = {
    // Tries the raw name first, then the name qualified by objectName: ("Order", "id") finds a
    // column stored as "Order.id".
    Option(columnsByName.get(columnName)).orElse(Option(columnsByName.get(objectName + "." + columnName))) match {
      case Some(dataColumnSchema) => dataColumnSchema.getIndex
      case None => throw new IllegalArgumentException(s"This data table '${name.orNull}' doesn't have the column '$columnName'.")
    }
  }

  override def getName: String = this.name.orNull

  def setName(name: String): Unit = {
    this.name = Option(name)
  }

  override def toString(): String = this.toString(0)

  def toString(indents: Int): String = {
    val tabs = getTabs(indents)
    // Columns are listed one per line, numbered from 1 rather than by their zero-based index.
    val columnLines = this.columns.asScala.zipWithIndex map {
      case (column, index) => System.lineSeparator + tabs + (index + 1) + " " + column
    }
    tabs + "Data schema " + name.getOrElse("(No table name)") + columnLines.mkString
  }

  /**
   * Gets information of the column at the specified index.
   *
   * @param columnIndex the index of the column to get information for
   * @return the [[InternalDataColumnSchema]] for the specified column
   */
  override def getColumnSchema(columnIndex: Int): InternalDataColumnSchema = this.columns.get(columnIndex)

  /**
   * Gets the [[InternalDataColumnSchema]] for a column with a specific name.
   *
   * @param columnName The name to get the schema for
   * @return The [[InternalDataColumnSchema]], or `null` if that column does not exist in this schema.
   */
  override def getColumnSchema(columnName: String): InternalDataColumnSchema = this.columnsByName.get(columnName)

  override def getColumnSchemas(): util.List[InternalDataColumnSchema] =
    this.columns

  /**
   * Falls back to the table name when no data store name is set, and returns null if neither is
   * set.
   */
  def getDataStoreName: String = dataStoreName.orElse(name).orNull

  def setDataStoreName(dataStoreName: String): Unit = {
    this.dataStoreName = Option(dataStoreName)
  }

  /**
   * A unique Id that can be used to identify this [[InternalDataTableSchema]], built from its name and column names.
   *
   * @return The unique id for this schema
   */
  def getUniqueId: String = (name.orNull +: columns.asScala.map(_.getName)).mkString("&")

  def getMetaObjectName: Option[String] = metaObjectName

  def setMetaObjectName(metaObjectName: String): Unit = {
    this.metaObjectName = Option(metaObjectName)
  }

  private var dataStoreName: Option[String] = None
  private var metaObjectName: Option[String] = None
}

object InternalDataTableSchema {
  /**
   * Repeats a tab count times; toString(indents) uses it to indent every line it builds.
   */
  def getTabs(count: Int): String = "\t" * count
}
