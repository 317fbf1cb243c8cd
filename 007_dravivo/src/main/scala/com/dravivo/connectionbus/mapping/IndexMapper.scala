/*
 * Generates and caches index names inside a Mapper, which provides getMaxDatabaseObjectNameLength
 * and getDatabaseName. Each index is identified by a key made of the entity name and the
 * lowercased attribute names. getOrCreateIndexName returns the cached real name for that key, or
 * derives a new prefixed, length-limited and collision-free name through MappedNameGenerator. New
 * names are stored in a bidirectional map, which getIndexMappings and getRealIndexName expose.
 */
package com.dravivo.connectionbus.mapping

import java.util.{Locale, UUID}

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelAssociationType

trait IndexMapper extends MappedNameGenerator {
  self: Mapper =>

  /**
   * Maps each key to its real name; because the map is bidirectional, its values also show which
   * names are already taken.
   */
  private val indexKeyToRealIndexNames = new HashBiMap[String, String]

  /**
    * Whether the database requires a separate index for primary keys.
    */
  def hasExplicitPrimaryKeyIndex: Boolean = false

  def getOrCreatePkIndexName(associationId: UUID, associationName: String, parentName: String, childName: String): String = {
    // Callers need an implementation that overrides this, because the default always throws.
    throw new UnsupportedOperationException("Database should require explicit primary key indices for this method.")
  }

  def getIndexMappings: HashBiMap[String, String] = indexKeyToRealIndexNames
  
  def getRealIndexName(key: String): String = indexKeyToRealIndexNames.get(key)
      
  def getOrCreateIndexName(entityName: String, attributeNames: String*): String = {
    val keyName: String = getIndexKey(entityName, attributeNames: _*)

    def generateNewIndexName(): String = {
      val defaultIndexName: String = keyName
      val prefix: String = getIndexPrefix
      createIndexNameWithPrefix(
        key = keyName,
        defaultName = defaultIndexName,
        prefix = prefix,
        objectName = entityName
      )
    }

    val mappedIndexName = indexKeyToRealIndexNames.get(keyName)
    // A null lookup means the key is new, so a name is generated and cached.
    Option(mappedIndexName).getOrElse(generateNewIndexName())
  }

  def getOrCreateIndexName(entityType: Model.ModelEntityType, attributeNames: String*): String = getOrCreateIndexName(entityType.name, attributeNames: _*)

  /**
   * The association's key uses its name, then the child name, then the parent name.
   */
  def getOrCreateIndexName(associationType: ModelAssociationType): String = getOrCreateIndexName(associationType.name, associationType.child.name, associationType.parent.name)
  
  def getIndexPrefix: String = "idx_"

  /** The prefix of the explicit primary key indices of association tables. */
  def getPkIndexPrefix: String = "pkidx_"

  /**
    * {{{
    * indexKey = entityName_underscoreSeparatedLowercaseAttributeNames
    * }}}
    */
  protected def getIndexKey(entityName: String, attributeNames: String*): String = entityName + "_" + attributeNames.mkString("_").toLowerCase(Locale.ROOT)

  /** Creates a new prefixed index name limited to DatabaseObjectNameMaxLength - prefix and caches it under the key */
  protected def createIndexNameWithPrefix(key: String, defaultName: String, prefix: String, objectName: String): String = {
    val maxLength = getMaxDatabaseObjectNameLength - prefix.length()
    // Example: with an object name limit of 30 and the prefix "idx_", maxLength is 26, so a key
    // longer than 26 characters falls back to the entity name as the base.
    val unmappedIndexName = if (defaultName.length() > maxLength) objectName else defaultName

    val mappedIndexName = getMappedElementName[String](unmappedIndexName, prefix, maxLength, indexKeyToRealIndexNames, isPrefix = true)
    indexKeyToRealIndexNames.put(key, mappedIndexName)
    mappedIndexName
  }

}
