/*
 * Reads the mapping metadata tables through a JDBC Statement and builds an in-memory MappingModel
 * of entities, attributes, sequences, associations and indices. fillModel runs one query per kind
 * in a fixed order, because each later pass looks up objects that earlier passes added, and it
 * throws ConnectionBusRuntimeException when a referenced id is absent. Every query is built as an
 * OQL SelectQuery from the names in MappingConstants, rendered by the given renderer, and executed
 * on the one shared statement. On normal completion each result set is closed before the next
 * query runs.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders

import java.sql.Statement
import java.sql.ResultSet
import java.util.UUID

import com.dravivo.core.component.LocalComponent
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer
import com.dravivo.connectionbus.modelsynchronization.analysis._
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.connectionbus.retrieve.query.oql._

import org.apache.commons.lang3.StringUtils

private class DatabaseMappingReader2(component: LocalComponent) {

	/**
	 * The order is required: attributes and indices need their entities in the model, sequences
	 * need attributes, and index columns need indices, attributes and parent associations. Moving
	 * fillIndexColumns before fillAssociations would make every association-based index column
	 * fail.
	 */
	def fillModel(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		getTables(mc, queryRenderer, statement).foreach(model.addEntity)
		fillColumns(mc, model, queryRenderer, statement)
		fillSequences(mc, model, queryRenderer, statement)
		fillAssociations(mc, model, queryRenderer, statement)
		fillIndices(mc, model, queryRenderer, statement)
		fillIndexColumns(mc, model, queryRenderer, statement)
	}

	/**
	 * Returns entities in entity-name order. The list is built by prepending and then reversed, so
	 * rows A, B, C become C, B, A and then A, B, C again.
	 */
	def getTables(mc: MappingConstants, queryRenderer: IOQLRenderer, statement: Statement) = {
		val query = getSelectQuery(
			mc.getEntity,
			List(
				mc.getEntityId, mc.getEntityEntityName, mc.getEntityTableName, mc.getEntitySuperentityId
			),
			List(mc.getEntityEntityName)
		)
		val rs = executeQuery(query, queryRenderer, statement)

		var entityList = List[Entity]()

		while (rs.next) {
			val superEntityGuidString = rs.getString(4)
			// A SQL NULL super-entity id gives a null guid. A non-null but malformed value makes
			// UUID.fromString throw IllegalArgumentException.
			val superEntityGuid = if (superEntityGuidString == null) null else UUID.fromString(superEntityGuidString)

			entityList = new Entity(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3), superEntityGuid) :: entityList
		}
		rs.close()

		entityList.reverse
	}

	/**
	 * Attribute rows come back unordered. Each row is attached to the entity named by its second
	 * column, which getTables must already have added to the model.
	 */
	def fillColumns(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		val query = getSelectQuery(
			mc.getAttribute,
			List(
				mc.getAttributeId, mc.getAttributeEntityId, mc.getAttributeAttributeName, mc.getAttributeColumnName, mc.getAttributeType, mc.getAttributeLength,
				mc.getAttributeDefaultValue
			)
		)

		val rs = executeQuery(query, queryRenderer, statement)
		while (rs.next()) {
			val entity = model.getEntity(UUID.fromString(rs.getString(2)))
			if (entity == null)
				throw new ConnectionBusRuntimeException(s"Could not find entity with id ${rs.getString(2)} for attribute ${rs.getString(3)}")

			val attribute = new Attribute(
				UUID.fromString(rs.getString(1)), entity, rs.getString(3), rs.getString(4), rs.getInt(5), rs.getInt(6), rs.getString(7)
			)

			entity.addAttribute(attribute)
		}
		rs.close()
	}

	def fillSequences(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		val query = getSelectQuery(
			mc.getSequence,
			List(mc.getSequenceAttributeId, mc.getSequenceName, mc.getSequenceStartValue, mc.getSequenceCurrentValue)
		)
		val rs = executeQuery(query, queryRenderer, statement)
		while (rs.next) {
			// The model-wide getAttribute lookup is used here because the sequence row carries
			// only an attribute id, not an entity id.
			val attribute = model.getAttribute(UUID.fromString(rs.getString(1)))
			if (attribute == null)
				throw new ConnectionBusRuntimeException(s"Could not find attribute with id ${rs.getString(1)} for sequence ${rs.getString(2)}")

			val attributeSequence = new AttributeSequence(
				attribute,
				rs.getString(2),
				rs.getLong(3),
				rs.getLong(4)
			)

			attribute.setAttributeSequence(attributeSequence)
		}
		rs.close()
	}

	def fillAssociations(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		val query = getSelectQuery(
			mc.getAssociation,
			List(
				mc.getAssociationId, mc.getAssociationAssociationName, mc.getAssociationTableName, mc.getAssociationParentEntityId, mc.getAssociationChildEntityId,
				mc.getAssociationParentColumnName, mc.getAssociationChildColumnName, mc.getAssociationIndexName
			)
		)

		val rs = executeQuery(query, queryRenderer, statement)
		while (rs.next) {
			val parentEntity = model.getEntity(UUID.fromString(rs.getString(4)))
			if (parentEntity == null)
				throw new ConnectionBusRuntimeException(s"Could not find parent entity with id ${rs.getString(4)} for association ${rs.getString(2)}")

			val childEntity = model.getEntity(UUID.fromString(rs.getString(5)))
			if (childEntity == null)
				throw new ConnectionBusRuntimeException(s"Could not find child entity with id ${rs.getString(5)} for association ${rs.getString(2)}")

			val association = new Association(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
				parentEntity, childEntity, rs.getString(6), rs.getString(7)
			)

			// The association is registered on both entities. fillIndexColumns finds it later only
			// through the parent entity's getParentAssociation.
			parentEntity.addParentAssociation(association)
			childEntity.addChildAssociation(association)

			val indexName = rs.getString(8)
			// isNotEmpty skips both null and the empty string, so the association's index name
			// stays unset in either case.
			if (StringUtils.isNotEmpty(indexName))
				association.setIndexName(indexName)
		}
		rs.close()
	}

	def fillIndices(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		val query = getSelectQuery(
			mc.getIndex,
			List(
				mc.getIndexId, mc.getIndexTableId, mc.getIndexIndexName
			)
		)

		val rs = executeQuery(query, queryRenderer, statement)
		while (rs.next) {
			// The second column is named a table id in the constants but is resolved as an entity
			// guid.
			val entity = model.getEntity(UUID.fromString(rs.getString(2)))
			if (entity == null)
				throw new ConnectionBusRuntimeException(s"Could not find entity with id ${rs.getString(2)} for index ${rs.getString(3)}")

			val entityIndex = new EntityIndex(UUID.fromString(rs.getString(1)), entity, rs.getString(3))

			entity.addIndex(entityIndex)
		}
		rs.close()
	}

	/**
	 * Rows are ordered by ordinal, so addAttribute is called in the position order of the columns
	 * within each index.
	 */
	def fillIndexColumns(mc: MappingConstants, model: MappingModel, queryRenderer: IOQLRenderer, statement: Statement): Unit = {
		val query = getSelectQuery(
			mc.getIndexColumn,
			List(
				mc.getIndexColumnIndexId, mc.getIndexColumnColumnId, mc.getIndexColumnSortOrder
			),
			List(mc.getIndexColumnOrdinal)
		)

		val rs = executeQuery(query, queryRenderer, statement)
		while (rs.next) {
			val entityIndex = model.getIndex(UUID.fromString(rs.getString(1)))
			if (entityIndex == null)
				throw new ConnectionBusRuntimeException(s"Could not find index with id ${rs.getString(1)} for index column/attribute id ${rs.getString(2)}")

			// The index column id may refer to either an attribute or an association.
			val indexColumnGuid = UUID.fromString(rs.getString(2))
			// A true flag means descending. SQL NULL reads as false under JDBC and therefore gives
			// ascending.
			val sortDirection = if (rs.getBoolean(3)) SortDirection.DESC else SortDirection.ASC

			// The lookup is limited to the index's own entity. The attribute is tried first, so if
			// an id matched both an attribute and a parent association, the attribute wins.
			var attribute = entityIndex.getEntity.getAttribute(indexColumnGuid)
			val indexAttribute = if (attribute != null)
				new IndexAttribute(entityIndex.getGuid, attribute, sortDirection)
			else {
				val parentAssociation = entityIndex.getEntity.getParentAssociation(indexColumnGuid)
				if (parentAssociation == null)
					throw new ConnectionBusRuntimeException(s"Could not find attribute or association with id $indexColumnGuid")
				new IndexAttribute(entityIndex.getGuid, parentAssociation, sortDirection)
			}

			entityIndex.addAttribute(indexAttribute)
		}
		rs.close()
	}

	/**
	 * A fresh system context is created for each render. The caller owns the returned ResultSet
	 * and must close it, and running another query on the same statement closes any earlier result
	 * set.
	 */
	def executeQuery(query: SelectQuery, queryRenderer: IOQLRenderer, statement: Statement): ResultSet = {
		val queryStringBuilder = queryRenderer.render(component.core().createSystemContext(), query)
		statement.executeQuery(queryStringBuilder.toString)
	}

	def getSelectQuery(tableName: String, columnNames: List[String]): SelectQuery = {
		// Delegates with a null order list, which produces an unordered query.
		getSelectQuery(tableName, columnNames, null)
	}

	// A null orderByColumnNames leaves the query unordered.
	def getSelectQuery(tableName: String, columnNames: List[String], orderByColumnNames: List[String]): SelectQuery = {
		val selectQuery = new SelectQuery
		val selectColumns = new SelectColumns

		// Select columns keep the list order, and every caller's 1-based positional getString or
		// getInt indexes rely on that order.
		for (columnName <- columnNames) {
			selectColumns.addColumns(new SelectorLocation(columnName))
		}
		selectQuery.setSelectColumns(selectColumns)

		// Each query reads from exactly one table, so no joins are built here.
		val fromClause = new FromClause(new FromLocation(tableName))
		selectQuery.setFrom(fromClause)

		if (orderByColumnNames != null) {
			val orderByTerms = new OrderByTerms
			for (orderByColumnName <- orderByColumnNames) {
				orderByTerms.addTerm(new OrderByTerm(new SelectorLocation(orderByColumnName)))
			}
			selectQuery.setOrderByTerms(orderByTerms)
		}

		selectQuery
	}
}
