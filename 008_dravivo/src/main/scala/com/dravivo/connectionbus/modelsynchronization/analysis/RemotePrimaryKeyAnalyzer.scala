/*
 * Checks an entity's remote primary key between the model and the database and throws
 * ConnectionBusRuntimeException for any change the bus cannot apply. Model and database key
 * attributes are paired by GUID. A model key with no database match counts as an addition, and a
 * database key missing from the model counts as a removal or rename. Matched pairs go through
 * ColumnTypeAnalyzer, and any type or length difference is rejected.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Attribute, Entity}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{ColumnChangeInfo, TableChangeInfo}

abstract class RemotePrimaryKeyAnalyzer(representationConverter: RepresentationConverter) extends ColumnChangeHelpers {
  protected def collectRemotePrimaryKeyUpdates(modelEntity: Entity, dbEntity: Entity, tableChangeInfo: TableChangeInfo): Unit = {
    modelEntity.getRemotePrimaryKeyAttributes.foreach(modelKey => {
      val maybeDbKey = dbEntity.getRemotePrimaryKeyAttributes.find(_.getGuid == modelKey.getGuid)
      // The change info is fetched or created before the match, so this runs even when the
      // unmatched case throws.
      val columnChangeInfo = getOrCreateColumnChangeInfo(tableChangeInfo, maybeDbKey, Some(modelKey))

      maybeDbKey match {
        case Some(dbKey) => {
          collectExistingKeyChanges(modelKey, dbKey, columnChangeInfo)
        }
        case None => throw new ConnectionBusRuntimeException(s"Addition of attributes in external entity key for entity " +
          s"'${modelEntity.entityName}' is not supported.")
      }
    })
  }

  protected def collectRemotePrimaryKeyRemovals(modelEntity: Entity, dbEntity: Entity): Unit = {
    val dbPrimaryKeyAttributeGuids = dbEntity.getRemotePrimaryKeyAttributes.map(_.getGuid)
    val modelPrimaryKeyAttributeGuids = modelEntity.getRemotePrimaryKeyAttributes.map(_.getGuid)

    // The check is skipped entirely when the model has no remote key. For example, database GUIDs
    // {a, b} and model GUIDs {a} fail because b is gone.
    val isKeyAttributeRemovedOrRenamed =
      modelEntity.hasRemotePrimaryKey &&
        dbPrimaryKeyAttributeGuids.exists(dbGuid => !modelPrimaryKeyAttributeGuids.contains(dbGuid))

    if (isKeyAttributeRemovedOrRenamed)
      throw new ConnectionBusRuntimeException(s"Removal or rename of attributes in external entity key for entity " +
        s"'${modelEntity.entityName}' is not supported.")
  }

  private def collectExistingKeyChanges(modelKey: Attribute, dbKey: Attribute, columnChangeInfo: ColumnChangeInfo): Unit = {
    // The call also records the differences in columnChangeInfo. The returned flag decides whether
    // to throw.
    val hasKeyChanged = ColumnTypeAnalyzer.setColumnChanges(modelKey, dbKey, columnChangeInfo, representationConverter)
    if (hasKeyChanged)
      // The two-line literal is collapsed to one line by stripMargin and replacing newlines with
      // spaces.
      throw new ConnectionBusRuntimeException(
        s"""Change of data type or length for key attribute '${modelKey.attributeName}' is not supported in external entity key for entity
          |'${modelKey.getEntity.entityName}'.""".stripMargin.replaceAll("\n", " "))
  }
}
