/*
 * Turns a change of column type into SQL commands added to the caller's list. Based on the old and
 * new JDBC type, it either alters the column in place, truncates strings and then alters, or
 * rebuilds the column through a temporary column with a random name. render picks the path.
 * convertToDifferentColumnType and shortenDbColumnStrings build UPDATE statements as query objects
 * and render them through the DDLRenderer's query renderer. Afterwards render writes the new type,
 * and in one branch the new length, back into oldColumn so the model matches the database.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueFloat;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ColumnTypeChangeRenderer extends ComponentRenderer
{
	public ColumnTypeChangeRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	/**
	 * For BIGINT, INTEGER and DOUBLE, a target type not listed in the inner switch adds no
	 * statement, yet the new type is still copied into oldColumn; an old type outside the six
	 * cases throws.
	 */
	public void render(List<SQLCommand> sql, Column oldColumn, Column newColumn)
	{
		switch(oldColumn.getType())
		{
		case Types.NVARCHAR: 
			if(newColumn.getType() == Types.NVARCHAR) {
				// With both lengths nonzero the column is altered in place, truncating values
				// first when the length shrinks (for example from 100 to 40) so every value
				// already fits.
				if(newColumn.getLength() != 0 && oldColumn.getLength() != 0) {
					if(newColumn.getLength() < oldColumn.getLength()) {
						shortenDbColumnStrings(sql, renderer, oldColumn, newColumn.getLength());
					}
					renderer.renderAlterColumnType(sql, newColumn, oldColumn);
					oldColumn.setLength(newColumn.getLength());
				}
				else {
					// When either length is zero the column is rebuilt with a string cast,
					// truncating first only if the new length is positive.
					if(newColumn.getLength() > 0) {
						shortenDbColumnStrings(sql, renderer, oldColumn, newColumn.getLength());
					}
					convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.STRING);
				}
			}
			else {
				throw new ConnectionBusRuntimeException("Cannot change column type " + oldColumn.getType() + " to " + "NVARCHAR.");
			}
			break;
		case Types.BIGINT: 			
			switch(newColumn.getType()) {
			case Types.NVARCHAR: 
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.STRING); 
				break;
			case Types.DECIMAL: 
				renderer.renderAlterColumnType(sql, newColumn, oldColumn);
				break;
			case Types.DOUBLE:
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.FLOAT);
				break;
			default: break;
			} break;
		case Types.DECIMAL: 
			// Only a DECIMAL target with fewer integer digits is rebuilt, so its CASE can replace
			// out-of-range values; DECIMAL(10,2) to DECIMAL(8,2) goes from 8 to 6 integer digits.
			if(newColumn.getType() == Types.DECIMAL && getIntegerLength(newColumn) < getIntegerLength(oldColumn))
				convertToDifferentColumnType(sql, newColumn, oldColumn);
			else
				renderer.renderAlterColumnType(sql, newColumn, oldColumn); 
			break;
		case Types.INTEGER: 
			switch(newColumn.getType()) {
			case Types.NVARCHAR:
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.STRING);
				break;
			case Types.BIGINT: 
				// fall through
			case Types.DECIMAL: 
				renderer.renderAlterColumnType(sql, newColumn, oldColumn);
				break;
			case Types.DOUBLE:
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.FLOAT);
				break;
			default:
				break;
			} break;
		case Types.DOUBLE: 
			switch(newColumn.getType()) {
			case Types.NVARCHAR:
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.STRING);
				break;
			case Types.BIGINT:
				convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.LONG);
				break;
			case Types.DECIMAL: 
				convertToDifferentColumnType(sql, newColumn, oldColumn);
				break;
			default:
				break;
			} break;
		case Types.BOOLEAN: 
			// A BOOLEAN column always gets a string cast, whatever the new type is.
			convertToDifferentColumnType(sql, newColumn, oldColumn, DataType.STRING);
			break;
		default:
			throw new ConnectionBusRuntimeException("Invalid column type: " + oldColumn.getType());
		}
		oldColumn.setType(newColumn.getType());
	}

	/**
	 * Digits before the decimal point, so DECIMAL(8,2) gives 6.
	 */
	private int getIntegerLength(Column column)
	{
		return column.getPrecision() - column.getScale();
	}

	private void convertToDifferentColumnType(List<SQLCommand> sql, Column newColumn, Column oldColumn) {
		convertToDifferentColumnType(sql, newColumn, oldColumn, null);
	}
	/**
	 * Multiple steps: rename column to temp column
	 *              :  add new column
	 * 				:  put value of former in new column
	 *  		    :  drop former column
	 * @param newType - if valid non-null datatype then use it in a cast. Else uses default cast
	 */
	private void convertToDifferentColumnType(List<SQLCommand> sql, Column newColumn, Column oldColumn, DataType newType)
	{
				
		String tempName = renderer.getMapper().getDatabaseName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
		// Renaming first frees the original name, which the added clone keeps while taking the new
		// type, length, precision and scale; the copy then reads from tempName.
		renderer.renderAlterColumnName(sql, oldColumn, tempName);

		Column alternativeDbColumn = oldColumn.clone().
			setType(newColumn.getType()).
			setLength(newColumn.getLength()).
			setPrecision(newColumn.getPrecision()).
			setScale(newColumn.getScale());

		renderer.renderAddColumn(sql, alternativeDbColumn);

		// This plain reference is wrapped in turn by the DECIMAL CASE and then the cast, so any
		// cast applies to the CASE result.
		SelectColumn valueToSet = new SelectorLocation(tempName);

		// Values that don't fit the integer part of the new decimal are replaced by the default value
		if(newColumn.getType() == Types.DECIMAL) {
			// Old values are kept only when they lie strictly between minus this threshold and it. For example,
			// DECIMAL(8,2) gives 10^6 = 1,000,000.
			final double threshold = Math.pow(10, newColumn.getPrecision() - newColumn.getScale());
			
			WhereTerm whenClause = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, new ValueFloat(threshold), valueToSet);
			WhereTerm belowLowerLimitClause = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL, new ValueFloat(-threshold), valueToSet);
			BigDecimal classicDecimal = (BigDecimal)renderer.getDefaultValueAsJavaObject(newColumn);
			
			Value classicValue = (classicDecimal != null) ? new ValueDecimal(classicDecimal) : ValueNull.getInstance();
			// The lower limit is tested first. Values at or below -threshold, at or above
			// threshold, or NULL get the default, which is SQL NULL when the column has none;
			// DECIMAL(8,2) keeps 999999 but replaces 1000000.
			valueToSet = new CaseExpr().addWhen(belowLowerLimitClause, classicValue).addWhen(whenClause, valueToSet).setElseExpr(classicValue);
		}
		if(newType != null) {
			ExtendedFunction cast  = new ExtendedFunction(ExtendedFunction.FunctionType.CAST).addItem(valueToSet).addItem(newType);

			// The string cast length comes from a positive new length, else from a positive old
			// NVARCHAR length, else none is given; BIGINT to NVARCHAR(50) casts with 50.
			if(newType == DataType.STRING) {
				if(newColumn.getLength() > 0) {
					cast.addItem(newColumn.getLength());
				}
				else if (oldColumn.getType() == Types.NVARCHAR && oldColumn.getLength() > 0) {
					cast.addItem(oldColumn.getLength());
				}
			}
			valueToSet = cast;
		}
		
		// There is no WHERE term, so every row is copied.
		UpdateQuery insertValues = new UpdateQuery(oldColumn.getTable().getTableName())
									.addTerm(alternativeDbColumn.getColumnName(), valueToSet);
		
		QueryStringBuilder queryString = renderer.getOQLRenderer().render(component.core().createSystemContext(), insertValues);
		sql.add(new SQLCommandImpl(queryString));

		// The temporary column is dropped only after the UPDATE that reads from it.
		renderer.renderDropColumn(sql, oldColumn.clone().setColumnName(tempName));
	}
			
	
	/**
	 * Cuts every stored value to at most length characters; with 10, a 16-character string keeps
	 * its first 10.
	 */
	private void shortenDbColumnStrings(List<SQLCommand> sql, DDLRenderer renderer, Column fromColumn, int length) {
		// QUERY: UPDATE table SET column = LEFT(column, length)
		UpdateQuery updateStatement = new UpdateQuery(new FromLocation(fromColumn.getTable().getTableName()));

		ExtendedFunction leftFunc = new ExtendedFunction(ExtendedFunction.FunctionType.LEFT);
		leftFunc.addItem(new SelectorLocation(fromColumn.getColumnName()));
		leftFunc.addItem(new ValueInt(length));

		updateStatement.addUpdateTerm(new UpdateTerm(new SelectorLocation(fromColumn.getColumnName()), leftFunc));
		QueryStringBuilder queryString = renderer.getOQLRenderer().render(component.core().createSystemContext(), updateStatement);

		sql.add(new SQLCommandImpl(queryString));
	}

}
