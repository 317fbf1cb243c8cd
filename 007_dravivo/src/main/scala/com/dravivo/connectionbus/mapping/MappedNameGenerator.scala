/*
 * Derives unique database object names by adding a prefix or suffix to a base name and retrying
 * until the map holds no such value. It can also cache the result under a key.
 */
package com.dravivo.connectionbus.mapping

trait MappedNameGenerator {
  self: Mapper =>

  protected def getMappedElementName[A](unmappedName: String, addition: String, maxLength: Int, map: HashBiMap[A, String], isPrefix: Boolean): String = {

    def toMappedElementName(attempt: Int): String = if (isPrefix) addition + getDatabaseName(unmappedName, maxLength, attempt) else getDatabaseName(unmappedName, maxLength, attempt) + addition

    var mappedName = toMappedElementName(1)
    var attempt = 1
    // Retries with increasing attempt numbers passed to getDatabaseName until the candidate is not
    // already a value in the map; the map itself isn't updated here.
    while(map.containsValue(mappedName)) {
      mappedName = toMappedElementName(attempt)
      attempt += 1
    }
    mappedName
  }

  protected def getOrCreateMappedElementName[A](key: A, unmappedName: String, addition: String, map: HashBiMap[A, String], isPrefix: Boolean): String = {
    def toNewMappedElementName: String = {
      // Leaves room for the addition within the object name limit.
      val maxLength = getMaxDatabaseObjectNameLength - addition.length
      val mappedElementName = getMappedElementName(
        unmappedName = unmappedName,
        addition = addition,
        maxLength = maxLength,
        map = map,
        isPrefix = isPrefix
      )
      map.put(key, mappedElementName)
      mappedElementName
    }

    val existingMappedElementName = map.get(key)
    Option(existingMappedElementName).getOrElse(toNewMappedElementName)
  }

}
