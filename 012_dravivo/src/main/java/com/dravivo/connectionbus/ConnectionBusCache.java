/*
 * Caches per-key table schemas and generated SQL in four separate maps, one each for create
 * schemas, delete schemas, create SQL and delete SQL. Hashtable synchronizes every call and throws
 * NullPointerException for a null key or value.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.data.DataTableSchema;

import java.util.Hashtable;
import java.util.Map;

public class ConnectionBusCache {
    private final Map<String, DataTableSchema> createDataTableSchemas = new Hashtable<String, DataTableSchema>();
    private final Map<String, DataTableSchema> deleteDataTableSchemas = new Hashtable<String, DataTableSchema>();
    private final Map<String, String> createSQL = new Hashtable<String, String>();
    private final Map<String, String> deleteSQL = new Hashtable<String, String>();

    public final void addCreateTableSchema(String pKey, DataTableSchema schema) {
        createDataTableSchemas.put(pKey, schema);
    }

    public final DataTableSchema getCreateDataTableSchema(String pKey) {
        return createDataTableSchemas.get(pKey);
    }

    public final void addDeleteTableSchema(String pKey, DataTableSchema schema) {
        deleteDataTableSchemas.put(pKey, schema);
    }

    public final DataTableSchema getDeleteDataTableSchema(String pKey) {
        return deleteDataTableSchemas.get(pKey);
    }

    public final void addCreateSQL(String pKey, String sql) {
        createSQL.put(pKey, sql);
    }

    public final String getCreateSQL(String pKey) {
        return createSQL.get(pKey);
    }

    /**
     * Delete SQL is keyed by the schema's unique id instead of a caller-given string, so both this
     * method and getDeleteSQL need a schema whose id is non-null.
     */
    public final void addDeleteSQL(DataTableSchema schema, String sql) {
        deleteSQL.put(schema.getUniqueId(), sql);
    }

    public final String getDeleteSQL(DataTableSchema schema) {
        return deleteSQL.get(schema.getUniqueId());
    }
}
