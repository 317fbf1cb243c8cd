package com.dravivo.basis.connectionbus.modelsynchronization

/**
 * How a synchronization command is executed.
 */
sealed trait ExecutionType

/**
 * On the connection shared by the commands of the run, in its transaction.
 */
case object SharedConnection extends ExecutionType

/**
 * On a connection of its own, outside the run's transaction, before the shared connection opens.
 */
case object Isolated extends ExecutionType
