package com.dravivo.connectionbus;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.objectmanagement.SchemeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MxObjectIdReserver is an utility class intended to handle the reservation of
 * Dravivo object identifiers (short-ids) for a certain object-type (i.e. the
 * entity name)
 */
public class MxObjectIdReserver {

	private final SchemeManager schemeManager;
	private final JDBCDataStore dataStore;

	/**
	 * Both SQL strings are rendered once here and reused as prepared-statement text for every
	 * reservation.
	 */
	private final String updateQueryTemplate;
	private final String selectQueryTemplate;

	public MxObjectIdReserver(SchemeManager schemeManager, JDBCDataStore dataStore) {
		this.schemeManager = schemeManager;
		this.dataStore = dataStore;

		MappingConstants mappingConstants = new MappingConstants(dataStore.getMapper());
		updateQueryTemplate = buildUpdateQueryTemplate(dataStore, mappingConstants);
		selectQueryTemplate = buildSelectQueryTemplate(dataStore, mappingConstants);
	}

	private String buildUpdateQueryTemplate(JDBCDataStore dataStore, MappingConstants mappingConstants) {
		// Renders an update setting the object sequence to itself plus a parameter, for the row
		// whose short id matches a second parameter. The parameter order follows this term, then
		// the where clause.
		UpdateQuery query = new UpdateQuery(mappingConstants.getEntityIdentifier());

		// update OBJECTSEQUNCE = OBJECTSEQUENCE + ?n:int
		SelectorLocation shortId = new SelectorLocation(mappingConstants.getEntityIdentifierObjectSequence());
		ValueUnknown howMuch = new ValueUnknown();
		howMuch.setOperatorType(SelectColumn.OperatorType.ADDITION);

		SelectColumnGroup newValue = new SelectColumnGroup();
		newValue.add(shortId);
		newValue.add(howMuch);

		query.addTerm(mappingConstants.getEntityIdentifierObjectSequence(), newValue);

		// where SHORTID = ?type
		WhereClause clause = new WhereClause();
		clause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(mappingConstants.getEntityIdentifierShortId()), ValueUnknown.getInstance()));
		query.setWhereClause(clause);
		
		return dataStore.getQueryRenderer().render(dataStore.getComponent().createSystemContext(), query).toString();
	}

	/**
	 * Reads back the object sequence for one entity type. Its single parameter is the short id.
	 */
	private String buildSelectQueryTemplate(JDBCDataStore dataStore, MappingConstants mappingConstants) {
		SelectQuery query = new SelectQuery();
		query.setSelectColumns(new SelectColumns(new SelectorLocation(mappingConstants.getEntityIdentifierObjectSequence())));
		query.addFrom(mappingConstants.getEntityIdentifier());
		query.addWhereTerm(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(mappingConstants.getEntityIdentifierShortId()), ValueUnknown.getInstance()));
		return dataStore.getQueryRenderer().render(dataStore.getComponent().createSystemContext(), query).toString();
	}

	/**
	 * Reserve an amount of numbers (autoincrement) for objects of the given entityType identifier.
	 * 
	 * @param entityType the entity type as short id
	 * @param numberToReserve the number of empty seats we need
	 * @return the lowest available number to use as identifier (for instance)
	 */
	public long reserveIds(short entityType, int numberToReserve) {
		Connection c = null;
		long lowest = 0;

		try {
			c = dataStore.getConnection();
			// Auto-commit is off so the increment and the read-back run in one transaction. The
			// value read is the sequence after this call's increment.
			c.setAutoCommit(false);

			PreparedStatement update = c.prepareStatement(updateQueryTemplate);
			// Arguments: ?1:int is the number to increment the sequence on, ?2:short is the short id of the entity to look up.
			update.setInt(1, numberToReserve);
			update.setShort(2, entityType);

			// Must run before the select, or the read would not include this call's increment.
			update.executeUpdate();

			final PreparedStatement select = c.prepareStatement(selectQueryTemplate);
			// Arguments: ?1:short is the short id of the entity to look up.
			select.setShort(1, entityType);

			ResultSet rs = select.executeQuery();
			// If no row exists for the entity type, lowest stays 0, which the check below turns
			// into an exception.
			if(rs.next()) {
				lowest = rs.getLong(1);
			}

			c.commit();

			rs.close();
			select.close();
			dataStore.closeConnection(c, update);
		} catch (SQLException e) {
			// Only the connection is released here. The exception is rethrown, wrapped with the
			// entity's name.
			dataStore.closeConnection(c);
			throw new ConnectionBusRuntimeException("Error occurred while reserving the next " + (numberToReserve) + " object identifiers of entity " + schemeManager.getObjectType(entityType) + ".", e);
		}

		// Zero counts as failure, so a sequence row that holds 0 after the update is rejected too.
		if(lowest == 0) {
			throw new ConnectionBusRuntimeException("Error occurred while reserving the next " + (numberToReserve) + " object identifiers of entity " + schemeManager.getObjectType(entityType) + ".");
		}

		return lowest - numberToReserve;
	}

}
