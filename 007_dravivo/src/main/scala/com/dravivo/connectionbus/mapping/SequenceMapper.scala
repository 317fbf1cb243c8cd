/*
 * Keeps the sequence names for auto-number columns, keyed by table name and column name joined
 * with an underscore. getOrCreateSequenceName passes that key and the "_mxseq" suffix to the
 * shared name generator. getSequenceName reads the stored name back, and getSequenceMappings lets
 * MappingCacheUpdater fill the same map.
 */
package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute

trait SequenceMapper extends MappedNameGenerator {
  this: Mapper =>

  private val sequenceKeyToRealSequenceNames = new HashBiMap[String, String]

  def getSequenceSuffix: String = "_mxseq"

  def getOrCreateSequenceName(attribute: Attribute): String = {
    val unmappedSequenceName = getSequenceKey(attribute.getEntity.tableName, attribute.getColumnName)
    getOrCreateMappedElementName(
      unmappedSequenceName,
      unmappedSequenceName,
      getSequenceSuffix,
      sequenceKeyToRealSequenceNames,
      isPrefix = false
    )
  }

  def getSequenceName(tableName: String, columnName: String): String =
    sequenceKeyToRealSequenceNames.get(getSequenceKey(tableName, columnName))

  protected def getSequenceMappings: HashBiMap[String, String] = sequenceKeyToRealSequenceNames

  protected def getSequenceKey(tableName: String, columnName: String): String =
    tableName + "_" + columnName
}
