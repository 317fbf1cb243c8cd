/*
 * Copies a query result into internal table types, keeping its aggregate query results unchanged.
 * The schema is rebuilt column by column, and each ordinary column gets the id of the model
 * attribute or association it names as its security column id. Rows are then copied cell by cell
 * in schema order. Nested tables are converted recursively, and list cells become lists of dravivo
 * identifiers.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.{
  DataQueryResult,
  DataRow,
  DataTable,
  DataTableSchema
}
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.data._
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import scala.jdk.CollectionConverters._

private[retrieve] class DataTableInternalizer(cb: ConnectionBusImpl) {

  def convert(dataResult: DataQueryResult,
              aggregateColumns: Seq[String]): InternalDataQueryResult =
    new InternalDataQueryResult(
      convertTable(dataResult.result, aggregateColumns),
      dataResult.aggregateQueriesResult)

  /**
   * Nested tables come through convertCellValue without aggregate names, so the Nil default treats
   * every non-key column of a nested table as an ordinary column.
   */
  private def convertTable(tableIn: DataTable,
                           aggregateColumns: Seq[String] = Nil): InternalDataTable = {
    val schemaIn  = tableIn.getSchema
    val schemaOut = new InternalDataTableSchema(schemaIn.getName)

    schemaIn.getColumnSchemas.forEach(column =>
      convertAndAddColumnSchema(schemaIn, schemaOut, aggregateColumns)(column))

    val tableOut = new InternalDataTable(schemaOut, com.dravivo.basis.connectionbus.requests.StoreType.READ)
    // The total row count is copied from the source rather than counted from the copied rows.
    tableOut.setTotalRowCount(tableIn.getTotalRowCount)

    val buffer =  tableIn.getRows.asScala

    // createRow is passed by name and evaluated once inside toTableOutRow, so each source row gets
    // its own new row.
    buffer.map(rowIn => toTableOutRow(tableOut.createRow())(rowIn))
      .foreach(
        dataRow => tableOut.addRow(dataRow)
      )

    tableOut
  }

  private def convertAndAddColumnSchema(schemaIn: DataTableSchema,
                                        schemaOut: InternalDataTableSchema,
                                        aggregateColumns: Seq[String])(column: IDataColumnSchema): Unit = {
    val columnName = column.getName
    val columnIn   = schemaIn.getColumnSchema(columnName)
    val isPrimaryKey = columnIn.isPrimaryKey
    val columnOut =
      schemaOut.addColumn(columnIn.getName, isPrimaryKey)

    // Key and aggregate columns get an empty id set. Other columns look up the entity named by the
    // schema, trying attributes before associations. A column matching neither keeps its ids
    // unset.
    if (!isPrimaryKey && !aggregateColumns.contains(columnName)) {
      val entity = cb.getModel.apply(schemaOut.getName)
      val member = entity
        .attributeTypesByName()
        .get(columnName)
        .orElse(entity.associationTypesByName().get(columnName))
      member.foreach(m =>
        columnOut.setSecurityColumnIds(java.util.Collections.singleton(m.id)))
    } else {
      columnOut.setSecurityColumnIds(java.util.Collections.emptySet())
    }
  }

  private def toTableOutRow(rowGenerator: => InternalDataRow)(rowIn: DataRow): InternalDataRow = {
    val rowOut = rowGenerator

    // Indices come from the source row's schema; the output schema's columns were added in the
    // same order, so index i matches in both.
    for (index <- 0 until rowIn.getSchema.getColumnCount) {
      val oldCell = rowIn.getValue[AnyRef](null, index)
      val newCell = convertCellValue(oldCell)
      rowOut.setValue(index, newCell)
    }

    rowOut
  }

  private def convertCellValue(oldCellValue: AnyRef): AnyRef =
    oldCellValue match {
      case oldCellTable: DataTable =>
        convertTable(oldCellTable)
      // Type arguments are erased, so any Java list matches here. Every element must be a Long:
      // [3L, 7L] becomes two identifiers, while a String element throws a RuntimeException naming
      // its class.
      case oldCellList1: java.util.List[Any] =>
        oldCellList1.asScala.map {
          case id: Long => cb.getCore.createDravivoIdentifier(id)
          case x =>
            throw new RuntimeException(
              s"Type '${x.getClass}' is not a valid dravivo identifier value.")
        }.asJava
      // Any other value, null included, is kept as it is.
      case other => other
    }
}
