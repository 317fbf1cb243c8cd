package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

/**
 * Thrown in case no database exists.
 * Thrown to indicate something went wrong with a ConnectionBus.
 */
public class ConnectionBusNoDBExistRuntimeException extends DravivoRuntimeException {

    private static final long serialVersionUID = 5594654696168060598L;
    /**
     * The constructor passes no message to the superclass, so the database name is available only
     * through getDatabaseName().
     */
    private final String dbname;

    public ConnectionBusNoDBExistRuntimeException(final String pDbname) {
        dbname = pDbname;
    }

    public String getDatabaseName() {
        return dbname;
    }


}
