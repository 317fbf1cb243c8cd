/*
 * Holds one SQL statement with its positional parameters and the flags DDLCommandExecutor reads to
 * choose how to run it: isolated, on the admin connection, as the only connection, with a timeout,
 * or followed by a commit. Instances can also sit in the ISQLContainer tree through their children
 * list.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConversions;

public class SQLCommandImpl implements ISQLContainer, SQLCommand
{
	private String value;
	private String description;
	private List<Object> parameters = new ArrayList<Object>();
	private List<ISQLContainer> childs  = new ArrayList<ISQLContainer>();
	private boolean useSuperConnection;
	private boolean executeIsolated;
	private boolean mustBeTheOnlyConnection;
	private int timeOut;
	private boolean commit;

	public SQLCommandImpl(String value) {
		this.value = value;
	}

	public SQLCommandImpl(String value, String description) {
		this(value);
		this.description = description;
	}

	/**
	 * Takes the rendered text and copies each placeholder value in the order the builder returns
	 * them.
	 */
	public SQLCommandImpl(QueryStringBuilder sb) {
		this(sb.toString());
		for (ValueUnknown v : sb.getParameterValues()) 
			this.parameters.add(v.getParameterValue());
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public scala.collection.immutable.List<Object> getParameters() {
		// Builds a new immutable Scala list from the current parameters on each call, so later
		// changes to the Java list do not show in an earlier result.
		return JavaConversions.asScalaBuffer(parameters).toList();
	}

	/**
	 * Replaces the list by reference, so later addParameter calls add to the caller's list.
	 */
	public void setParameters(List<Object> params) {
		this.parameters = params;
	}

	public void addParameter(Object obj) {
		this.parameters.add(obj);
	}

	@Override
	public boolean mustBeTheOnlyConnection() {
		return this.mustBeTheOnlyConnection;
	}

	@Override
	public boolean useSuperConnection() {
		return this.useSuperConnection;
	}

	@Override
	public boolean mustExecuteIsolated() {
		return this.executeIsolated;
	}

	@Override
	public int getTimeout() {
		return this.timeOut;
	}
	
	public void setMustBeTheOnlyConnection(boolean mustBeTheOnlyConnection) {
		this.mustBeTheOnlyConnection = mustBeTheOnlyConnection;
	}

	public void setUseSuperConnection(boolean useSuperConnection) {
		this.useSuperConnection = useSuperConnection;
	}

	public void setExecuteIsolated(boolean executeIsolated) {
		this.executeIsolated = executeIsolated;
	}

	/**
	 * In milliseconds. Zero, the default, makes the executor run an isolated command on the
	 * current thread with no timer.
	 */
	public void setTimeout(int timeOutInMilliSeconds) {
		this.timeOut = timeOutInMilliSeconds;
	}

	@Override
	public boolean mustCommit() {
		return commit;
	}
	
	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	@Override
	public Object getExceptionInfoText() {
		// Always null here, so the executor's error text for these commands holds only the
		// statement.
		return null;
	}

	@Override
	public void addChild(ISQLContainer child) {
		this.childs.add(child);
	}

	public List<ISQLContainer> getChilds() {
		return childs;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
