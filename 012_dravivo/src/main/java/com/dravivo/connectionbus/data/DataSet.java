/*
 * Holds an ordered list of DataTable results and a keep-connection flag. Tables are appended by
 * addTable or addAllTables and read back through the live list from getTables. merge folds every
 * later table into the first one. Equality and hash code depend only on the table list, not on the
 * flag.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

public class DataSet implements IDataSet {

	private ArrayList<DataTable> tables = new ArrayList<DataTable>();
	private boolean keepConnection;

	public void addTable(DataTable... dataTableList) {
		for (DataTable dataTable : dataTableList) {
			this.tables.add(dataTable);
		}
	}

	@SuppressWarnings("unchecked")
	public DataSet addAllTables(Collection<? extends IDataTable> dataTables) {
		// The cast checks nothing at runtime, so every element must already be a DataTable; any
		// other IDataTable fails only later, when it is read as a DataTable.
		this.tables.addAll((Collection<? extends DataTable>) dataTables);
		return this;
	}

	@Override
	public List<DataTable> getTables() {
		// The internal list itself is returned, so changes made by a caller change this set.
		return tables;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		for (DataTable table : tables) {
			sb.append("Table:");
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append(table.toString());
			sb.append(SystemUtils.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataSet other = (DataSet) obj;
		if (tables == null) {
			if (other.tables != null)
				return false;
		} else if (!tables.equals(other.tables))
			return false;
		return true;
	}

	/**
	 * @return the keepConnection
	 */
	public boolean mustKeepConnection() {
		return keepConnection;
	}

	/**
	 * @param keepConnection the keepConnection to set
	 */
	public void setKeepConnection(boolean keepConnection) {
		this.keepConnection = keepConnection;
	}

	/**
	 * Calls addRows on the first table once for each later table, in list order. For example, [A,
	 * B, C] becomes [A] after A.addRows(B) and A.addRows(C). With zero or one table, nothing
	 * changes.
	 */
	public DataSet merge() {
		if (tables.size() > 1) {
			Iterator<DataTable> dsIterator = tables.iterator();
			DataTable firstDataTable = dsIterator.next();
			while (dsIterator.hasNext()) {
				DataTable dataTable = dsIterator.next();
				firstDataTable.addRows(dataTable);
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// list is being walked.
				dsIterator.remove();
			}
		}

		return this;
	}
}
