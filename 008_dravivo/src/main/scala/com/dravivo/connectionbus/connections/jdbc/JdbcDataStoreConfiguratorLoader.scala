package com.dravivo.connectionbus.connections.jdbc

/** @define param <dl><dt>configuration</dt><dd>Database configuration parameters.</dd></dl> */
trait JdbcDataStoreConfiguratorLoader {

  /**
   * Identifies the DBMS this loader builds configurators for, such as "DB2".
   */
  def dbmsType: String

  /** Loads DataStoreConfigurator for specific database.
    *
    * $param
    * @return All required data for specific DBMS.
    */
  def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator
}
