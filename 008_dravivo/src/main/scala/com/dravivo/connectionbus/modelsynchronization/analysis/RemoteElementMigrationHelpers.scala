package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Association, Entity}

trait RemoteElementMigrationHelpers {

  /**
   * Returns whether we should remove the table for this association because:
   * - the parent entity of the association was persistable (non-remote) and is now non-persistable (remote).
   * The remote association has no table (yet), so there's nothing to migrate.
   */
  protected def shouldRemoveAssociationTable(modelAssociation: Association, dbAssociation: Association): Boolean =
    // Decided by the parent entities alone.
    shouldRemoveRemoteEntityTable(modelAssociation.parentEntity, dbAssociation.parentEntity)

  /**
   * Returns whether we should remove the table for this entity because:
   * - the entity was persistable (non-remote) and is now non-persistable (remote).
   * The remote entity has no table (yet), so there's nothing to migrate.
   */
  protected def shouldRemoveRemoteEntityTable(modelEntity: Entity, dbEntity: Entity): Boolean =
    // True only when the database entity is non-remote and the model entity is remote. Remote in
    // both, or the reverse change, gives false.
    modelEntity.isRemote && !dbEntity.isRemote

}
