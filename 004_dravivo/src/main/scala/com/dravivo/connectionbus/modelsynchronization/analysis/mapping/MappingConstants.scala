/*
 * Resolves the names of the system tables, their columns and a few of their indexes by handing
 * fixed unmapped names to a Mapper. Analysis code can then refer to those objects by whatever
 * names the mapper gives back. The companion's ObjectNames holds the unmapped strings, and
 * MappingConstants turns each table name, or each table and column pair, into a mapped name on
 * request. ColumnMappingConstants and AttributeLike give the attribute table and the
 * remote-primary-key table one shared shape. Every column and index lookup passes the unmapped
 * table name, never the mapped one.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants.ObjectNames

/**
 * Holds the six columns shared by the attribute and remote-primary-key tables. tableName must be
 * the unmapped system table name, because it goes straight to the mapper as the table key. The six
 * vals are resolved in declaration order while the instance is built, so each makes one mapper
 * call per instance, and any failure inside the mapper shows up at construction.
 */
abstract class ColumnMappingConstants(tableName: String, mapper: Mapper) {
  val id = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.Id)
  val entityId = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.EntityId)
  val attributeName = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.AttributeName)
  val columnName = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.ColumnName)
  /**
   * Backticks are needed because type is a Scala keyword, so callers have to write columns.`type`
   * as well.
   */
  val `type` = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.Type)
  val length = mapper.getOrCreateSystemTableColumnName(tableName, ObjectNames.Columns.Length)
}

/**
 * Every plain getter here is a def, so each call goes back to the mapper and nothing is cached in
 * this class. Table getters pass only the unmapped table name. Column getters pass the unmapped
 * table name together with the unmapped column name.
 */
class MappingConstants(mapper: Mapper) {
  def getEntity: String = mapper.getOrCreateTableName(ObjectNames.Entity.ObjectName)
  /**
   * For example, this passes the pair ("mendixsystem$entity", ConnectionBusConstants.ID) to the
   * mapper, not the mapped name that getEntity returns.
   */
  def getEntityId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.Id)
  def getEntityEntityName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.EntityName)
  def getEntityTableName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.TableName)
  def getEntitySuperentityId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.SuperentityId)
  def getEntityIsRemote: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.Remote)
  def getEntityHasRemotePrimaryKey: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.RemotePrimaryKey)
  /**
   * Unlike the column getters, this asks for an index name, keyed by the entity table and its
   * entity_name column. getSequenceNameIndexName and getEntityIdentifierShortIdIndexName follow
   * the same pattern.
   */
  def getEntityNameIndexName: String = mapper.getOrCreateIndexName(ObjectNames.Entity.ObjectName, ObjectNames.Entity.EntityName)

  def getIndex: String = mapper.getOrCreateTableName(ObjectNames.Index.ObjectName)
  def getIndexId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Index.ObjectName, ObjectNames.Index.Id)
  def getIndexTableId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Index.ObjectName, ObjectNames.Index.TableId)
  def getIndexIndexName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Index.ObjectName, ObjectNames.Index.IndexName)

  def getIndexColumn: String = mapper.getOrCreateTableName(ObjectNames.IndexColumn.ObjectName)
  def getIndexColumnIndexId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.IndexColumn.ObjectName, ObjectNames.IndexColumn.IndexId)
  def getIndexColumnColumnId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.IndexColumn.ObjectName, ObjectNames.IndexColumn.ColumnId)
  def getIndexColumnSortOrder: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.IndexColumn.ObjectName, ObjectNames.IndexColumn.SortOrder)
  def getIndexColumnOrdinal: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.IndexColumn.ObjectName, ObjectNames.IndexColumn.Ordinal)

  def getAssociation: String = mapper.getOrCreateTableName(ObjectNames.Association.ObjectName)
  def getAssociationId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.Id)
  def getAssociationAssociationName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.AssociationName)
  def getAssociationTableName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.TableName)
  def getAssociationParentEntityId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ParentEntityId)
  def getAssociationChildEntityId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ChildEntityId)
  def getAssociationParentColumnName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ParentColumnName)
  def getAssociationChildColumnName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ChildColumnName)
  /**
   * The primary-key, index and foreign-key names of an association are columns of the association
   * table, so they go through the column lookup and not through getOrCreateIndexName.
   */
  def getAssociationPkIndexName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.PkIndexName)
  def getAssociationIndexName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.IndexName)
  def getAssociationParentFkcName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ParentFkcName)
  def getAssociationChildFkcName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Association.ObjectName, ObjectNames.Association.ChildFkcName)

  /**
   * The version table has no id constant, so its getters cover only the table name and its six
   * stored values.
   */
  def getVersion: String = mapper.getOrCreateTableName(ObjectNames.Version.ObjectName)
  def getVersionVersionnumber: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.VersionNumber)
  def getVersionLastsyncdate: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.LastSyncDate)
  def getVersionPreAnalysisMigrationVersionNumber: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.PreAnalysisMigrationVersionNumber)
  def getVersionModelVersionNumber: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.ModelVersionNumber)
  def getVersionSprintrProjectName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.SprintrProjectName)
  def getVersionDravivoVersion: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Version.ObjectName, ObjectNames.Version.DravivoVersion)

  def getSequence: String = mapper.getOrCreateTableName(ObjectNames.Sequence.ObjectName)
  def getSequenceName: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Sequence.ObjectName, ObjectNames.Sequence.Name)
  def getSequenceAttributeId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Sequence.ObjectName, ObjectNames.Sequence.AttributeId)
  def getSequenceStartValue: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Sequence.ObjectName, ObjectNames.Sequence.StartValue)
  def getSequenceCurrentValue: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Sequence.ObjectName, ObjectNames.Sequence.CurrentValue)
  def getSequenceNameIndexName: String = mapper.getOrCreateIndexName(ObjectNames.Sequence.ObjectName, ObjectNames.Sequence.Name)

  def getEntityIdentifier: String = mapper.getOrCreateTableName(ObjectNames.EntityIdentifier.ObjectName)
  def getEntityIdentifierId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.EntityIdentifier.ObjectName, ObjectNames.EntityIdentifier.Id)
  def getEntityIdentifierShortId: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.EntityIdentifier.ObjectName, ObjectNames.EntityIdentifier.ShortId)
  def getEntityIdentifierObjectSequence: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.EntityIdentifier.ObjectName, ObjectNames.EntityIdentifier.ObjectSequence)
  def getEntityIdentifierShortIdIndexName: String = mapper.getOrCreateIndexName(ObjectNames.EntityIdentifier.ObjectName, ObjectNames.EntityIdentifier.ShortId)

  /**
   * A Scala object is initialised on first access, so the mapper call behind name runs at that
   * moment and only once. The nested columns object is initialised separately, on its own first
   * access.
   */
  object uniqueConstraint {
    val name = mapper.getOrCreateTableName(ObjectNames.UniqueConstraint.Name)

    object columns {
      /**
       * The unmapped UniqueConstraint.Name is the table key here, not the mapped
       * uniqueConstraint.name above it.
       */
      val name = mapper.getOrCreateSystemTableColumnName(ObjectNames.UniqueConstraint.Name, ObjectNames.UniqueConstraint.Columns.Name)
      val tableId = mapper.getOrCreateSystemTableColumnName(ObjectNames.UniqueConstraint.Name, ObjectNames.UniqueConstraint.Columns.TableId)
      val columnId = mapper.getOrCreateSystemTableColumnName(ObjectNames.UniqueConstraint.Name, ObjectNames.UniqueConstraint.Columns.ColumnId)
    }
  }

  /**
   * tableName is the mapped table name, while columns is resolved against the unmapped
   * ObjectNames.Attribute.Name, as the comment below notes.
   */
  object attribute extends AttributeLike {
    override val tableName = mapper.getOrCreateTableName(ObjectNames.Attribute.Name)

    // Column names are resolved against the unmapped system table name
    override object columns extends ColumnMappingConstants(ObjectNames.Attribute.Name, mapper) {
      /**
       * These two columns belong only to the attribute table, so they are added here and not in
       * ColumnMappingConstants. Being defs, they query the mapper on every call, unlike the six
       * inherited vals.
       */
      def isAutoNumber: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Attribute.Name, ObjectNames.Columns.IsAutoNumber)
      def defaultValue: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Attribute.Name, ObjectNames.Columns.DefaultValue)
    }
  }

  object remotePrimaryKey extends AttributeLike {
    override val tableName = mapper.getOrCreateTableName(ObjectNames.RemotePrimaryKey.Name)

    /**
     * Gets exactly the six shared columns and no more, so code written against AttributeLike
     * cannot reach isAutoNumber or defaultValue through this object.
     */
    override object columns extends ColumnMappingConstants(ObjectNames.RemotePrimaryKey.Name, mapper)
  }

  def getProperties: String = mapper.getOrCreateTableName(ObjectNames.Properties.ObjectName)
  def getPropertiesKey: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Properties.ObjectName, ObjectNames.Properties.Key)
  def getPropertiesValue: String = mapper.getOrCreateSystemTableColumnName(ObjectNames.Properties.ObjectName, ObjectNames.Properties.Value)
}

/**
 * The file imports ObjectNames at the top, so both classes can use these raw strings without the
 * companion prefix.
 */
object MappingConstants {
  // Unmapped names of the system tables and their columns
  object ObjectNames {
    object Entity {
      val ObjectName = "mendixsystem$entity"
      /**
       * Uses the same ConnectionBusConstants.ID as the other Id constants, so changing that value
       * renames the id column of every table that refers to it.
       */
      val Id = ConnectionBusConstants.ID
      val EntityName = "entity_name"
      /**
       * Association.TableName is the same raw string; the two stay apart because every lookup also
       * carries its own table name.
       */
      val TableName = "table_name"
      val SuperentityId = "superentity_id"
      val Remote = "remote"
      val RemotePrimaryKey = "remote_primary_key"
    }

    /**
     * Column names shared by the attribute and remote-primary-key tables through
     * ColumnMappingConstants. Only the attribute table looks up DefaultValue and IsAutoNumber.
     */
    object Columns {
      val Id = ConnectionBusConstants.ID
      val EntityId = "entity_id"
      val AttributeName = "attribute_name"
      val ColumnName = "column_name"
      val Type = "type"
      val Length = "length"
      val DefaultValue = "default_value"
      val IsAutoNumber = "is_auto_number"
    }

    /**
     * An implementing object supplies just the unmapped table name; the columns of that table come
     * from the shared Columns object.
     */
    trait AttributeObjectLike {
      val Name: String
    }

    object Attribute extends AttributeObjectLike {
      override val Name = "mendixsystem$attribute"
    }

    object RemotePrimaryKey extends AttributeObjectLike {
      override val Name = "mendixsystem$remote_primary_key"
    }

    object Index {
      val ObjectName = "mendixsystem$index"
      val Id = ConnectionBusConstants.ID
      val TableId = "table_id"
      val IndexName = "index_name"
    }

    object IndexColumn {
      val ObjectName = "mendixsystem$index_column"
      val IndexId = "index_id"
      val ColumnId = "column_id"
      val SortOrder = "sort_order"
      val Ordinal = "ordinal"
    }

    object Association {
      val ObjectName = "mendixsystem$association"
      val Id = ConnectionBusConstants.ID
      val AssociationName = "association_name"
      val TableName = "table_name"
      val ParentEntityId = "parent_entity_id"
      val ChildEntityId = "child_entity_id"
      val ParentColumnName = "parent_column_name"
      val ChildColumnName = "child_column_name"
      val PkIndexName = "pk_index_name"
      /**
       * Same raw string as Index.IndexName, kept distinct because each lookup is paired with its
       * own table name.
       */
      val IndexName = "index_name"
      val ParentFkcName = "parent_fkc_name"
      val ChildFkcName = "child_fkc_name"
    }

    object Version {
      val ObjectName = "mendixsystem$version"
      val VersionNumber = "versionnumber"
      val LastSyncDate = "lastsyncdate"
      val PreAnalysisMigrationVersionNumber = "preanalysismigrationversionnumber"
      val ModelVersionNumber = "modelversionnumber"
      val SprintrProjectName = "sprintrprojectname"
      /**
       * The constant's name and its string value differ; the string is the column key that is
       * actually passed to the mapper.
       */
      val DravivoVersion = "mendixversion"
    }

    object Sequence {
      val ObjectName = "mendixsystem$sequence"
      val Name = "name"
      val AttributeId = "attribute_id"
      val StartValue = "start_value"
      val CurrentValue = "current_value"
    }

    object EntityIdentifier {
      val ObjectName = "mendixsystem$entityidentifier"
      val Id = ConnectionBusConstants.ID
      val ShortId = "short_id"
      val ObjectSequence = "object_sequence"
    }

    object UniqueConstraint {
      /**
       * This Name is a table name and is also passed as the table key for the nested column
       * lookups. It is unrelated to Columns.Name below, which is a column.
       */
      val Name = "mendixsystem$unique_constraint"

      object Columns {
        val Name = "name"
        val TableId = "table_id"
        val ColumnId = "column_id"
      }
    }

    object Properties {
      val ObjectName = "mendixsystem$properties"
      val Key = "key"
      val Value = "value"
    }
  }
}

/**
 * Lets callers treat the attribute and remote-primary-key tables alike. tableName gives the mapped
 * table name, and columns gives the column names resolved against the unmapped table name.
 */
trait AttributeLike {
  def tableName: String
  def columns: ColumnMappingConstants
}
