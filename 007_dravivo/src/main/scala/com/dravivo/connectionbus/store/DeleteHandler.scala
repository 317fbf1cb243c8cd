package com.dravivo.connectionbus.store

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.store.update.TableSchemaGenerator.{EntitySchemaGenerator, PartialAssociationSchemaGenerator}
import com.dravivo.connectionbus.store.update.UpdateHandler.{ColumnSchemaContext, EntitySchemaContext, PartialAssociationSchemaContext}
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.ConnectionBusImpl

/** Generates [[InternalDataTable]]s containing data to be deleted for the committed object and association deletions.
  *
  */
class DeleteHandler(context: IContext, entity: ModelEntityType, connectionBus: ConnectionBusImpl) {

  implicit private val mapper: Mapper = connectionBus.getDataStore.getMapper

  /** Creates data tables to hold the ids of the deleted objects and association rows referencing them and collects
    * them in an `Iterable`.
    *
    * The following rules apply:
    * - Objects are always deleted from the table of the exact type and the tables of all its super types.
    * - Association rows referencing the deleted objects are deleted for every type in the type hierarchy.
    *
    * @param values The list of committed objects to be deleted.
    * @return An `Iterable` of [[com.dravivo.connectionbus.data.InternalDataTable]]s.
    */
  def getDeleteDataTables(values: Iterable[IDravivoObject]): Iterable[InternalDataTable] = {
    val deleteObjectDataTables = getDeleteDataTablesWithTablesOfSuperObjects
    val ids = fillDeleteObjectDataTables(values, deleteObjectDataTables)
    val removes = getAssociationsDataTables(ids)
    // Association tables come first in the result, so rows referencing the deleted objects precede
    // the objects themselves in the returned order.
    removes ++ deleteObjectDataTables ++ getUnreferencedFileDataTable(values)
  }

  /** With deleting from storage configured, the stored contents of deleted file documents are listed as
    * System.UnreferencedFile rows (FileKey: the __UUID__, createdDate, State Deleted; with optimistic locking the
    * MxObjectVersion that the data store writes to a new row), created in the same store, for the unreferenced file
    * cleanup to remove.
    */
  private def getUnreferencedFileDataTable(values: Iterable[IDravivoObject]): Option[InternalDataTable] =
    if (!connectionBus.getConfig.performDeleteFromStorage || !connectionBus.getCore.isSubClassOf("System.FileDocument", entity.name)) None
    else {
      val file = connectionBus.getModel("System.UnreferencedFile")
      val columns = (List("FileKey", "createdDate", "State") ++ Option.when(file.attributeTypesByName().contains("MxObjectVersion"))("MxObjectVersion")).map(name => ColumnSchemaContext(name, mapper.getColumnName(file.id, file.name, name)))
      val dataTable = new InternalDataTable(EntitySchemaGenerator.generate(EntitySchemaContext(file.id, file.name, columns)), StoreType.CREATE)
      for (fileDocument <- values) {
        val dataRow = dataTable.createRow()
        dataRow.setValue(0, connectionBus.newIdentifier(connectionBus.getEntityIdsByUUID.get(file.id)))
        dataRow.setValue(1, fileDocument.getValue[String](context, "__UUID__"))
        dataRow.setValue(2, Option(fileDocument.getValue[java.util.Date](context, "createdDate")).map(date => new java.sql.Timestamp(date.getTime)).orNull)
        dataRow.setValue(3, "Deleted")
        dataTable.addRow(dataRow)
      }
      Some(dataTable)
    }

  /** Populates the deleted objects data tables with the committed objects.
    *
    * @param values The list of committed objects.
    * @param deleteObjectDataTables The delete data tables where the committed objects will be inserted.
    * @return An `Iterable` of object ids.
    */
  private def fillDeleteObjectDataTables(values: Iterable[IDravivoObject], deleteObjectDataTables: Iterable[InternalDataTable]): Iterable[Long] = {
    // Empty values still yield every object table and association table, only without rows.
    for (dravivoObject <- values) yield {
      val objectStoreId = dravivoObject.getId.toLong
      // Each object gets a row in every hierarchy table. With one supertype and two objects, that
      // makes two tables with two rows each.
      deleteObjectDataTables.foreach(addRowToDataTable(dravivoObject, objectStoreId))
      objectStoreId
    }
  }

  /** Adds a row with the object id, and the object version when optimistic locking applies, to the data table. */
  private def addRowToDataTable(dravivoObject: IDravivoObject, objectStoreId: Long)(dataTable: InternalDataTable): Unit = {
    val dataRow = dataTable.createRow()
    dataRow.setValue(0, objectStoreId)

    // The && short-circuits, so the lock owner lookup, which needs an MxObjectVersion attribute on
    // the entity, only runs with optimistic locking enabled and on entities that have the attribute.
    if (connectionBus.getConfig.enableOptimisticLocking && isVersionOwner(dataTable)) {
      // The column is added while writing the first row of a table; later rows find it already
      // present.
      if (!dataTable.getSchema.hasColumn("MxObjectVersion")) {
        val lockOwner = getLockOwner
        val dataStoreName = mapper.getColumnName(lockOwner.id, lockOwner.name, "MxObjectVersion")
        dataTable.getSchema.addColumn("MxObjectVersion", dataStoreName)
      }
      val mxObjectVersion = dravivoObject.getMember(context, "MxObjectVersion").getValue(context)
      dataRow.setValue(1, mxObjectVersion)
    }

    dataTable.addRow(dataRow)
  }

  private def isVersionOwner(dataTable: InternalDataTable): Boolean =
    entity.attributeTypesByName().contains("MxObjectVersion") && dataTable.getSchema.getMetaObjectName.contains(getLockOwner.name)

  /** The entity extends or is extended by another entity which is the owner of the system attributes.
    *
    * @return the type who owns the system attributes.
    */
  private def getLockOwner = entity.attributeTypesByName()("MxObjectVersion").parent

  /** Creates a [[com.dravivo.connectionbus.data.InternalDataTable]] for each entity type in the type hierarchy.
    *
    * @return The list of delete data tables.
    */
  private def getDeleteDataTablesWithTablesOfSuperObjects: Iterable[InternalDataTable] =
    (entity :: entity.superTypes).map(getDeleteDataTable)

  /** Creates a [[com.dravivo.connectionbus.data.InternalDataTable]] for the provided entity type.
    *
    * @param entity The entity type for which the schema will be generated.
    * @return The delete data table.
    */
  private def getDeleteDataTable(entity: ModelEntityType): InternalDataTable = {
    // With no attributes (Nil), the schema holds only the id column at index 0. The version
    // column, when added, therefore lands at index 1, as the row code expects.
    val context = EntitySchemaContext(entity.id, entity.name, Nil)
    val schema = EntitySchemaGenerator.generate(context)
    new InternalDataTable(schema, StoreType.DELETE)
  }

  /** Creates delete data tables for the association rows that have been marked for deletion.
    *
    * @param ids A list of object ids for which we want to remove the associations.
    * @return an `Iterable` of [[InternalDataTable]]s.
    */
  private def getAssociationsDataTables(ids: Iterable[Long]): Iterable[InternalDataTable] = {
    // Using flatMap over the Option drops the associations for which the mapper wants no explicit
    // delete.
    def addTable(isChild: Boolean)(association: ModelAssociationType) =
      createAssociationDeleteDataTable(association, isChild, ids)

    (entity :: entity.superTypes).flatMap { superType =>
      // Simple associations are skipped here and never get a delete table.
      val associations = superType.declaredAssociationTypes.filterNot(_.isSimple)
      // Here the deleted type is the right side, so the parent column of the association is
      // cleared.
      val parentAssociations = associations
        .filter(_.definedRight == superType)
        .flatMap(addTable(isChild = false))
      // Here the deleted type is the left side. The reverse association supplies the child column,
      // and only associations with a persistable right side qualify.
      val childAssociations = associations
        .filter(_.definedLeft == superType)
        .filter(_.definedRight.isPersistable)
        .flatMap(addTable(isChild = true))
      parentAssociations ++ childAssociations
    }
  }

  /** Creates delete [[InternalDataTable]]s for the provided association.
    *
    * @param association The association for which we want to remove the rows.
    * @param isChild Indicates whether we are handling deletion of the parent or child object.
    * @param ids Ids of the objects whose association rows we want to remove.
    * @return The populated `InternalDataTable`, if the mapper uses explicit deletes for the association column.
    */
  private def createAssociationDeleteDataTable(association: ModelAssociationType, isChild: Boolean, ids: Iterable[Long]): Option[InternalDataTable] = {
    val columnName = if (isChild) mapper.getChildColumnName(association.reverse) else mapper.getParentColumnName(association)
    if(!mapper.useExplicitDeletes(mapper.getTableName(association.name), columnName)) {
      None
    } else {
      val context = PartialAssociationSchemaContext(association.name, columnName)
      val schema = PartialAssociationSchemaGenerator.generate(context)

      val dataTable = new InternalDataTable(schema, StoreType.DELETE)
      // The same ids go into every association table, one row each.
      for (id <- ids) {
        val dataRow = dataTable.createRow()
        dataRow.setValue(0, id)
        dataTable.addRow(dataRow)
      }
      Some(dataTable)
    }
  }

}
