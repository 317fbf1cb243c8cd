package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

/**
 * Planned changes for one column. dbColumn is the current database state and modelColumn the
 * target from the model; either may be null (see TableChangeInfo.getOrCreateColumnChangeInfo). All
 * flags start false and are set independently; nothing here checks how they combine.
 */
public class ColumnChangeInfo {

	private final Column dbColumn;
	private final Column modelColumn;

	// if true, column will be added to the database
	private boolean createColumn = false;

	// if true, column will be removed from the database
	private boolean dropColumn = false;

	// if true, the column has to be renamed
	private boolean alterColumnName = false;
	// if true, then the column length has to be altered
	private boolean alterColumnLength = false;

	/**
	 * If true, the column's data type has to be changed.
	 */
	private boolean alterColumnType = false;

	// if true, then create, alter or delete instructions for the
	// sequence generator need to be generated
	private boolean alterSequenceStartValue = false;

	/**
	 * If true, the sequence has to be renamed; temporarySequenceName holds the intermediate name
	 * for that step.
	 */
	private boolean alterSequenceName = false;

	/**
	 * If true, a sequence generator has to be created for this column.
	 */
	private boolean createSequence = false;

	/**
	 * If true, the column's sequence generator has to be removed.
	 */
	private boolean deleteSequence = false;

	// in case both the old and the new column name are used, a temporary name
	// is used as intermediary to prevent naming collisions
	private String tempName = null;

	// temporary name of the sequence used while altering it
	private String temporarySequenceName;

	//Back-reference to parent
	private final TableChangeInfo tableChangeInfo;

	/**
	 * Normally built through TableChangeInfo.getOrCreateColumnChangeInfo, which keeps one instance
	 * per pair of old and new column names.
	 */
	public ColumnChangeInfo(TableChangeInfo tableChangeInfo, Column dbColumn, Column modelColumn) {
		this.dbColumn = dbColumn;
		this.modelColumn = modelColumn;
		this.tableChangeInfo = tableChangeInfo;
	}

	public Column getDbColumn() {
		return dbColumn;
	}

	public Column getModelColumn() {
		return modelColumn;
	}

	public void setCreateColumn(boolean createColumn) {
		this.createColumn = createColumn;
	}

	public boolean shouldCreateColumn() {
		return createColumn;
	}

	public void setDropColumn(boolean dropColumn) {
		this.dropColumn = dropColumn;
	}

	public boolean shouldDropColumn() {
		return dropColumn;
	}

	public void setAlterColumnName(boolean alterColumnName) {
		this.alterColumnName = alterColumnName;
	}

	public boolean shouldAlterColumnName() {
		return alterColumnName;
	}

	public void setAlterColumnLength(boolean alterColumnLength) {
		this.alterColumnLength = alterColumnLength;
	}

	public boolean shouldAlterColumnLength() {
		return alterColumnLength;
	}
    public void setAlterColumnType(boolean alterColumnType) {
        this.alterColumnType = alterColumnType;
    }

    public boolean shouldAlterColumnType() {
        return alterColumnType;
    }

	public void setAlterSequenceStartValue(boolean alterSequenceStartValue) {
		this.alterSequenceStartValue = alterSequenceStartValue;
	}

	public boolean shouldAlterSequenceStartValue() {
		return alterSequenceStartValue;
	}

	public void setCreateSequence(boolean createSequence) {
		this.createSequence = createSequence;
	}

	public boolean shouldCreateSequence() {
		return createSequence;
	}

	public void setDeleteSequence(boolean deleteSequence) {
		this.deleteSequence = deleteSequence;
	}

	public boolean shouldDeleteSequence() {
		return deleteSequence;
	}

	public void setAlterSequenceName(boolean alterSequenceName) {
		this.alterSequenceName = alterSequenceName;
	}

	public boolean shouldAlterSequenceName() {
		return alterSequenceName;
	}

	public void setTemporarySequenceName(String temporarySequenceName) {
		this.temporarySequenceName = temporarySequenceName;
	}

	public String getTemporarySequenceName() {
		return temporarySequenceName;
	}

	public TableChangeInfo getTableChangeInfo() {
		return tableChangeInfo;
	}

	public void setTemporaryName(String tempName) {
		this.tempName = tempName;
	}

	public String getTemporaryName() {
		return tempName;
	}
}
