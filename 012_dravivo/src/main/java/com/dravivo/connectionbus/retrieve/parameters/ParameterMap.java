/*
 * Stores named query parameters, each wrapped in a ParameterValueInfo as a single value, a range
 * or a list. The backing HashMap is created on the first put, so before that a lookup returns null
 * and entrySet an empty set. A later put under the same name replaces the earlier value, whatever
 * its kind.
 */
package com.dravivo.connectionbus.retrieve.parameters;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap implements IParameterMap {
	
	/**
	 * Null until the first put of any kind.
	 */
	private Map<String, ParameterValueInfo> parameters;
	
	@Override
	public ParameterValueInfo getParameterValueInfo(String parameterName) {
		// Gives null both for an unknown name and when nothing was put yet.
		return this.parameters != null ? this.parameters.get(parameterName) : null;
	}

	@Override
	public void put(String parameterName, Object value) {
		if (this.parameters == null) {
			this.parameters = new HashMap<>();
		}
		this.parameters.put(parameterName, new ParameterValueInfo(value));
	}

	@Override
	public void putRange(String parameterName, Object value1, Object value2) {
		if (this.parameters == null) {
			this.parameters = new HashMap<>();
		}
		this.parameters.put(parameterName, new ParameterValueInfo(value1, value2));

	}

	@Override
	public void putCollection(String parameterName, List<Object> values) {
		if (this.parameters == null) {
			this.parameters = new HashMap<>();
		}
		this.parameters.put(parameterName, new ParameterValueInfo(values));
	}

	/**
	 * The parameters given so far, by name; empty before the first put.
	 */
	public Set<Map.Entry<String, ParameterValueInfo>> entrySet() {
		// Once the map exists, this is the HashMap's own entry view, so later puts appear in it
		// and removing an entry from it removes that parameter.
		return this.parameters != null ? this.parameters.entrySet() : Collections.emptySet();
	}
}
