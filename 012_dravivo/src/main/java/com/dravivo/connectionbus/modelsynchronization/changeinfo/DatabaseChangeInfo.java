/*
 * Holds the result of comparing one database with the model: the list of per-table change records
 * plus the database name, the last sync date and two Version values. Every field is set and read
 * through plain accessors with no checks, and each stays null until its setter is called.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.connectionbus.Version;

import java.util.Date;
import java.util.List;

public class DatabaseChangeInfo {

	private List<TableChangeInfo> tableChanges;
	private String databaseName;
	private Date lastSyncDate;
	private Version version;
	private Version preAnalysisMigrationVersion;

	/**
	 * The caller's list itself is stored, so later edits to that list show up through
	 * getTableChanges.
	 */
	public void setTableChangeInfoCollection(List<TableChangeInfo> tableChanges) {
		this.tableChanges = tableChanges;
	}

	public List<TableChangeInfo> getTableChanges() {
		return tableChanges;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setLastSyncDate(Date myDate) {
		this.lastSyncDate = myDate;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public void setRuntimeVersion(Version version) {
		this.version = version;
	}

	public Version getRuntimeVersion() {
		return version;
	}

	public void setPreAnalysisMigrationVersionNumber(Version preAnalysisMigrationVersion) {
		this.preAnalysisMigrationVersion = preAnalysisMigrationVersion;
	}

	public Version getPreAnalysisMigrationVersionNumber() {
		return preAnalysisMigrationVersion;
	}
}
