/*
 * Names a foreign key from one column to another, with a cascading-deletes flag.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

case class ForeignKeyConstraint(name: String, column: Column, references: Column, cascadingDeletes: Boolean) {
}
