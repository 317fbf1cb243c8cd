/*
 * Holds rows that share one schema, plus an index from primary-key value to row. Rows come in
 * through addRow or concat, which check the schema unless validation is switched off and keep the
 * index in step with the list. getRows gives a list view whose clear empties both the list and the
 * index. mapId2Guid turns numeric primary-key values into identifiers from the core and rebuilds
 * the index keyed by each identifier's long value, while mapOtherGuids converts owner, changedBy
 * and foreign-key columns. The toString and write methods render at most four rows.
 */
package com.dravivo.connectionbus.data

import java.util
import java.util.function.Consumer

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.jdk.CollectionConverters._

/**
 * The constructor is private, so callers use the auxiliary one. rowsByGuid is a var because
 * mapId2Guid swaps in a new map.
 */
case class InternalDataTable private (
	val rows: util.List[InternalDataRow],
	val schema: InternalDataTableSchema,
	var rowsByGuid: util.Map[AnyRef, InternalDataRow]
) extends DataTable with Serializable {

	def this(schema: InternalDataTableSchema, storeType: StoreType) {
		this(new util.ArrayList[InternalDataRow](), schema, new util.HashMap[AnyRef, InternalDataRow]())
		// storeType is a body field, not a constructor parameter, so it is assigned only after the
		// primary constructor has run.
		this.storeType = storeType;
	}

	override def getSchema() = this.schema

	def createRow() = new InternalDataRow(this)

	/**
	 * The row always goes into the list, but it enters the index only when the schema has a
	 * primary key and the row's key is non-null. A duplicate key replaces the older index entry,
	 * while both rows stay in the list.
	 */
	def addRow(dataRow: InternalDataRow) {
		if (dataRow == null) throw new IllegalArgumentException("Given DataRow shouldn't be null.")
		val rowSchema = dataRow.getSchema()
		if (mustValidateSchema) {
			if (rowSchema != this.schema)
				throw new ConnectionBusRuntimeException("DataTableSchema of the given row has to be the same DataTableSchema used for this data table")
		}
		rows.add(dataRow)
		if (schema.getPrimaryKey != null) {
			val primaryKeyValue = dataRow.getPrimaryKeyValue[AnyRef]
			primaryKeyValue match {
				case null =>
				case _ => rowsByGuid.put(primaryKeyValue, dataRow)
			}
		}
	}

	/**
	 * Every incoming row is repointed to this table, including rows that are then skipped. With a
	 * primary key, only indexed rows are copied, in the map's iteration order, and keys already
	 * present are skipped. For example, if this table has keys 1 and 2 and the other has 2 and 3,
	 * only row 3 is added. Rows with a null key are not copied.
	 */
	def concat(dataTable: InternalDataTable) {
		if (dataTable == null) throw new IllegalArgumentException("Given data table shouldn't be null.")
		if (mustValidateSchema) {
			val dataSchema = dataTable.getSchema()
			if (dataSchema != this.schema)
				throw new ConnectionBusRuntimeException("DataTableSchema of the given data table has to be the same DataTableSchema used for this data table")
		}
		dataTable.rows.forEach(new Consumer[InternalDataRow] {
			def accept(x: InternalDataRow) {
				x.setDataTable(InternalDataTable.this)
			}
		})
		if (schema.getPrimaryKey != null) {
			for ((guid, row) <- dataTable.rowsByGuid.asScala) {
				if (!rowsByGuid.containsKey(guid)) {
					rows.add(row)
					rowsByGuid.put(guid, row)
				}
			}
		} else {
			rows.addAll(dataTable.rows)
			rowsByGuid.putAll(dataTable.rowsByGuid)
		}
	}

	/**
	 * The lookup needs a value equal to the stored key. After mapId2Guid, the keys are boxed
	 * longs.
	 */
	def getRowOnPrimaryKey(primaryKeyValue: Any): InternalDataRow = {
		rowsByGuid.get(primaryKeyValue)
	}

	override def getRowCount() = rows.size()

	private[data] def get(index: Int) = rows.get(index)

	/**
	 * Live view over the backing list: get and size delegate to it, and clear empties the index as
	 * well. add, set and remove are inherited from AbstractList and throw
	 * UnsupportedOperationException, as does retainAll.
	 */
	override def getRows(): util.List[InternalDataRow] =
		new util.AbstractList[InternalDataRow] with util.RandomAccess {
			def get(index: Int) = rows.get(index)
			def size() = getRowCount()
			override def clear() {
				// Ensure rows on rowByGuids is also removed
				rows.clear()
				rowsByGuid.clear()
			}
			override def subList(fromIndex: Int, toIndex: Int) = rows.subList(fromIndex, toIndex)
			override def iterator(): util.Iterator[InternalDataRow] = InternalDataTable.this.iterator().asInstanceOf[util.Iterator[InternalDataRow]]
			override def listIterator(index: Int) = new ReadOnlyListIterator(rows, index)
			override def retainAll(collection: util.Collection[_]) = throw new UnsupportedOperationException
		}

	/**
	 * Set from outside the class. The header prints it only when it is greater than zero.
	 */
	private var totalRowCount: Long = 0l
	override def getTotalRowCount() = totalRowCount

	/**
	 * Starts as true, so addRow and concat compare schemas with equals until this is turned off.
	 */
	private var mustValidateSchema = true
	private var keepConnection = false

	def mustKeepConnection = keepConnection

	def setKeepConnection(value: Boolean) {
		keepConnection = value
	}

	def setTotalRowCount(count: Long) {
		totalRowCount = count
	}

	def setMustValidateSchema(value: Boolean) {
		mustValidateSchema = value
	}

	/**
	 * Does nothing without a primary key. Non-null numeric values in the primary-key columns are
	 * replaced in place by core identifiers, and existing identifiers are kept. Any other type
	 * throws.
	 */
	def mapId2Guid(core: ICore) {
		Option(schema.getPrimaryKey) foreach {

			primaryKeySchema =>

				val mappedRows = new util.HashMap[AnyRef, InternalDataRow]()

				getSchema().getColumnSchemas().asScala filter {
					_.isPrimaryKey
				} foreach {
					dataColumnSchema =>
						val columnIndex = dataColumnSchema.getIndex

						rows.asScala foreach {
							row =>

								Option(row.getValueUnchecked[Any](columnIndex)).map {
									case i: Number =>
										val id = core.createDravivoIdentifier(i.longValue)
										row.setValue(columnIndex, id)
										id
									case i: IDravivoIdentifier => i
									case _ =>
										throw new ConnectionBusRuntimeException(
											"Converting data store id's to GUID's failed. Value is of unknown type: " + row.getValueUnchecked[Any](columnIndex))
								} foreach {
									id =>
										// Only the schema's own primary-key column feeds the
										// index. A cell holding 42 becomes
										// createDravivoIdentifier(42), and the row is indexed
										// under that identifier's toLong.
										if(primaryKeySchema.getIndex == columnIndex) {
											mappedRows.put(id.toLong.asInstanceOf[AnyRef], row)
										}
								}

						}
				}

				// Replaces the whole index, so rows whose key is null drop out of it.
				rowsByGuid = mappedRows
		}
	}

	def mapOtherGuids( createDravivoIdentifier: Long => Option[IDravivoIdentifier]) {
		getSchema().getColumnSchemas().asScala foreach {

			dataColumnSchema =>

				// Converts columns named System.owner and System.changedBy, plus foreign keys with
				// a non-empty meta object name. All other columns are left as they are.
				dataColumnSchema.getName match {

					case "System.owner" => mapOtherGuidColumn(createDravivoIdentifier, dataColumnSchema)
					case "System.changedBy" => mapOtherGuidColumn(createDravivoIdentifier, dataColumnSchema)

					case _ if dataColumnSchema.isForeignKey && !dataColumnSchema.getMetaObjectName.isEmpty => mapOtherGuidColumn(createDravivoIdentifier, dataColumnSchema)

					case _ =>

				}

		}
	}

	private def mapOtherGuidColumn(createIdentifier: Long => Option[IDravivoIdentifier], columnSchema: InternalDataColumnSchema) {

		val columnIndex = columnSchema.getIndex

		rows.asScala foreach {
			row =>
				row.getValueUnchecked[Any](columnIndex) match {
					case ref : java.lang.Number =>
						// A None result stores null in the cell. Values that are not numbers,
						// including identifiers, stay unchanged.
						row.setValue(columnIndex, createIdentifier(ref.longValue()).orNull)
					case _ =>
				}
		}

	}

	override def toString(): String = toString(false)

	/**
	 * Verbose output includes the schema's columns. Compact output gives the header and then up to
	 * MaxPrintRows rows, numbered from 1.
	 */
	def toString(compact: Boolean) = {
		val builder = new StringBuilder()
		val safeCopy = rows.asScala.toList
		if (!compact)
			writeVerbose(builder, 0)
		else {
			writeHeader(builder)
			for ((row, index) <- safeCopy.take(InternalDataTable.MaxPrintRows).zipWithIndex) {
				builder.append("Row ").append(index + 1).append(": ")
				row.writeCompact(builder)
				builder.append(System.lineSeparator())
			}
		}
		builder.toString()
	}

	/**
	 * Works on a snapshot of the rows. With 6 rows it writes 4 rows followed by a quoted "2 more
	 * row(s)" entry.
	 */
	private[data] def writeCompact(builder: StringBuilder) {
		val safeCopy = rows.asScala.toList
		builder.append("[ ")
		var first = true
		for (row <- safeCopy take InternalDataTable.MaxPrintRows) {
			if (!first) builder.append(", ") else first = false
			row.writeCompact(builder)
		}
		if (safeCopy.size > InternalDataTable.MaxPrintRows)
			builder.append(", \"").append(safeCopy.size - InternalDataTable.MaxPrintRows).append(" more row(s)\"")
		builder.append(" ]")
	}

	/**
	 * With 6 rows, this writes rows 1 to 4 and then "2 rows left. Total 6 rows.", each indented by
	 * getTabs(indents).
	 */
	private[data] def writeVerbose(builder: StringBuilder, indents: Int) {
		writeHeader(builder)
		writeSchemaData(indents, builder)
		val safeCopy = rows.asScala.toList
		for ((row, index) <- (safeCopy take InternalDataTable.MaxPrintRows).zipWithIndex) {
			builder.append(System.lineSeparator())
			builder.append(InternalDataTableSchema.getTabs(indents))
			builder.append("Row ").append(index + 1).append(':').append(System.lineSeparator())
			row.writeVerbose(builder, indents)
		}

		if (safeCopy.size > InternalDataTable.MaxPrintRows) {
			builder.append(System.lineSeparator())
			builder.append(InternalDataTableSchema.getTabs(indents))
			builder.append(safeCopy.size - InternalDataTable.MaxPrintRows).append(" rows left. Total ").append(safeCopy.size).append(" rows.")
		}
	}

	/**
	 * For example, with 4 rows and a total count of 120 this writes "Data table X (4 from 120
	 * row(s))".
	 */
	private def writeHeader(builder: StringBuilder) {
		builder.append("Data table ").append(schema.getName).append(" (").append(rows.size())
		if (getTotalRowCount() > 0l)
			builder.append(" from ").append(getTotalRowCount())
		builder.append(" row(s))").append(System.lineSeparator())
	}

	private def writeSchemaData(indents: Int, builder: StringBuilder) {
		builder.append(InternalDataTableSchema.getTabs(indents))
		builder.append("Column names: ")
		for ((column, index) <- schema.getColumnSchemas().asScala.zipWithIndex) {
			builder.append(System.lineSeparator())
			builder.append(InternalDataTableSchema.getTabs(indents))
			builder.append(index + 1).append(' ').append(column)
		}
		builder.append(System.lineSeparator())
	}

	/**
	 * Wraps the list's iterator and does not override remove, so the default remove throws.
	 */
	override def iterator(): util.Iterator[IDataRow] = {
		new util.Iterator[IDataRow] {
			private val mainIterator = rows.iterator()
			override def hasNext: Boolean = mainIterator.hasNext
			override def next(): InternalDataRow = mainIterator.next()
		}
	}

	/**
	 * Stays null until the auxiliary constructor or setStoreType assigns it.
	 */
	private var storeType : StoreType = _
	def getStoreType = storeType
	def setStoreType(newType: StoreType) = storeType = newType
}

object InternalDataTable {
	/**
	 * Caps how many rows each text rendering prints.
	 */
	private val MaxPrintRows = 4
}
