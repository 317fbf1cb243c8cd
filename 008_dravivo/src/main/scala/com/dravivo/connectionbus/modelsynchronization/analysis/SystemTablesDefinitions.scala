/*
 * Builds the in-memory schema of the bookkeeping tables that model synchronization uses: entities,
 * attributes, indexes, index columns, associations, version, sequences, entity identifiers,
 * properties, unique constraints and remote primary keys. getSystemTables makes one
 * MappingConstants from the configurator's mapper and hands it to every definition, so table and
 * column names come from that mapper while JDBC types and lengths are fixed here. Each definition
 * is a Table subclass whose constructor body creates columns through the SystemTableUtils helpers,
 * registers them, then sets a primary key and sometimes one index. Only the version table also
 * receives the configurator, which can append extra columns.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import java.sql.Types

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._

import scala.jdk.CollectionConverters._

object SystemTablesDefinitions {
  // Column lengths used by the system table definitions
  val UuidLength = 36
  val ObjectNameLength = 255
  /**
   * Wider than ObjectNameLength; used for the entity name and association name columns.
   */
  val QualifiedObjectNameLength = 511

  /**
   * Each call builds fresh table instances from the configurator's mapper, returned in the fixed
   * order of the list below.
   */
  def getSystemTables(configurator: JdbcDataStoreConfigurator): List[Table] = {
    val mc = new MappingConstants(configurator.getMapper)

    val systemTables: List[Table] = List(
      new SystemTableDefinition(mc),
      new SystemColumnDefinition(mc),
      new SystemIndexDefinition(mc),
      new SystemIndexColumnDefinition(mc),
      new SystemAssociationDefinition(mc),
      new SystemVersionTableDefinition(configurator, mc),
      new SystemSequenceTableDefinition(mc),
      new SystemEntityIdentifierTableDefinition(mc),
      new SystemPropertiesTableDefinition(mc),
      new SystemUniqueConstraintTableDefinition(mc),
      new SystemRemotePrimaryKeyDefinition(mc)
    )

    // Yields every element unchanged, so the result is systemTables itself, in the same order.
    for {
      x <- systemTables
    } yield x
  }

  /**
   * The self-type restricts these helpers to Table subclasses, and sealing keeps every
   * implementation inside this object.
   */
  sealed trait SystemTableUtils {
    this: Table =>
    def createColumn(columnName: String, `type`: Int, length: Int, required: Boolean) =
      // Fixes the remaining constructor arguments to 0, 0, null and false for every system column,
      // so only name, JDBC type, length and required vary between them.
      new Column(this, columnName, `type`, length, 0, 0, None.orNull, false, required)

    /**
     * Registers columns in argument order; a column created with createColumn but not passed here
     * is never added to the table.
     */
    def addColumns(columns: Column*): Unit = {
      for {
        c <- columns
      } {
        addColumn(c)
      }
    }

    /**
     * Each call builds a new PrimaryKey whose column order follows the arguments, so passing two
     * columns gives a composite key.
     */
    def addPrimaryKey(columns: Column*): Unit = {
      val pk: PrimaryKey = new PrimaryKey

      for {
        c <- columns
      } {
        pk.addColumn(c)
      }

      setPrimaryKey(pk)
    }
  }

  /**
   * Entity table: one row per entity, keyed by its UUID id, with a name index.
   */
  class SystemTableDefinition(mc: MappingConstants) extends Table(mc.getEntity) with SystemTableUtils {
    // lengths of entity, hardcoded
    val (l1, l2, l3, l4, l5, l6) = (
      UuidLength,
      QualifiedObjectNameLength,
      ObjectNameLength,
      ObjectNameLength,
      0,
      0
    )

    val id = createColumn(mc.getEntityId, Types.NVARCHAR, l1, true)
    val entityName = createColumn(mc.getEntityEntityName, Types.NVARCHAR, l2, true)
    val tableName = createColumn(mc.getEntityTableName, Types.NVARCHAR, l3, true)
    val superentityId = createColumn(mc.getEntitySuperentityId, Types.NVARCHAR, l4, false)
    /**
     * Non-text columns such as these BOOLEAN flags get length 0.
     */
    val remote = createColumn(mc.getEntityIsRemote, Types.BOOLEAN, l5, false)
    val remotePrimaryKey = createColumn(mc.getEntityHasRemotePrimaryKey, Types.BOOLEAN, l6, false)

    // Columns are registered before the key and index that are built on them.
    addColumns(id, entityName, tableName, superentityId, remote, remotePrimaryKey)
    addPrimaryKey(id)
    /**
     * Ascending single-column index on the entity name column.
     */
    val nameIndex = new Index(this, mc.getEntityNameIndexName)
    val nameIndexColumn = new IndexColumn(entityName, SortDirection.ASC)
    nameIndex.addColumn(nameIndexColumn)
    addIndex(nameIndex)
  }

  /**
   * Shared column set for the attribute table and the remote primary key table; subclasses pick
   * the table name and decide which of these columns to register.
   */
  abstract class SystemColumnDefinitionType(mc: MappingConstants, name: String) extends Table(name) with SystemTableUtils {
    // lengths of attribute, hardcoded
    private val (l1, l2, l3, l4, l5, l6) = (
      UuidLength,
      ObjectNameLength,
      ObjectNameLength,
      ObjectNameLength,
      0,
      0
    )

    val id = createColumn(mc.attribute.columns.id, Types.NVARCHAR, l1, true)
    val tableId = createColumn(mc.attribute.columns.entityId, Types.NVARCHAR, l2, true)
    val attributeName = createColumn(mc.attribute.columns.attributeName, Types.NVARCHAR, l3, true)
    val columnName = createColumn(mc.attribute.columns.columnName, Types.NVARCHAR, l4, true)
    val `type` = createColumn(mc.attribute.columns.`type`, Types.INTEGER, l5, true)
    val length = createColumn(mc.attribute.columns.length, Types.INTEGER, l6, false)
  }

  /**
   * Attribute table: the six inherited columns plus two more, in the order given to addColumns, so
   * defaultvalue precedes isAutoNumber even though it is created after it.
   */
  class SystemColumnDefinition(mc: MappingConstants) extends SystemColumnDefinitionType(mc, mc.attribute.tableName) {
    val isAutoNumber = createColumn(mc.attribute.columns.isAutoNumber, Types.BOOLEAN, 0, true)
    /**
     * LONGNVARCHAR with length 0, unlike the bounded NVARCHAR columns.
     */
    val defaultvalue = createColumn(mc.attribute.columns.defaultValue, Types.LONGNVARCHAR, 0, false)

    addColumns(id, tableId, attributeName, columnName, `type`, length, defaultvalue, isAutoNumber)
    addPrimaryKey(id)
  }

  /**
   * Same six inherited columns and id key as the attribute table, without the auto-number and
   * default value columns, under the remote primary key table name.
   */
  class SystemRemotePrimaryKeyDefinition(mc: MappingConstants) extends SystemColumnDefinitionType(mc, mc.remotePrimaryKey.tableName) {
    addColumns(id, tableId, attributeName, columnName, `type`, length)
    addPrimaryKey(id)
  }

  /**
   * Index table: one row per index, keyed by its UUID id and pointing at its table by id.
   */
  class SystemIndexDefinition(mc: MappingConstants) extends Table(mc.getIndex) with SystemTableUtils {
    // lengths of index, hardcoded
    val (l1, l2, l3) = (UuidLength, UuidLength, ObjectNameLength)

    val id = createColumn(mc.getIndexId, Types.NVARCHAR, l1, true)
    val tableId = createColumn(mc.getIndexTableId, Types.NVARCHAR, l2, true)
    val indexName = createColumn(mc.getIndexIndexName, Types.NVARCHAR, l3, true)

    addColumns(id, tableId, indexName)
    addPrimaryKey(id)
  }

  /**
   * Index column table, linking an index to its columns with a sort flag and an ordinal.
   */
  class SystemIndexColumnDefinition(mc: MappingConstants) extends Table(mc.getIndexColumn) with SystemTableUtils {
    // lengths of index column, hardcoded
    val (l1, l2, l3, l4) = (UuidLength, UuidLength, 0, 0)

    val indexId = createColumn(mc.getIndexColumnIndexId, Types.NVARCHAR, l1, true)
    val columnId = createColumn(mc.getIndexColumnColumnId, Types.NVARCHAR, l2, true)
    val sortOrder = createColumn(mc.getIndexColumnSortOrder, Types.BOOLEAN, l3, true)
    val ordinal = createColumn(mc.getIndexColumnOrdinal, Types.INTEGER, l4, true)

    addColumns(indexId, columnId, sortOrder, ordinal)
    // Composite key (indexId, columnId): an index over three columns has three rows, and a column
    // can appear at most once per index.
    addPrimaryKey(indexId, columnId)
  }

  /**
   * Association table: one row per association, naming both entities by UUID plus the column,
   * index and foreign key constraint names.
   */
  class SystemAssociationDefinition(mc: MappingConstants) extends Table(mc.getAssociation) with SystemTableUtils {
    // lengths of association, hardcoded
    val (l1, l2, l3, l4, l5, l6, l7, l8, l9) = (
      UuidLength,
      QualifiedObjectNameLength,
      ObjectNameLength,
      UuidLength,
      UuidLength,
      ObjectNameLength,
      ObjectNameLength,
      ObjectNameLength,
      ObjectNameLength
    )

    val id = createColumn(mc.getAssociationId, Types.NVARCHAR, l1, true)
    val associationName = createColumn(mc.getAssociationAssociationName, Types.NVARCHAR, l2, true)
    val tableName = createColumn(mc.getAssociationTableName, Types.NVARCHAR, l3, true)
    val parentEntityId = createColumn(mc.getAssociationParentEntityId, Types.NVARCHAR, l4, true)
    val childEntityId = createColumn(mc.getAssociationChildEntityId, Types.NVARCHAR, l5, true)
    val parentColumnName = createColumn(mc.getAssociationParentColumnName, Types.NVARCHAR, l6, true)
    val childColumnName = createColumn(mc.getAssociationChildColumnName, Types.NVARCHAR, l7, true)
    val pkIndexName = createColumn(mc.getAssociationPkIndexName, Types.NVARCHAR, l8, false)
    val indexName = createColumn(mc.getAssociationIndexName, Types.NVARCHAR, l9, false)
    /**
     * The two constraint name columns use ObjectNameLength directly instead of a tuple entry, with
     * the same result of 255.
     */
    val parentFkcName = createColumn(mc.getAssociationParentFkcName, Types.NVARCHAR, ObjectNameLength, false)
    val childFkcName = createColumn(mc.getAssociationChildFkcName, Types.NVARCHAR, ObjectNameLength, false)

    addColumns(id, associationName, tableName,
      parentEntityId, childEntityId,
      parentColumnName, childColumnName,
      pkIndexName, indexName, parentFkcName, childFkcName)
    addPrimaryKey(id)
  }


  /**
   * Version table; the configurator is kept only to append its configured columns.
   */
  class SystemVersionTableDefinition(configurator: JdbcDataStoreConfigurator, mc: MappingConstants) extends Table(mc.getVersion) with SystemTableUtils {
    // lengths of version table, hardcoded
    val (l1, l2, l3, l4, l5, l6) = (255, 0, 255, 255, 511, 255)

    val versionNumber = createColumn(mc.getVersionVersionnumber, Types.NVARCHAR, l1, true)
    /**
     * TIMESTAMP column, so length is 0.
     */
    val lastSyncDate = createColumn(mc.getVersionLastsyncdate, Types.TIMESTAMP, l2, true)
    val preAnalysisMVN = createColumn(mc.getVersionPreAnalysisMigrationVersionNumber, Types.NVARCHAR, l3, true)
    val modelVersionNumber = createColumn(mc.getVersionModelVersionNumber, Types.NVARCHAR, l4, false)
    /**
     * 511 matches QualifiedObjectNameLength; the other text columns here are 255.
     */
    val sprintrProjectName = createColumn(mc.getVersionSprintrProjectName, Types.NVARCHAR, l5, false)
    val dravivoVersion = createColumn(mc.getVersionDravivoVersion, Types.NVARCHAR, l6, false)

    addColumns(versionNumber, lastSyncDate, preAnalysisMVN, modelVersionNumber, sprintrProjectName, dravivoVersion)

    // Add configured system table version columns
    configurator.getSystemVersionTableColumns.asScala.map(f => f.apply(this)).foreach(c => addColumn(c))

    // Configured columns are already appended after the six fixed ones, and the key is set last,
    // still on versionNumber only.
    addPrimaryKey(versionNumber)
  }

  /**
   * Sequence table: one row per attribute, since the key is attributeId rather than the sequence
   * name.
   */
  class SystemSequenceTableDefinition(mc: MappingConstants) extends Table(mc.getSequence) with SystemTableUtils {
    // lengths of system sequence table, hardcoded
    val (l1, l2, l3, l4) = (255, UuidLength, 0, 0)

    val sequenceName = createColumn(mc.getSequenceName, Types.NVARCHAR, l1, true)
    val attributeId = createColumn(mc.getSequenceAttributeId, Types.NVARCHAR, l2, true)
    val startValue = createColumn(mc.getSequenceStartValue, Types.BIGINT, l3, true)
    val currentValue = createColumn(mc.getSequenceCurrentValue, Types.BIGINT, l4, false)

    addColumns(sequenceName, attributeId, startValue, currentValue)
    addPrimaryKey(attributeId)

    /**
     * Sequence names are reached through this separate ascending index, not through the primary
     * key.
     */
    val index = new Index(this, mc.getSequenceNameIndexName)
    val indexColumn = new IndexColumn(sequenceName, SortDirection.ASC)
    index.addColumn(indexColumn)
    addIndex(index)
  }

  /**
   * Entity identifier table pairing a UUID id with a SMALLINT short id and a BIGINT object
   * sequence.
   */
  class SystemEntityIdentifierTableDefinition(mc: MappingConstants) extends Table(mc.getEntityIdentifier) with SystemTableUtils {
    // lengths of system entity identifier table, hardcoded
    val (l1, l2, l3) = (UuidLength, 0, 0)

    val id = createColumn(mc.getEntityIdentifierId, Types.NVARCHAR, l1, true)
    val shortId = createColumn(mc.getEntityIdentifierShortId, Types.SMALLINT, l2, false)
    val objectSequence = createColumn(mc.getEntityIdentifierObjectSequence, Types.BIGINT, l3, false)

    addColumns(id, shortId, objectSequence)

    /**
     * Ascending index on shortId, built before the primary key is set here.
     */
    val shortIdIndex = new Index(this, mc.getEntityIdentifierShortIdIndexName)
    val shortIdIndexColumn = new IndexColumn(shortId, SortDirection.ASC)
    shortIdIndex.addColumn(shortIdIndexColumn)
    addIndex(shortIdIndex)

    addPrimaryKey(id)
  }

  /**
   * Unique constraint table, using the uniqueConstraint names from MappingConstants.
   */
  class SystemUniqueConstraintTableDefinition(mc: MappingConstants) extends Table(mc.uniqueConstraint.name) with SystemTableUtils {
    val name = createColumn(mc.uniqueConstraint.columns.name, Types.NVARCHAR, ObjectNameLength, true)
    val tableId = createColumn(mc.uniqueConstraint.columns.tableId, Types.NVARCHAR, UuidLength, true)
    val columnId = createColumn(mc.uniqueConstraint.columns.columnId, Types.NVARCHAR, UuidLength, true)

    addColumns(name, tableId, columnId)
    // Composite key (name, columnId): a constraint over two columns has two rows with the same
    // name and tableId.
    addPrimaryKey(name, columnId)
  }

  /**
   * Key/value properties table, both columns NVARCHAR of length 200 and required, keyed by key
   * alone.
   */
  class SystemPropertiesTableDefinition(mc: MappingConstants) extends Table(mc.getProperties) with SystemTableUtils {
    val (l1, l2) = (200, 200)

    val key = createColumn(mc.getPropertiesKey, Types.NVARCHAR, l1, true)
    val value = createColumn(mc.getPropertiesValue, Types.NVARCHAR, l2, true)

    addColumns(key, value)
    addPrimaryKey(key)
  }
}
