/*
 * Rebuilds a MappingModel from the mapping metadata kept in an application database's system
 * tables. The object opens a connection and reads the pre-analysis migration version. If there is
 * none, it returns an empty model. Otherwise it creates one Statement, which the reader's methods
 * share for every query. fillModel runs in a fixed order: unique constraints, then entities, then
 * build, then columns, sequences, associations, indices, index columns and, for newer versions,
 * remote key columns. Each later step looks up objects added by earlier ones and throws
 * ConnectionBusRuntimeException when a referenced id is missing. Which columns are read depends on
 * the stored version: getTables matches exact version strings, while the other steps compare
 * against version constants.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders

import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.{ConnectionManager, JdbcDataStoreConfigurator}
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions.{SystemColumnDefinition, SystemRemotePrimaryKeyDefinition, SystemTableDefinition}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.SystemTableFetcher.readData
import com.dravivo.connectionbus.modelsynchronization.analysis.{SortDirection, SystemVersionTableUtils}
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper._
import com.dravivo.connectionbus.util.ResultSetConverter.resultSetToIterator
import com.dravivo.connectionbus.{ConnectionBusRuntimeException, Version}
import com.dravivo.shared.util.StringUtils
import java.sql.{Connection, ResultSet, Statement}
import java.util.UUID
import scala.util.Using

object DatabaseMappingReader {
  /**
   * Public entry point. Using.resource closes the connection after the model is read, also when
   * reading throws.
   */
  def getDatabaseMappingModel(connectionManager: ConnectionManager): MappingModel = {
    Using.resource(connectionManager.getConnection)(getDatabaseMappingModel(connectionManager, _))
  }

  private def getDatabaseMappingModel(connectionManager: ConnectionManager, connection: Connection): MappingModel = {
    val configurator: JdbcDataStoreConfigurator = connectionManager.getConfigurator
    val model = new MappingModelBuilder()
    val mc: MappingConstants = new MappingConstants(configurator.getMapper)
    // When this yields None, no mapping tables are read and the method returns MappingModel.empty.
    val maybeSyncVersionInfo = SystemVersionTableUtils.getVersionsAndLastSyncDate(mc, configurator, connection)

    maybeSyncVersionInfo
      .map(_.preAnalysisMigrationVersion)
      .map { preAnalysisMVN =>
        val reader = new DatabaseMappingReader()
        // One statement serves every query in fillModel and is closed once the whole model is
        // filled. Each query in this class closes its own result set before the next query runs.
        Using.resource(connection.createStatement()) { statement =>
          reader.fillModel(mc, model, configurator.getDmlRenderer, statement, preAnalysisMVN)
        }
      }.getOrElse(MappingModel.empty)
  }
}

/**
 * Holds no state; every method gets the constants, renderer and statement as arguments. The type
 * aliases only label the parts of the unique-constraint map.
 */
protected class DatabaseMappingReader extends DatabaseModelReaderHelpers {
  type ConstraintName = String
  type TableId = UUID
  type ColumnId = UUID
  type ColumnIds = List[UUID]

  def fillModel(mc: MappingConstants,
                modelBuilder: MappingModelBuilder,
                queryRenderer: IOqlRenderer,
                statement: Statement,
                version: Version
               ): MappingModel = {
    // Unique constraints are read only for versions above 2.0.1. For 2.0.1 the map is empty, so
    // neither entities nor associations get constraints. A key's first part is either a table id
    // or an association id.
    val uniqueConstraints: Map[(TableId, ConstraintName), ColumnIds] =
      if (version.compareTo(VERSION_2_0_1) > 0) {
        readUniqueConstraints(mc, queryRenderer, statement)
      } else {
        Map.empty
      }

    // Entities must exist before build() and before the fill steps below, because those steps find
    // their owners by id in the built model.
    getTables(mc, uniqueConstraints, queryRenderer, statement, version.toString)
      .foreach { entity => modelBuilder.addEntity(entity) }

    val model = modelBuilder.build()
    // The order of these calls matters. Sequences look up attributes added by fillColumns. Index
    // columns look up indices from fillIndices, and they fall back to parent associations from
    // fillAssociations.
    fillColumns(mc, model, queryRenderer, statement)
    fillSequences(mc, model, queryRenderer, statement)
    fillAssociations(mc, model, uniqueConstraints, queryRenderer, statement, version)
    fillIndices(mc, model, queryRenderer, statement)
    fillIndexColumns(mc, model, queryRenderer, statement)

    // The remote primary key table is read only for versions above 3.1.0.
    if(version.compareTo(VERSION_3_1_0) > 0) {
      fillRemoteKeyColumns(mc, model, queryRenderer, statement)
    }
    model
  }

  private def fillEntity(
    id: TableId,
    entityName: String,
    tableName: String,
    superEntityStringId: String,
    allUniqueConstraints: Map[(TableId, ConstraintName), ColumnIds],
    remote: Boolean,
    remotePrimaryKey: Boolean
  ) = {
    // A null super entity id stays null; a non-null one must be a valid UUID string, or fromString
    // throws.
    val superEntityId = Option(superEntityStringId).map(UUID.fromString).orNull
    // Picks this table's constraints out of the whole map. For example, with
    // {(T1,"uq_a")->[c1,c2], (T2,"uq_b")->[c3]} and id T1, it yields one EntityUniqueConstraint
    // "uq_a" over [c1,c2].
    val uniqueConstraintTuples: Iterable[(ConstraintName, ColumnIds)] = allUniqueConstraints.flatMap {
      case ((tableId, constraintName), columnIds) if tableId == id =>
        Some(constraintName, columnIds)
      case _ => None
    }
    val uniqueConstraints = uniqueConstraintTuples.map {
      case (constraintName, columnIds) =>
        new EntityUniqueConstraint(constraintName, id, columnIds)
    }.toList

    new Entity(id, entityName, tableName, superEntityId, uniqueConstraints, remote, remotePrimaryKey)
  }

  /**
   * Chooses the selected columns by exact match on the version string, because older system tables
   * lack the remote flags. Flags a version does not store default to false. Any unlisted version,
   * including ones between the listed ones, throws.
   */
  def getTables(mc: MappingConstants,
                allUniqueConstraints: Map[(TableId, ConstraintName), ColumnIds],
                queryRenderer: IOqlRenderer,
                statement: Statement,
                version: String): List[Entity] = {
    val tbl = new SystemTableDefinition(mc)
    // Versions 4.0.0, 4.1.0 and the current version share the six-column layout with both remote
    // flags.
    if (version == VERSION_4_0_0_STRING || version == VERSION_4_1_0_STRING || version == VERSION_STRING) {
      val columnDetails = readData[UUID, String, String, String, Boolean, Boolean](statement, queryRenderer, tbl)(
        tbl.id, tbl.entityName, tbl.tableName, tbl.superentityId, tbl.remote, tbl.remotePrimaryKey)
      columnDetails.map { case (id, entityName, tableName, superEntityStringId, isRemote, hasRemotePrimaryKey) =>
        fillEntity(id, entityName, tableName, superEntityStringId, allUniqueConstraints, isRemote, hasRemotePrimaryKey)
      }
    } else if (version == VERSION_3_1_0_STRING) {
      val columnDetails = readData[UUID, String, String, String, Boolean](statement, queryRenderer, tbl)(
        tbl.id, tbl.entityName, tbl.tableName, tbl.superentityId, tbl.remote)
      columnDetails.map { case (id, entityName, tableName, superEntityStringId, remote) =>
        fillEntity(id, entityName, tableName, superEntityStringId, allUniqueConstraints, remote, remotePrimaryKey = false)
      }
    } else if (version == VERSION_3_0_0_STRING) {
      val columnDetails = readData[UUID, String, String, String](statement, queryRenderer, tbl)(
        tbl.id, tbl.entityName, tbl.tableName, tbl.superentityId)
      columnDetails.map { case (id, entityName, tableName, superEntityStringId) =>
        fillEntity(id, entityName, tableName, superEntityStringId, allUniqueConstraints, remote = false, remotePrimaryKey = false)
      }
    } else if (version == VERSION_2_0_1_STRING) {
      val columnDetails = readData[UUID, String, String, String](statement, queryRenderer, tbl)(
        tbl.id, tbl.entityName, tbl.tableName, tbl.superentityId)
      columnDetails.map { case (id, entityName, tableName, superEntityStringId) =>
        // Version 2.0.1 passes an empty map whatever constraints were given, matching fillModel,
        // which reads none for it.
        fillEntity(id, entityName, tableName, superEntityStringId, Map.empty, remote = false, remotePrimaryKey = false)
      }
    } else {
      // stripMargin plus replacing newlines turns the two-line literal into a one-line message.
      throw new ConnectionBusRuntimeException(
        s"""Unsupported pre-analysis migration version: $version. You are trying to synchronize a Dravivo application database from an
             |unsupported Dravivo version.""".stripMargin.replaceAll("\n", " "))
    }
  }

  /**
   * Fills the model with remote key columns
   */
  private def fillRemoteKeyColumns(mc: MappingConstants, model: MappingModel, qr: IOqlRenderer, stmt: Statement): Unit = {
    // Each remote primary key row becomes an Attribute with an empty default value. It is attached
    // through addRemotePrimaryKeyAttribute, not addAttribute.
    val tbl = new SystemRemotePrimaryKeyDefinition(mc)
    val columnDetails = readData[UUID, UUID, String, String, Int, Int](stmt, qr, tbl)(
      tbl.id, tbl.tableId, tbl.attributeName, tbl.columnName, tbl.`type`, tbl.length)
    val entityAttributeMapping: List[(Entity, Attribute)] = columnDetails.map { record =>
      val (id, tableId, attributeName, columnName, columnType, length) = record
      // A row whose table id has no entity aborts the whole read instead of being skipped.
      if (Option(model.getEntity(tableId)).isEmpty) {
        throw new ConnectionBusRuntimeException(s"Could not find entity with id $tableId for attribute $attributeName")
      }

      val entity = model.getEntity(tableId)
      val attribute = new Attribute(id, entity, attributeName, columnName, columnType, length, "")
      (entity, attribute)
    }

    attributesByEntity(entityAttributeMapping).foreach { case (entity, attributes) =>
      attributes.foreach(entity.addRemotePrimaryKeyAttribute)
    }
  }

  /**
   * groupMap keeps each entity's attributes in the order of the input list. The order of the
   * entities in the resulting Map is not defined.
   */
  private def attributesByEntity(a: List[(Entity, Attribute)]): Map[Entity, List[Attribute]] = a.groupMap(_._1)(_._2)

  /**
   * Fills the model with columns data.
   */
  private def fillColumns(mc: MappingConstants, model: MappingModel, qr: IOqlRenderer, stmt: Statement) = {
    // Same flow as the remote key reader, plus the default value column; these attributes become
    // the entities' regular attributes.
    val tbl = new SystemColumnDefinition(mc)
    val columnDetails = readData[UUID, UUID, String, String, Int, Int, String](stmt, qr, tbl)(
      tbl.id, tbl.tableId, tbl.attributeName, tbl.columnName, tbl.`type`, tbl.length, tbl.defaultvalue)
    val entityAttributeMapping = columnDetails.map { record =>
      val (id, tableId, attributeName, columnName, columnType, length, defaultValue) = record
      if (Option(model.getEntity(tableId)).isEmpty) {
        throw new ConnectionBusRuntimeException(s"Could not find entity with id $tableId for attribute $attributeName")
      }
      val entity = model.getEntity(tableId)
      val attribute = new Attribute(id, entity, attributeName, columnName, columnType, length, defaultValue)
      (entity, attribute)
    }

    attributesByEntity(entityAttributeMapping).foreach { case (entity, attributes) =>
      attributes.foreach { attribute => entity.addAttribute(attribute) }
    }
  }

  /**
   * Fills the model with sequence data.
   */
  def fillSequences(mc: MappingConstants, model: MappingModel, queryRenderer: IOqlRenderer, statement: Statement): Unit = {
    // The order of this list fixes the result set positions read below: 1 attribute id, 2 name, 3
    // start value, 4 current value.
    val columnNames: List[String] = List(
      mc.getSequenceAttributeId,
      mc.getSequenceName,
      mc.getSequenceStartValue,
      mc.getSequenceCurrentValue
    )

    val query = getSelectQuery(mc.getSequence, columnNames)

    Using.resource(executeQuery(query, queryRenderer, statement)) { resultSet =>
      while (resultSet.next()) {
        // The attribute must already have been added by fillColumns; a null id string or an
        // unknown id makes the read fail.
        val attribute = model.getAttribute(UUID.fromString(resultSet.getString(1)))
        if (attribute == null) {
          throw new ConnectionBusRuntimeException(s"Could not find attribute with id ${resultSet.getString(1)} for sequence ${resultSet.getString(2)}")
        }
        // Start and current values are read as Long; getLong gives 0 for SQL NULL.
        val attributeSequence = new AttributeSequence(attribute, resultSet.getString(2), resultSet.getLong(3), resultSet.getLong(4))
        attribute.setAttributeSequence(attributeSequence)
      }
    }
  }

  /**
   * Fills the model with association data.
   */
  def fillAssociations(mc: MappingConstants,
                       model: MappingModel,
                       allUniqueConstraints: Map[(TableId, ConstraintName), ColumnIds],
                       queryRenderer: IOqlRenderer,
                       statement: Statement,
                       version: Version = VERSION
                      ): Unit = {
    // Foreign key constraint names exist only for versions above 4.1.0. For 4.1.0 the query
    // selects nine columns; for later versions it selects eleven.
    val hasForeignKeyColumns = version.compareTo(VERSION_4_1_0) > 0

    val columnNames: List[String] = List(
      mc.getAssociationId,
      mc.getAssociationAssociationName,
      mc.getAssociationTableName,
      mc.getAssociationParentEntityId,
      mc.getAssociationChildEntityId,
      mc.getAssociationParentColumnName,
      mc.getAssociationChildColumnName,
      mc.getAssociationPkIndexName,
      mc.getAssociationIndexName
    ) ++ (
      if (hasForeignKeyColumns) {
        List(mc.getAssociationParentFkcName, mc.getAssociationChildFkcName)
      } else {
        List.empty
      }
    )

    val query = getSelectQuery(mc.getAssociation, columnNames)

    // 1-based positions of the selected columns in the result set
    val (
      idIndex: Int,
      associationNameIndex: Int,
      tableNameIndex: Int,
      parentIdIndex: Int,
      childIdIndex: Int,
      parentColumnNameIndex: Int,
      childColumnNameIndex: Int,
      pkIndexNameIndex: Int,
      indexNameIndex: Int,
      parentFkcColumnNameIndex: Int,
      childFkcColumnNameIndex: Int
      ) = (1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)

    // Builds one Association from the current row and links it to both entities. Positions 10 and
    // 11 are read only when they were selected.
    def handleAssociationResult(resultSet: ResultSet): Unit = {
      val associationId = UUID.fromString(resultSet.getString(idIndex))
      val associationName = resultSet.getString(associationNameIndex)
      val tableName = resultSet.getString(tableNameIndex)
      val parentId = resultSet.getString(parentIdIndex)
      val childId = resultSet.getString(childIdIndex)
      val parentColumnName = resultSet.getString(parentColumnNameIndex)
      val childColumnName = resultSet.getString(childColumnNameIndex)

      // Option turns a NULL name into None. Versions without these columns always get None,
      // without reading positions that were not selected.
      val parentFkcName = if (hasForeignKeyColumns) Option(resultSet.getString(parentFkcColumnNameIndex)) else None
      val childFkcName = if (hasForeignKeyColumns) Option(resultSet.getString(childFkcColumnNameIndex)) else None
      val parentEntity = model.getEntity(UUID.fromString(parentId))
      if (parentEntity == null) {
        throw new ConnectionBusRuntimeException(s"Could not find parent entity with id ${parentId} for association $associationName")
      }
      val childEntity = model.getEntity(UUID.fromString(childId))
      if (childEntity == null) {
        throw new ConnectionBusRuntimeException(s"Could not find child entity with id ${childId} for association $associationName")
      }

      // Lazy, so the ids are computed only when a constraint for this association exists.
      lazy val leftColumnId = AssociationUniqueConstraint.leftColumnId(associationId)
      lazy val rightColumnId = AssociationUniqueConstraint.rightColumnId(associationId)

      // Takes only single-column constraints keyed by this association's id. A multi-column entry
      // for the same id fails the pattern and is dropped. For example, (A,"uq")->[c] is kept,
      // while (A,"uq2")->[c,d] is ignored.
      val uniqueConstraintRecords: Iterable[(ConstraintName, ColumnId)] = allUniqueConstraints.flatMap {
        case ((tableId, constraintName), columnId :: Nil) if tableId == associationId =>
          Some(constraintName, columnId)
        case _ =>
          None
      }
      // Each constraint that was kept must cover the association's left or right column id; any
      // other column id aborts the read.
      uniqueConstraintRecords.foreach {
        case (_, columnId)
          if leftColumnId == columnId ||
            rightColumnId == columnId => // ok
        case (_, columnId) =>
          throw new ConnectionBusRuntimeException(s"Could not find the column with id $columnId for association $associationName")
      }
      val uniqueConstraints = uniqueConstraintRecords.map {
        case (constraintName, columnId) =>
          new AssociationUniqueConstraint(
            constraintName,
            associationId,
            columnId
          )
      }.toList

      val association = new Association(
        associationId,
        associationName,
        tableName,
        parentEntity,
        childEntity,
        parentColumnName,
        childColumnName,
        parentFkcName,
        childFkcName,
        uniqueConstraints
      )
      // The same Association object is shared by both sides: the parent entity records it as a
      // parent association, the child entity as a child association.
      parentEntity.addParentAssociation(association)
      childEntity.addChildAssociation(association)

      // Index names are set only when non-empty, so a NULL or empty value leaves the association's
      // own default in place.
      val pkIndexName = resultSet.getString(pkIndexNameIndex)
      if (StringUtils.isNotEmpty(pkIndexName)) {
        association.pkIndexName = pkIndexName
      }

      val indexName = resultSet.getString(indexNameIndex)
      if (StringUtils.isNotEmpty(indexName)) {
        association.indexName = indexName
      }
    }

    // Each element the iterator yields is the same ResultSet, moved to the next row, so the
    // handler reads column positions from the current row.
    Using.resource(executeQuery(query, queryRenderer, statement)) { resultSet =>
      resultSetToIterator(resultSet).asIterator.foreach { resultSet =>
        handleAssociationResult(resultSet)
      }
    }
  }

  /**
   * Reads one row per constraint column and groups the rows by (table id, constraint name). For
   * example, rows (T1,"uq",c1) and (T1,"uq",c2) give (T1,"uq")->List(c1,c2); groupMap keeps the
   * row order within each group.
   */
  protected[mappingreaders] def readUniqueConstraints(mc: MappingConstants, queryRenderer: IOqlRenderer, statement: Statement)
  : Map[(TableId, ConstraintName), ColumnIds] = {
    val columnNames: List[String] = {
      val columns = mc.uniqueConstraint.columns
      List(
        columns.name,
        columns.tableId,
        columns.columnId
      )
    }

    val query = getSelectQuery(mc.uniqueConstraint.name, columnNames)

    def readRecord(resultSet: ResultSet): (TableId, ConstraintName, ColumnId) = {
      val name = resultSet.getString(1)
      val tableId = UUID.fromString(resultSet.getString(2))
      val columnId = UUID.fromString(resultSet.getString(3))
      (tableId, name, columnId)
    }

    // toList forces the lazy iterator while the result set is still open; mapping it after Using
    // closes the result set would fail.
    val records = Using.resource(executeQuery(query, queryRenderer, statement)) { resultSet =>
      resultSetToIterator(resultSet).asIterator.map(readRecord).toList
    }
    records.groupMap { case (tableId, constraintName, _) => (tableId, constraintName) } { case (_, _, columnId) => columnId }
  }

  /**
   * Each index row names its entity by table id in column 2. An unknown id throws and names the
   * index from column 3.
   */
  def fillIndices(mc: MappingConstants, model: MappingModel, queryRenderer: IOqlRenderer, statement: Statement): Unit = {
    val columnNames: List[String] = List(
      mc.getIndexId,
      mc.getIndexTableId,
      mc.getIndexIndexName
    )

    val query = getSelectQuery(mc.getIndex, columnNames)

    Using.resource(executeQuery(query, queryRenderer, statement)) { resultSet =>
      while (resultSet.next()) {
        val entity = model.getEntity(UUID.fromString(resultSet.getString(2)))
        if (entity == null) {
          throw new ConnectionBusRuntimeException(s"Could not find entity with id ${resultSet.getString(2)} for index ${resultSet.getString(3)}")
        }
        val entityIndex: EntityIndex = new EntityIndex(UUID.fromString(resultSet.getString(1)), entity, resultSet.getString(3))
        entity.addIndex(entityIndex)
      }
    }
  }

  /**
   * Attaches index columns to the indices read by fillIndices. Rows are read in the order the
   * result set returns them, and each is appended to its index.
   */
  def fillIndexColumns(mc: MappingConstants, model: MappingModel, queryRenderer: IOqlRenderer, statement: Statement): Unit = {
    val columnNames: List[String] = List(
      mc.getIndexColumnIndexId,
      mc.getIndexColumnColumnId,
      mc.getIndexColumnSortOrder
    )

    val query = getSelectQuery(mc.getIndexColumn, columnNames, List(mc.getIndexColumnOrdinal))

    Using.resource(executeQuery(query, queryRenderer, statement)) { resultSet =>
      while (resultSet.next()) {
        val entityIndex = model.getIndex(UUID.fromString(resultSet.getString(1)))
        if (entityIndex == null) {
          throw new ConnectionBusRuntimeException(s"Could not find index with id ${resultSet.getString(1)} for index column/attribute id ${resultSet.getString(2)}")
        }

        val indexColumnGuid = UUID.fromString(resultSet.getString(2))
        val sortDirection: SortDirection =
          // The sort order column is read as a boolean: true means DESC, while false or SQL NULL
          // (getBoolean returns false for NULL) means ASC.
          if (resultSet.getBoolean(3)) SortDirection.DESC
          else SortDirection.ASC

        // An index column id may name either a regular attribute of the index's entity or one of
        // that entity's parent associations, so a null lookup is not an error yet.
        val attribute: Attribute = entityIndex.getEntity.getAttribute(indexColumnGuid)
        val indexAttribute: IndexAttribute = attribute match {
          // A type pattern never matches null, so a missing attribute falls through to the null
          // case below.
          case attribute: Attribute =>
            new IndexAttribute(entityIndex.getGuid, attribute, sortDirection)
          case null =>
            // Falls back to the parent association with the same id. If neither an attribute nor
            // an association is found, the read aborts.
            val parentAssociation = entityIndex.getEntity.getParentAssociation(indexColumnGuid)
            if (parentAssociation == null) {
              throw new ConnectionBusRuntimeException(s"Could not find attribute or association with id $indexColumnGuid")
            }
            new IndexAttribute(entityIndex.getGuid, parentAssociation, sortDirection)
        }

        entityIndex.addAttribute(indexAttribute)
      }
    }
  }
}
