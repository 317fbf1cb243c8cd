package com.dravivo.connectionbus.modelsynchronization.analysis

/**
 * Which side of the synchronization a table representation belongs to: the tables as they are in
 * the database, or the tables the model asks for.
 */
sealed abstract class TableType(name: String) {
  override def toString: String = name
}

object TableType {
  val DATABASE: TableType = new TableType("DATABASE") {}
  val MODEL: TableType = new TableType("MODEL") {}
}
