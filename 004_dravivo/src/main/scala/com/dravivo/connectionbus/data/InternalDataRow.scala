/*
 * A table row that keeps its raw column values in an array, plus an optional per-column byte array
 * of read and write flags that controls reads. Column count, names and the primary key all come
 * from the owning InternalDataTable, so the table must be set (by the table constructor or
 * setDataTable) before most calls. Checked reads (getValue, apply) first reject indices beyond the
 * schema and then enforce read access; getValue skips the access check for a sudo context.
 * getValueUnchecked skips both checks and backs the debug printers. The row also carries
 * meta-object access lists, model access rules and two flags for callers.
 */
package com.dravivo.connectionbus.data

import java.util

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.jdk.CollectionConverters._

class InternalDataRow private(
  var columns: Array[AnyRef],
) extends DataRow {

  private var dataTable: InternalDataTable = _
  /**
   * A null array means no restriction: every column is readable and writable. Otherwise each byte
   * holds the ReadAccess (1) and WriteAccess (2) bits for one column.
   */
  private var access: Array[Byte] = _

  private var accessRules: Seq[ModelAccessRule] = _
  private var accessList: Seq[IMetaObjectAccess] = _
  private var securitySet = false
  private var aggregateRow = false

  /**
   * Starts with one null slot per schema column and no access array.
   */
  protected[data] def this(table: InternalDataTable) {
    this(new Array[AnyRef]( table.getSchema.getColumnCount ))
    dataTable = table
  }

  /**
   * Resolves the name against the specific table name, which can be the subtype name from
   * getSpecificTableName. The schema's -1 for an unknown column becomes an
   * IllegalArgumentException.
   */
  override def getColumnIndex(columnName: String): Int = {
    val columnIndex = getSchema.getColumnIndex( getSpecificTableName, columnName )
    columnIndex match {
      case -1 => throw new IllegalArgumentException(s"DataTableSchema doesn't have columnName '$columnName'.")
      case _  => columnIndex
    }
  }

  override def hasReadAccess(columnIndex: Int): Boolean = {
    access match {
      case _ @ null => true
      // Example: byte 3 & 1 = 1, so the column is readable; byte 2 & 1 = 0, so it is not.
      case _        => (access( columnIndex ) & InternalDataRow.ReadAccess) != InternalDataRow.NoAccess
    }
  }

  override def hasWriteAccess(columnIndex: Int): Boolean = {
    access match {
      case _ @ null => true
      case _        => (access( columnIndex ) & InternalDataRow.WriteAccess) != InternalDataRow.NoAccess
    }
  }

  /**
   * The cell reads the row's current columns field on each call rather than a snapshot, so later
   * setValue calls show through it.
   */
  def getCell(dataColumnSchema: InternalDataColumnSchema): InternalDataRowCell = {
    val index = dataColumnSchema.getIndex
    new InternalDataRowCell {
      override def value: AnyRef = columns( index )
      override def readAccess: Boolean = hasReadAccess( index )
      override def writeAccess: Boolean = hasWriteAccess( index )
    }
  }

  /**
   * The cell's flags are copied only when the row already has an access array; an unrestricted row
   * stays unrestricted.
   */
  def setCell(dataColumnSchema: InternalDataColumnSchema, cell: InternalDataRowCell): Unit = {
    val index = dataColumnSchema.getIndex
    setValue(index, cell.value)
    access match {
      case _ @ null =>
      case _        => setAccess(index, cell.readAccess, cell.writeAccess)
    }
  }

  def setValue(dataColumnSchema: InternalDataColumnSchema, obj: Any): Unit = {
    setValue(dataColumnSchema.getIndex, obj)
  }

  def setValue(columnName: String, obj: Any): Unit = {
    setValue(getSchema.getColumnIndex( columnName ), obj)
  }

  /**
   * checkSchema rejects indices at or past the schema count, so growth only covers an array
   * shorter than the schema. Example: length 3, schema 5, index 4 grows it to 5. New value slots
   * are null, and new access bytes are 0, which means no access.
   */
  def setValue(columnIndex: Int, value: Any): Unit = {
    checkSchema(columnIndex)
    if (columnIndex >= columns.length) {
      /* Grow the column (and access) array just enough to hold the index. */
      columns = util.Arrays.copyOf(columns, columnIndex + 1)
      access match {
        case _ @ null =>
        case _ => access = util.Arrays.copyOf(access, columnIndex + 1)
      }
    }
    columns( columnIndex ) = value.asInstanceOf[AnyRef]
  }

  /**
   * The first call allocates flags for every schema column at NoAccess, so every column not
   * granted afterwards becomes unreadable. Example: readable=true, writable=false stores 1.
   */
  def setAccess(columnIndex: Int, readable: Boolean, writable: Boolean): Unit = {
    val size = getSchema.getColumnCount
    if (access == null) {
      access = Array.fill( size )( InternalDataRow.NoAccess )
    }
    val read   = if (readable) InternalDataRow.ReadAccess else InternalDataRow.NoAccess
    val write  = if (writable) InternalDataRow.WriteAccess else InternalDataRow.NoAccess
    access( columnIndex ) = (read | write).toByte
  }

  override def getValue[A](context: IContext, dataColumnSchema: IDataColumnSchema): A = {
    getValue( context, dataColumnSchema.getIndex )
  }

  /**
   * A sudo context bypasses the read check, but an unknown name still throws.
   */
  override def getValue[A](context: IContext, columnName: String): A = {
    val columnIndex = getColumnIndex(columnName)
    if (context == null || !context.isSudo) {
      checkAccess(columnIndex, columnName)
    }
    getValueUnchecked(columnIndex)
  }

  /**
   * An index inside the schema but past the columns array yields null.
   */
  override def getValue[A](context: IContext, columnIndex: Int): A = {
    checkSchema(columnIndex)
    if (context == null || !context.isSudo) {
      checkAccess(columnIndex)
    }
    getValueUnchecked(columnIndex)
  }

  /**
   * Does no schema or access check; any index past the array returns null.
   */
  private[data] def getValueUnchecked[A](columnIndex: Int): A = {
    val value = if ( columnIndex < columns.length ) columns( columnIndex ) else null
    value.asInstanceOf[A]
  }

  override def hasColumn(columnName: String): Boolean = {
    // Accepts both a plain column name and one qualified by the specific table name.
    getSchema.hasColumn( columnName ) || getSchema.hasColumn( getSpecificTableName + "." + columnName )
  }

  /**
   * Returns null when the schema has no primary key or its cell is null.
   */
  override def getPrimaryKeyValue[A]: A = {
    val value = for {
      primaryKeyColumn  <- Option( getSchema.getPrimaryKey )
      primaryKeyValue   <- Option( columns( primaryKeyColumn.getIndex ) ) // getValueUnchecked by index=0 is not neccesarily the primary key column
    } yield primaryKeyValue

    value.orNull.asInstanceOf[A]
  }

  def getColumnsRaw: Array[AnyRef] = columns

  /**
   * Delegates to the owning table, so it needs dataTable to be set.
   */
  override def getSchema(): InternalDataTableSchema = dataTable.getSchema

  override def getDataTable(): InternalDataTable = dataTable

  private[data] def setDataTable(table: InternalDataTable): Unit = {
    dataTable = table
  }

  /**
   * Equality and hashing use only the column values, so access flags and the owning table are
   * ignored.
   */
  override def hashCode(): Int = {
    util.Arrays.hashCode( columns )
  }

  override def equals(that: Any): Boolean = {
    that match {
      case other: InternalDataRow =>
        util.Arrays.equals( columns, other.columns )
      case _ => false
    }
  }

  override def toString(): String = toString( compact = false )

  def toString( compact: Boolean ): String = {
    val builder = new StringBuilder

    if ( compact ) {
      writeCompact( builder )
    }
    else {
      writeVerbose( builder, 0 )
    }

    builder.toString
  }

  /**
   * Writes one line per schema column, numbered from 1 and followed by its access flags. Nested
   * tables print one indent level deeper.
   */
  private[data] def writeVerbose( builder: StringBuilder, indents: Int ): Unit = {
    for ( i <- 0 until getSchema.getColumnCount ) {
      if ( i != 0 ) {
        builder.append(System.lineSeparator)
      }
      builder.append(InternalDataTableSchema.getTabs(indents))
      builder.append(i + 1)
      builder.append(": [")

      /* Use the internal unchecked method, as we want to print insecure rows too, this aids debugging. */
      val value = getValueUnchecked[AnyRef](i)

      // The access byte (0–3) indexes AccessStrings. Two spaces mark a column with no flags.
      builder.append( if ( access != null && i < access.length ) InternalDataRow.AccessStrings( access( i ) ) else "  " )

      builder.append("] ")
      value match {
        case null =>
          builder.append("NULL")
        case table: InternalDataTable =>
          table.writeVerbose(builder, indents + 1)
        case _ =>
          builder.append( value )
      }
    }
  }

  /**
   * Writes a JSON-like object keyed by column name. Identifiers appear as longs, and lists become
   * bracketed longs. Booleans and numbers stay unquoted, while other values are quoted without
   * escaping.
   */
  private[data] def writeCompact( builder: StringBuilder ): Unit = {
    builder.append( "{ " )

    for ( i <- 0 until getSchema.getColumnCount ) {
      if ( i != 0 ) {
        builder.append( ", " )
      }

      builder.append( '"' ).append(getSchema.getColumnSchema(i).getName).append( "\": " )

      /* Use the internal unchecked method, as we want to print insecure rows too, this aids debugging. */
      val value = getValueUnchecked[AnyRef]( i )

      Option( value ) match {
        case Some( table: InternalDataTable ) =>
          table.writeCompact( builder )

        case Some( list: java.util.List[IDravivoIdentifier @unchecked] ) =>
          def idInfo(x: IDravivoIdentifier): String = Option( x ).fold( "null" ){ _.toLong.toString }
          def idList(x: Iterable[IDravivoIdentifier]): String = x.map( idInfo ).mkString("[ ", ", ", " ]")
          builder.append( idList( list.asScala ) )

        case Some( id: IDravivoIdentifier ) =>
          builder.append( id.toLong )

        case Some( bool: java.lang.Boolean ) =>
          builder.append(bool.toString)

        case Some( number: Number ) =>
          builder.append(number.toString)

        case Some( other ) =>
          builder.append('"').append( other ).append('"')

        case _ =>
          builder.append( "null" )
      }
    }

    builder.append( " }" )
  }

  /**
   * Example: submetaobjectname "Invoice" gives "Invoice". If that column is absent, null or empty,
   * the result is the schema name.
   */
  override def getSpecificTableName: String = {
    val name = for {
      columnSchema    <- Option( getSchema.getColumnSchema( "submetaobjectname" ) )
      subTypeName     <- Option( columns( columnSchema.getIndex ).asInstanceOf[String] ).filter( StringUtils.isNotEmpty )
    }
    yield subTypeName
    name.getOrElse(getSchema.getName)
  }

  /**
   * A null stored list is reported as None.
   */
  override def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]] = Option( accessList )

  def setMetaObjectAccessList(list: Option[Seq[IMetaObjectAccess]]): Unit = {
    accessList = list.orNull
  }

  def getModelAccessRules: Seq[ModelAccessRule] = accessRules

  def setModelAccessRules(rules: Seq[ModelAccessRule]): Unit = {
    accessRules = rules
  }

  def isSecuritySet: Boolean = securitySet

  def setSecuritySet(value: Boolean): Unit = {
    securitySet = value
  }

  override def isAggregateRow: Boolean = aggregateRow

  def setAggregateRow(value: Boolean): Unit = {
    aggregateRow = value
  }

  /**
   * Unlike getValue, this always enforces read access and converts the value through
   * DataUtils.convertToRowValue.
   */
  override def apply(columnIndex: Int): AnyRef = {
    checkSchema(columnIndex)
    checkAccess(columnIndex)
    DataUtils.convertToRowValue( getValueUnchecked(columnIndex) )
  }

  override def apply(columnName: String): AnyRef = {
    val columnIndex = getColumnIndex(columnName)
    checkAccess(columnIndex, columnName)
    DataUtils.convertToRowValue( getValueUnchecked(columnIndex) )
  }

  override def entityName: String = getSpecificTableName

  /**
   * Checks only the upper bound against the schema column count.
   */
  private def checkSchema(columnIndex: Int): Unit = {
    if (columnIndex >= getSchema.getColumnCount)
      throw new IndexOutOfBoundsException("Column index out of range [" + columnIndex + "/" + getSchema.getColumnCount + "]")
  }

  private def checkAccess(columnIndex: Int, columnName: String): Unit =
    if (!hasReadAccess(columnIndex))
      throw new SecurityRuntimeException(s"Read access denied for DataRow column $columnName")

  /**
   * Indices past the columns array skip the check, since their value would be null anyway. The
   * message names the column when the schema gives a name.
   */
  private def checkAccess(columnIndex: Int): Unit =
    if (columnIndex < columns.length && !hasReadAccess(columnIndex)) {
      val columnName = getSchema.getColumnSchema( columnIndex ).getName
      val description = if (columnName == null) columnIndex else s"'$columnName' ($columnIndex)"
      throw new SecurityRuntimeException(s"Read access denied for DataRow column $description")
    }

}

/**
 * Bit flags combined per column; their sum indexes AccessStrings.
 */
object InternalDataRow {
  private val NoAccess: Byte    = 0
  private val ReadAccess: Byte  = 1
  private val WriteAccess: Byte = 2
  private val AccessStrings = Array("--", "r-", "-w", "rw")
}
