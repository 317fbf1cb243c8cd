/*
 * Defines two OqlConverter objects, each given a parser function and a label: one yields
 * SelectQuery, one String.
 */
package com.dravivo.queryparser.oql

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery

object OqlTextToOqlConverter extends OqlConverter[SelectQuery](_.oqlQuery, "OQL query")

object OqlPathIdentifierConverter extends OqlConverter[String](_.pathIdentifier(), "OQL path identifier")
