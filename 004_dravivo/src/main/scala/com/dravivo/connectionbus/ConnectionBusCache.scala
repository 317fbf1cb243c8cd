/*
 * Keeps three string-keyed lookup tables, one each for table schemas, create SQL and delete SQL,
 * backed by java.util.Hashtable so each single put or get is synchronized. Every add returns the
 * value it replaced, or null, and a null key or value throws NullPointerException.
 */
package com.dravivo.connectionbus

import com.dravivo.connectionbus.data.InternalDataTableSchema

final class ConnectionBusCache {
  private val createDataTableSchemas = new java.util.Hashtable[String, InternalDataTableSchema]
  private val createSql = new java.util.Hashtable[String, String]
  private val deleteSql = new java.util.Hashtable[String, String]

  def addCreateTableSchema(key: String, schema: InternalDataTableSchema): InternalDataTableSchema = createDataTableSchemas.put(key, schema)
  def getCreateDataTableSchema(metaObjectName : String) : InternalDataTableSchema = createDataTableSchemas.get(metaObjectName)

  def addCreateSql(key: String, query: String): String = createSql.put(key, query)

  def getCreateSql(key: String): String = createSql.get(key)

  /**
   * The key is the schema's unique id, so a lookup matches any schema carrying that id.
   */
  def addDeleteSql(dataTableSchema: InternalDataTableSchema, query: String): String = deleteSql.put(dataTableSchema.getUniqueId, query)

  def getDeleteSql(dataTableSchema: InternalDataTableSchema): String = deleteSql.get(dataTableSchema.getUniqueId)

}
