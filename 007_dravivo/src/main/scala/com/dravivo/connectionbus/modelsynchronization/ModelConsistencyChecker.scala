/*
 * Checks that a database supports the model's unique constraints: when the configurator disallows
 * unique constraints on strings without a length limit, any such constraint makes the check throw.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager
import com.dravivo.datastorage.model.MemberDataType.String
import com.dravivo.datastorage.model.Model
import com.dravivo.shared.util.MiscUtils.MatchEx

import java.sql.Connection

object ModelConsistencyChecker {
  def check(model: Model, connectionManager: ConnectionManager): Unit = {
    // The configurator gets a function that runs its block on a fresh connection, closed
    // afterwards even if the block throws.
    if (!connectionManager.getConfigurator.allowUniqueUnlimitedStrings(block => {
        withConnection(connectionManager)(block)
      })) {
      checkUniqueUnlimitedStrings(model)
    }
  }

  private def withConnection[T](connectionManager: ConnectionManager)(block: Connection => T): T = {
    val connection = connectionManager.getConnection
    try {
      block(connection)
    } finally {
      connectionManager.closeConnection(connection)
    }
  }

  private def checkUniqueUnlimitedStrings(model: Model): Unit = {
    val uniqueUnlimitedStringAttributes = for {
      entity           <- model.entityTypes()
      uniqueConstraint <- entity.uniqueConstraints
      member = uniqueConstraint.member
      // Keeps only string members whose first type field is None, that is, unlimited; each one is
      // reported as entity.member.
      if member.dataType.ifMatch { case String(None, _) => }
    } yield entity.name + "." + member.name

    if (!uniqueUnlimitedStringAttributes.isEmpty) {
      val msg = "Unique constraint on unlimited string attribute(s) " +
        uniqueUnlimitedStringAttributes.mkString(", ") +
        " not supported by this database"
      throw new ConnectionBusException(msg)
    }
  }
}
