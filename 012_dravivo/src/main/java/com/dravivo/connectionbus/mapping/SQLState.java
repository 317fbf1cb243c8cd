/*
 * Holds a database error code paired with an SQL state string, both public and mutable.
 */
package com.dravivo.connectionbus.mapping;

public class SQLState
{
	public int ERROR_CODE;
	public String SQL_STATE;
	
	public SQLState(int ERROR_CODE, String SQL_STATE)
	{
		this.ERROR_CODE = ERROR_CODE;
		this.SQL_STATE = SQL_STATE;
	}
}
