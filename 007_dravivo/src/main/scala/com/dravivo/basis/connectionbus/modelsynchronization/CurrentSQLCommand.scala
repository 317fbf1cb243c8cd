/*
 * Pairs an SQL command string with an integer index as an immutable value.
 */
package com.dravivo.basis.connectionbus.modelsynchronization

case class CurrentSQLCommand(index: Int, command: String)
