package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.core.conf.Configuration;
import com.dravivo.shared.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Inspects the CLR date-time localizer state (assembly, clr enabled flag, function) against the
 * requested conversion mode and derives the commands that bring the database to that state.
 */
public class DateTimeLocalizerChecker {

    // Searches for assembly with name '[Dravivo.SqlServerExtensions]' and returns its CLR Name if found.
    private static final String checkAssemblyQuery = "SELECT [clr_name] FROM sys.assemblies WHERE [name] = 'Dravivo.SqlServerExtensions'";
    // Checks whether clr enabled flag is set in the database for usage of the function.
    private static final String checkClrEnabledQuery = "SELECT COUNT(configuration_id) FROM sys.configurations WHERE [name] = 'clr enabled' and [value] = 1";
    // Checks whether the function used for date time localization exists in the database.
    private static final String checkFunctionExistsQuery = "SELECT CASE WHEN OBJECT_ID('[mx_toLocalDateTime]') IS NULL THEN 0 ELSE 1 END";
    // Dravivo.SqlServerExtensions version that is expected in the database
    static final String libraryVersion = "2.0.1.0";


    private final boolean usesLegacyTimeZoneConversion;
    private boolean hasAssembly;
    private boolean hasClrEnabled;
    private boolean hasFunction;
    private String localizerVersion;



    private DateTimeLocalizerChecker(final boolean usesLegacyTimeZoneConversion) {
        this.usesLegacyTimeZoneConversion = usesLegacyTimeZoneConversion;
    }

    // Creates a new DateTimeLocalizerChecker object that checks the state of the database & connection.
    public static DateTimeLocalizerChecker check(final Connection connection, final boolean usesLegacyTimeZoneConversion) throws SQLException {
        final DateTimeLocalizerChecker checker = new DateTimeLocalizerChecker(usesLegacyTimeZoneConversion);
        checker.checkValidation(connection);
        return checker;
    }

    // Executes all queries to get information about the current state.
    private void checkValidation(final Connection connection) throws SQLException {
        final Statement stmt = connection.createStatement();
        // Check if assembly exists in the database
        String assemblyClrName = null;
        ResultSet rs = stmt.executeQuery(checkAssemblyQuery);
        if (rs.next()) {
            hasAssembly = true;
            assemblyClrName = rs.getString(1);
        }
        rs.close();

        // Check if version used is the expected version
        if (assemblyClrName != null) {
            String[] properties = assemblyClrName.split(",");
            for (String property : properties) {
                if (property.trim().startsWith("version")) {
                    localizerVersion = StringUtils.substringAfter(property, "version=").trim();
                }
            }
        }

        // Check if clr is enabled
        if (usesLegacyTimeZoneConversion) {
            rs = stmt.executeQuery(checkClrEnabledQuery);
            hasClrEnabled = rs.next() && rs.getInt(1) == 1;
            rs.close();
        }

        // Check if database has the function
        rs = stmt.executeQuery(checkFunctionExistsQuery);
        // A SELECT without FROM always returns exactly one row, so next() is not checked.
        rs.next();
        hasFunction = rs.getInt(1) == 1;
        rs.close();

        stmt.close();
    }

    // When legacy time zone conversion is used, then examine if all three requirements are met: enabled CLR, proper DLL as an assembly and function
    // If not using legacy time zone conversion, none of them should be present
    public boolean isValid() {
        final boolean result;
        if (usesLegacyTimeZoneConversion) {
            // The version must equal libraryVersion exactly. A null version from a clr_name
            // without a version entry fails this.
            result = hasAssembly && hasClrEnabled && hasFunction && libraryVersion.equals(localizerVersion);
        } else {
            // The clr flag plays no part here. An enabled CLR is left as is.
            result = !hasAssembly && !hasFunction;
        }

        return result;
    }

    // Returns a list of commands that bring the state from existing - to expected.
    // Due to the checks that are executed by using the isValid() method, the logic around commands is simplified.
    public List<SqlCommandImpl> getAllCommands(final Configuration configuration) {
        // Order matters: CLR is enabled before the assembly is created, the assembly is created
        // before the function that refers to it, and the function is dropped before its assembly.
        List<SqlCommandImpl> commands = new ArrayList<>();

        // 1. If legacy time conversion is requested: turn on CLR & Assembly & Function
        if (usesLegacyTimeZoneConversion) {
            if (!hasClrEnabled) {
                commands.addAll(getClrEnabledCommands());
            }

            if (!hasAssembly) {
                commands.add(getCreateAssemblyCommand(configuration));
                commands.add(getCreateFunctionCommand());
            } else {
                // A version mismatch replaces the assembly. The dependent function is dropped
                // first and recreated after, because the assembly cannot be dropped while the
                // function is bound to it.
                if (!libraryVersion.equals(localizerVersion)) {
                    if (hasFunction) {
                        commands.add(getDropFunctionCommand());
                    }
                    commands.add(getRemoveAssemblyCommand());
                    commands.add(getCreateAssemblyCommand(configuration));
                    commands.add(getCreateFunctionCommand());
                } else if (!hasFunction) {
                    commands.add(getCreateFunctionCommand());
                }
            }
        }
        // 2. If server supports a proper time zone conversion: turn off Assembly & Function
        // Note that CLR is NOT turned off
        else {
            // The function goes first because it is bound to the assembly.
            if (hasFunction) {
                commands.add(getDropFunctionCommand());
            }

            if (hasAssembly) {
                // Only remove the assembly when its function is already removed
                commands.add(getRemoveAssemblyCommand());
            }
        }
        return commands;
    }

    private static SqlCommandImpl getCreateAssemblyCommand(final Configuration configuration) {
        //FileInputStream throws a FileNotFoundException if the file could not be opened. Do default check before.
        final File assemblyFile = new File(configuration.getRuntimePath(), "lib/Dravivo.SqlServerExtensions.dll");
        if (!assemblyFile.exists()) {
            throw new ConnectionBusRuntimeException(
                    "Cannot find Dravivo date and time localization library for SQL Server at: " + assemblyFile.getAbsolutePath());
        }
        // The DLL content is bound as the parameter through an open stream. A missing file is
        // reported with its path before opening is attempted.
        final SqlCommandImpl createAssemblyCommand = new SqlCommandImpl("CREATE ASSEMBLY [Dravivo.SqlServerExtensions] FROM ? WITH PERMISSION_SET = SAFE;");
        createAssemblyCommand.setExecuteIsolated(true);
        try {
            createAssemblyCommand.addParameter(new FileInputStream(assemblyFile));
        } catch (FileNotFoundException e) {
            throw new ConnectionBusRuntimeException(
                    "Cannot open stream for Dravivo date and time localization library for SQL Server at: " + assemblyFile.getAbsolutePath(), e);
        }
        return createAssemblyCommand;
    }

    private static SqlCommandImpl getRemoveAssemblyCommand() {
        final SqlCommandImpl removeAssemblyCommand = new SqlCommandImpl("DROP ASSEMBLY [Dravivo.SqlServerExtensions];");
        removeAssemblyCommand.setExecuteIsolated(true);
        return removeAssemblyCommand;
    }

    private static List<SqlCommandImpl> getClrEnabledCommands() {
        List<SqlCommandImpl> commands = new ArrayList<>();
        final SqlCommandImpl enableClrCommand = new SqlCommandImpl("sp_configure 'clr enabled', 1");
        // sp_configure changes a server-wide setting, so it runs on the super connection.
        // RECONFIGURE makes the new value take effect.
        enableClrCommand.setUseSuperConnection(true);
        enableClrCommand.setExecuteIsolated(true);
        commands.add(enableClrCommand);

        final SqlCommandImpl reconfigureCommand = new SqlCommandImpl("RECONFIGURE");
        reconfigureCommand.setUseSuperConnection(true);
        reconfigureCommand.setExecuteIsolated(true);
        commands.add(reconfigureCommand);

        return commands;
    }

    private static SqlCommandImpl getCreateFunctionCommand() {
        // Registers the CLR localizer method as the function [dbo].[mx_toLocalDateTime]
        String type = "datetime";
        StringBuilder createFunction = new StringBuilder();
        createFunction.append("CREATE FUNCTION [dbo].[").append("mx_toLocalDateTime").append("] ");
        createFunction.append("(@utcDateTime ").append(type).append(", @dstTimeZone nvarchar(50)) ");
        createFunction.append("RETURNS ").append(type);
        createFunction.append(" AS EXTERNAL NAME [Dravivo.SqlServerExtensions].[Dravivo.SqlServerExtensions.DateTimeLocalizer].[ConvertToLocalDateTime];");

        final SqlCommandImpl createFunctionCommand =  new SqlCommandImpl(createFunction.toString());
        createFunctionCommand.setExecuteIsolated(true);
        return createFunctionCommand;
    }

    private static SqlCommandImpl getDropFunctionCommand() {
        final SqlCommandImpl dropFunctionCommand =  new SqlCommandImpl("DROP FUNCTION [dbo].[mx_toLocalDateTime];");
        dropFunctionCommand.setExecuteIsolated(true);
        return dropFunctionCommand;
    }
}
