/*
 * Inspects a SQL Server database for the CLR support that the date and time localization function
 * relies on, and builds the commands that would bring it up to date. The static check method runs
 * three catalog queries once and records whether CLR is enabled, whether the assembly is loaded
 * and with what version, and whether the function exists. isValid and getAllCommands then only
 * read those recorded flags. Each generated command is marked to run isolated, and the CLR
 * configuration commands also use the super connection.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.core.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Single use only.
 */
public class DateTimeLocalizerChecker {

	/**
	 * Set by checkValidation; true when the assembly row exists in sys.assemblies.
	 */
	private boolean hasAssembly;
	private boolean hasClrEnabled;
	private boolean hasFunction;
	/**
	 * Version text parsed from the assembly's CLR name; stays null when the assembly is absent or
	 * its name has no version part.
	 */
	private String localizerVersion;

	private static final String checkAssemblyQuery =
			"SELECT [clr_name] FROM sys.assemblies WHERE [name] = 'Dravivo.SqlServerExtensions'";
	private static final String checkClrEnabledQuery =
			"SELECT COUNT(configuration_id) FROM sys.configurations WHERE [name] = 'clr enabled' and [value] = 1";
	private static final String checkFunctionExistsQuery =
			"SELECT CASE WHEN OBJECT_ID('[mx_toLocalDateTime]') IS NULL THEN 0 ELSE 1 END";

	private DateTimeLocalizerChecker() {
		hasAssembly = false;
		hasClrEnabled = false;
		hasFunction = false;
		localizerVersion = null;
	}

	/**
	 * The only way to obtain an instance, so the flags are always filled from a real query before
	 * they are read.
	 */
	public static DateTimeLocalizerChecker check(Connection connection) throws SQLException {
		DateTimeLocalizerChecker checker = new DateTimeLocalizerChecker();
		checker.checkValidation(connection);
		return checker;
	}

	/**
	 * One Statement is reused for all three queries, and each ResultSet is closed before the next
	 * query runs on it.
	 */
	private void checkValidation(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();

		// check whether assembly exist, and get the assembly name if it does
		String clrName = null;
		ResultSet rs = statement.executeQuery(checkAssemblyQuery);
		if (rs.next()) {
			hasAssembly = true;
			clrName = rs.getString(1);
		}
		rs.close();
		if (clrName != null) {
			// get the current version from the CLR name (assembly name combined with its version etc)
			String[] parts = clrName.split(",");
			for (String part : parts) {
				if (part.trim().startsWith("version")) {
					this.localizerVersion = StringUtils.substringAfter(part, "version=").trim();
				}
			}
		}

		// check whether SQL Server CLR is enabled
		rs = statement.executeQuery(checkClrEnabledQuery);
		// No row or a count other than 1 both leave CLR marked as disabled.
		this.hasClrEnabled = rs.next() ? rs.getInt(1) == 1 : false;
		rs.close();

		// check whether the DateTimeLocalizer function has been defined
		rs = statement.executeQuery(checkFunctionExistsQuery);
		// The CASE expression always returns exactly one row, so reading it without testing next()
		// finds a value.
		rs.next();
		this.hasFunction = rs.getInt(1) == 1;
		rs.close();

		statement.close();
	}

	public boolean isValid() {
		return hasAssembly && hasClrEnabled && hasFunction && "2.0.0.0".equals(localizerVersion);
	}

	/**
	 * Order matters: CLR is enabled first, and an existing function is dropped before its outdated
	 * assembly, because SQL Server will not drop an assembly that a function still references. If
	 * everything is present and current, the list comes back empty.
	 */
	public List<SQLCommandImpl> getAllCommands(Configuration conf) {
		List<SQLCommandImpl> commands = new ArrayList<SQLCommandImpl>();

		if (!this.hasClrEnabled) {
			commands.addAll(getClrEnabledCommands()); // enabled CLR commands
		}
		if (!this.hasAssembly) {
			commands.add(getCreateAssemblyCommand(conf)); // create assembly
			commands.add(getCreateFunctionCommand()); // create function
		} else if (!"2.0.0.0".equals(this.localizerVersion)) { // outdated assembly
			if (this.hasFunction) {
				commands.add(getDropFunctionCommand()); // drop existing function
			}
			commands.add(getRemoveAssemblyCommand()); // remove outdated assembly
			commands.add(getCreateAssemblyCommand(conf)); // create assembly
			commands.add(getCreateFunctionCommand()); // create function
		} else if (!this.hasFunction) { // seems that the function has been manually deleted
			commands.add(getCreateFunctionCommand()); // create function
		}
		return commands;
	}

	/** CLR commands **/

	/**
	 * Create the assembly containing the DateTime Localizer
	 */
	private static SQLCommandImpl getCreateAssemblyCommand(Configuration conf) {
		// The DLL path is resolved against the configured runtime path; a missing file fails
		// immediately rather than when the command runs.
		String filename = "lib/Dravivo.SqlServerExtensions.dll";
		File assemblyFile = new File(conf.getRuntimePath(), filename);
		if (!assemblyFile.exists()) {
			throw new ConnectionBusRuntimeException(
					"Cannot find Dravivo date and time localization library for SQL Server at: " + assemblyFile.getAbsolutePath());
		}

		// The placeholder is bound to the DLL's bytes, so the assembly is created from the binary
		// content rather than from a server-side file path.
		String sql = "CREATE ASSEMBLY [Dravivo.SqlServerExtensions] FROM ? WITH PERMISSION_SET = SAFE;";

		SQLCommandImpl command = new SQLCommandImpl(sql);
		command.setExecuteIsolated(true);
		try {
			// The stream opened here is handed to the command as its parameter and is read when
			// the command executes.
			command.addParameter(new FileInputStream(assemblyFile));
		} catch (FileNotFoundException e) {
			throw new ConnectionBusRuntimeException("Cannot open stream for Dravivo date and time localization library for SQL Server at: "
					+ assemblyFile.getAbsolutePath(), e);
		}

		return command;
	}

	/**
	 * Remove (old) existing Assembly
	 */
	private static SQLCommandImpl getRemoveAssemblyCommand() {
		SQLCommandImpl command = new SQLCommandImpl("DROP ASSEMBLY [Dravivo.SqlServerExtensions];");
		command.setExecuteIsolated(true);
		return command;
	}

	/**
	 * Enable .NET integration (CLR)
	 */
	private static List<SQLCommandImpl> getClrEnabledCommands() {
		List<SQLCommandImpl> commands = new ArrayList<SQLCommandImpl>();

		SQLCommandImpl setClrEnabled = new SQLCommandImpl("sp_configure 'clr enabled', 1");
		// Changing server configuration through sp_configure needs server-level rights, so both
		// commands are flagged to run on the super connection.
		setClrEnabled.setUseSuperConnection(true);
		setClrEnabled.setExecuteIsolated(true);
		commands.add(setClrEnabled);

		// RECONFIGURE applies the value set by sp_configure so it takes effect.
		SQLCommandImpl reconfigure = new SQLCommandImpl("RECONFIGURE");
		reconfigure.setUseSuperConnection(true);
		reconfigure.setExecuteIsolated(true);
		commands.add(reconfigure);

		return commands;
	}

	/**
	 * Create [mx_toLocalDateTime] function
	 */
	private static SQLCommandImpl getCreateFunctionCommand() {
		String dateTime = "datetime";

		StringBuilder command = new StringBuilder();
		command.append("CREATE FUNCTION [dbo].[");
		command.append("mx_toLocalDateTime");
		command.append("] ");
		// The function takes a UTC datetime and a time zone name of up to 50 characters and
		// returns a datetime.
		command.append("(@utcDateTime ").append(dateTime).append(", @dstTimeZone nvarchar(50)) ");
		command.append("RETURNS ").append(dateTime);
		// EXTERNAL NAME binds the function to ConvertToLocalDateTime in the DateTimeLocalizer
		// class inside the assembly created by getCreateAssemblyCommand.
		command.append(" AS EXTERNAL NAME [").append("Dravivo.SqlServerExtensions").append("].[");
		command.append("Dravivo.SqlServerExtensions").append(".");
		command.append("DateTimeLocalizer");
		command.append("].[ConvertToLocalDateTime];");

		SQLCommandImpl createFunction = new SQLCommandImpl(command.toString());
		createFunction.setExecuteIsolated(true);
		return createFunction;
	}

	/**
	 * Drop [mx_toLocalDateTime] function
	 */
	private static SQLCommandImpl getDropFunctionCommand() {
		SQLCommandImpl command = new SQLCommandImpl("DROP FUNCTION [dbo]."
				+ "[mx_toLocalDateTime];");
		command.setExecuteIsolated(true);
		return command;
	}

}
