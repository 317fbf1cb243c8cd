package com.dravivo.connectionbus.store

import java.io.InputStream
import java.sql.Timestamp

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.data.{FixedInputStream, InternalDataTable, InternalDataTableSchema}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.{ConnectionBusConstants, ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.core.objectmanagement.member.{DravivoAutoNumber, DravivoBinary, DravivoBinaryDatabase, DravivoDateTime, DravivoDecimal, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.datastorage.model.Association.OneToOne
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.model.MemberDataType.Binary
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState

import scala.jdk.CollectionConverters._
import java.util
import java.util.function.Consumer

/**
 * Transforms the information of an create request into the ability to create a write query to the data-table.
 *
 * @param context        the current context to retrieve the Dravivo Objects contents from
 * @param originalEntity the model of the entity to be written to the data-table
 * @param values         the list of [[IDravivoObject]] which data has to be processed to create information in the database
 * @param connectionBus  the current connection bus
 */
class CreateHandler(context: IContext, originalEntity: ModelEntityType, values: Iterable[IDravivoObject], connectionBus: ConnectionBusImpl) {
  import CreateHandler.AssociationDataTableInfo

  private val mapper: Mapper = connectionBus.getDataStore.getMapper
  
  /**
   * Creates a list of [[InternalDataTable]] based on the model of the entity.
   */
  def getCreateDataTables: util.List[InternalDataTable] = addCreateDataTable(originalEntity)

  /**
   * Private hierarchy search to process super entities of the entity; the tables of super entities come first
   */
  private def addCreateDataTable(entity: ModelEntityType): util.List[InternalDataTable] = {
    // Each level of the hierarchy gets one row per object from the same values.
    val dataTable = getEmptyCreateDataTable(entity)
    fillDataTable(dataTable)
    val dataTables = new util.ArrayList[InternalDataTable]()
    dataTables.add(dataTable)

    val associationDataTables = getEmptyCreateAssociationsDataTableInfos(entity)
    fillAssociationDataTables(associationDataTables)

    associationDataTables.foreach { associationDataTableInfo =>
      val deletesDataTable = associationDataTableInfo.deletesDataTable
      val reverseDeletesDataTable = associationDataTableInfo.reverseDeletesDataTable
      val createsDataTable = associationDataTableInfo.createsDataTable

      // Within one association, deletes come before reverse deletes and creates. If the tables run
      // in list order, a delete placed after the create would remove the link just written. Tables
      // without rows are left out.
      if (deletesDataTable.getRowCount > 0) dataTables.add(deletesDataTable)
      reverseDeletesDataTable.filter(table => table.getRowCount > 0).foreach(table => dataTables.add(table))
      if (createsDataTable.getRowCount > 0) dataTables.add(createsDataTable)
    }

    // Supertype tables are inserted at index 0, so the list runs from the root entity down to this
    // one. For a hierarchy A <- B <- C the result is A's tables, then B's, then C's.
    entity.superType.foreach(superEntity => dataTables.addAll(0, addCreateDataTable(superEntity)))
    dataTables
  }

  /**
   * Fills the [[InternalDataTable]] schemas with data from the given List of [[IDravivoObject]]
   */
  private def fillDataTable(dataTable: InternalDataTable): Unit = {
    val dataTableSchema = dataTable.getSchema
    val columns = dataTableSchema.getColumnSchemas.asScala

    values.foreach(dravivoObject => {
      val dataRow = dataTable.createRow()
      // The first column is always the id column, because getEmptyCreateDataTable adds it before
      // any other; reordering that schema would write the id into the wrong cell.
      dataRow.setValue(columns.head, dravivoObject.getId.toLong)
      columns.tail.foreach(dataColumnSchema => {
        dataRow.setValue(dataColumnSchema, decideDataValue(dravivoObject, dataColumnSchema.getName).orNull)
      })
      dataTable.addRow(dataRow)
    })
  }

  /**
   * Get a [[Some]] and the value inside the member of an Dravivo Object to set the value in the cell of the [[com.dravivo.connectionbus.data.InternalDataTable]].
   * Returns [[None]] when the value for the [[com.dravivo.connectionbus.data.InternalDataRow]] is null or when the IDravivoObject attribute value is null.
   * Exception is made for [[DravivoBinary]] that will result in a [[NullBinaryField]] when the attribute value is null
   */
  private def decideDataValue(dravivoObject: IDravivoObject, columnName: String): Option[Any] = {
    val mappedSubMetaObjectNameColumnName = mapper.getMappedSubMetaObjectNameColumnName
    // Every level of the hierarchy stores the name of the entity the handler was built for, not
    // the level's own name, so a supertype row records the most specific entity.
    if (columnName == mappedSubMetaObjectNameColumnName) Some(originalEntity.name)
    else dravivoObject.getMember(context, columnName) match {
      case objectReference: DravivoObjectReference => getValue(objectReference).map(_.toLong)
      case dateTime: DravivoDateTime => getValue(dateTime).map(dt => new Timestamp(dt.getTime))
      // Rounding is applied per column name, so two decimal columns may round differently.
      case decimal: DravivoDecimal => getValue(decimal).map(value => connectionBus.getDecimalRounder.round(value, columnName))
      case binaryDatabase: DravivoBinaryDatabase =>
        getValue(binaryDatabase).map { value =>
          // A null or zero length leaves the stream unbounded. Otherwise it is limited to the
          // reported length.
          val length: Option[java.lang.Long] = Option(binaryDatabase.getLength(this.context)).filter(length => length > 0)
          length.fold(value: InputStream) { length => new FixedInputStream(value, length) }
        }.orElse(Some(NullBinaryField))
      case _: DravivoBinary => Some(NullBinaryField)
      case dravivoAuto: DravivoAutoNumber =>
        // Throws only when the value is empty and was never set. An empty value in any other state
        // is written as null.
        if (getValue(dravivoAuto).isEmpty && dravivoAuto.getMemberValueState(this.context) == MemberValueState.NOT_SET)
          throw new ConnectionBusRuntimeException(s"Value of auto-number attribute '$columnName' not available, could be caused by " +
            "insufficient access rights to serialize the dravivo object to the client. Either give the current user role read rights " +
            "on this attribute or commit the object before it's returned to the client.")
        getValue(dravivoAuto)
      case member => getValue(member)
    }
  }

  /**
   * Get a [[Some]] of the value inside the [[IDravivoObjectMember]] when it exists or [[None]] when it doesn't.
   */
  private def getValue[A](member: IDravivoObjectMember[A]): Option[A] = Option(member.getValue(context))

  /**
   * Fills the [[InternalDataTable]] of the association with data from the [[IDravivoObject]] and its children.
   * In the case of an reference the data is distilled directly from the [[IDravivoObject]].
   */
  private def fillAssociationDataTables(associationDataTableInfos: Iterable[AssociationDataTableInfo]): Unit =
    associationDataTableInfos.foreach { dataTableInfo =>
      values.foreach { dravivoObject =>
        def addRows(value: IDravivoIdentifier, parentId: Long): Unit
                                                                 = addAssociationDataRows(dataTableInfo, parentId, value.toLong)

        val parentId = dravivoObject.getId.toLong
        dravivoObject.getMember(context, dataTableInfo.associationType.name) match {
          case reference: DravivoObjectReference         =>
            // A null reference adds no rows for that object.
            Option(reference.getValue(context)).foreach(value => addRows(value, parentId))
          case referenceSet: DravivoObjectReferenceSet   =>
            referenceSet.getValue(context).forEach(new Consumer[IDravivoIdentifier] {
              override def accept(value: IDravivoIdentifier): Unit = addRows(value, parentId)
            })
          case wrongType                                =>
            // Any member other than a reference or reference set aborts the whole create.
            throw new ConnectionBusRuntimeException("Associations of type '" + wrongType.getClass + "' aren't supported.")
        }
      }
    }

  /**
   * Adds the rows of the association to the correct [[InternalDataTable]]s
   */
  private def addAssociationDataRows(dataTableInfo: AssociationDataTableInfo, parentId: Long,
                                     rightId: Long): Unit = {
    // For to-one associations the delete row holds only the parent id, so it clears any existing
    // reference of the parent. For reference sets it holds both ids and clears only that pair.
    val isReferenceSet = !dataTableInfo.associationType.isToOne
    addDeleteAssociationDataRow(dataTableInfo.deletesDataTable, parentId, rightId, isReferenceSet)
    // The ids are swapped here: the reverse table is keyed on the referenced object, so for
    // one-to-one the target's existing link is cleared as well.
    dataTableInfo.reverseDeletesDataTable.foreach(addDeleteAssociationDataRow(_, rightId, parentId, isReferenceSet))
    addCreateAssociationDataRow(dataTableInfo.createsDataTable, parentId, rightId)
  }

  /**
   * Adds a row to the [[InternalDataTable]] with the deletes of the association
   */
  private def addDeleteAssociationDataRow(deletesDataTable: InternalDataTable, parentId: Long,
                                          rightId: Long, isReferenceSet: Boolean): Unit = {
    val deleteDataRow = deletesDataTable.createRow
    deletesDataTable.addRow(deleteDataRow)
    deleteDataRow.setValue(0, parentId)
    // This must match createDeletesDataTable, which adds the child column only for non-to-one
    // associations.
    if (isReferenceSet) deleteDataRow.setValue(1, rightId)
  }

  /**
   * Adds a row to the [[InternalDataTable]] with the creates of the association
   */
  private def addCreateAssociationDataRow(createsDataTable: InternalDataTable, parentId: Long,
                                          rightId: Long): Unit = {
    val createDataRow = createsDataTable.createRow
    createsDataTable.addRow(createDataRow)
    createDataRow.setValue(0, parentId)
    createDataRow.setValue(1, rightId)
  }

  /**
   * Distills the [[InternalDataTableSchema]] and creates the [[InternalDataTable]] based on the caches
   */
  private def getEmptyCreateDataTable(entity: ModelEntityType): InternalDataTable = {
    val connectionBusCache = connectionBus.getConnectionBusCache
    val entityName = entity.name
    // Schemas are built once per entity name and reused from the cache. The table itself is new on
    // each call.
    val dataTableSchema = Option(connectionBusCache.getCreateDataTableSchema(entityName)).getOrElse[InternalDataTableSchema] {
      val schema = new InternalDataTableSchema(entityName)
      schema.setDataStoreName(mapper.getTableName(entityName))
      schema.setMetaObjectName(entityName)

      def addColumn(member: ModelMemberType): Unit = {
        val mappedColumnName = mapper.getColumnName(entity.id, entityName, member.name)
        schema.addColumn(member.name, mappedColumnName)
      }

      val id = mapper.getColumnName(entity.id, entityName, ConnectionBusConstants.ID)
      schema.addColumn(id, true)
      // The sub meta object name column exists only for entities that have subtypes.
      // decideDataValue fills it whenever the column is present.
      if (entity.subTypes.nonEmpty) schema.addColumn(mapper.getMappedSubMetaObjectNameColumnName)
      // Simple associations become columns of the entity table. The others get their own tables in
      // getEmptyCreateAssociationsDataTableInfos.
      entity.declaredOwnedAssociationTypes.filter(_.isSimple).foreach(addColumn)
      // The contents of System.FileDocument are never written as a column of its table.
      entity.declaredAttributeTypes.filterNot(_.isIdAttribute).filterNot(isFileDocumentContent(entity)).foreach(addColumn)

      connectionBusCache.addCreateTableSchema(entityName, schema)
      schema
    }
    new InternalDataTable(dataTableSchema, StoreType.CREATE)
  }

  private def isFileDocumentContent(entity: ModelEntityType)(attribute: Model.ModelAttributeType): Boolean = {
    attribute.dataType == Binary && entity.name == "System.FileDocument" && attribute.name == "Contents"
  }

  /**
   * Gets empty [[InternalDataTable]]s from the caches for the associations of entity
   */
  private def getEmptyCreateAssociationsDataTableInfos(entity: ModelEntityType): Iterable[AssociationDataTableInfo] =
    entity.declaredOwnedAssociationTypes.filterNot(_.isSimple).map { associationType =>
      val tableName = mapper.getTableName(associationType.name)
      val createsDataTable = getEmptyCreatesAssociationsDataTable(associationType, tableName)
      val deletesDataTable = createDeletesDataTable(associationType, tableName)
      // Only one-to-one associations get a reverse delete table.
      val reverseDeletesDataTable = if (associationType.definedCardinality == OneToOne)
        Some(createDeletesDataTable(associationType.reverse, tableName)) else None
      AssociationDataTableInfo(associationType, createsDataTable, deletesDataTable, reverseDeletesDataTable)
    }

  /**
   * Distills the [[InternalDataTableSchema]] and creates the [[InternalDataTable]] for the create associations
   */
  private def getEmptyCreatesAssociationsDataTable(associationType: Model.ModelAssociationType, tableName: String): InternalDataTable = {
    val connectionBusCache = connectionBus.getConnectionBusCache
    // The key includes the handler's entity, so "Assoc&Entity" is cached separately for each
    // concrete entity that reaches the association.
    val cacheKey = associationType.name + "&" + originalEntity.name
    val dataTableSchema = Option(connectionBusCache.getCreateDataTableSchema(cacheKey)).getOrElse[InternalDataTableSchema] {
      val schema = new InternalDataTableSchema(associationType.name)
      schema.setDataStoreName(tableName)
      schema.addColumn(mapper.getParentColumnName(associationType))
      schema.addColumn(mapper.getChildColumnName(associationType))
      connectionBusCache.addCreateTableSchema(cacheKey, schema)
      schema
    }
    new InternalDataTable(dataTableSchema, StoreType.CREATE)
  }

  /**
   * Similar to [[getEmptyCreateDataTable]]
   */
  private def createDeletesDataTable(associationType: Model.ModelAssociationType, tableName: String): InternalDataTable = {
    // Delete schemas are not cached and are rebuilt on every call.
    val deletesDataSchema = new InternalDataTableSchema(tableName)
    deletesDataSchema.addColumn(mapper.getParentColumnName(associationType))
    if (!associationType.isToOne) deletesDataSchema.addColumn(mapper.getChildColumnName(associationType))
    new InternalDataTable(deletesDataSchema, StoreType.DELETE)
  }
}

object CreateHandler {
  /**
   * reverseDeletesDataTable is Some only for one-to-one associations.
   */
  private case class AssociationDataTableInfo(associationType: Model.ModelAssociationType, createsDataTable: InternalDataTable,
                                              deletesDataTable: InternalDataTable, reverseDeletesDataTable: Option[InternalDataTable])
}
