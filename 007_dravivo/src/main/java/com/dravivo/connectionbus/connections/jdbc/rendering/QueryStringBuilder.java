/*
 * Builds SQL text together with an ordered list of ValueUnknown parameters and a result-set
 * position, so renderers can produce fragments and join them. prepend and append with another
 * builder copy only that builder's text. Its parameters and position are not merged.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.util.ArrayList;
import java.util.List;

public class QueryStringBuilder {
	private final List<ValueUnknown> parameterValues = new ArrayList<>();
	/**
	 * Not final because clear() replaces it with a fresh builder; clear leaves parameterValues and
	 * resultSetPosition unchanged.
	 */
	private StringBuilder stringBuilder = new StringBuilder();
	private int resultSetPosition;

	public List<ValueUnknown> getParameterValues() {
		return parameterValues;
	}

	public void addParameterValue(ValueUnknown value) {
		parameterValues.add(value);
	}

	public int getResultSetPosition() {
		return resultSetPosition;
	}

	public void setResultSetPosition(int resultSetPosition) {
		this.resultSetPosition = resultSetPosition;
	}

	public QueryStringBuilder prepend(QueryStringBuilder stringBuilder) {
		this.stringBuilder.insert(0, stringBuilder.stringBuilder);
		return this;
	}

	public QueryStringBuilder append(QueryStringBuilder stringBuilder) {
		this.stringBuilder.append(stringBuilder.stringBuilder);
		return this;
	}

	public QueryStringBuilder append(char character) {
		stringBuilder.append(character);
		return this;
	}

	public QueryStringBuilder append(long value) {
		stringBuilder.append(value);
		return this;
	}

	public QueryStringBuilder append(int value) {
		stringBuilder.append(value);
		return this;
	}

	/**
	 * A null object is skipped, so nothing is added rather than the text "null".
	 */
	public QueryStringBuilder append(Object object) {
		if (object != null) {
			stringBuilder.append(object);
		}
		return this;
	}

	public void clear() {
		stringBuilder = new StringBuilder();
	}

	@Override
	public String toString() {
		return stringBuilder.toString();
	}
}
