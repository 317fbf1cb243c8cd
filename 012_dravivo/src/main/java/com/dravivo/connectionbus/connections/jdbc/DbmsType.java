/*
 * Lists database kinds and resolves a name to one, ignoring letter case.
 */
package com.dravivo.connectionbus.connections.jdbc;

public enum DbmsType {
    DB2, HSQLDB, MYSQL, ORACLE, POSTGRESQL, SQLSERVER;

    public static DbmsType getType(String type) {
        // Unknown names throw IllegalArgumentException, and a null name throws
        // NullPointerException.
        return valueOf(type.toUpperCase());
    }
}
