/*
 * Builds table descriptions for the database from model entities and associations. An entity table
 * gets an id column named by the mapper as its BIGINT primary key. It then gets one column per
 * attribute (or only the remote primary key attributes), columns for the owner and changedBy
 * links, its indices and its unique constraints. An association table holds a parent and a child
 * BIGINT column that together form its primary key. convertToIndex looks up columns by name on the
 * table it is given, so convertToTable adds every column before it builds indices.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.mapping.{Mapper, MapperBase}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._

import scala.jdk.CollectionConverters.CollectionHasAsScala

trait RepresentationConverter {
  def convertToTable(entity: Entity): Table
  def convertToTable(association: Association): Table
  def convertToIndex(table: Table, entityIndex: EntityIndex): Index
}

class RepresentationConverterImpl(mapper: Mapper) extends RepresentationConverter {

  override def convertToTable(entity: Entity): Table = {
    // Keeps a constraint only if at least one of its column ids matches an attribute that became a
    // column. For example, with a remote primary key, a constraint over non-key attributes finds
    // no columns, yields None and is dropped.
    def toTableUniqueConstraint(
                                 table: Table,
                                 attributes: List[Attribute],
                                 uc: EntityUniqueConstraint,
    ): Option[TableUniqueConstraint] = {
      val uniqueConstraintColumns = attributes
        .filter(attr => uc.columnIds.contains(attr.getGuid))
        .map(_.getColumnName)
        .map(table.getColumn)
      if (uniqueConstraintColumns.nonEmpty) Some(new TableUniqueConstraint(uc.name, table, uniqueConstraintColumns))
      else None
    }

    // Each name for a system field is resolved by the mapper, keyed by the entity's guid and name.
    // The last argument is the field name on the model side.
    val ownerColumnName = mapper.getOrCreateColumnName(entity.guid, entity.entityName, "System.owner")
    val changedByColumnName =
      mapper.getOrCreateColumnName(entity.guid, entity.entityName, "System.changedBy")
    val createdDateColumnName =
      mapper.getOrCreateColumnName(entity.guid, entity.entityName, "createdDate")
    val changedDateColumnName =
      mapper.getOrCreateColumnName(entity.guid, entity.entityName, "changedDate")
    val idColumnName = mapper.getOrCreateColumnName(entity.guid, entity.entityName, ConnectionBusConstants.ID)

    val table = new Table(
      entity.tableName,
      ownerColumnName,
      changedByColumnName,
      createdDateColumnName,
      changedDateColumnName,
      entity.hasRemotePrimaryKey
    )

    // The id column is added first and is the only primary key column, so it is already on the
    // table when convertToIndex looks it up by name.
    val idColumn = new Column(table, idColumnName, java.sql.Types.BIGINT, 0, 0, 0, null, false, true)
    table.addColumn(idColumn)
    val primaryKey = new PrimaryKey()
    primaryKey.addColumn(idColumn)
    table.setPrimaryKey(primaryKey)

    // With a remote primary key, only the attributes of that key become columns
    val attributes: Iterable[Attribute] =
      if (entity.hasRemotePrimaryKey)
        entity.getRemotePrimaryKeyAttributes
      else
        entity.getAttributes.asScala

    attributes.foreach(a => table.addColumn(convertToColumn(table, a)))

    // Of the parent associations, only owner and changedBy become columns in the entity table
    // itself. Each becomes a BIGINT column named after the association's child column.
    entity.getParentAssociations.asScala
      .filter(a =>
        Set("System.changedBy", "System.owner").contains(a.associationName)
      )
      .foreach(a => table.addColumn(convertToColumn(table, a)))

    // Unique constraints match against the same attribute set that produced the columns, so a
    // constraint never refers to a column that was left out.
    entity.getIndices.asScala.foreach(i => table.addIndex(convertToIndex(table, i)))
    entity.uniqueConstraintsList
      .flatMap(uc => toTableUniqueConstraint(table, attributes.toList, uc))
      .foreach(uniqueConstraint => table.addUniqueConstraint(uniqueConstraint))

    table
  }

  /**
   * Owner and changedBy associations return the parent entity's table instead of a link table.
   */
  override def convertToTable(association: Association): Table = {
    association.associationName match {
      case "System.owner" | "System.changedBy" =>
        // we do not want to sync system/owner and system/changedBy associations
        convertToTable(association.parentEntity)

      case _ =>
        def toTableUniqueConstraint(
                                     table: Table,
                                     columnsMap: Map[java.util.UUID, Column],
                                     uc: AssociationUniqueConstraint,
        ): Option[TableUniqueConstraint] = {
          // A constraint names one column id, which is mapped to the parent or child column. An id
          // that matches neither gives None, and the constraint is skipped.
          columnsMap.get(uc.columnId).map(column => new TableUniqueConstraint(uc.name, table, List(column)))
        }

        // Every index column is ascending and kept in the order given.
        def getIndex(table: Table, indexName: String, columns: Seq[Column]): Index = {
          val index = new Index(table, indexName)
          columns.foreach { c =>
            index.addColumn(new IndexColumn(c, SortDirection.ASC))
          }
          index
        }

        val table = new Table(association.tableName)

        val parentColumn =
          new Column(
            table,
            association.parentColumnName,
            java.sql.Types.BIGINT,
            0,
            0,
            0,
            null,
            false,
            true,
          )
        val childColumn =
          new Column(
            table,
            association.childColumnName,
            java.sql.Types.BIGINT,
            0,
            0,
            0,
            null,
            false,
            true,
          )

        table.addColumn(parentColumn)
        table.addColumn(childColumn)
        val primaryKey = new PrimaryKey()
        primaryKey.addColumn(parentColumn)
        primaryKey.addColumn(childColumn)
        table.setPrimaryKey(primaryKey)

        // The right-side column id maps to the parent column and the left-side id to the child
        // column.
        val guid = association.guid
        association.uniqueConstraintsList
          .flatMap(uc =>
            toTableUniqueConstraint(
              table,
              Map(
                AssociationUniqueConstraint.rightColumnId(guid) -> parentColumn,
                AssociationUniqueConstraint.leftColumnId(guid) -> childColumn,
              ),
              uc
            )
          )
          .foreach(uniqueConstraint => table.addUniqueConstraint(uniqueConstraint))

        // A null index name skips that index. The primary key index orders the columns parent then
        // child, and the secondary index orders them child then parent, so each column leads one
        // index.
        Option(association.pkIndexName).foreach { pki =>
          primaryKey.setIndex(getIndex(table, pki, Seq(parentColumn, childColumn)))
        }
        Option(association.indexName)
          .foreach(i => table.addIndex(getIndex(table, i, Seq(childColumn, parentColumn))))

        table
    }
  }

  /**
   * Builds a link column for owner or changedBy. Unlike the id and association key columns, its
   * last constructor flag is false.
   */
  private def convertToColumn(table: Table, association: Association): Column = {
    new Column(
      table,
      association.childColumnName,
      java.sql.Types.BIGINT,
      0,
      0,
      0,
      null,
      false,
      false,
    )
  }

  /**
   * The SQL type comes from the mapper for the attribute's type. A sequence is attached only when
   * the attribute has one.
   */
  def convertToColumn(table: Table, attribute: Attribute): Column = {
    val column =
      new Column(
        table,
        attribute.getColumnName,
        mapper.getSQLColumnType(attribute.getType),
        attribute.getLength,
        attribute.getPrecision,
        attribute.getScale,
        attribute.getDefaultValue,
        attribute.isAutoNumber,
        false,
      )
    Option(attribute.getAttributeSequence).foreach { s =>
      column.setSequence(new Sequence(column, s.getName, s.getStartValue, s.getCurrentDbValue))
    }
    column
  }

  override def convertToIndex(table: Table, entityIndex: EntityIndex): Index = {
    // The appended id column takes the direction of the last attribute, or ascending when there
    // are none. For example, attributes (a ASC, b DESC) give id DESC.
    def idColumnSortDirection(indexAttributes: List[IndexAttribute]): SortDirection =
      if (indexAttributes.nonEmpty) indexAttributes.last.getSortDirection else SortDirection.ASC

    def convertToIndexColumn(table: Table, indexAttribute: IndexAttribute): IndexColumn =
      new IndexColumn(table.getColumn(indexAttribute.getIndexColumnName), indexAttribute.getSortDirection)

    val index  = new Index(table, entityIndex.getName)
    val indexAttributes = entityIndex.getAttributes.asScala.toList
    indexAttributes.foreach(ia => index.addColumn(convertToIndexColumn(table, ia)))
    // The id column is always appended after the declared attributes.
    val idColumnName = mapper.getColumnName(
      entityIndex.getEntity.guid,
      entityIndex.getEntity.entityName,
      ConnectionBusConstants.ID
    )
    index.addColumn(new IndexColumn(table.getColumn(idColumnName), idColumnSortDirection(indexAttributes)))
    index
  }

}
