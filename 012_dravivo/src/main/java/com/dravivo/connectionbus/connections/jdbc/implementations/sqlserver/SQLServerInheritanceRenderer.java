package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SQLServerInheritanceRenderer extends InheritanceRenderer {
	
	/**
	 * Keyed by "table.column", so a column collected more than once is stored only once. Insertion
	 * order fixes the order of the fill statements.
	 */
	private final Map<String, Column> columnsToAddAutoNumbersToByTableAndColumnName = new LinkedHashMap<String, Column>();
	private final IContext context;
	
	/**
	 * Creates a new instance of this renderer.
	 * 
	 * @param dstore
	 *            {@code DataStore} to use for this renderer
	 * @param userDDLRenderer
	 *            the corresponding DDL renderer
	 */
	public SQLServerInheritanceRenderer(JDBCDataStore dstore,
			DDLRenderer userDDLRenderer) {
		super(dstore, userDDLRenderer);
		// One system context is created per renderer and reused for every DML statement rendered
		// in render.
		context = dstore.getComponent().createSystemContext();
	}
	
	/**
	 * Renders the inheritance changes and afterwards fills the collected autonumber
	 * columns and updates their sequences.
	 */
	@Override
	protected void render(List<SQLCommand> finalSQLStatements,
			Collection<TableChangeInfo> tableChanges) {
		// Runs first so that the autonumber fill statements come after the statements the
		// superclass renders in finalSQLStatements.
		super.render(finalSQLStatements, tableChanges);
		
		MappingConstants mc = new MappingConstants(getMapper());
		
		for (Column column : columnsToAddAutoNumbersToByTableAndColumnName.values() ) {
			/*
			 * 1. Update the (existing) values in the newly added autonumber column.
			 * 
			 * The new value is defined as the current sequence value plus the ROW_NUMBER index over the table,
			 * ordered by sub meta object name and ID. Only rows where the column is still NULL get a new value.
			 */
			
			// set the local variable to the correct value for readability
			String idColumn = getMapper().getDatabaseName("id", 1);
			// Only rows whose column is still NULL are numbered, in order of sub meta object name
			// and then ID. Example: with the sequence at 100 and three NULL rows, they get 101,
			// 102 and 103. Rows that already have a value keep it.
			String updateTableSql =
				String.format("UPDATE target$$ " +
						"SET target$$.[%s] = (source$$.sequenceNumber$$ + %s) " +
						"FROM [%s] AS target$$ " +
						"INNER JOIN (SELECT %s, " +
						"ROW_NUMBER() OVER (ORDER BY [%s], %s) AS sequenceNumber$$ " +
						"FROM [%s] " +
						"WHERE [%s] IS NULL) AS source$$ on source$$.%s = target$$.%s;", 
					column.getColumnName(), 
					column.getSequence().getCurrentDbValue(),
					column.getTable().getTableName(), 
					idColumn,
					getMapper().getMappedSubMetaObjectNameColumnName(),
					idColumn,
					column.getTable().getTableName(),
					column.getColumnName(),
					// same name for new/existing table otherwise joins won't work
					idColumn, // on source _ID
					idColumn); // on target _ID
			
			
			// add the rendered SQL
			finalSQLStatements.add(new SQLCommandImpl(updateTableSql));
			
			/* 
			 * 2. Update the Sequence's current value
			 * 
			 * Update the sequence to reflect the highest value in the added column so that future inserts have no
			 * chance of trying to add a value that already exists.
			 */ 
			
			// sub query to get the highest value
			SelectQuery maxNumberSelectQuery = new SelectQuery();
			// MAX covers the whole column, including values that existed before the fill, so the
			// sequence ends at or above every stored number.
			AggregateExpr maxColumnExpr = new AggregateExpr(AggregateFunction.MAX, new SelectorLocation(column.getColumnName()));
			maxNumberSelectQuery.addFrom(column.getTable().getTableName());
			maxNumberSelectQuery.setSelectColumns(new SelectColumns(maxColumnExpr));
			
			// create a sub query expression
			SubQuery subQuery = new SubQuery(maxNumberSelectQuery);
			
			// create update statement
			UpdateQuery updateQuery = new UpdateQuery(mc.getSequence());
			updateQuery.addTerm(mc.getSequenceCurrentValue(), subQuery);
			
			// match the sequence on its name
			WhereClause whereClause = new WhereClause();
	        // Without this filter the update would overwrite the current value of every sequence
	        // row, not just this column's.
	        whereClause.addItem(new WhereTerm(
	                WhereTerm.WhereTermOperatorType.EQUAL,
	                new SelectorLocation(mc.getSequenceName()),
	                new ValueString(column.getSequence().getName())));
	        updateQuery.setWhereClause(whereClause);

			// now render it into the 'finalSQLStatements'
			finalSQLStatements.add(new SQLCommandImpl(getDmlRenderer().render(context, updateQuery)));
		}
	}
	
	/**
	 * Copies the non-empty default values of the table's columns into the insert, and collects
	 * the autonumber columns so that {@link #render(List, Collection)} can fill them afterwards.
	 */
	@Override
	protected void copyDefaultValuesAndAddAutoNumbers(Table t,
			SelectColumns selectColumns, InsertTerms insertStatements) {
		Iterator<Column> colIterator = t.getColumns().iterator();
		while (colIterator.hasNext()) {
			Column col = colIterator.next();
			
			// Autonumber columns get no copied default; render fills them instead. The sub meta
			// object name column is skipped here. StringUtils.isEmpty treats null and "" alike, so
			// both are skipped.
			if (!col.isAutoNumber()
					&& !col.getColumnName().equals(getMapper().getMappedSubMetaObjectNameColumnName())
					&& !StringUtils.isEmpty(col.getDefaultValue())) {
				String defaultValAsString = col.getDefaultValue();
				UpdateTerm updateTerm = new UpdateTerm(new SelectorLocation(col.getColumnName()));
                // Each update term is added together with its select column, which keeps insert
                // targets and selected values aligned by position.
                insertStatements.addTerm(updateTerm);
				ValueUnknown valUnkn = ValueUnknown.getInstanceWithValue(getCastObject(
						col.getType(), defaultValAsString));
				selectColumns.addColumns(valUnkn);
			}
			else if (col.isAutoNumber()) {
				// The table name is part of the key because the same column name can occur in
				// several tables.
				columnsToAddAutoNumbersToByTableAndColumnName.put(t.getTableName() + "." + col.getColumnName(), col);
			}
		}
	}
}
