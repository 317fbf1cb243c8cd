/*
 * Configures the generic DDL renderer for HSQLDB by replacing its sub-renderers after the base
 * constructor has run. Column and table renames use format templates filled with quoted
 * identifiers. Required constraints, column types, sequence creation and renaming, and dropping
 * generated-key behavior go to HSQLDB-specific renderers, each of which receives this renderer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ddlrenderers.HsqldbAlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ddlrenderers.HsqldbAlterColumnTypeRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ddlrenderers.HsqldbAlterSequenceNameRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ddlrenderers.HsqldbCreateSequenceRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ddlrenderers.HsqldbDropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterColumnNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterTableNameRenderer;

public class HsqldbDDLRenderer extends DDLRenderer {

	public HsqldbDDLRenderer(JDBCDataStore store) {
		super(store);
        // The three %s slots take the table name, the old column name and the new column name. The
        // quote fields are inherited and are read here after super(store) has run.
        this.setAlterColumnNameRenderer(new TemplateAlterColumnNameRenderer
				(this, "ALTER TABLE %s ALTER COLUMN %s RENAME TO %s", identifierOpeningQuote, identifierClosingQuote));
		this.setAlterColumnRequiredConstraintRenderer(new HsqldbAlterColumnRequiredConstraintRenderer(this));
		this.setAlterColumnTypeRenderer(new HsqldbAlterColumnTypeRenderer(this));
        // The two slots take the current table name and the new table name.
        this.setAlterTableNameRenderer(new TemplateAlterTableNameRenderer
				(this, "ALTER TABLE %s RENAME TO %s", identifierOpeningQuote, identifierClosingQuote));
		this.setCreateSequenceRenderer(new HsqldbCreateSequenceRenderer(this));
		this.setAlterSequenceNameRenderer(new HsqldbAlterSequenceNameRenderer(this));
		this.setDropDatabaseGeneratedKeyBehaviorRenderer(new HsqldbDropDatabaseGeneratedKeyBehaviorRenderer(this));
	}
}
