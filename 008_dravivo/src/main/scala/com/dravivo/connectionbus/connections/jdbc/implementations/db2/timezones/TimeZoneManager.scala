package com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones

import com.dravivo.connectionbus.connections.jdbc.implementations.db2.DB2DataStoreConfigurator
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.retrieve.query.oql.{DeleteQuery, FromLocation, InsertQuery, SelectQuery, SelectorLocation, UpdateQuery, ValueUnknown}
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones.TableDefinitions._

import java.sql.{Connection, Timestamp}
import java.time.ZonedDateTime
import java.time.zone.ZoneRulesProvider
import java.util.{Calendar, Date, TimeZone}
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * This class is responsible for managing the timezone data in the database.
 */
class TimeZoneManager(bdc: DB2DataStoreConfigurator) {
  // The generateTimeZone* methods used by insert come from TimeZoneDefinitionsGenerator, so it
  // must be mixed in.
  this: TimeZoneDefinitionsGenerator =>
  type TzDatabaseVersion = String

  private[db2] val clean: List[Connection => Unit] = {
    def execute(query: String, connection: Connection): Boolean = {
      Using.resource(connection.createStatement())(_.execute(query))
    }

    def deleteQuery(tableName: String) = {
      val deleteQuery = new DeleteQuery().setLocation(new FromLocation(tableName))
      bdc.getDmlRenderer.render(deleteQuery).toString
    }

    List[Connection => Unit](connection => {
      val cleanTimeZonesTable   = deleteQuery(DefaultOffsetsTableName)
      val cleanTransitionsTable = deleteQuery(TransitionsTableName)
      execute(cleanTimeZonesTable, connection)
      execute(cleanTransitionsTable, connection)
    })
  }

  private[db2] val insertDefaultOffsets: List[(TimeZoneName, DefaultOffset)] => Connection => Unit = {
    defaultOffsets => {
      InsertDefaultOffsetsFunction(defaultOffsets)
    }
  }
  private[db2] val insertTransitions: List[TimeZoneTransition] => Connection => Unit = { transitions =>
    {
      InsertTransitionsFunction(transitions)
    }
  }

  private[db2] val updateVersion: TzDatabaseVersion => List[Connection => Unit] = { version =>
    {
      List(UpdateVersionFunction(version))
    }
  }

  def executeTimeZoneUpdates(connection: Connection): Unit = {
    // Nothing runs when the stored version already matches. Otherwise each step runs on the same
    // connection in list order.
    shouldUpdateTimeZones(connection).foreach(tzVersion => update(tzVersion).foreach(_(connection)))
  }

  /**
   * Checks if the timezones should be updated in the database.
   * We do this by comparing the current timezone version in the database with the current tzinfo version of the system
   * that is running the ConnectionBus. If they are different, we update the timezones.
   * @param connection The connection to the database.
   * @return The Some(timezone version) if the timezones should be updated, None otherwise.
   */
  private[db2] def shouldUpdateTimeZones(connection: Connection): Option[TzDatabaseVersion] = {
    val mc = new MappingConstants(bdc.getMapper)

    val selectQuery = new SelectQuery().addSelectColumns(new SelectorLocation(TzDatabaseVersionColumnName)).addFrom(mc.getVersion)
    val query       = bdc.getDmlRenderer.render(selectQuery).toString
    // Only the first row is read. A missing row or a null version both yield None, which forces an
    // update.
    val oldTimeZoneVersion: Option[String] = Using.resource(connection.createStatement()) { statement =>
      Using.resource(statement.executeQuery(query)) { rs =>
        if (rs.next()) Option(rs.getString(1)) else None
      }
    }

    // One zone's first (lowest-keyed) rules version stands for the whole tz data set. This throws
    // if the provider lists no zones.
    val zoneId                = ZoneRulesProvider.getAvailableZoneIds().asScala.head
    val newTimeZoneVersion    = ZoneRulesProvider.getVersions(zoneId).firstEntry().getKey
    val shouldUpdateTimeZones = oldTimeZoneVersion match {
      case Some(oldVersion) => oldVersion != newTimeZoneVersion
      case _                => true // If there is no old version, we should update the timezones
    }

    if (shouldUpdateTimeZones) Some(newTimeZoneVersion) else None
  }

  /**
   * This function returns the list of all the update queries that should be executed in the database, based on the new tz version
   * @param version The new timezone version.
   * @return The list of all the update queries that should be executed in the database.
   */
  private[db2] def update(version: TzDatabaseVersion): List[Connection => Unit] = {
    // Order matters: both tables are emptied before the fresh rows go in, and the version is
    // written last. If any step throws, the rest are skipped and the stored version stays old, so
    // the next run retries the whole update.
    clean ::: insert ::: updateVersion(version)
  }

  /**
   * Inserts default offsets and transitions for timezones in the database.
   * @return List consisting of two queries: the first query is for the default offsets, the second query is for the transitions.
   */
  private[db2] def insert: List[Connection => Unit] = {
    // This is a def, so the offsets and transitions are generated again on every call. Default
    // offsets are produced before transitions.
    List(insertDefaultOffsets(generateTimeZoneDefaultOffsets), insertTransitions(generateTimeZonesTransitions))
  }

  private[db2] def createInsertTimeZoneDefaultOffsetQuery: String = {
    val insertQuery = new InsertQuery()
      .setLocation(DefaultOffsetsTableName)
      .addTerm(DefaultOffsetsNameColumnName)
      .addTerm(DefaultOffsetsDefaultOffsetColumnName)
    bdc.getDmlRenderer.render(insertQuery).toString
  }

  private[db2] def createInsertTimeZoneTransitionQuery: String = {
    val insertQuery = new InsertQuery()
      .setLocation(TransitionsTableName)
      .addTerm(TransitionsNameColumnName)
      .addTerm(TransitionsTransitionStartColumnName)
      .addTerm(TransitionsTransitionEndColumnName)
      .addTerm(TransitionsOffsetColumnName)
    bdc.getDmlRenderer.render(insertQuery).toString
  }

  private case class InsertDefaultOffsetsFunction(defaultOffsets: List[(TimeZoneName, DefaultOffset)]) extends Function[Connection, Unit] {
    override def apply(connection: Connection): Unit = {
      // All rows go in one batch on one prepared statement. Parameter indexes follow the term
      // order in createInsertTimeZoneDefaultOffsetQuery.
      Using.resource(connection.prepareStatement(createInsertTimeZoneDefaultOffsetQuery)) { insertTimeZoneDefaultOffset =>
        for (offset <- defaultOffsets) {
          insertTimeZoneDefaultOffset.setString(1, offset._1)
          insertTimeZoneDefaultOffset.setInt(2, offset._2)
          insertTimeZoneDefaultOffset.addBatch()
        }
        insertTimeZoneDefaultOffset.executeBatch()
      }
    }

    override def equals(that: Any): Boolean =
      defaultOffsets.equals(that.asInstanceOf[InsertDefaultOffsetsFunction].defaultOffsets)
  }

  private case class InsertTransitionsFunction(transitions: List[TimeZoneTransition]) extends Function[Connection, Unit] {
    override def apply(connection: Connection): Unit = {
      // Only the instant is kept, so the ZonedDateTime's own zone has no effect on the stored
      // value.
      def toTimestamp(a: ZonedDateTime): Timestamp = new Timestamp(Date.from(a.toInstant).getTime)

      // Transition timestamps are written using a UTC calendar
      val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
      // Indexes 1 to 4 match the name, start, end and offset terms added in
      // createInsertTimeZoneTransitionQuery.
      Using.resource(connection.prepareStatement(createInsertTimeZoneTransitionQuery)) { insertTimeZoneTransition =>
        for (offset <- transitions) {
          insertTimeZoneTransition.setString(1, offset._1)
          // Binding with a UTC calendar stores the instant as UTC wall-clock time, whatever the
          // JVM's default zone is.
          insertTimeZoneTransition.setTimestamp(2, toTimestamp(offset._2), utcCalendar)
          insertTimeZoneTransition.setTimestamp(3, toTimestamp(offset._3), utcCalendar)
          insertTimeZoneTransition.setInt(4, offset._4)
          insertTimeZoneTransition.addBatch()
        }
        insertTimeZoneTransition.executeBatch()
      }
    }

    override def equals(that: Any): Boolean =
      transitions.equals(that.asInstanceOf[InsertTransitionsFunction].transitions)
  }

  private case class UpdateVersionFunction(version: TzDatabaseVersion) extends Function[Connection, Unit] {
    override def apply(connection: Connection): Unit = {
      val mc = new MappingConstants(bdc.getMapper)

      // ValueUnknown renders a placeholder, which is bound to the version at index 1.
      val updateQuery = new UpdateQuery(mc.getVersion)
        .addTerm(TzDatabaseVersionColumnName, ValueUnknown.getInstance())
      val query = bdc.getDmlRenderer.render(updateQuery).toString

      Using.resource(connection.prepareStatement(query)) { updateVersion =>
        updateVersion.setString(1, version)
        updateVersion.executeUpdate()
      }
    }

    override def equals(that: Any): Boolean =
      version.equals(that.asInstanceOf[UpdateVersionFunction].version)
  }
}
