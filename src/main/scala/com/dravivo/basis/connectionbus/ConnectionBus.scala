package com.dravivo.basis.connectionbus

import java.io.InputStream
import java.util
import java.util.UUID

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.basis.connectionbus.modelsynchronization.{CurrentSQLCommand, DatabaseSynchronizationInformation, SQLCommand}
import com.dravivo.basis.connectionbus.requests.{ConnectionBusConfig, MetaAssociationSchema, RetrievalSchema, StoreType}
import com.dravivo.basis.connectionbus.requests.types._
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

/**
 * The database layer of the runtime: it connects to the database, keeps its structure in step
 * with the domain model, and stores and retrieves objects.
 *
 * Lifecycle: initialize, then collectDatabaseSynchronizationInformation and either
 * executeDDLCommands or skipSynchronization, then postInitialize; requests are accepted from then
 * on until shutdown.
 */
trait ConnectionBus {

  // Lifecycle and database synchronization

  /**
   * Connects to the database. The result says whether the database must be created first.
   * licenseCheck is run again on every request.
   */
  @throws[ConnectionBusException]
  def initialize(core: ICore, config: ConnectionBusConfig, licenseCheck: => Unit,
                 tokenResolverCreator: TokenResolverCreator,
                 databaseProfiler: DatabaseProfiler): DatabaseSynchronizationInformation

  /**
   * Analyzes the database against the domain model; null when no analysis can run in the
   * current state and none ran before.
   */
  def collectDatabaseSynchronizationInformation(): DatabaseSynchronizationInformation

  /**
   * The result of the last analysis, or null.
   */
  def getDbSynchronizationInformation(): DatabaseSynchronizationInformation

  /**
   * The commands that set up a new, empty database.
   */
  def getInitialDatabaseCommands(): util.List[SQLCommand]

  /**
   * Runs the commands of the last analysis.
   */
  def executeDDLCommands(core: ICore): Unit

  /**
   * Runs the given commands.
   */
  def executeDDLCommands(core: ICore, dbSynchronizationInformation: DatabaseSynchronizationInformation): Unit

  /**
   * The synchronization command running now (or last run).
   */
  def getCurrentDDLCommand(): CurrentSQLCommand

  def skipSynchronization(): Unit

  def createDatabase(): Unit

  def postInitialize(dravivoVersion: String, modelVersion: String, appName: String): Unit

  def shutdown(): Unit

  def startHsqldbGUI(): Unit

  // Requests

  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: GetRequest): Option[DataTable]

  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: StoreRequest): Unit

  /**
   * Deletes the objects the XPath request selects; callback is given the identifiers of each
   * batch deleted.
   */
  def doDeleteByConstraintRequest(context: IContext, request: XPathTextGetRequest, callback: Seq[IDravivoIdentifier] => Unit): Unit

  def createIdentifierGetRequest(): IdentifierGetRequest

  def createOQLTextGetRequest(): OQLTextGetRequest

  def createXPathTextGetRequest(): XPathTextGetRequest

  /**
   * An XPath request that accepts only the limited XPath form.
   */
  def createLimitedXPathTextGetRequest(): XPathTextGetRequest

  def createAutoNumberNextValueGetRequest(entityName: String, attributeName: String): GetRequest

  def createStoreRequest(storeType: StoreType): StoreRequest

  def createRetrievalSchema(): RetrievalSchema

  def createMetaAssociationSchema(metaAssociationName: String, retrievalSchema: RetrievalSchema): MetaAssociationSchema

  // Transactions

  def startTransaction(): UUID

  def commitTransaction(transactionId: UUID): Unit

  def rollbackTransaction(transactionId: UUID): Unit

  def addSavepoint(transactionId: UUID): UUID

  def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit

  def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit

  def isTransactionAlive(transactionId: UUID): Boolean

  // Binary data

  def retrieveBinaryField(context: IContext, parentObject: IDravivoObject, name: String): InputStream

  def commitBinaryField(context: IContext, parentObject: IDravivoObject, name: String, inputStream: InputStream, length: Option[Long]): Unit

  // Identifiers

  def newIdentifier(entityId: Short): Long

  def maxIdentifier(entityId: Short): Long

  def getEntityIdsByUUID(): util.Map[UUID, java.lang.Short]

  def getRemoteKeyMapping(): RemoteKeyMapping

  // Names in the database

  def getDatabaseTableName(metaobject: IMetaObject): String

  def getDatabaseTableName(metaassociation: IMetaAssociation): String

  /** The counts of the statements this connection bus has sent to the database. */
  def getStatistics: ConnectionBusReadOnlyStatistics

  def getDatabaseColumnName(metaprimitive: IMetaPrimitive): String

  def getDatabaseChildColumnName(metaassociation: IMetaAssociation): String

  def getDatabaseParentColumnName(metaassociation: IMetaAssociation): String
}
