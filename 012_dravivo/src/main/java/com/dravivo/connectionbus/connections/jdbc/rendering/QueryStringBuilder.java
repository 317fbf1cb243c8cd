package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.StrBuilder;

/**
 * Helper class used to build Query String While rendering SQL statements. The
 * QueryStringBuilder keeps track of the resulting SQL statement in a
 * StringBuilder. It also contains the used Parameter values that need to be
 * replaced in the string. Lastly, it contains the resultFieldPosition that
 * indicates which field in the resultset that needs to be fetched for sub
 * SELECT queries.
 */
public class QueryStringBuilder extends StrBuilder {

	/**
	 * Values are kept in the order they were added. The getter returns this live list, so anything
	 * added to it changes this builder.
	 */
	private List<ValueUnknown> parameterValues = new ArrayList<ValueUnknown>();
	/**
	 * Stays 0 until setResultSetPosition is called.
	 */
	private int resultSetPosition;

	public List<ValueUnknown> getParameterValues() {
		return parameterValues;
	}

	public void addParameterValue(ValueUnknown parameterValue) {
		parameterValues.add(parameterValue);
	}

	public int getResultSetPosition() {
		return resultSetPosition;
	}

	public void setResultSetPosition(int resultSetPosition) {
		this.resultSetPosition = resultSetPosition;
	}

}
