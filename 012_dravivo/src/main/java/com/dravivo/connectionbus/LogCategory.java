/*
 * Holds the logger category names for the connection bus. Callers pass one of these strings when
 * looking up a logger, as RequestAnalyzer does with the retrieve category.
 */
package com.dravivo.connectionbus;

/**
 * Convenience class for logger categories.
 */
public class LogCategory 
{

	/**
	 * Each value is the literal category string, so renaming one changes which logger
	 * configuration applies.
	 */
	public static final String CONNECTIONBUS = "ConnectionBus";
	public static final String CONNECTIONBUS_MAPPING = "ConnectionBus_Mapping";
	public static final String CONNECTIONBUS_RETRIEVE = "ConnectionBus_Retrieve";
	public static final String CONNECTIONBUS_SECURITY = "ConnectionBus_Security";
	public static final String CONNECTIONBUS_UPDATE = "ConnectionBus_Update";
	public static final String CONNECTIONBUS_QUERIES = "ConnectionBus_Queries";
	public static final String CONNECTIONBUS_SYNCHRONIZE = "ConnectionBus_Synchronize";
	public static final String CONNECTIONBUS_VALIDATION = "ConnectionBus_Validation";

}
