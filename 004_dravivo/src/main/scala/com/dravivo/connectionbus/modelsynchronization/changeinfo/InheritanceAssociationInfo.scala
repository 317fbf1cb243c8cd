/*
 * Immutable case value pairing a table with its columns and a flag saying whether the association
 * is simple.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}

final case
class InheritanceAssociationInfo(table: Table, columns: Iterable[Column], simpleAssociation: Boolean)
