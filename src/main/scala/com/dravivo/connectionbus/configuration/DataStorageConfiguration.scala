package com.dravivo.connectionbus.configuration

import org.osgi.service.component.annotations.Component

import scala.concurrent.duration._

/**
 * The settings of the data storage: how queries are run and logged, identifier reservation,
 * transactions and synchronization. Keys start with "DataStorage."; durations are in milliseconds.
 */
@Component(service = Array(classOf[DataStorageConfiguration]))
class DataStorageConfiguration extends ConfigurationService {

  private val PrettyPrintSql = ConfigEntry[Boolean]("DataStorage.PrettyPrintSql", Some(false))
  private val JdbcLoginTimeout = ConfigEntry[Long]("DataStorage.JdbcLoginTimeout", Some(5000L))
  private val Dravivo10Behavior = ConfigEntry[Boolean]("DataStorage.Dravivo10Behavior", Some(false))
  private val MaxThreadsPerDataStoreRequest = ConfigEntry[Int]("DataStorage.MaxThreadsPerDataStoreRequest", Some(4))
  private val ParamGroupSize = ConfigEntry[Int]("DataStorage.ParamGroupSize", Some(1000))
  private val ReadCommittedSnapshot = ConfigEntry[Boolean]("DataStorage.ReadCommittedSnapshot", Some(true))
  private val TransactionTimeout = ConfigEntry[Long]("DataStorage.TransactionTimeout", Some(600000L))
  private val LogMinDurationQuery = ConfigEntry[Long]("DataStorage.LogMinDurationQuery")
  private val SchedulerThreads = ConfigEntry[Int]("DataStorage.SchedulerThreads", Some(2))
  private val NewIdentifierMaxWaitTime = ConfigEntry[Long]("DataStorage.NewIdentifierMaxWaitTime", Some(60000L))
  private val IdentifierReservationMaximum = ConfigEntry[Int]("DataStorage.IdentifierReservationMaximum", Some(10000))
  private val UseNetworkTimeout = ConfigEntry[Boolean]("DataStorage.UseNetworkTimeout", Some(true))
  private val UseForeignKeyConstraints = ConfigEntry[Boolean]("DataStorage.UseForeignKeyConstraints", Some(true))
  private val EnableOrderByEntityAccess = ConfigEntry[Boolean]("DataStorage.EnableOrderByEntityAccess", Some(false))
  private val DeleteByConstraintRetrieveLimit = ConfigEntry[Long]("DataStorage.DeleteByConstraintRetrieveLimit", Some(10000L))
  private val DeleteByConstraintDeleteLimit = ConfigEntry[Int]("DataStorage.DeleteByConstraintDeleteLimit", Some(1000))
  private val LimitXPath = ConfigEntry[Boolean]("DataStorage.LimitXPath", Some(false))

  override def configEntries: List[ConfigEntry[_]] = List(PrettyPrintSql, JdbcLoginTimeout, Dravivo10Behavior,
    MaxThreadsPerDataStoreRequest, ParamGroupSize, ReadCommittedSnapshot, TransactionTimeout, LogMinDurationQuery,
    SchedulerThreads, NewIdentifierMaxWaitTime, IdentifierReservationMaximum, UseNetworkTimeout, UseForeignKeyConstraints,
    EnableOrderByEntityAccess, DeleteByConstraintRetrieveLimit, DeleteByConstraintDeleteLimit, LimitXPath)

  /** Whether rendered SQL is laid out over several lines (and data tables are logged in full). */
  def prettyPrintSql: Boolean = PrettyPrintSql.value.get

  def jdbcLoginTimeout: FiniteDuration = JdbcLoginTimeout.value.get.milliseconds

  def dravivo10Behavior(): Boolean = Dravivo10Behavior.value.get

  def maxThreadsPerDataStoreRequest: Int = MaxThreadsPerDataStoreRequest.value.get

  /** The most parameters one statement gets; longer lists are split over several statements. */
  def paramGroupSize: Int = ParamGroupSize.value.get

  /** SQL Server only: whether READ_COMMITTED_SNAPSHOT must be on for the database. */
  def readCommittedSnapshot: Boolean = ReadCommittedSnapshot.value.get

  /** How long a transaction may stay unused before it is rolled back. */
  def transactionTimeout: FiniteDuration = TransactionTimeout.value.get.milliseconds

  /** Queries that run at least this long are logged; not set means none are. */
  def logMinDurationQuery: Option[FiniteDuration] = LogMinDurationQuery.value.map(_.milliseconds)

  def schedulerThreads: Int = SchedulerThreads.value.get

  def newIdentifierMaxWaitTime: FiniteDuration = NewIdentifierMaxWaitTime.value.get.milliseconds

  def identifierReservationMaximum: Int = IdentifierReservationMaximum.value.get

  def useNetworkTimeout: Boolean = UseNetworkTimeout.value.get

  def useForeignKeyConstraints: Boolean = UseForeignKeyConstraints.value.get

  def enableOrderByEntityAccess: Boolean = EnableOrderByEntityAccess.value.get

  def getDeleteByConstraintRetrieveLimit: Long = DeleteByConstraintRetrieveLimit.value.get

  def getDeleteByConstraintDeleteLimit: Int = DeleteByConstraintDeleteLimit.value.get

  /** Whether mathematical operators in limited XPath queries are refused (otherwise only logged). */
  def limitXPath: Boolean = LimitXPath.value.get
}
