/*
 * Maps a database name, in any letter case, to one of seven supported kinds.
 */
package com.dravivo.connectionbus.connections.jdbc;

import java.util.Locale;

public enum DbmsType {
    DB2, HSQLDB, MYSQL, ORACLE, POSTGRESQL, SAPHANA, SQLSERVER;

    public static DbmsType getType(String type) {
        return DbmsType.valueOf(type.toUpperCase(Locale.ROOT));
    }

}
