/*
 * Declares how model entity and association names are turned into table names, both for looking up
 * existing names and for creating new ones.
 */
package com.dravivo.connectionbus.mapping

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

trait TableMapper {
  def getTableName(modelName: String): String
  def getTableName(metaObject: IMetaObject): String
  def getTableName(metaAssociation: IMetaAssociation): String
  /**
   * These two overloads take the connection bus's own IMetaObject and IMetaAssociation rather than
   * the systemwide ones above.
   */
  def getTableName(metaObject: com.dravivo.connectionbus.interfaces.core.meta.IMetaObject): String
  def getTableName(metaAssociation: com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation): String

  def getRemotePrimaryKeyTableName(modelName: String): String

  def getOrCreateTableName(modelName: String, remotePrimaryKeyTable: Boolean): String
  def getOrCreateTableName(entityType: ModelEntityType): String
  def getOrCreateTableName(association: ModelAssociationType): String
}
