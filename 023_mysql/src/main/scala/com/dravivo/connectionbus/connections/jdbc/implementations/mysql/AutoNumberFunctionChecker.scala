/*
 * Checks whether a named stored function exists in the connection's current catalog, and builds
 * the statement creating it; the function increments one row of a sequence table and returns the
 * new value.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.sql.Connection

import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand

object AutoNumberFunctionChecker {
    val AutoNumberFunctionName = "next_sequence_value"

    // Returns true if the function exists
    def hasFunction(connection: Connection): Boolean = {
        // The name argument is a pattern, so each underscore in it matches any single character.
        val procedures = connection.getMetaData.getProcedures(connection.getCatalog, null, AutoNumberFunctionName)
        try {
            // True exactly when at least one matching routine row comes back.
            procedures.next()
        } finally {
            procedures.close()
        }
    }

    // Function for incrementing and retrieving the autonumber
    def autoNumberFunctionCreateCommand(mc: MappingConstants): SQLCommand = {
        // Passing the incremented value to last_insert_id stores it for the session, so the later
        // RETURN gives the value this update set: a current value of 41 becomes 42 and 42 is
        // returned.
        new SqlCommandImpl(
            s"CREATE FUNCTION $AutoNumberFunctionName(seq_name nvarchar(64)) RETURNS BIGINT\n" +
            "BEGIN\n" +
            s"\tUPDATE `${mc.getSequence}`\n" +
                s"\t\tSET `${mc.getSequenceCurrentValue}` = last_insert_id(`${mc.getSequenceCurrentValue}` + 1)\n" +
                s"\t\tWHERE `${mc.getSequenceName}` = seq_name;\n" +
            s"\tRETURN last_insert_id();\n" +
            "END")
    }
}
