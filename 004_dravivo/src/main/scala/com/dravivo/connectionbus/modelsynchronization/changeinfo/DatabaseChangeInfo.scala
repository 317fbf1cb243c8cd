/*
 * Holds the outcome of analysing a database for sync: its mapping model, the change info for each
 * table, and, when present, the versions and date of the last sync.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo

import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel

import java.util.Date
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters.RichOption

final case class DatabaseSyncVersionInfo(version: Version, preAnalysisMigrationVersion: Version, dravivoVersion: Version, lastSyncDate: Date)

final case class DatabaseChangeInfo(databaseModel: MappingModel, tableChangeInfos: Seq[TableChangeInfo], databaseSyncVersionInfo: Option[DatabaseSyncVersionInfo]) {
  /**
   * Java views so Java callers can read the Scala Seq and Option without converting them.
   */
  def tableChangeInfosAsJava: java.util.List[TableChangeInfo] = tableChangeInfos.asJava
  def databaseSyncVersionInfoAsJava: java.util.Optional[DatabaseSyncVersionInfo] = databaseSyncVersionInfo.toJava
}
