package com.dravivo.basis.connectionbus

import scala.util.Try

/**
 * Reads and writes the system properties kept in the database. Setting None removes the property.
 */
trait SystemPropertyManager {
  def get(key: String): Try[Option[String]]
  def set(key: String, value: Option[String]): Try[Unit]
}
