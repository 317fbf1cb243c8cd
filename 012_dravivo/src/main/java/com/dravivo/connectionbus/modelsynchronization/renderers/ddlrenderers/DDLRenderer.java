package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbDDLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySQLDDLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleDDLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSQLDDLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SQLServerDDLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.helpers.Executor;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.helpers.PrimaryKeyExecutor;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders Syntax of a specific DDL dialect.
 */
public abstract  class DDLRenderer  {
	
	/**
	 * Identifier quotes default to the standard SQL double quote. Every component renderer reads
	 * them through the getters, so a dialect can change both before rendering starts.
	 */
	protected  String identifierClosingQuote = "\"";
	protected  String identifierOpeningQuote = "\"";
	
	private CreateTableRenderer createTableRenderer;
	private DropTableRenderer dropTableRenderer;
	private AlterTableNameRenderer alterTableNameRenderer;
	private AddColumnRenderer addColumnRenderer;
	private AddAndFillColumnRenderer addAndFillColumnRenderer;
	private DropColumnRenderer dropColumnRenderer;
	private ColumnDefinitionRenderer columnDefinitionRenderer;
	private AlterColumnNameRenderer alterColumnNameRenderer;
	private AlterColumnTypeRenderer alterColumnTypeRenderer;
	private AlterColumnRequiredConstraintRenderer alterColumnRequiredConstraintRenderer;
	private CreateIndexRenderer createIndexRenderer;
	private DropIndexRenderer dropIndexRenderer;
	private PrimaryKeyConstraintRenderer primaryKeyConstraintRenderer;
	private AddPrimaryKeyConstraintRenderer addPrimaryKeyConstraintRenderer;
	private DropPrimaryKeyConstraintRenderer dropPrimaryKeyConstraintRenderer;
	private DropDatabaseGeneratedKeyBehaviorRenderer dropDatabaseGeneratedKeyBehaviorRenderer;
	private CreateSequenceRenderer createSequenceRenderer;
	private AlterSequenceRenderer alterSequenceRenderer;
	private AlterSequenceNameRenderer alterSequenceNameRenderer;
	private DropSequenceRenderer dropSequenceRenderer;
	private ColumnTypeChangeRenderer columnTypeChangeRenderer;
	private InheritanceRenderer inheritanceRenderer;

	private Mapper mapper;
	protected JDBCDataStore dataStore;

	/**
	 * @param dataStore
	 * @return SQL dialect specific renderer for the database
	 */
	static public DDLRenderer getInstance(final JDBCDataStore dataStore)
	{
		DDLRenderer renderer;
		switch (dataStore.getDBMSType())
		{
		case HSQLDB : 
			renderer = new HsqldbDDLRenderer(dataStore);
			break;
		case MYSQL :
			renderer = new MySQLDDLRenderer(dataStore);
			break;
		case ORACLE : 
			renderer = new OracleDDLRenderer(dataStore);
			break;
		case POSTGRESQL : 
			renderer = new PostgreSQLDDLRenderer(dataStore);
			break;
		case SQLSERVER :
			renderer = new SQLServerDDLRenderer(dataStore);
			break;
		default :
			throw new ConnectionBusRuntimeException("Database " + dataStore.getDBMSType() + " not supported");
		}
		// initialize runs here rather than in the constructor. This lets dialect subclass
		// constructors call the protected setters first, and initialize then only fills the fields
		// that are still null.
		renderer.initialize();
		return renderer;
	}

	protected DDLRenderer(JDBCDataStore dataStore)
	{
		this.dataStore = dataStore;
	}
	
	/**
	 * Fills every renderer that is still null with its generic default. Some renderers have no
	 * default: table rename, column rename, column type, required constraint and database
	 * generated key behavior, plus sequence rename when sequences are supported. If a dialect has
	 * not set one of these, this method throws. Must run before any render method, which would
	 * otherwise dereference a null field.
	 */
	protected void initialize() {
		
		if(createTableRenderer == null) {
			createTableRenderer = new CreateTableRenderer(this);
		}
		
		if (dropTableRenderer == null) {
			dropTableRenderer = new DropTableRenderer(this);
		}

		if (alterTableNameRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default table name renderer, please set one.");
		}

		if (addColumnRenderer == null) {
			addColumnRenderer = new AddColumnRenderer(this);
		}

		if (addAndFillColumnRenderer == null) {
			addAndFillColumnRenderer = new AddAndFillColumnRenderer(this);
		}

		if (dropColumnRenderer == null) {
			dropColumnRenderer = new DropColumnRenderer(this);
		}
		
		if (columnDefinitionRenderer == null) {
			columnDefinitionRenderer = new ColumnDefinitionRenderer(this);
		}

		if (alterColumnNameRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default alter column name renderer, please set one.");
		}

		if (alterColumnTypeRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default alter column type renderer, please set one.");
		}

		if (alterColumnRequiredConstraintRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default alter column required constraint renderer, please set one.");
		}
		
		if(createIndexRenderer == null) {
			createIndexRenderer = new CreateIndexRenderer(this);
		}
		
		if (dropIndexRenderer == null) {
			dropIndexRenderer = new DropIndexRenderer(this);
		}
		
		if (primaryKeyConstraintRenderer == null) {
			primaryKeyConstraintRenderer = new PrimaryKeyConstraintRenderer(this);
		}
		
		if (addPrimaryKeyConstraintRenderer == null) {
			addPrimaryKeyConstraintRenderer = new AddPrimaryKeyConstraintRenderer(this);
		}

		if (dropPrimaryKeyConstraintRenderer == null) {
			dropPrimaryKeyConstraintRenderer = new DropPrimaryKeyConstraintRenderer(this);
		}

		if (dropDatabaseGeneratedKeyBehaviorRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default drop database generated key behavior renderer, please set one.");
		}
		
		// When supportsSequences() is false, the four sequence renderers stay null. Nothing is
		// thrown for them, and the sequence render methods check the flag again before use.
		if (supportsSequences() && createSequenceRenderer == null) {
			createSequenceRenderer = new CreateSequenceRenderer(this);
		}
		
		if (supportsSequences() && alterSequenceRenderer == null) {
			alterSequenceRenderer = new AlterSequenceRenderer(this);
		}
		
		if (supportsSequences() && alterSequenceNameRenderer == null) {
			throw new ConnectionBusRuntimeException("There is no default alter sequence name renderer, please set one.");
		}
		
		if (supportsSequences() && dropSequenceRenderer == null) {
			dropSequenceRenderer = new DropSequenceRenderer(this);
		}
		
		if(columnTypeChangeRenderer == null) {
			columnTypeChangeRenderer = new ColumnTypeChangeRenderer(this);
		}
		
		// Created after the other defaults because it receives this renderer. The mapper is read
		// last, from the data store.
		if (inheritanceRenderer == null) {
			inheritanceRenderer = new InheritanceRenderer(dataStore, this);
		}
		
		// getDefaultValueAsJavaObject depends on this assignment, so the mapper is null until
		// initialize has run.
		mapper = dataStore.getMapper();
	}
	
	/**
	 * Make room for specific DB handling of the custom sql commands
	 * @param customSQLCommandList
	 */
	public void renderCustomSQLCommands(final List<SQLCommand> customSQLCommandList) {
	}
	
	/**
	 * @return the component of the datastore
	 */
	public LocalComponent getComponent()
	{
		return dataStore.getComponent();
	}

	protected void setCreateTableRenderer(CreateTableRenderer createTableRenderer) {
		this.createTableRenderer = createTableRenderer;
	}

	protected void setDropTableRenderer(DropTableRenderer dropTableRenderer) {
		this.dropTableRenderer = dropTableRenderer;
	}

	protected void setAlterTableNameRenderer(AlterTableNameRenderer alterTableNameRenderer) {
		this.alterTableNameRenderer = alterTableNameRenderer;
	}

	protected void setAddColumnRenderer(AddColumnRenderer addColumnRenderer) {
		this.addColumnRenderer = addColumnRenderer;
	}
	
	protected void setAddAndFillColumnRenderer(AddAndFillColumnRenderer addAndFillColumnRenderer) {
		this.addAndFillColumnRenderer = addAndFillColumnRenderer;
	}

	protected void setDropColumnRenderer(DropColumnRenderer dropColumnRenderer) {
		this.dropColumnRenderer = dropColumnRenderer;
	}
	
	protected void setColumnDefinitionRenderer(ColumnDefinitionRenderer columnDefinitionRenderer) {
		this.columnDefinitionRenderer = columnDefinitionRenderer;
	}

	protected void setAlterColumnNameRenderer(AlterColumnNameRenderer alterColumnNameRenderer) {
		this.alterColumnNameRenderer = alterColumnNameRenderer;
	}

	protected void setAlterColumnTypeRenderer(AlterColumnTypeRenderer alterColumnTypeRenderer) {
		this.alterColumnTypeRenderer = alterColumnTypeRenderer;
	}

	protected void setAlterColumnRequiredConstraintRenderer(AlterColumnRequiredConstraintRenderer alterColumnRequiredConstraintRenderer) {
		this.alterColumnRequiredConstraintRenderer = alterColumnRequiredConstraintRenderer;
	}

	protected void setCreateIndexRenderer(CreateIndexRenderer createIndexRenderer) {
		this.createIndexRenderer = createIndexRenderer;
	}

	protected void setDropIndexRenderer(DropIndexRenderer dropIndexRenderer) {
		this.dropIndexRenderer = dropIndexRenderer;
	}

	protected void setPrimaryKeyConstraintRenderer(PrimaryKeyConstraintRenderer primaryKeyConstraintRenderer) {
		this.primaryKeyConstraintRenderer = primaryKeyConstraintRenderer;
	}

	protected void setAddPrimaryKeyConstraintRenderer(AddPrimaryKeyConstraintRenderer addPrimaryKeyConstraintRenderer) {
		this.addPrimaryKeyConstraintRenderer = addPrimaryKeyConstraintRenderer;
	}

	protected void setDropPrimaryKeyConstraintRenderer(DropPrimaryKeyConstraintRenderer dropPrimaryKeyConstraintRenderer) {
		this.dropPrimaryKeyConstraintRenderer = dropPrimaryKeyConstraintRenderer;
	}

	protected void setDropDatabaseGeneratedKeyBehaviorRenderer(DropDatabaseGeneratedKeyBehaviorRenderer dropDatabaseGeneratedKeyBehaviorRenderer) {
		this.dropDatabaseGeneratedKeyBehaviorRenderer = dropDatabaseGeneratedKeyBehaviorRenderer;
	}

	protected void setCreateSequenceRenderer(CreateSequenceRenderer createSequenceRenderer) {
		this.createSequenceRenderer = createSequenceRenderer;
	}
	
	protected void setAlterSequenceRenderer(AlterSequenceRenderer alterSequenceRenderer) {
		this.alterSequenceRenderer = alterSequenceRenderer;
	}
	
	protected void setAlterSequenceNameRenderer(AlterSequenceNameRenderer alterSequenceNameRenderer) {
		this.alterSequenceNameRenderer = alterSequenceNameRenderer;
	}
	
	protected void setDropSequenceRenderer(DropSequenceRenderer dropSequenceRenderer) {
		this.dropSequenceRenderer = dropSequenceRenderer;
	}
	
	protected void setColumnTypeChangeRenderer(ColumnTypeChangeRenderer columnTypeChangeRenderer) {
		this.columnTypeChangeRenderer = columnTypeChangeRenderer;
	}
	
	protected void setInheritanceRenderer(InheritanceRenderer inheritanceRenderer) {
		this.inheritanceRenderer = inheritanceRenderer;
	}

	public InheritanceRenderer getInheritanceRenderer() {
		return inheritanceRenderer;
	}
	
	public  String getIdentifierClosingQuote() {
		return identifierClosingQuote;
	}

	public void setIdentifierClosingQuote(String identifierClosingQuote) {
		this.identifierClosingQuote = identifierClosingQuote;
	}

	public String getIdentifierOpeningQuote() {
		return identifierOpeningQuote;
	}

	public void setIdentifierOpeningQuote(String identifierOpeningQuote) {
		this.identifierOpeningQuote = identifierOpeningQuote;
	}

	/**
	 * The public render methods are final pass-throughs. To change a dialect's behavior, set a
	 * different component renderer instead of overriding these.
	 */
	public final void renderCreateTable(final List<SQLCommand> sqlCommandList, final Table table)
	{
		createTableRenderer.render(sqlCommandList, table);
	}

	public final  void renderDropTable(final List<SQLCommand> sqlCommandList, final Table table)
	{
		dropTableRenderer.render(sqlCommandList, table);
	}

	public final void renderAddColumn(final List<SQLCommand> sqlCommandList, final Column column)
	{
		addColumnRenderer.render(sqlCommandList, column);
	}
	
	public final  void renderAddAndFillColumn(final List<SQLCommand> sqlCommandList, final Column column) {
		addAndFillColumnRenderer.render(sqlCommandList, column);
	}

	public final void renderDropColumn(final List<SQLCommand> sqlCommandList, final Column column)
	{
		dropColumnRenderer.render(sqlCommandList, column);
	}

	public final void renderColumnDefinition(final StringBuilder sqlCommand, final Column column)
	{
		columnDefinitionRenderer.render(sqlCommand, column);
	}
	
	/**
	 * Renders the SQL command to add a primary key constraint to the specified
	 * table.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param table
	 *            the table to define the primary key on
	 */
	public final void renderAddPrimaryKeyConstraint(final List<SQLCommand> sqlCommandList, final Table table)
	{
		addPrimaryKeyConstraintRenderer.render(sqlCommandList, table);
	}

	/**
	 * Renders the SQL command to drop the primary key constraint from
	 * the table.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param table
	 *            the table to drop the primary key from
	 */
	public final void renderDropPrimaryKeyConstraint(final List<SQLCommand> sqlCommandList, 
		final Table table)
	{
		dropPrimaryKeyConstraintRenderer.render(sqlCommandList, table);
	}

	/**
	 * Renders the SQL command to fragment to define the primary key constraint
	 * when creating the table.
	 * 
	 * @param sqlCommand
	 *            the current SQL command to concatenate with
	 * @param table
	 *            The table to create
	 */
	public final void renderPrimaryKeyConstraint(final StringBuilder sqlCommand, final Table table)
	{
		primaryKeyConstraintRenderer.render(sqlCommand, table);
	}

	public final  void renderCreateIndex(final List<SQLCommand> sqlCommandList, final Index index)
	{
		createIndexRenderer.render(sqlCommandList, index);
	}

	public final  void renderDropIndex(final List<SQLCommand> sqlCommandList, final Index index)
	{
		dropIndexRenderer.render(sqlCommandList, index);
	}
	
	public final void renderAlterTableName(final List<SQLCommand> sqlCommandList, final Table table, final String oldTableName)
	{
		alterTableNameRenderer.render(sqlCommandList, table, oldTableName);
	}
	
	public final void renderAlterColumnName(final List<SQLCommand> sqlCommandList, final Column column, final String oldColName)
	{
		alterColumnNameRenderer.render(sqlCommandList, column, oldColName);
	}

	public final void renderAlterColumnType(final List<SQLCommand> sqlCommandList, final Column newColumn, final Column oldColumn)
	{
		alterColumnTypeRenderer.render(sqlCommandList, newColumn, oldColumn);
	}

	public final void renderAlterColumnRequiredConstraint(final List<SQLCommand> sqlCommandList, final Column column)
	{
		alterColumnRequiredConstraintRenderer.render(sqlCommandList, column);
	}
	
	/**
	 * Renders the SQL statements necessary to drop any
	 * database generated key behavior for the specified column.
	 * Each DBMS specific implementation has to provide its own renderer for this.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL command that will be executed
	 * @param column
	 *            the column to which the database generated key
	 *             behavior might apply
	 */
	public void renderDropDatabaseGeneratedKeyBehavior(final List<SQLCommand> sqlCommandList, 
			final Column column) {
		dropDatabaseGeneratedKeyBehaviorRenderer.render(sqlCommandList, column);
	}
	
	/**
	 * Renders the SQL statement to create the specified sequence.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param sequence
	 *            the sequence to create
	 */
	public void renderCreateSequence(final List<SQLCommand> sqlCommandList, 
			final Sequence sequence) {
		// This check is needed because the sequence renderers are never created when sequences are
		// unsupported. Without it the call would fail on a null field; with it the call adds no
		// commands.
		if (supportsSequences()) {
			createSequenceRenderer.render(sqlCommandList, sequence);
		}
	}
	
	/**
	 * Renders the SQL statement to alter the specified sequence.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param sequence
	 *            the sequence to alter
	 */
	public void renderAlterSequence(final List<SQLCommand> sqlCommandList, final Sequence sequence) {
		if (supportsSequences()) {
			alterSequenceRenderer.render(sqlCommandList, sequence);
		}
	}
	
	/**
	 * Renders the SQL statement to alter the specified sequence into the new name.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param sequence
	 *            the sequence whose name needs to be changed
	 * @param oldSequenceName
	 */
	public void renderAlterSequenceName(final List<SQLCommand> sqlCommandList, 
		final Sequence sequence, final String oldSequenceName){
		if (supportsSequences()) {
			alterSequenceNameRenderer.render(sqlCommandList, sequence, oldSequenceName);
		}
	}
	
	/**
	 * Renders the SQL statement to drop the specified sequence.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param sequence
	 *            the sequence to drop
	 */
	public void renderDropSequence(final List<SQLCommand> sqlCommandList, final Sequence sequence)
	{
		if (supportsSequences()) {
			dropSequenceRenderer.render(sqlCommandList, sequence);
		}
	}

	/**
	 * Renders the SQL statements for the type change of a column.
	 * 
	 * @param sqlCommandList
	 *            the list of SQL commands that will be executed
	 * @param newColumn
	 *            the new column
	 * @param oldColumn
	 *            the old column
	 */
	public void renderColumnTypeChange(final List<SQLCommand> sqlCommandList, final Column newColumn, final Column oldColumn) {
		columnTypeChangeRenderer.render(sqlCommandList, newColumn, oldColumn);
	}


	/**
	 * Surrounds the text with the given symbols.
	 */
	public String surround(final String surroundedText, final String opening, final String closing) {
		return opening + surroundedText + closing;
	}

	/**
	 * Override in DBMS specific implementation if it doesn't support sequences.
	 */
	public boolean supportsSequences() {
		return true;
	}
	
	public Mapper getMapper() {
		return mapper;
	}

	
	public IOQLRenderer getOQLRenderer() {
		return dataStore.getQueryRenderer();
	}

	/**
	 * @return A database connection
	 * BEWARE: do not forget to close it!
	 * @throws SQLException 
	 */
	public Connection getConnection() throws SQLException {
		return dataStore.getConnection();
	}

	/**
	 * Returns the first column of the first row, or null when the query yields no rows. The cast
	 * is unchecked, so a type mismatch only shows up as a ClassCastException where the caller uses
	 * the result. A fresh connection is opened per call and closed in finally.
	 */
	public <T> T executeQuery(String query) {
		
		T result = null;
		Connection connection = null;
		try {
			connection = dataStore.getConnection();
			try (Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(query.toString())) {
				if (resultSet.next()) {
					// The first row only. Any further rows are ignored.
					result = (T) resultSet.getObject(1);
				}
			}
		} catch (SQLException e) {
			// The query text goes into the exception message.
			throw new ConnectionBusRuntimeException("Failed to execute query: " + query, e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					// The connection wasn't closed, however there is nothing one can do at this point.
				}
			}
		}

		return result;
	}

	/**
	 * Gives the executor the connection's metadata. The connection is closed in finally as soon as
	 * execute returns, so the executor must not return objects that still need the connection,
	 * such as an open ResultSet.
	 */
	public <T> T execute(Executor<T> executor) {
		Connection connection = null;
		try {
			connection = dataStore.getConnection();
			return executor.execute(connection.getMetaData(), dataStore);
		} catch (SQLException e) {
			// Any SQLException here becomes a ConnectionBusRuntimeException, and the original
			// exception is not attached as its cause.
			throw new ConnectionBusRuntimeException("Failed to get connection for schema information.");
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					// The connection wasn't closed, however there is nothing one can do at this point.
				}
			}
		}
	}


	/**
	 * The executor's result is cast to String.
	 */
	public String getPrimaryKey(Table table) {
		return (String) execute(new PrimaryKeyExecutor(table));
	}
	
	/**
	 * Converts a column's textual default into the Java type matching its JDBC type. Returns null
	 * for a null or empty default, for unlisted types, and for timestamps containing "[%" tokens.
	 * Malformed numbers throw NumberFormatException, which is not caught here.
	 */
	public Object getDefaultValueAsJavaObject(Column column){
		Object result = null;
		String defaultValue = column.getDefaultValue();
		if (StringUtils.isNotEmpty(column.getDefaultValue())){
			// Compared by exact, case-sensitive string equality with the mapper's column name.
			if (mapper.getMappedSubMetaObjectNameColumnName().equals(column.getColumnName())){
				// mappedSubMetaObjectName column is not converted to a Java Object
				result = defaultValue;
			} else {
				switch(column.getType())
				{
				case Types.BOOLEAN :
					// Any text other than "true", ignoring case, yields false. For example, "1"
					// gives false.
					result = Boolean.parseBoolean(defaultValue);
					break;
				case Types.BIGINT :
					result = Long.parseLong(defaultValue);
					break;
				case Types.DECIMAL :
					result = new BigDecimal(defaultValue);
					break;
				case Types.DOUBLE :
					result = Double.parseDouble(defaultValue);
					break;
				case Types.INTEGER :
					result = Integer.parseInt(defaultValue);
					break;
				case Types.TIMESTAMP :
					// Do not set default values for data types that contain a tokens, which need to be rendered dynamically, for example:
					//	SELECT 	* 
					//	FROM 	sometable
					//	WHERE	bla = '[%CurrentDateTime%]'
					if (!defaultValue.contains("[%")) {
						DateFormat dateFormat;
						// The format is chosen by length alone. "yyyy-MM-dd HH:mm:ss" has 19
						// characters, "yyyy-MM-dd HH:mm" has 16 and "yyyy-MM-dd" has 10. Any other
						// length falls back to SimpleDateFormat's locale-dependent default
						// pattern.
						if (defaultValue.length() == 19){
							dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						} else if (defaultValue.length() == 16) { 
							dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						} else if (defaultValue.length() == 10) { 
							dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						} else {
							dateFormat = new SimpleDateFormat();
						}
						try {
							// Parsing in UTC keeps the stored instant independent of the server's
							// time zone. A 10-character value therefore becomes midnight UTC of
							// that day.
							dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
							// SimpleDateFormat is lenient by default, so an out-of-range field
							// such as month 13 rolls over instead of failing.
							Date parsedDate = dateFormat.parse(defaultValue);
							result = new Timestamp(parsedDate.getTime());
						} catch (ParseException e) {
							// The message names the value and table.column so the offending model
							// attribute can be found. This assumes the column has a table.
							throw new ConnectionBusRuntimeException("Failed to parse date default value '" + defaultValue + "' for attribute " + column.getTable().getTableName() + "." + column.getColumnName(), e);
						}
					}
					break;
				case Types.NVARCHAR :
					result = defaultValue;
					break;
				default :
					break;
				}
			}
		}
		return result;
	}
	
	protected JDBCDataStoreConfiguration getConfiguration() {
		return this.dataStore.getConfiguration();
	}
	
}
