/*
 * Configures the generic DDL renderer for Oracle by replacing, in the constructor, a set of the
 * sub-renderers that the base class uses to produce schema-change SQL. Column renames, table
 * renames and column type changes reuse generic template renderers fed with Oracle statement
 * patterns. The other replacements are dedicated Oracle classes, each given this renderer. The
 * setters run after super(runtime), so the quote characters passed to the templates are whatever
 * identifierOpeningQuote and identifierClosingQuote hold once the base constructor has finished.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleAlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleAlterSequenceNameRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleAlterSequenceRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleColumnTypeChangeRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleDropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OracleDropPrimaryKeyConstraintRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers.OraclePrimaryKeyConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterColumnNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterColumnTypeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterTableNameRenderer;

public class OracleDDLRenderer extends DDLRenderer
{
    /**
     * The runtime goes both to the base class and to the inheritance renderer; every other
     * sub-renderer receives only this instance.
     */
    public OracleDDLRenderer(JDBCDataStore runtime) {
        super(runtime);

        // Oracle renames a column with RENAME COLUMN ... TO, so the template has three %s slots:
        // the table and the old and new column names, each wrapped in the quote characters.
        setAlterColumnNameRenderer(new TemplateAlterColumnNameRenderer(this, "ALTER TABLE %s RENAME COLUMN %s TO %s", identifierOpeningQuote, identifierClosingQuote));
        // Oracle changes a column type with MODIFY and a column definition in parentheses; the two
        // slots hold the table and that definition.
        setAlterColumnTypeRenderer(new TemplateAlterColumnTypeRenderer(this, "ALTER TABLE %s MODIFY (%s)", identifierOpeningQuote, identifierClosingQuote));
        setAlterColumnRequiredConstraintRenderer(new OracleAlterColumnRequiredConstraintRenderer(this));
        setAlterTableNameRenderer(new TemplateAlterTableNameRenderer(this, "ALTER TABLE %s RENAME TO %s", identifierOpeningQuote, identifierClosingQuote));
        setAlterSequenceRenderer(new OracleAlterSequenceRenderer(this));
        setAlterSequenceNameRenderer(new OracleAlterSequenceNameRenderer(this));
        setDropDatabaseGeneratedKeyBehaviorRenderer(new OracleDropDatabaseGeneratedKeyBehaviorRenderer(this));
        // Unlike the other renderers, this one takes the data store as well as this renderer.
        setInheritanceRenderer(new OracleInheritanceRenderer(runtime, this));
        setDropPrimaryKeyConstraintRenderer(new OracleDropPrimaryKeyConstraintRenderer(this));
        setPrimaryKeyConstraintRenderer(new OraclePrimaryKeyConstraintRenderer(this));
        setColumnTypeChangeRenderer(new OracleColumnTypeChangeRenderer(this));
    }
}
