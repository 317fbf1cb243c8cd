/*
 * Adds a column to an existing table and fills the rows already present. The ADD COLUMN command
 * comes first. It is followed by at most one UPDATE built as an OQL UpdateQuery and rendered by
 * the OQL renderer in a system context. Auto-number columns get a value computed from each row's
 * primary key; other columns get their default value when one exists.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class AddAndFillColumnRenderer extends ComponentRenderer
{

    public AddAndFillColumnRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    public void render( List<SQLCommand> sqlCommands, Column column )
    {
        renderer.renderAddColumn( sqlCommands, column );
        // The UPDATE is appended after ADD COLUMN, so it runs against the column that now exists.
        if (column.isAutoNumber())
        {
            updateCurrentRowsWithAutoNumber( sqlCommands, column );
        }
        else
        {
            updateCurrentRowsWithDefaultValue( sqlCommands, column );
        }
    }

    /**
     * Sets the new column to (primary key BITAND a fixed constant) for every row, optionally
     * shifted by the default value. The table must have exactly one primary key column.
     */
    private void updateCurrentRowsWithAutoNumber( List<SQLCommand> sqlCommands, Column column )
    {
        String tableName = column.getTable().getTableName();
        String primaryKeyName = getPrimaryKeyColumn( column.getTable() ).getColumnName();

        FromLocation fromLocation = new FromLocation( tableName );
        UpdateQuery updateQuery = new UpdateQuery( fromLocation );

        SelectColumn objectSequenceExpression = createExpressionToExtractObjectSequenceNumber( new SelectorLocation( primaryKeyName ) );
        String defaultValue = column.getDefaultValue();

        // For example, a default of "5" gives 5 > 1, so the expression becomes (key BITAND
        // constant) + 4. Null, "1", "0" or a negative default leave the plain masked key. "2.5"
        // passes isNumber, but toLong returns 0 for it, so no offset is added.
        if (defaultValue != null && NumberUtils.isNumber( defaultValue ))
        {
            long defaultLong = NumberUtils.toLong( defaultValue );
            if (defaultLong > 1)
            {
                SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
                selectColumnGroup.add( objectSequenceExpression );
                ValueInt defaultValueInt = new ValueInt(defaultLong - 1);
                defaultValueInt.setOperatorType( SelectColumn.OperatorType.ADDITION );
                selectColumnGroup.add( defaultValueInt );
                objectSequenceExpression = selectColumnGroup;
            }
        }

        SelectorLocation selectorLocation = new SelectorLocation( column.getColumnName() );
        UpdateTerm updateTerm = new UpdateTerm( selectorLocation, objectSequenceExpression );
        updateQuery.addUpdateTerm( updateTerm );

        QueryStringBuilder qsb = renderer.getOQLRenderer().render( component.core().createSystemContext(), updateQuery );
        sqlCommands.add( new SQLCommandImpl( qsb ) );
    }

    /**
     * Builds the expression selector BITAND constant. The operator is set on the right operand,
     * which is how the group joins its parts, as the addition above also shows.
     */
    private SelectColumn createExpressionToExtractObjectSequenceNumber( SelectorLocation selectorLocation )
    {
        SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
        selectColumnGroup.add( selectorLocation );
        ValueInt value = new ValueInt(281474976710655L);
        value.setOperatorType( SelectColumn.OperatorType.BITAND );
        selectColumnGroup.add( value );
        return selectColumnGroup;
    }

    private void updateCurrentRowsWithDefaultValue( List<SQLCommand> sqlCommands, Column column )
    {
        // When the column has no default, no UPDATE is emitted and existing rows are left as ADD
        // COLUMN left them.
        Object defaultValue = renderer.getDefaultValueAsJavaObject( column );

        if (defaultValue != null)
        {
            FromLocation fromLocation = new FromLocation( column.getTable().getTableName() );
            UpdateQuery updateQuery = new UpdateQuery( fromLocation );

            updateQuery.addUpdateTerm( new UpdateTerm( new SelectorLocation( column.getColumnName() ), ValueUnknown.getInstanceWithValue( defaultValue ) ) );
            QueryStringBuilder builder = renderer.getOQLRenderer().render( this.component.core().createSystemContext(), updateQuery );
            sqlCommands.add( new SQLCommandImpl( builder ) );
        }
    }

    /**
     * Throws ConnectionBusRuntimeException for zero or for several key columns, because the update
     * expression reads one key column.
     */
    protected static Column getPrimaryKeyColumn( Table table )
    {
        List<Column> primaryKeyColumns = table.getPrimaryKey().getColumns();

        if (primaryKeyColumns.size() != 1)
        {
            throw new ConnectionBusRuntimeException( "Expected only one primary key column for table " + table.getTableName() + "." );
        }

        return primaryKeyColumns.get( 0 );
    }
}
