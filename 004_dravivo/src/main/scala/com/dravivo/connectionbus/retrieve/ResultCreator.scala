/*
 * Assembles the final result table of a retrieval from a QueryResult by changing its main table in
 * place. Subtype columns are merged into parent rows and association results are attached as id
 * lists or as nested child tables, recursing into child results first. Aggregate rows are then
 * appended, and finally ids are converted and access rights are set on every row of the main table
 * and of each table nested in its cells. Constraint-free access rules are cached per type name for
 * one getResult call, while meta object accesses are cached for the lifetime of the instance.
 */
package com.dravivo.connectionbus.retrieve

import java.util
import java.util.UUID

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.data.{InternalDataRow, InternalDataTable, InternalDataTableSchema}
import com.dravivo.datastorage.model.Model.{ModelAccessRule, ModelEntityType}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

import scala.jdk.CollectionConverters._
import scala.collection.mutable

object ResultCreator {
  /**
   * Typed null passed as the context argument of every getValue call made in this class.
   */
  private val NullContext = null.asInstanceOf[IContext]
}

/**
 * The context decides the sudo and system-session checks and supplies the user role names; the
 * request supplies the retrieval schema for aggregates and the security-disabled flag.
 */
class ResultCreator(cb: ConnectionBusImpl, context: IContext, request: InternalGetRequest) {
  private val logger: ILogNode = cb.getCore.getLogger("ConnectionBus_Retrieve")

  /**
   * Filled lazily by setMetaObjectAccessList, keyed by access rule id, so each rule's meta object
   * is searched at most once per instance.
   */
  private val metaObjectAccesses = mutable.Map[UUID, IMetaObjectAccess]()

  /**
   * Returns the same table it received after mutating it; association handling must run before
   * convertIdAndSetSecurity, because that step finds nested tables by walking the cells filled
   * here.
   */
  def getResult(queryResult: QueryResult): InternalDataTable = {
    val mainDataTable = queryResult.mainDataTable
    handleTables(queryResult)

    handleAggregateColumns(queryResult.aggregate, mainDataTable)
    convertIdAndSetSecurity(mainDataTable)

    logger.trace(mainDataTable.toString(!cb.getDataStorageConfiguration.prettyPrintSql))
    mainDataTable
  }

  /**
   * Each association's object result is handled recursively before it is matched, so a child table
   * already carries its own subtype columns and nested associations when its rows are distributed
   * to parents.
   */
  private def handleTables(queryResult: QueryResult): Unit = {
    val parentTable = queryResult.mainDataTable

    def getAssociationName(associationTable: DataTable): String = {
      associationTable.getSchema.getName
    }

    // Subtype columns are merged before any association column is added to the parent.
    queryResult.subtypeTables.foreach(tables =>
      addSubEntityColumns(parentTable, tables.mainDataTable)
    )

    for (assoc <- queryResult.allAssociations) {
      assoc.objectTableOption.foreach(handleTables) // recursive call!
      assoc match {
        case AssociationIdQueryResult(associationTable) =>
          val associationName = getAssociationName(associationTable)
          handleAssociationChildIdsResult(parentTable, associationTable, associationName)
        // The association comes with a separate link table whose "parent" and "child" columns pair
        // the ids.
        case AssociationObjectQueryResult(associationTable, objectTableResult) =>
          val associationName = getAssociationName(associationTable)
          val objectTable     = objectTableResult.mainDataTable
          handleAssociationChildTableResult(associationTable, "parent", "child", parentTable, associationName, objectTable)
        // Here the parent table itself is the link table: its primary key is the parent id and the
        // column named after the association holds the child id, which is read before the same
        // cell is replaced by the child table.
        case SimpleAssociationQueryResult(associationName, objectTableResult) =>
          val objectTable     = objectTableResult.mainDataTable
          val parentColumn    = parentTable.getSchema.getPrimaryKey.getName
          val childColumn     = associationName
          handleAssociationChildTableResult(parentTable, parentColumn, childColumn, parentTable, associationName, objectTable)
      }
    }
  }

  /**
   * Each non-key subtype column becomes a parent column named schema plus "." plus column, for
   * example "Car" and "wheels" give "Car.wheels", carrying over the column's security ids.
   */
  private def addSubEntityColumns(superEntityTable: InternalDataTable, subEntityTable: InternalDataTable): Unit = {
    val superEntitySchema = superEntityTable.getSchema
    val subEntitySchema = subEntityTable.getSchema

    val subEntitySchemaName = subEntitySchema.getName

    // Add all sub entity columns to the super entity and create a mapping to copy values from sub to super entity
    val mapping = subEntitySchema.getColumnSchemas.asScala.
      filterNot(_.isPrimaryKey).
      map(subEntityColumn => {
        val newColumnSchema = superEntitySchema.addColumn(subEntitySchemaName + "." + subEntityColumn.getName)
        newColumnSchema.setSecurityColumnIds(subEntityColumn.getSecurityColumnIds.orNull)
        (subEntityColumn, newColumnSchema)
      })

    // We can copy all sub entity values since they can contain columns that don't exist in the super entity
    for (subEntityRow <- subEntityTable.getRows.asScala) {
      // Rows are paired by primary key, so each subtype row is expected to have a parent row with
      // the same key.
      val superEntityRow = superEntityTable.getRowOnPrimaryKey(subEntityRow.getPrimaryKeyValue)
      for ((subEntityColumn, superEntityColumn) <- mapping) {
        val cell = subEntityRow.getCell(subEntityColumn)
        val _ = superEntityRow.setCell(superEntityColumn, cell)
      }
    }
  }

  private def handleAssociationChildIdsResult(parentTable: InternalDataTable, associationTable: InternalDataTable, associationName: String): Unit = {
    addColumnToParentTable(parentTable, associationName)
    fillAssociationColumnWithIds(parentTable, associationTable, associationName)
  }

  private def addColumnToParentTable(parentTable: InternalDataTable, associationName: String): Unit = {
    val parentSchema = parentTable.getSchema

    // Only the first call for a name creates the column and tags it with the association type id
    // for security; later calls, such as the simple case where the foreign key column already
    // exists, reuse it.
    if (!parentSchema.hasColumn(associationName)) {
      // Adding the column if it doesn't exist
      val newColumnSchema = parentSchema.addColumn(associationName)
      val associationId = cb.getModel.associationTypesByName(associationName).id
      newColumnSchema.setSecurityColumnId(associationId)
    }
  }

  private def fillAssociationColumnWithIds(parentTable: InternalDataTable, associationTable: DataTable, associationName: String): Unit = {
    val childIdentifiersOnParentIdMap = getChildIdentifiersOnParentIdMap(associationTable)

    val parentPk = parentTable.getSchema.getPrimaryKey
    val parentRows = parentTable.getRows
    for (parentRow <- parentRows.asScala) {
      val parentId: Long = parentRow.getValue(ResultCreator.NullContext, parentPk)
      // Parents without linked children are left untouched.
      childIdentifiersOnParentIdMap.get(parentId).foreach( childIdentifiers =>
        parentRow.getValue[AnyRef](ResultCreator.NullContext, associationName) match {
          case null                    => parentRow.setValue(associationName, childIdentifiers)
          case ids: util.List[_] => ids.asInstanceOf[util.List[IDravivoIdentifier]].addAll(childIdentifiers)
          case _: InternalDataTable    =>
        }
      )
    }
  }

  /**
   * Groups link rows by parent, for example link rows (1,10), (1,11) and (2,10) give 1 -> [10, 11]
   * and 2 -> [10] as identifiers; an id that fails the check is added as null.
   */
  private def getChildIdentifiersOnParentIdMap(dataTable: DataTable): scala.collection.Map[Long, util.List[IDravivoIdentifier]] = {
    val map = mutable.Map[Long, util.List[IDravivoIdentifier]]()

    for (row <- dataTable.getRows.asScala) {
      val parentId = row.getValue(ResultCreator.NullContext, "parent").asInstanceOf[Number].longValue
      val childId = row.getValue(ResultCreator.NullContext, "child").asInstanceOf[Number].longValue
      map.getOrElseUpdate(parentId, new util.ArrayList[IDravivoIdentifier]).add(cb.createCheckedDravivoIdentifier(childId).orNull)
    }

    map
  }

  /**
   * Child tables are built before the column is touched, which the simple association relies on to
   * read its foreign key values first.
   */
  private def handleAssociationChildTableResult(associationTable: InternalDataTable, parentColumnName: String, childColumnName: String, parentTable:  InternalDataTable, associationName: String, childTable: InternalDataTable): Unit = {
    val childTablesByParent = createNewChildTablesByParent(associationTable, parentColumnName, childColumnName, childTable)

    addColumnToParentTable(parentTable, associationName)
    putChildTableInParentRow(parentTable, childTable, associationName, childTablesByParent)
  }

  /**
   * Two passes: link rows are indexed child to parents because one child can belong to several
   * parents, then each child row is added to a per-parent table for each of them. With link rows
   * (1,10) and (2,10), child row 10 ends up in the tables of parents 1 and 2.
   */
  private def createNewChildTablesByParent(associationTable: DataTable, parentColumnName: String, childColumnName: String, childTable: InternalDataTable): scala.collection.Map[Long, InternalDataTable] = {
    val childSchema = childTable.getSchema
    val parentIdsByChild = mutable.Map.empty[Long, mutable.Buffer[Long]]
    for (row <- associationTable.getRows.asScala) {
      val childIdObject = row.getValue(ResultCreator.NullContext, childColumnName).asInstanceOf[Number]
      // A null child id, such as an empty foreign key in the simple case, links nothing.
      if (childIdObject != null) {
        val childId = childIdObject.longValue
        val parentIds = parentIdsByChild.getOrElseUpdate(childId, mutable.Buffer.empty[Long])
        val parentId = row.getValue(ResultCreator.NullContext, parentColumnName).asInstanceOf[Number].longValue
        val _ = (parentIds += parentId)
      }
    }

    val childTablesByParent = mutable.Map[Long, InternalDataTable]()
    for (childRow <- childTable.getRows.asScala) {
      // we can use getPrimaryKeyValue here since we know the child table is an InternalDataTable
      val childId = childRow.getPrimaryKeyValue.asInstanceOf[Number].longValue
      // Child rows that no link row references are dropped.
      val parentIds = parentIdsByChild.getOrElse(childId, Nil)
      for (parentId <- parentIds) {
        val childTableForParent = childTablesByParent.getOrElseUpdate(parentId, createChildTableForParent(childSchema))
        val _ = childTableForParent.addRow(childRow)
      }
    }

    childTablesByParent
  }

  /**
   * Every per-parent table shares the child schema, is created with StoreType.READ and has schema
   * validation turned off.
   */
  private def createChildTableForParent(childSchema: InternalDataTableSchema): InternalDataTable = {
    val newChildTableForParent = new InternalDataTable(childSchema, StoreType.READ)
    newChildTableForParent.setMustValidateSchema(false)
    newChildTableForParent
  }

  /**
   * Parents that have no children get no entry and keep their current cell value.
   */
  private def putChildTableInParentRow(parentTable: InternalDataTable, childTable: InternalDataTable, associationName: String, childTablesByParent: scala.collection.Map[Long, InternalDataTable]): Unit = {
    for ((parentId, childTableForParent) <- childTablesByParent) {
      val parentRow = parentTable.getRowOnPrimaryKey(parentId)
      // If an earlier result already put a table in this cell, columns and values from the whole
      // child table are merged into it by primary key instead of replacing it.
      parentRow.getValue[AnyRef](ResultCreator.NullContext, associationName) match {
        case value: InternalDataTable =>
          copyColumns(childTable, value)
        case _ =>
          parentRow.setValue(associationName, childTableForParent)
      }
    }
  }

  /**
   * Copies the missing values/columns from sourceTable to targetTable. Will keep existing values/columns unchanged
   */
  private def copyColumns(sourceTable: InternalDataTable, targetTable: InternalDataTable): Unit = {
    // Columns are added first so the value copy below can address them by name.
    addMissingColumns(sourceTable.getSchema, targetTable.getSchema)

    // Copy values from source to target
    for (targetRow <- targetTable.getRows.asScala) {
      // Target rows without a matching source row keep their values.
      val sourceRow = sourceTable.getRowOnPrimaryKey(targetRow.getPrimaryKeyValue)
      if (sourceRow != null) {
        copyValues(sourceRow, targetRow)
        copySecurity(sourceRow, targetRow)
      }
    }
  }

  /**
   * Adds the missing columns from source to target
   */
  private def addMissingColumns(source: InternalDataTableSchema, target: InternalDataTableSchema): Unit = {
    // Each new column is a copy of the source column schema; the primary key and names already
    // present in the target are skipped.
    source.getColumnSchemas.asScala.
      filterNot(column => column.isPrimaryKey || target.hasColumn(column.getName)).
      foreach(column => target.addColumn(column.createCopy()))
  }

  /**
   * Copies every non-key source column by name, because source and target are separate schemas.
   */
  private def copyValues(source: InternalDataRow, target: InternalDataRow): Unit = {
    source.getSchema.getColumnSchemas.asScala.
      filterNot(_.isPrimaryKey).
      foreach(column =>
        target.setValue(column.getName, source.getValue(ResultCreator.NullContext, column))
      )
  }

  private def copySecurity(source: InternalDataRow, target: InternalDataRow): Unit = {
    Option(source.getModelAccessRules).foreach { sourceList =>
      // The result is the source rules followed by the target's, or just the source rules when the
      // target has none; a null source list changes nothing.
      val newAccessList = Option(target.getModelAccessRules).foldLeft(sourceList)(_ ++ _)
      target.setModelAccessRules(newAccessList)
    }
  }

  private def convertIdAndSetSecurity(mainDataTable: InternalDataTable): Unit = {

    // Depth-first over every cell holding a table, sharing one rule map, so each type's
    // constraint-free rules are computed once per getResult call at any nesting level.
    def recurse(table: InternalDataTable, accessRuleMap: mutable.Map[String, Seq[ModelAccessRule]]): Unit = {
      convertIdValuesToIdentifiers(table)
      setSecurityOnDataRows(table, accessRuleMap)

      for (row <- table.getRows.asScala) {
        for (cell <- row.getColumnsRaw) {
          cell match {
            case table2: InternalDataTable => recurse(table2, accessRuleMap)
            case _ =>
          }
        }
      }
    }

    val accessRuleMap = mutable.Map[String, Seq[ModelAccessRule]]()
    recurse(mainDataTable, accessRuleMap)
  }

  /**
   * Converts GUIDs of associations and ID values to IDravivoIdentifiers.
   *
   * @param table DataTable to iterate over
   */
  private def convertIdValuesToIdentifiers(table: InternalDataTable): Unit = {
    table.mapId2Guid(cb.getCore)
    table.mapOtherGuids(cb.createCheckedDravivoIdentifier)
  }

  /**
   * Sets the access rights on all DataRows of the table that don't have their security set yet.
   *
   * @param table The DataTable.
   * @param accessRuleMap Map with type names as keys and a
   *                      Sequence of ModelAccessRules as values
   */
  private def setSecurityOnDataRows(table: InternalDataTable, accessRuleMap: mutable.Map[String, Seq[ModelAccessRule]]): Unit = {
    // In sudo mode rows are left with their security unset; for a system session or a request with
    // security disabled, every column is readable and writable.
    if (!context.isSudo) {
      val isSecurityDisabled = context.getSession.isSystemSession || request.isSecurityDisabled
      for (dataRow <- table.getRows.asScala if !dataRow.isSecuritySet) {
        if (isSecurityDisabled) {
          setDataRowRightsTrue(dataRow)
        } else {
          val constraintLessAccessRules = getAccessRulesWithoutConstraints(dataRow, accessRuleMap)
          // The row's existing rules, such as those merged by copySecurity, come first, followed
          // by the cached constraint-free ones.
          val allAccessRules = Option(dataRow.getModelAccessRules).
            foldRight(constraintLessAccessRules)(_ ++ _)

          dataRow.setModelAccessRules(allAccessRules)
          setDataRowRights(dataRow, allAccessRules)
          setMetaObjectAccessList(dataRow, allAccessRules)
        }

        // Marked so a row reached again through another path is not recomputed.
        dataRow.setSecuritySet(true)
      }
    }
  }

  /**
   * Each rule is resolved to the access with the same id among its parent meta object's accesses;
   * Option.get throws if none matches, and the by-name lookup runs only on a cache miss.
   */
  private def setMetaObjectAccessList(dataRow: InternalDataRow, accessRules: Seq[ModelAccessRule]): Unit = {
    val metaObjectAccessList = accessRules.map(a => {
      def findMetaObjectAccess =
        cb.getCore.getMetaObject(a.parent.name).getMetaObjectAccesses.asScala.find(_.getId == a.id).get

      metaObjectAccesses.getOrElseUpdate(a.id, findMetaObjectAccess)
    })
    dataRow.setMetaObjectAccessList(Some(metaObjectAccessList))
  }

  /**
   * A column is readable only if it has security ids and every id is allowed by at least one rule;
   * for example ids {A, B} with one rule reading A and another reading B give read access. No ids
   * gives no access, while an empty list grants it.
   */
  private def setDataRowRights(dataRow: InternalDataRow, accessRules: Seq[ModelAccessRule]): Unit = {
    dataRow.getSchema.getColumnSchemas.forEach( columnSchema => {
      val securityColumnIds = columnSchema.getSecurityColumnIds.map(_.asScala)
      dataRow.setAccess(
        columnSchema.getIndex,
        providesReadAccess(securityColumnIds, accessRules),
        providesWriteAccess(securityColumnIds, accessRules)
      )
    })
  }

  private def setDataRowRightsTrue(dataRow: InternalDataRow): Unit = {
    dataRow.getSchema.getColumnSchemas.forEach(columnSchema => {
      dataRow.setAccess(columnSchema.getIndex, readable = true, writable = true)
    })
  }

  private def providesReadAccess(memberIds: Option[Iterable[UUID]], accessRules: Seq[ModelAccessRule]): Boolean = {
    memberIds.exists(_.forall(providesReadAccess(_, accessRules)))
  }

  private def providesReadAccess(memberId: UUID, accessRules: Seq[ModelAccessRule]): Boolean = {
    accessRules.exists(_.readAllowedMembers(memberId))
  }

  private def providesWriteAccess(memberIds: Option[Iterable[UUID]], accessRules: Seq[ModelAccessRule]): Boolean = {
    memberIds.exists(_.forall(providesWriteAccess(_, accessRules)))
  }

  private def providesWriteAccess(memberId: UUID, accessRules: Seq[ModelAccessRule]): Boolean = {
    accessRules.exists(_.writeAllowedMembers(memberId))
  }

  /**
   * Cached by the row's specific table name, so the association columns of the first row seen for
   * a type decide the rules for every later row of that type.
   */
  private def getAccessRulesWithoutConstraints(dataRow: InternalDataRow, accessRuleMap: mutable.Map[String, Seq[ModelAccessRule]]): Seq[ModelAccessRule] = {
    val typeName = dataRow.getSpecificTableName
    accessRuleMap.getOrElseUpdate(typeName, findAccessRulesWithoutConstraints(dataRow, typeName))
  }

  /**
   * Combines the entity's own rules with, for each non-key, non-primitive column naming an
   * association the entity does not own, the owner's rules that allow reading that association.
   */
  private def findAccessRulesWithoutConstraints(dataRow: InternalDataRow, typeName: String): Seq[ModelAccessRule] = {
    val entity = cb.getModel(typeName)
    val accessRules = getAccessRulesWithoutConstraint(entity)

    // Add access rules for associations
    val ownerAccessRules = for {
      column <- dataRow.getSchema.getColumnSchemas.asScala
      if !column.isPrimaryKey && column.getMetaPrimitive == null
      association <- entity.associationTypesByName.get(column.getName).toSeq
      if !association.isOwnedBy(entity)
      rule <- getAccessRulesWithoutConstraint(association.owner)
      if rule.readAllowedMembers(association.id)
    } yield {
      rule
    }
    accessRules ++ ownerAccessRules
  }

  /**
   * Keeps the rules without constraint text that apply to the session's role names.
   */
  private def getAccessRulesWithoutConstraint(entity: ModelEntityType): Seq[ModelAccessRule] = {
    val userRoles = context.getSession.getUserRolesNames.asScala.toSet
    entity.accessRules
      .filter(_.constraintText.isEmpty)
      .filter(_.isApplicable(userRoles))
  }

  /**
   * Creates 'special' DataRow objects for aggregate result values
   * which are in Seq[Seq[AnyRef]]
   * @param aggregateRows      aggregate result value rows
   * @param mainDataTable      DataTable where the aggregate column values will be added to.
   */
  private def handleAggregateColumns(aggregateRows: Seq[Seq[AnyRef]], mainDataTable: InternalDataTable): Unit = {
    val tableSchema = mainDataTable.getSchema
    // Definitions are consumed one per aggregate row in order; without a retrieval schema the
    // iterator is empty and next() throws as soon as an aggregate row exists.
    val aggregateRowDefinitions = Option(request.getRetrievalSchema).map { retrievalSchema =>
      retrievalSchema.getAggregateRowDefinitions.asScala.iterator
    }.getOrElse(Iterator.empty)

    def createAggregatesRow(rowValues: Seq[AnyRef]) = {
      // We need unique rows here to store the different results
      // We don't add the rows to the datastorage so they don't get a primary key
      val newRow = mainDataTable.createRow()
      val aggregateFunctionDefinition = aggregateRowDefinitions.next()
      // The i-th key of the definition receives rowValues(i); for example keys "count" and
      // "sum/price" place the first value in the existing count column and the second in a newly
      // added column.
      for ((columnName, columnIndex) <- aggregateFunctionDefinition.keySet.asScala.zipWithIndex) {
        val sourceColumnIndex =
          // Function alias names containing '/' get a column of their own
          if (columnName.indexOf('/') == -1) tableSchema.getColumnIndex(columnName)
          else tableSchema.addColumn(columnName).getIndex
        newRow.setValue(sourceColumnIndex, rowValues(columnIndex))
      }
      //these columns should not be subject to security...
      newRow.setSecuritySet(true)
      //this is to be handled by the data storage
      newRow.setAggregateRow(true)
      newRow
    }

    for (rowValues <- aggregateRows) {
      mainDataTable.addRow(createAggregatesRow(rowValues))
    }
  }
}
