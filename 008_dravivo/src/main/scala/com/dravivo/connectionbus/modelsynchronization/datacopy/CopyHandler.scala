/*
 * Copies the data of one JDBC store into another in two steps. analyze reads the source mapping
 * model and counts rows in each concrete entity table and each non-system association table,
 * keeping only the non-empty ones. migrate takes that result and matches every source entity to
 * the destination entity with the same guid. It copies entity and association rows through one
 * lazily built TableCopier, then moves destination autonumber sequences past the copied values and
 * copies the entity identifier table. Progress is kept in the mutable Status, which the copier
 * advances through a callback and currentCommand reads.
 */
package com.dravivo.connectionbus.modelsynchronization.datacopy

import java.util.UUID

import com.dravivo.basis.connectionbus.modelsynchronization.{CurrentSQLCommand, SQLCommand}
import com.dravivo.basis.connectionbus.requests.AggregateFunction.COUNT
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.DdlCommandExecutor
import com.dravivo.connectionbus.modelsynchronization.analysis.RepresentationConverter
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Association, Attribute, Entity, MappingModel, MappingUpdater}
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table
import com.dravivo.connectionbus.modelsynchronization.datacopy.CopyUtils.{DataStoreWithConnectionUtils, DataStoreWithRenderUtils, DataStoreWithSchemaUtils, _}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.datastorage.model.MemberDataType.Autonumber
import com.dravivo.logging.ILogManager

import scala.jdk.CollectionConverters._

/**
 * Declares what a copy run needs: a way to read a mapping model, a factory for the table copier
 * and a shared progress holder, so that implementors can supply their own.
 */
trait CopyHandlerHelper {

    protected def getDatabaseMappingModel(dataStore: JdbcDataStore): MappingModel

    protected def getTableCopier(
        srcDataStore: => JdbcDataStore,
        dstDataStore: JdbcDataStore,
        logManager: ILogManager,
        incrementCurrentCopyIndex: () => Unit): TableCopier

    protected def status: Status

    /**
     * Mutable progress shared between migrate, the copier callback and currentCommand;
     * currentCopyAmount is the row total, and zero means no copy is running.
     */
    class Status(
        var currentCopyDescription: String,
        var progressTotal: Int,
        var currentCopyAmount: Long,
        var currentCopyIndex: Long
    )
}

class CopyHandler(srcDataStore: => JdbcDataStore,
                  dstDataStore: JdbcDataStore,
                  logManager: ILogManager) extends CopyHandlerHelper {

  /**
   * Starts with no description and zero amount, so currentCommand returns null until migrate sets
   * the amount.
   */
  val status: Status =
    new Status(currentCopyDescription = null, progressTotal = 0, currentCopyAmount = 0, currentCopyIndex = 0)

  val logger = logManager.getLogNode("ConnectionBus_Validation")

  /**
   * Built on first use, which is the first copy in migrate; the by-name source store is passed on
   * unevaluated, and incrementCurrentCopyIndex is handed over as the progress callback.
   */
  lazy val tableCopier: TableCopier = getTableCopier(srcDataStore, dstDataStore, logManager,
    incrementCurrentCopyIndex)

  /**
   * Uses only the source store; the result's entity and association lists feed migrate, and its
   * rowCount and tableCount seed the progress figures.
   */
  def analyze(): CopyDatabaseInformation = {
    val entities = getDatabaseMappingModel(srcDataStore).getEntities.asScala
    val concreteEntities = entities.filter(_.isConcrete)
    val nonRemoteEntities = entities.filterNot(_.isRemote)

    // Pairs every item with its row count in the source and keeps only the non-empty ones
    def itemsToCopy[A](items: Iterable[A], countQuery: A => String): List[(A, Long)] = {
      // Declared with def, so the queries are rendered lazily inside the statement block; all
      // counts run on one statement of the source store.
      def countQueries = items.map(countQuery)
      def counts = srcDataStore.withStatement { implicit st =>
        countQueries.map(query => executeTypeLongScalarQuery(query))
      }
      // zip relies on counts coming back in the same order as items; pairs with a count of 0 are
      // dropped, so empty tables are never copied.
      items.zip(counts).filter(_._2 > 0).toList
    }

    def entitiesToCopy() = {
      def entityCountQuery(entity: Entity) = {
        // Entity tables are counted on their mapped ID column, resolved through the source mapper
        // from the entity guid and name.
        val id = srcDataStore.getMapper.getOrCreateColumnName(entity.guid, entity.entityName, ConnectionBusConstants.ID)
        srcDataStore.renderAggregateQuery((entity.tableName, id, COUNT))
      }
      itemsToCopy(concreteEntities, entityCountQuery)
    }

    def associationsToCopy() = {
      // Only parent associations of non-remote entities are counted, and system associations are
      // skipped.
      def associations() = nonRemoteEntities.flatMap(_.getParentAssociations.asScala.filterNot(isSystemAssociation))
      def associationCountQuery(association: Association) =
        srcDataStore.renderAggregateQuery((association.tableName, "*", COUNT))
      itemsToCopy(associations(), associationCountQuery)
    }

    new CopyDatabaseInformation(entitiesToCopy(), associationsToCopy())
  }

  /**
   * Consumes the output of analyze; each destination entity is found by the source entity's guid,
   * so both models must share guids.
   */
  def migrate(syncInfo: CopyDatabaseInformation): Unit = {
    status.currentCopyAmount = syncInfo.rowCount
    status.progressTotal = syncInfo.tableCount
    status.currentCopyDescription = "Starting copy..."

    val dstModel = getDatabaseMappingModel(dstDataStore)
    val entityPairs = syncInfo.entityTypes.map(srcEntity => (srcEntity, dstModel.getEntity(srcEntity.guid)))
    val associationsToCopy = syncInfo.associationTypes.map(_.guid).toSet
    entityPairs.foreach(pair => copyEntityAndAssociationRows(pair._1, pair._2, associationsToCopy))
    // Associations counted in analyze whose owning entity has no rows are copied here.
    val copiedEntityGuids = syncInfo.entityTypes.map(_.guid).toSet
    // The source mapping model is read again here because syncInfo holds only the entities that
    // had rows.
    getDatabaseMappingModel(srcDataStore).getEntities.asScala.toList
      .filter(e => !copiedEntityGuids.contains(e.guid) &&
        e.getParentAssociations.asScala.exists(a => associationsToCopy.contains(a.guid)))
      .foreach(srcEntity => copyEntityAndAssociationRows(srcEntity, dstModel.getEntity(srcEntity.guid), associationsToCopy))
    updateAutoNumberStartValues(entityPairs.map(_._2))
    insertEntityIdentifiers()

    // Setting the amount back to 0 makes currentCommand report no running command.
    status.currentCopyAmount = 0
  }

  def currentCommand(): CurrentSQLCommand = {
    if (0 == status.currentCopyAmount) {
      null
    }
    else {
      // Scales the copied count to the table total with integer division, e.g. 10 tables, index
      // 500 of 2000 rows gives 10 * 500 / 2000 = 2.
      val progressIndex = (status.progressTotal * status.currentCopyIndex) / status.currentCopyAmount
      new CurrentSQLCommand(progressIndex.asInstanceOf[Int], status.currentCopyDescription)
    }
  }

  protected def getDatabaseMappingModel(dataStore: JdbcDataStore) =
    DatabaseMappingReader.getDatabaseMappingModel(dataStore.getConnectionManager)

  protected def getTableCopier(srcDataStore: => JdbcDataStore, dstDataStore: JdbcDataStore,
                               logManager: ILogManager, incrementCurrentCopyIndex: () => Unit) =
    new TableCopier(srcDataStore, dstDataStore, logManager, incrementCurrentCopyIndex)

  private def copyEntityAndAssociationRows(srcEntity: Entity, dstEntity: Entity, associationsToCopy: Set[UUID]): Unit = {
    def toEntityTable(entity: Entity) = {
      // Members are added in name order so that source and destination tables line up
      val orderedEntity = {
        // The copy starts without members, so the sorted adds below set the order in which the
        // table representation is built.
        val copy = new Entity(entity.guid, entity.entityName, entity.tableName, entity.superEntityGuid,
          Nil, entity.isRemote, entity.hasRemotePrimaryKey)
        entity.getAttributes.asScala.toList.sortBy(_.getAttributeName).foreach(copy.addAttribute)
        entity.getRemotePrimaryKeyAttributes.sortBy(_.getAttributeName).foreach(copy.addRemotePrimaryKeyAttribute)
        entity.getParentAssociations.asScala.toList.sortBy(_.associationName).foreach(copy.addParentAssociation)
        copy
      }
      (c: RepresentationConverter) => c.convertToTable(orderedEntity)
    }
    def toAssociationTable(association: Association) = (c: RepresentationConverter) => c.convertToTable(association)

    // toTable returns a function of a RepresentationConverter, so each store builds its own table
    // from its own converter before both go to the shared copier.
    def copyTableRows[A](description: String, source: A, destination: A, toTable: A => (RepresentationConverter => Table)): Unit = {
      status.currentCopyDescription = description
      logger.debug(description)
      val sourceTable = srcDataStore.represent(toTable(source))
      val destinationTable = dstDataStore.represent(toTable(destination))
      this.tableCopier.copy(sourceTable,destinationTable)
    }

    if (srcEntity.isConcrete)
      copyTableRows(s"Copying data of entity ${srcEntity.entityName}...", srcEntity, dstEntity, toEntityTable)
    // Associations are chosen from the destination entity and matched back to the source by guid,
    // and only those counted in analyze are copied.
    dstEntity.getParentAssociations.asScala.filter(a => associationsToCopy.contains(a.guid))
      .foreach(dstAssociation =>
        copyTableRows(s"Copying data of association ${dstAssociation.associationName}...",
          srcEntity.getParentAssociation(dstAssociation.guid),
          dstAssociation, toAssociationTable)
      )
  }

  private def updateAutoNumberStartValues(entities: List[Entity]): Unit = {
    // Lazy so that the renderer and updater are created only when some sequence actually needs
    // changing.
    lazy val ddlRenderer = DdlRenderer.getInstance(dstDataStore)
    lazy val mappingUpdater = new MappingUpdater(dstDataStore)

    status.currentCopyDescription = "Updating auto number start values..."

    def getChangeSequenceCommands(autoNumber: Attribute): scala.collection.Seq[SQLCommand] = {
      def createChangeSequenceCommands(autoNumber: Attribute, maxValue: Long) = {
        // The stored current value becomes the copied maximum and the sequence restarts one above
        // it, e.g. a maximum of 42 gives a start value of 43.
        autoNumber.getAttributeSequence.setCurrentDbValue(maxValue)
        val column = dstDataStore.representationConverter.convertToColumn(null, autoNumber)
        val sequence = column.getSequence
        sequence.setStartValue(maxValue + 1)

        val commands = new java.util.ArrayList[SQLCommand]()
        ddlRenderer.renderAlterSequence(commands, sequence)
        mappingUpdater.addUpdateSequenceCurrentValueCommands(commands, autoNumber.getAttributeSequence)
        commands.asScala
      }

      def maxValue() = {
        val query = (autoNumber.getEntity.tableName, autoNumber.getColumnName, AggregateFunction.MAX)
        dstDataStore.executeAggregateQuery(query)
      }

      // A maximum of 0 or less yields no commands, so such a sequence keeps its current settings.
      maxValue() match {
        case i if i > 0  =>
          createChangeSequenceCommands(autoNumber, i)
        case _ => Nil
      }
    }

    def autoNumbers() = {
      def autoNumberAttrs(entity: Entity) = {
        def isAutoNumber(a: Attribute) = a.getType.isInstanceOf[Autonumber]

        entity.getAttributes.asScala.filter(isAutoNumber)
      }

      entities.flatMap(autoNumberAttrs)
    }

    def commands() = autoNumbers().flatMap(getChangeSequenceCommands)

    // All alter-sequence and update-current-value commands are collected first, then run in one
    // batch on the destination connection.
    new DdlCommandExecutor(dstDataStore.getConnectionManager, logManager).execute(commands().asJava)
  }

  private def insertEntityIdentifiers(): Unit = {
    status.currentCopyDescription = "Copy entity id configuration..."
    // Goes through the same table copier, so its rows also advance the progress index.
    this.tableCopier.copy(srcDataStore.entityIdentifierTable, dstDataStore.entityIdentifierTable)
  }

  /**
   * Called back by the TableCopier; this is the only place the copy index grows.
   */
  private def incrementCurrentCopyIndex(): Unit =
    status.currentCopyIndex = status.currentCopyIndex + 1
}
