package com.dravivo.connectionbus.modelsynchronization

import java.sql.SQLException

/**
  * This class represents exceptions that might occur during executing DDL commands.
  */
final case class DdlExecutionException(command: String, cause: SQLException)
  extends Exception(command, cause) {

}
