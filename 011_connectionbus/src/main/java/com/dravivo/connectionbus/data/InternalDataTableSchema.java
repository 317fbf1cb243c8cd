package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Column schemas of one table, kept in insertion order, with a lookup by column name. If the table
 * name is unset, it can be taken from the first dot-qualified column name that is added.
 */
public class InternalDataTableSchema
        implements
            DataTableSchema
{
    /**
     * Position in this list equals each column's index, so getColumnSchema(int) and getColumnIndex
     * agree. columnsByName holds only the names exactly as given when added.
     */
    private final List<InternalDataColumnSchema>         columns = new ArrayList<>();
    private final Map<String, InternalDataColumnSchema> columnsByName = new HashMap<>();
    private InternalDataColumnSchema                          primaryKey; // Contains the primary key for this table. Null if no primary key is available.
    private String                                       name;

    /**
     * The name that the data store associated with this object expects. If <value>null</value>, {@link #getName()} is used.
     */
    private String                                       dataStoreName;

    private Optional<String>                  metaObjectName       = Optional.empty();


    public InternalDataTableSchema() {

    }

    public InternalDataTableSchema(String name) {
        this();
        this.name = name;
    }

    /**
     * Adds a new column schema to the data table schema.
     *
     * @param columnName The name of the column
     * @param isPrimaryKey <value>true</value> if the column is the primary key.
     * @param isForeignKey <value>true</value> if the column is a foreign key.
     * @return The new table column schema.
     * @throws ConnectionBusException If the column name is already present.
     */
    public InternalDataColumnSchema addColumn(String columnName, boolean isPrimaryKey,
                                                    boolean isForeignKey) throws ConnectionBusException {
        InternalDataColumnSchema column = new InternalDataColumnSchema(columnName);
        column.setPrimaryKey(isPrimaryKey);
        column.setForeignKey(isForeignKey);
        return addColumn(column);
    }

    /**
     * Adds a new column schema to the data table schema.
     *
     * @param columnName The name of the column
     * @param isPrimaryKey <value>true</value> if the column is the primary key.
     * @return DataTableColumnSchema The new table column schema.
     */
    public InternalDataColumnSchema addColumn(String columnName, boolean isPrimaryKey) throws ConnectionBusException {
        InternalDataColumnSchema column = new InternalDataColumnSchema(columnName);
        column.setPrimaryKey(isPrimaryKey);
        return addColumn(column);
    }

    /**
     * Adds a new column schema to the data table schema.
     *
     * @param columnName The name of the column
     * @return DataTableColumnSchema The new table column schema.
     */
    public InternalDataColumnSchema addColumn(String columnName) throws ConnectionBusException {
        return addColumn(new InternalDataColumnSchema(columnName));
    }

    /**
     * metaPrimitive must be non-null. Its name becomes the column name.
     */
    public InternalDataColumnSchema addColumn(IMetaPrimitive metaPrimitive) throws ConnectionBusException {
        InternalDataColumnSchema column = new InternalDataColumnSchema(metaPrimitive.getName());
        column.setMetaPrimitive(metaPrimitive);
        return addColumn(column);
    }

    /**
     * If <value>metaPrimitve</value> is not <value>null</value>, {@link #addColumn(IMetaPrimitive)} is invoked. Else, {@link #addColumn(String)} with
     * <value>columnName</value> is invoked. The data store name of the resulting column is set to <value>dataStoreColumnName</value>.
     *
     * @param metaPrimitve Optional parameter.
     * @param columnName Used as column name if <value>metaPrimitve</value> is <value>null</value>.
     * @param dataStoreColumnName The name the data store uses for the column.
     * @return A newly created {@link InternalDataColumnSchema}, configured according to the rules described.
     * @throws ConnectionBusException If the column name is already present.
     */
    public InternalDataColumnSchema addColumn(IMetaPrimitive metaPrimitve, String columnName, String dataStoreColumnName)
            throws ConnectionBusException {
        // When metaPrimitve is non-null, columnName is ignored. The data store name is set only
        // after a successful add, so a rejected duplicate leaves nothing half-configured.
        InternalDataColumnSchema dataColumnSchema;
        if (metaPrimitve == null) {
            dataColumnSchema = addColumn(columnName);
        }
        else {
            dataColumnSchema = addColumn(metaPrimitve);
        }
        dataColumnSchema.setDataStoreName(dataStoreColumnName);
        return dataColumnSchema;
    }

    public InternalDataColumnSchema addColumn(InternalDataColumnSchema columnSchema) throws ConnectionBusException {
        // Every column is appended to the list, whatever its name. Only a non-null name takes part
        // in lookup, duplicate checks and table-name derivation.
        String columnName = columnSchema.getName();

        if (columnName != null) {
            // The first column registered under a name keeps the lookup entry; a later one never
            // replaces it.
            boolean containsKey = columnsByName.containsKey(columnName);
            if (!containsKey) {
                columnsByName.put(columnName, columnSchema);
            }

            // A duplicate name is rejected only when the table has no name, the name already
            // starts with "<table>.", or "<table>.<name>" is already registered. Otherwise the
            // duplicate is still appended, but lookup keeps pointing at the first column.
            if ((name != null) && !columnName.startsWith(name + ".") && !columnsByName.containsKey(name + "." + columnName)) {
                columnName = name + "." + columnName;
            }
            else if (containsKey) {
                StringBuilder exceptionMessage = new StringBuilder();
                exceptionMessage.append("The column name '");
                exceptionMessage.append(columnName);
                exceptionMessage.append("' is already present in the data table schema");
                if (name != null) {
                    exceptionMessage.append(" '").append(name).append('\'');
                }
                exceptionMessage.append('.');
                throw new ConnectionBusException(exceptionMessage.toString());
            }

            // Derive the table name from a qualified column name
            if (name == null) {
                // Example: with no table name, adding "Order.Total" sets the table name to
                // "Order". Adding "A.B.C" sets it to "A.B". Only the first qualified column can do
                // this, because the name is then no longer null.
                int indexOfDot = columnName.lastIndexOf('.');
                if (indexOfDot != -1) {
                    name = columnName.substring(0, indexOfDot);
                }
            }
        }

        // The last column added with the flag becomes the primary key. Earlier columns keep their
        // own flag.
        if (columnSchema.isPrimaryKey()) {
            this.primaryKey = columnSchema;
        }

        // The index must be taken before appending, so the first column gets 0 and each index
        // matches its list position.
        columnSchema.setIndex(columns.size());

        List<InternalDataColumnSchema> columns = this.columns;
        columns.add(columnSchema);

        return columnSchema;
    }

    /**
     * If a column with name <value>columnName</value> is present in this DataTableSchame instance, <value>true</value> is returned. Else, <value>false</value> is returned.
     *
     * @param columnName Any (non-null) String value representing a column name.
     * @return If a column with name <value>columnName</value> is present in this DataTableSchame instance, <value>true</value> is returned. Else, <value>false</value> is returned.
     */
    @Override
    public boolean hasColumn(String columnName) {
        return columnsByName.containsKey(columnName);
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * @return The primary key column schema. Can be null, if no primary key is present.
     */
    public InternalDataColumnSchema getPrimaryKey() {
        return primaryKey;
    }

    public int getColumnIndex(String columnName) {
        InternalDataColumnSchema columnSchema = columnsByName.get(columnName);
        if (columnSchema == null) {
            throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
        }
        return columnSchema.getIndex();
    }

    /**
     * The plain name is tried before "<contextPrefix>.<columnName>", so an exact match wins over a
     * prefixed one.
     */
    protected int getColumnIndex(String contextPrefix, String columnName) {
        InternalDataColumnSchema columnSchema = columnsByName.get(columnName);
        if (columnSchema == null) {
            columnSchema = columnsByName.get(contextPrefix + '.' + columnName);
        }
        if (columnSchema == null) {
            throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
        }
        return columnSchema.getIndex();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the columns, name lookup, table name and primary key count. dataStoreName and
     * metaObjectName are ignored. The hash changes whenever a column is added or the name is set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((columns == null) ? 0 : columns.hashCode());
        result = prime * result + ((columnsByName == null) ? 0 : columnsByName.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((primaryKey == null) ? 0 : primaryKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        InternalDataTableSchema other = (InternalDataTableSchema) obj;
        if (columns == null) {
            if (other.columns != null) {
                return false;
            }
        }
        else if (!columns.equals(other.columns)) {
            return false;
        }
        if (columnsByName == null) {
            if (other.columnsByName != null) {
                return false;
            }
        }
        else if (!columnsByName.equals(other.columnsByName)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        }
        else if (!name.equals(other.name)) {
            return false;
        }
        if (primaryKey == null) {
            if (other.primaryKey != null) {
                return false;
            }
        }
        else if (!primaryKey.equals(other.primaryKey)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int tabDepth) {
        StringBuilder builder = new StringBuilder();
        builder.append(getTabs(tabDepth));
        builder.append("Data schema ");
        if (getName() != null) {
            builder.append(getName());
        }
        else {
            builder.append("(No table name)");
        }

        // Columns are numbered from 1 in the text, while their indexes start at 0.
        int count = 0;
        List<InternalDataColumnSchema> columns = this.columns;
        for (InternalDataColumnSchema columnSchema : columns) {
            builder.append(System.lineSeparator());
            builder.append(getTabs(tabDepth));
            builder.append(++count);
            builder.append(' ');
            builder.append(columnSchema);
        }
        return builder.toString();
    }

    /**
     * The depths 0 to 3 return fixed strings; deeper levels are built in the loop. A negative
     * depth gives an empty string.
     */
    static protected String getTabs(int tabDepth) {
        String result;
        if (tabDepth == 0) {
            result = "";
        }
        else if (tabDepth == 1) {
            result = "\t";
        }
        else if (tabDepth == 2) {
            result = "\t\t";
        }
        else if (tabDepth == 3) {
            result = "\t\t\t";
        }
        else {
            StringBuilder builder = new StringBuilder();
            for (int counter = 0; counter < tabDepth; counter++) {
                builder.append("\t");
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Returns the column schema at index <value>columnIndex</value>. If <value>columnIndex</value> is out of bounds, a run time exception is thrown.
     *
     * @param columnIndex Integer value &gt;= 0 (and &lt; {@link #getColumnCount()}).
     * @return The column schema that was added at this index.
     */
    @Override
    public InternalDataColumnSchema getColumnSchema(int columnIndex) {
        return columns.get(columnIndex);
    }


    @Override
    public InternalDataColumnSchema getColumnSchema(String columnName) {
        return columnsByName.get(columnName);
    }

    /**
     * This is the live internal list. Adding to it directly skips index assignment and name
     * lookup.
     */
    @Override
    public List<InternalDataColumnSchema> getColumnSchemas() {
        return columns;
    }

    /**
     * @return The name that the data store associated with this object expects. If <value>null</value>, {@link #getName()} is returned.
     */
    public final String getDataStoreName() {
        return (dataStoreName != null) ? dataStoreName : name;
    }

    /**
     * @param dataStoreName Set to <value>null</value> to indicate that {@link #getName()} should be used.
     */
    public final void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    /**
     * Generates an identifier for this datatable schema based on the table name and column names.
     */
    public String getUniqueId() {
        // Append the names of all columns after the table name

        StringBuilder builder = new StringBuilder();
        // Example: table "Order" with columns "Id" and "Total" gives "Order&Id&Total". Column
        // order changes the result, and a null table name appears as "null".
        builder.append(name);

        List<InternalDataColumnSchema> columnSchemas = this.columns;
        int columnSchemaCount = columnSchemas.size();
        for (int counter = 0; counter != columnSchemaCount; counter++) {
            builder.append('&');
            builder.append( columnSchemas.get(counter).getName());

        }

        return builder.toString();
    }


    public Optional<String> getMetaObjectName() {
        return metaObjectName;
    }


    /**
     * @param metaObjectName Optional.
     * @see #getMetaObjectName()
     */
    public void setMetaObjectName(String metaObjectName) {
        this.metaObjectName = Optional.ofNullable(metaObjectName);
    }
}
